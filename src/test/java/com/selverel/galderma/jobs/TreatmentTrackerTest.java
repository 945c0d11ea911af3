/*
 * Robolectric tests of the treatment tracker screen. They cover creating an entry whose photo
 * comes back from a camera or gallery app, the history list with upcoming reminders and deletion,
 * and the timelapse slideshow. Data from a former session is written into the files directory as
 * CSV rows and PNG files before launch, and results are read back from the same files or from
 * shown views. answer() takes the activity through the lifecycle of returning from another app
 * before delivering the result. A ContentProvider is registered under MediaStore's authority on
 * each launch, and its call() answers with a file Uri for the path it is given.
 */
package com.selverel.galderma.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.selverel.galderma.widgets.treatmenttracker.TrackerData.AppointmentDataFields.*;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.*;

import androidx.test.platform.app.InstrumentationRegistry;

import com.opencsv.*;
import com.selverel.galderma.AppLauncher;
import com.selverel.galderma.R;
import com.selverel.galderma.widgets.SideMenu;
import com.selverel.galderma.widgets.treatmentreminder.ReminderData.ReminderDataFields;
import com.selverel.galderma.widgets.treatmenttracker.TrackerData.AppointmentDataFields;
import com.selverel.libs.widget.HorizontalSnapScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.text.SimpleDateFormat;
import java.util.*;

/** Jobs 15-16: tracker entries with a photo from the camera or gallery app, history, delete, timelapse. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class TreatmentTrackerTest {

    /** The host's media store: Android scans an old app's file Uri given to the camera; this answers with that file. */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Wraps arg as a file Uri under EXTRA_STREAM. The other provider methods return null, 0 or
         * true and do nothing else.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return b;
        }
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Two-digit month and day with a four-digit year. The history and slideshow labels are
     * compared in this form.
     */
    static final SimpleDateFormat DAY = new SimpleDateFormat("MM/dd/yyyy");

    static void idle() { ShadowLooper.idleMainLooper(); }

    static Context app() { return RuntimeEnvironment.getApplication(); }

    static Activity launchTracker() throws Exception {
        // Registered before each launch, so any media store call made by the launched app reaches
        // MediaStoreHost.
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        app().getSharedPreferences("SaveActivityParams", Context.MODE_PRIVATE).edit()
                .putBoolean("VIEWED_TERMS_OF_SERVICE", true).commit();
        Activity a = AppLauncher.launch();
        // The screen is opened from the side menu entry tagged TREATMENT_TRACKER.
        click(a.getWindow().getDecorView().findViewWithTag(SideMenu.NavMenu.TREATMENT_TRACKER));
        return a;
    }

    /**
     * performClick returns true only when a click listener ran, so a tap on a view without one
     * fails here.
     */
    static void click(View v) { assertTrue(v.performClick()); idle(); }

    /** The shown view (in root) whose text contains s. */
    static View text(View root, String s) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, s, View.FIND_VIEWS_WITH_TEXT);
        // The first shown match is returned. Hidden copies of the same text are passed over.
        for (View v : found) if (v.isShown()) return v;
        fail("no " + s + " in " + AppLauncher.visibleTexts(root));
        // Not reached after fail, but needed for the method to compile.
        return null;
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /** Taps the photo tile of the form; returns the chooser intent the app started. */
    static Intent tapPhotoTile(Activity a) {
        click(a.findViewById(R.id.calendar_entry_photo_upload_container));
        // Takes the activity the tap started for a result, so each call returns the next such
        // start.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** The camera or gallery app answers: the activity comes back to the front with the result. */
    static void answer(Activity a, Intent started, int resultCode, Intent data) {
        Instrumentation ins = InstrumentationRegistry.getInstrumentation();
        // Pause, stop, restart, start is the order Android uses when an activity comes back from
        // another app. The result arrives after start and before resume, as it does on a device.
        ins.callActivityOnPause(a); ins.callActivityOnStop(a); ins.callActivityOnRestart(a); ins.callActivityOnStart(a);
        shadowOf(a).receiveResult(started, resultCode, data);
        ins.callActivityOnResume(a);
        idle();
    }

    static void writePicture(File f, int color) throws Exception {
        // A 40×30 bitmap filled with one colour, so any pixel read back shows that colour. PNG is
        // lossless, so the colour survives.
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        try (FileOutputStream os = new FileOutputStream(f)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, os); }
    }

    static List<String[]> csv(String name) throws Exception {
        try (CSVReader r = new CSVReader(new FileReader(new File(app().getFilesDir(), name)))) { return r.readAll(); }
    }

    static long day(int y, int m, int d) {
        // The month is taken 1-based and converted for GregorianCalendar, which is 0-based.
        // day(2020, 3, 1) is 1 March 2020 at 12:00 local time.
        return new GregorianCalendar(y, m - 1, d, 12, 0).getTimeInMillis();
    }

    /** Entries a former session stored: date, area, product and photo colour (a photo file for each). */
    static void storeEntries(Object[]... rows) throws Exception {
        try (CSVWriter w = new CSVWriter(new FileWriter(new File(app().getFilesDir(), "treatmenttracker.csv")))) {
            for (int i = 0; i < rows.length; i++) {
                String[] r = new String[AppointmentDataFields.values().length];
                r[KEY.ordinal()] = "" + i;
                r[DATE.ordinal()] = "" + rows[i][0];
                r[AREA_TREATED.ordinal()] = (String) rows[i][1];
                r[PRODUCT_USED.ordinal()] = (String) rows[i][2];
                r[IS_DELETED.ordinal()] = "false";
                // The path is relative, with a leading slash. It is appended to the files
                // directory when read, as the photo check below does.
                r[FILE_PATH.ordinal()] = "/treatment_tracker" + i + ".png";
                w.writeNext(r);
                writePicture(new File(app().getFilesDir(), "treatment_tracker" + i + ".png"), (Integer) rows[i][3]);
            }
        }
    }

    @Test
    public void newEntryWithCameraPhotoIsSavedAndReadBack() throws Exception {
        Activity a = launchTracker();
        // The label's parent is what takes the tap.
        click((View) text(root(a), "CREATE A NEW TRACKER ENTRY").getParent());

        // date: a day tapped in the calendar
        click(a.findViewById(R.id.calendar_entry_spinner1));
        long picked = tapDay(dialog());
        // The date button shows a leading space and a two-digit year, for example " 03/01/20".
        assertEquals(new SimpleDateFormat(" MM/dd/yy").format(picked),
                ((TextView) a.findViewById(R.id.calendar_entry_spinner1)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // area from the list, product typed under "Other"
        click(a.findViewById(R.id.calendar_entry_spinner2));
        click(text(dialog(), "Lips"));
        click(a.findViewById(R.id.calendar_entry_spinner3));
        View products = dialog();
        // The "Other" label sits two levels below the row that takes the tap.
        click((View) text(products, "Other").getParent().getParent());
        EditText other = AppLauncher.findFirst(products, EditText.class);
        other.setText("Peel");
        // Done is sent through onEditorAction, as the keyboard's action key would send it.
        other.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        // Done hid the keyboard; a row left without Done: its dismissal hides it, a later one leaves it hidden
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        click(a.findViewById(R.id.calendar_entry_spinner3));
        click((View) text(dialog(), "Other").getParent().getParent());
        ShadowDialog.getLatestDialog().dismiss();
        click(a.findViewById(R.id.calendar_entry_spinner3));
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // a chooser shows the entry it is set to
        View areas = a.findViewById(R.id.calendar_entry_spinner2);
        ((com.selverel.galderma.widgets.GaldermaChooser) areas).setSelection(1);
        assertEquals("Lips", ((TextView) areas.findViewById(R.id.gal_text)).getText().toString());

        // the camera app writes its picture where the intent says
        Intent chooser = tapPhotoTile(a);
        // The camera intent is the first of the chooser's initial intents, and its EXTRA_OUTPUT
        // names the file the camera app is expected to fill.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        writePicture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.RED);
        answer(a, chooser, Activity.RESULT_OK, new Intent());

        // saveBtn accepts the colour adjustment unchanged.
        click(a.findViewById(R.id.saveBtn)); // colour adjustment, left as it is
        assertTrue(a.findViewById(R.id.calendar_entry_accept).isEnabled());
        click(a.findViewById(R.id.calendar_entry_accept));
        assertEquals("Treatment added.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.tt_welcome).isShown());

        List<String[]> rows = csv("treatmenttracker.csv");
        assertEquals(1, rows.size());
        String[] row = rows.get(0);
        assertEquals("Lips", row[AREA_TREATED.ordinal()]);
        assertEquals("Peel", row[PRODUCT_USED.ordinal()]);
        assertEquals("false", row[IS_DELETED.ordinal()]);
        assertEquals(DAY.format(picked), DAY.format(Long.parseLong(row[DATE.ordinal()])));
        // FILE_PATH is appended to the files directory string, which is why it begins with "/".
        byte[] png = java.nio.file.Files.readAllBytes(new File(app().getFilesDir() + row[FILE_PATH.ordinal()]).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The centre pixel of the 40×30 picture.
        assertEquals(Color.RED, saved.getPixel(20, 15));

        // A second launch reads the entry back from disk.
        Activity again = launchTracker();
        click((View) text(root(again), "VIEW YOUR TRACKER HISTORY").getParent());
        // A history row shows the area and the product on two lines.
        text(root(again), "Lips\nPeel");
        text(root(again), DAY.format(picked));
    }

    @Test
    public void historyListsRemindersAndEntriesAndDeletes() throws Exception {
        storeEntries(new Object[]{day(2020, 3, 1), "Lips", "Restylane", Color.RED},
                new Object[]{day(2021, 5, 2), "Chin", "Perlane", Color.BLUE});
        long now = System.currentTimeMillis();
        try (CSVWriter w = new CSVWriter(new FileWriter(new File(app().getFilesDir(), "reminder.csv")))) {
            // 864,000,000 ms is ten days: one visit ten days ahead and one ten days ago.
            for (Object[] r : new Object[][]{{"Follow-up visit", now + 864000000L}, {"Old visit", now - 864000000L}}) {
                String[] row = new String[ReminderDataFields.values().length];
                // Filled with "" so the columns not set here are written empty.
                Arrays.fill(row, "");
                row[ReminderDataFields.EVENT_TITLE.ordinal()] = (String) r[0];
                row[ReminderDataFields.STARTS.ordinal()] = "" + r[1];
                row[ReminderDataFields.ENDS.ordinal()] = "" + r[1];
                row[ReminderDataFields.IS_DELETED.ordinal()] = "false";
                w.writeNext(row);
            }
        }
        Activity a = launchTracker();
        click((View) text(root(a), "VIEW YOUR TRACKER HISTORY").getParent());
        View upcoming = text(root(a), "Follow-up visit");
        assertFalse(AppLauncher.visibleTexts(root(a)).contains("Old visit"));
        ViewGroup history = a.findViewById(R.id.treatment_tracker_summary_tracker_container);
        // Newest first: the 2021 entry comes before the 2020 one, each as a date followed by
        // "area\nproduct".
        assertEquals("[05/02/2021, Chin\nPerlane, 03/01/2020, Lips\nRestylane]", rows(history).toString());
        int[] up = new int[2], hist = new int[2];
        upcoming.getLocationInWindow(up);
        history.getLocationInWindow(hist);
        // A smaller y in the window means the upcoming reminders are shown above the history.
        assertTrue(up[1] < hist[1]);

        // The first row is the newest entry, Chin.
        deleteFirstRow(history);
        assertEquals("Tracker data deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals("[03/01/2020, Lips\nRestylane]", rows(history).toString());
        // A deleted entry stays in the file and only its IS_DELETED becomes "true".
        for (String[] row : csv("treatmenttracker.csv"))
            assertEquals(row[AREA_TREATED.ordinal()].equals("Chin") ? "true" : "false",
                    row[IS_DELETED.ordinal()]);
        deleteFirstRow(history);
        assertEquals("[]", rows(history).toString());

        Activity again = launchTracker();
        click((View) text(root(again), "VIEW YOUR TRACKER HISTORY").getParent());
        // With every entry deleted, the no-entry view replaces the viewer.
        assertTrue(again.findViewById(R.id.tt_noentry).isShown());
        assertFalse(again.findViewById(R.id.tt_viewer).isShown());
    }

    static List<String> rows(ViewGroup history) {
        List<String> texts = new ArrayList<>();
        // Texts of the shown TextViews in tree order, which is the order of the rows on screen.
        for (View v : all(history)) if (v instanceof TextView && v.isShown()) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    static void deleteFirstRow(ViewGroup history) {
        for (View v : all(history)) {
            // The first ImageView carrying a tag is taken as the first row's delete icon.
            if (v instanceof ImageView && v.getTag() != null) {
                click(v);
                AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals("Are you sure you want to delete this entry?", shadowOf(confirm).getMessage().toString());
                confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle();
                return;
            }
        }
        fail("no delete icon");
    }

    @Test
    public void timelapseSlidesThroughPhotosOldestFirst() throws Exception {
        // Stored out of date order, so the slideshow's order comes from sorting and not from file
        // order.
        storeEntries(new Object[]{day(2021, 5, 2), "Chin", "Perlane", Color.BLUE},
                new Object[]{day(2020, 3, 1), "Lips", "Restylane", Color.RED},
                new Object[]{day(2022, 7, 3), "Chin", "Sculptra", Color.GREEN});
        Activity a = launchTracker();
        click((View) text(root(a), "VIEW YOUR TRACKER HISTORY").getParent());
        click(text(root(a), "VIEW TIMELAPSE"));
        View show = a.findViewById(R.id.tt_slideshow);
        assertTrue(show.isShown());
        ViewGroup pages = (ViewGroup) ((HorizontalSnapScrollView) a.findViewById(R.id.treatment_tracker_slideshow_image)).getChildAt(0);
        // Oldest first: 2020 red, 2021 blue, 2022 green.
        int[] colors = {Color.RED, Color.BLUE, Color.GREEN};
        assertEquals(3, pages.getChildCount());
        for (int i = 0; i < 3; i++)
            assertEquals(colors[i], ((BitmapDrawable) ((ImageView) pages.getChildAt(i)).getDrawable()).getBitmap().getPixel(5, 5));

        SeekBar slider = AppLauncher.findFirst(show, SeekBar.class);
        // Three photos give a maximum of 2, one step per photo.
        assertEquals(2, slider.getMax());
        String[] dates = {"03/01/2020", "05/02/2021", "07/03/2022"};
        // Stepped down from 2 so that each setProgress changes the value and moves the label.
        for (int i : new int[]{2, 1, 0}) {
            slider.setProgress(i);
            idle();
            assertEquals(dates[i], label(show));
        }
    }

    static String label(View show) {
        for (View v : all(show))
            if (v instanceof TextView && ((TextView) v).getText().toString().matches("\\d\\d/\\d\\d/\\d{4}")) return ((TextView) v).getText().toString();
        return "";
    }

    @Test
    public void cancelledOrFailedPhotoLeavesFormWithoutPhoto() throws Exception {
        Activity a = launchTracker();
        click((View) text(root(a), "CREATE A NEW TRACKER ENTRY").getParent());
        View overlay = a.findViewById(R.id.tt_fragment_overlay);
        View save = a.findViewById(R.id.calendar_entry_accept);

        // the gallery app is offered, with the camera beside it; the user backs out
        Intent chooser = tapPhotoTile(a);
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        answer(a, chooser, Activity.RESULT_CANCELED, null);
        // A cancelled pick shows no dialog and leaves the form open without a photo.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(overlay.isShown());
        assertTrue(a.findViewById(R.id.tt_new_calendar_entry).isShown());
        assertFalse(save.isEnabled());

        // the camera app answers OK but wrote no picture: its file stays empty
        answer(a, tapPhotoTile(a), Activity.RESULT_OK, new Intent());
        AlertDialog bad = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.dialogok_bad_photo_message), shadowOf(bad).getMessage().toString());
        assertFalse(overlay.isShown());
        assertFalse(save.isEnabled());

        // a picture picked in the gallery opens the colour adjustment; RETAKE leaves the form without it
        File picked = new File(app().getCacheDir(), "picked.png");
        writePicture(picked, Color.GREEN);
        answer(a, tapPhotoTile(a), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(overlay.isShown());
        click(a.findViewById(R.id.retakeBtn));
        assertFalse(overlay.isShown());
        assertTrue(a.findViewById(R.id.tt_new_calendar_entry).isShown());
        assertFalse(save.isEnabled());
    }

    /** Taps a day in the middle of the calendar's second week row; returns the date the calendar then holds. */
    static long tapDay(View cal) {
        // Views whose class name ends in "WeekView" are taken as the calendar's week rows, in tree
        // order.
        List<View> weeks = new ArrayList<>();
        for (View v : all(cal)) if (v.getClass().getName().endsWith("WeekView")) weeks.add(v);
        View week = weeks.get(1);
        // 60% across and halfway down the second week row.
        float x = week.getWidth() * 0.6f, y = week.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point 50 ms apart make a tap.
        week.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        week.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // The date the CalendarView holds after the tap.
        return AppLauncher.findFirst(cal, CalendarView.class).getDate();
    }

    static List<View> all(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        // Pre-order walk: each view comes before its children.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    @Test
    public void photoReachesTrackerPickedAgainInMenuAndBackLeavesColourAdjustment() throws Exception {
        Activity a = launchTracker();
        // Tapping the entry of the screen that is already showing must still run a click listener
        // and must not stop the flow that follows.
        click(root(a).findViewWithTag(SideMenu.NavMenu.TREATMENT_TRACKER)); // already showing
        click((View) text(root(a), "CREATE A NEW TRACKER ENTRY").getParent());
        View overlay = a.findViewById(R.id.tt_fragment_overlay);
        File picked = new File(app().getCacheDir(), "picked.png");
        writePicture(picked, Color.GREEN);
        answer(a, tapPhotoTile(a), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(overlay.isShown());

        // Back leaves the colour adjustment as RETAKE does: the form and title come back
        a.onBackPressed();
        idle();
        assertFalse(overlay.isShown());
        assertTrue(a.findViewById(R.id.tt_new_calendar_entry).isShown());
        assertTrue(a.findViewById(R.id.tt_title).isShown());
        assertFalse(a.findViewById(R.id.calendar_entry_accept).isEnabled());
    }
}
