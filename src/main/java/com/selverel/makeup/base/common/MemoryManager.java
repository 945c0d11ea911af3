package com.selverel.makeup.base.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.selverel.galderma.R;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.utils.AppKeys;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;

import java.util.HashMap;

/**
 * This class is responsible for managing memory.
 * 
 * These values just give you max sizes in terms of pixels. The actual amount of
 * memory used depends on the bitmap format.
 * 
 */
public class MemoryManager {
	public static final String TAG = MemoryManager.class.getSimpleName();

	// settings for: photo (full sized), photo thumb, addon
	private static double photoPercentMem;
	private static double photoThumbPercentMem;
	private static double addonPercentMem;
	private static int fitScreenSize;
	private static int scaleHair;
	private static int scaleIconLarge;
	private static int scaleIconMedium;
	private static int scaleIconSmall;
	/**
	 * Set once in the static block from the memory class, to 3, 5, 10 or 20.
	 */
	public static int undoStackSize;
	public static int numAddons;
	private static boolean isLowMemory;

	/**
	 * Scales the memory budgets. It starts at 1 and each reduceForLowMemory call cuts it by 10%,
	 * never below 0.4.
	 */
	private static double mMemoryMultiplier;

	protected static final String PREFS_NAME_MEMORY = "memory";
	protected static final String PREFS_MM_MAX = "mm_max";
	protected static final String PREFS_MM_START = "mm_start";
	protected static final String PREFS_MM_END = "mm_end";

	protected static SharedPreferences getPreference() {
		return AppKeys.getContext().getSharedPreferences(PREFS_NAME_MEMORY, Context.MODE_PRIVATE);
	}

	public static void recordMemoryMultiplier() {
		// Doubles are stored as raw long bits because SharedPreferences has no double setter. Only
		// the end value is written here; start and max are written at load.
		SharedPreferences.Editor editor = getPreference().edit();
		editor.putLong(PREFS_MM_END,
				Double.doubleToRawLongBits(mMemoryMultiplier));
		editor.commit();
	}

	/**
	 * Picks the starting multiplier from the previous run. Missing keys read as 1, so the first
	 * run starts at 1. Otherwise the start moves halfway from the last end toward max: end 0.8
	 * with max 1 gives 0.9.
	 */
	public static void loadMemoryMultiplier() {
		SharedPreferences pref = getPreference();
		double max = Double.longBitsToDouble(pref.getLong(PREFS_MM_MAX,
				Double.doubleToRawLongBits(1)));
		double last_start = Double.longBitsToDouble(pref.getLong(
				PREFS_MM_START, Double.doubleToRawLongBits(1)));
		double last_end = Double.longBitsToDouble(pref.getLong(PREFS_MM_END,
				Double.doubleToRawLongBits(1)));

		// The first time start is 1.

		double start = 1;

		// The multiplier was reduced last time, so start between the two
		if (last_start > last_end) {
			// Example: the last run started at 1 and fell to 0.9, so max becomes 1 and start
			// becomes 0.95.
			max = last_start;
			start = (last_start + last_end) / 2;
		} else {
			// otherwise move halfway towards the max
			start = last_end + (max - last_end) * .50;
		}

		Log.d(TAG, "MemoryMultiplier: last start " + last_start
				+ ", last end " + last_end + ", max " + max + ", new start "
				+ start);

		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(PREFS_MM_MAX, Double.doubleToRawLongBits(max));
		editor.putLong(PREFS_MM_START, Double.doubleToRawLongBits(start));
		// commit writes synchronously, so the stored start is saved before the multiplier is used.
		editor.commit();

		mMemoryMultiplier = start;
	}

	/**
	 * Calling triggerGC will only run the GC if low on memory. The GC takes
	 * some time so use it sparingly.
	 */
	public static void triggerGC() {
		// isLowMemory is set by the static block or by onOutOfMemoryDetected, and nothing here
		// clears it afterwards.
		if (isLowMemory)
			System.gc();
	}

	public static double getMemoryMultiplier() {
		return mMemoryMultiplier;
	}

	/**
	 * Reduces the next memory allocation size to try to avoid further out of
	 * memory detection.
	 */
	public static void reduceForLowMemory() {
		// Starting from 1, eight calls give about 0.43 and the ninth is clamped to 0.4. The value
		// is recorded at once so the next run can start lower.
		mMemoryMultiplier = mMemoryMultiplier * 0.9;
		if (mMemoryMultiplier < 0.4) {
			mMemoryMultiplier = 0.4;
		}
		Log.d(TAG, "Memory Multiplier reduced: " + mMemoryMultiplier);
		recordMemoryMultiplier();
	}

	/**
	 * This method is called when we detect an out of memory exception.
	 * 
	 * @param silent
	 *            If false, an "out of memory" message is shown
	 */
	public static void onOutOfMemoryDetected(boolean silent) {
		if (!silent) {
			DialogUtils.makeToast(R.string.toast_nomem_message);
		}
		Log.e(TAG, "Out of memory detected.");
		
		// This does not lower the multiplier; that happens only through reduceForLowMemory.
		isLowMemory = true;
		System.gc();

		// Usage stats
		flurryTrackingOfOutOfMemory(DeviceInfo.getMemoryClass(),
				DeviceInfo.getMaxMemory());
	}


	public static void flurryTrackingOfOutOfMemory(int def, int max) {
		HashMap<String, String> params = new HashMap<String, String>();
		// "combo" pairs the memory class with the max memory, e.g. "48/64".
		params.put("class", "" + def);
		params.put("combo", def + "/" + max);
		FlurryAgent.logEvent("device_out_of_memory", params);
	}

	public static int getPixelCountForPhoto() {
		// Squared so that photos shrink faster than the other budgets: 0.0625 × 0.9 × 0.9 ≈
		// 0.0506.
		double memory_percent = photoPercentMem * mMemoryMultiplier
				* mMemoryMultiplier;
		return BitmapUtils.getPixelCountForPercentMemory(memory_percent,
				Bitmap.Config.ARGB_8888);
	}

	public static int getPixelCountForPhotoThumb() {
		double memory_percent = photoThumbPercentMem * mMemoryMultiplier;
		return BitmapUtils.getPixelCountForPercentMemory(memory_percent,
				Bitmap.Config.ARGB_8888);
	}

	public static int getPixelCountForAddon() {
		double memory_percent = addonPercentMem * mMemoryMultiplier;
		return BitmapUtils.getPixelCountForPercentMemory(memory_percent,
				Bitmap.Config.ARGB_8888);
	}

	public static int getPixelCountForFitScreen() {
		// The cast truncates: 800 × 0.95 gives 760.
		int scale = (int) (fitScreenSize * mMemoryMultiplier);
		return BitmapUtils.getPixelCountForSize(scale,
				DeviceInfo.getMemoryClass());
	}

	public static int getPixelCountForHair() {
		int scale = scaleHair;
		// Below 0.5 the value is doubled, so -2 becomes -4.
		if(mMemoryMultiplier < 0.5) {
			scale *= 2;
		}
		return scale;
	}
	
	public static int getPixelCountForLargeIcon() {
		int scale = scaleIconLarge;
		// Only -1 is doubled here; the low-memory value -2 stays as it is.
		if(mMemoryMultiplier < 0.5 && scale == -1) {
			scale *= 2;
		}
		return scale;
	}
	
	public static int getPixelCountForMediumIcon() {
		int scale = scaleIconMedium;
		if(mMemoryMultiplier < 0.5 && scale == -1) {
			scale *= 2;
		}
		return scale;
	}
	
	public static int getPixelCountForSmallIcon() {
		int scale = scaleIconSmall;
		return scale;
	}
	
	public static String getMemoryInfo() {
		String info = "Memory: " + DeviceInfo.getMemoryClass() + " / "
				+ DeviceInfo.getMaxMemory() + ". mm = "
				+ mMemoryMultiplier;
		return info;
	}
	
	public static void printBitmapInfo(Bitmap bitmap, String description) {
		// Row bytes can include padding, so this is the allocated size rather than width × height
		// × pixel size.
		long ram = bitmap.getRowBytes() * bitmap.getHeight();
		Bitmap.Config conf = bitmap.getConfig();
		Log.d(TAG, "Bitmap (" + description + ") config: " + conf
				+ " size: " + bitmap.getWidth() + " x " + bitmap.getHeight()
				+ " = " + DeviceInfo.formatSize(ram));
	}
	
	public static void printStringInfo(String string, String description) {
		long ram =  string.length();
		Log.d(TAG, "String (" + description + ") size: "
				+ DeviceInfo.formatSize(ram));
	}
	
	static {
		int min_class_memory= DeviceInfo.getMemoryClass();
		int max_class_memory= DeviceInfo.getMaxMemory();
		int max_screen_size= DeviceInfo.getLargestWidth();
		int min_screen_size=DeviceInfo.getSmallestWidth();
		
		Log.d(TAG, "Default memory = " + min_class_memory);
		Log.d(TAG, "Max memory = " + max_class_memory);
		Log.d(TAG, "Min screen size = " + min_screen_size);
		Log.d(TAG, "Max screen size = " + max_screen_size);

		// Largest widths below 320 are raised to 320.
		if (max_screen_size < 320)
			max_screen_size = 320;
		if (max_screen_size < 240)
			max_screen_size = 240;

		photoPercentMem = 0.0625;
		photoThumbPercentMem = 0.025;
		addonPercentMem = 0.00625;
		fitScreenSize = max_screen_size;

		//Set memory to not low, then if values match modify below
		isLowMemory = false;
				
		// Adjust quality parameters based on the default memory size
		if (min_class_memory <= 24) {
			// For low memory, keep images fairly low quality
			scaleIconLarge = -2;
			scaleIconMedium = -2;
			scaleIconSmall = -1;
			scaleHair = -4;
			// Only this tier starts with isLowMemory set, apart from the headroom check below.
			isLowMemory = true;
			undoStackSize = 3;
			numAddons = 3;
		} else if (min_class_memory <= 48) {
			// For standard memory, use high-res icons, but medium scale images
			scaleIconLarge = -1;
			scaleIconMedium = -1;
			scaleIconSmall = -1;
			scaleHair = -2;
			undoStackSize = 5;
			numAddons = 5;
		} else if (min_class_memory <= 64) {
			// For a lot of memory, use high and medium scale images
			scaleIconLarge = -1;
			scaleIconMedium = -1;
			scaleIconSmall = -1;
			scaleHair = -2;
			undoStackSize = 10;
			numAddons = 8;
		} else {
			// On really large memory devices, use full-scale images
			scaleIconLarge = -1;
			scaleIconMedium = -1;
			scaleIconSmall = -1;
			scaleHair = -1;
			undoStackSize = 20;
			numAddons = 10;
		}
		
		// For default memory between 24 and 64: if the max memory leaves less
		// than half the default memory as headroom, scale everything down.
		if (min_class_memory > 24 && min_class_memory <= 64) {
			// Example: memory class 48 with max 64 gives a diff of 16, which is below 24. Budgets
			// then drop to 75% (photo 0.046875) and a fit size of 800 becomes 600.
			int diff = max_class_memory - min_class_memory;
			if (diff < (min_class_memory/2)) {
				photoPercentMem *= 0.75;
				photoThumbPercentMem *= 0.75;
				addonPercentMem *= 0.75;
				
				scaleIconLarge = -2;
				
				fitScreenSize =(int)(fitScreenSize * 0.75);
				isLowMemory = true;
			}
		}

		// Stays at 1 until loadMemoryMultiplier replaces it with the stored start value.
		mMemoryMultiplier = 1;
	}
}
