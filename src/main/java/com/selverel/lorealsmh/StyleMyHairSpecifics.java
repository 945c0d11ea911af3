/*
 * Supplies the app's typefaces and decodes image drawables. Each font accessor loads its asset
 * once through a Callable from lazyLoadCallable, passed to Fonts.lazyLoad, and caches the result
 * in the shared static Fonts holder. decodeDrawable resolves a path through ResourceResolver, and
 * in edit mode also through EMAssetResolver, then picks the SVG or bitmap decoder by suffix.
 */
package com.selverel.lorealsmh;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.selverel.libs.editmode.EMAssetResolver;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.utils.svg.SVGUtils;
import com.selverel.lorealsmh.data.resolver.ResourceResolver;
import com.selverel.utils.AppKeys;

import java.util.Locale;
import java.util.concurrent.Callable;

public class StyleMyHairSpecifics {

	/**
	 * Holds one cached typeface per weight; a null field means that weight has not been loaded
	 * yet.
	 */
	static class Fonts {
		Typeface futuraLight= null;
		Typeface futuraMedium= null;
		Typeface futuraBold= null;
		
		/**
		 * Returns typeface unchanged when non-null, otherwise the result of create; it stores
		 * nothing, so callers must assign the result back to the field, as the font accessors do.
		 */
		public Typeface lazyLoad( Typeface  typeface, Callable<Typeface> create) {
			Typeface it;
			try {
				it = typeface == null ?  create.call() : typeface;
			}
			catch (Exception e) {
				// Checked exceptions from the Callable, such as a failed asset load, are rethrown
				// unchecked.
				throw new RuntimeException( e );
			}
			return it;
		}
	}
	
	static Fonts mFonts= new Fonts();
	
	/** returns a Callable which creates a font from an asset.
	* Use it inside the lazyLoad method for clear semantics
	* e.g.
	* <pre>
	* futuraLight= lazyLoad( futuraLight, 
	*	lazyLoadCallable( "libs/loreal/Fonts/FuturaStd-Light 2.otf" ) );
	* </pre>
	* In edit mode a default system font is returned instead. */
	public static Callable<Typeface> lazyLoadCallable(final String assetPathName) {
		return new Callable<Typeface>() {

			@Override
			public Typeface call() throws Exception {
				String resolvedRes= assetPathName;
				Typeface resolved=null;
				// The bold test runs case-insensitively on the edit-mode-resolved path, so a name
				// containing "futurastd-bold" gives DEFAULT_BOLD and one containing
				// "Futura-Medium" gives DEFAULT.
				if ( AppKeys.isInEditMode() ) {
					resolvedRes= EMAssetResolver.instance().resolve( resolvedRes );
					// fall back to the default system fonts in edit mode
					if (resolvedRes.toLowerCase(Locale.US).contains("bold") )
						resolved=Typeface.DEFAULT_BOLD;
					else
						resolved=Typeface.DEFAULT;
				} else
					resolved=Typeface.createFromAsset( AppKeys.getAssetManager(),
						resolvedRes );
				return  resolved;
			}
		};
    }

	public static Typeface mainFontLight() {
		mFonts.futuraLight= mFonts.lazyLoad( mFonts.futuraLight, 
			lazyLoadCallable( "libs/loreal/Fonts/FuturaStd-Light 2.otf" ) );
		return mFonts.futuraLight;
	}
	
	public static Typeface mainFont() {
		mFonts.futuraMedium= mFonts.lazyLoad( mFonts.futuraMedium, 
			 lazyLoadCallable( "libs/loreal/Fonts/Futura-Medium.ttf" ) );
		return mFonts.futuraMedium;
	}
	
	public static Typeface mainFontBold() {
		mFonts.futuraBold= mFonts.lazyLoad( mFonts.futuraBold, 
			 lazyLoadCallable( "libs/loreal/Fonts/futurastd-bold.otf" ) );
		return mFonts.futuraBold;
	}
	
	public static void styleTextView(TextView text, boolean makeBold,
			boolean whiteText) {
		text.setTypeface(makeBold ? mainFontBold() : mainFont(),
				makeBold ? Typeface.BOLD : Typeface.NORMAL);
		text.setTextColor(whiteText ? Color.WHITE : Color.BLACK);
	}
	
	public static Drawable decodeDrawable( String path ) {
		String resolvedPath= ResourceResolver.instance().resolve( path );
		if ( AppKeys.isInEditMode() )
			resolvedPath=EMAssetResolver.instance().resolve(resolvedPath);
		Drawable result;
		// The suffix test ignores case, so "icon.SVG" also goes to the SVG decoder.
		if ( resolvedPath.toLowerCase(Locale.US)
				.endsWith(".svg") ) {
			result= SVGUtils.easyDecode( resolvedPath );
		} else {
			Bitmap bmp= BitmapUtils.easyDecode( resolvedPath );
			// bitmaps are treated as xhdpi resources
			bmp.setDensity( DisplayMetrics.DENSITY_XHIGH );
			// A BitmapDrawable built with the app Resources scales from that density to the
			// screen's: a 200-pixel-wide bitmap on a 160 dpi screen reports 100 pixels of
			// intrinsic width.
			result= new BitmapDrawable( 
				AppKeys.getContext().getResources(), bmp );
		}
		// Reached when the SVG decoder returns null; the message names the resolved path, not the
		// caller's.
		if ( result==null ) {
			throw new RuntimeException( "Could not load: " + resolvedPath );
		}
		return result;
	}
}
