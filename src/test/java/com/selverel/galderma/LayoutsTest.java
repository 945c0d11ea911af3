/*
 * Inflates each layout named in TABLE and checks that every listed id exists, has the listed class
 * or parent class, and lies inside that layout. check() parses each row and resolves references
 * with find(), which handles ids, the root and child indexes. It resolves type tokens with type(),
 * which expands the abbreviations in TYPES. Each mismatch or exception becomes one line of an
 * error string. Each test asserts that the string is empty, so a failure message lists every
 * problem at once. Rows marked land/ run only in the landscape test, and all other rows only in
 * the portrait one.
 */
package com.selverel.galderma;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selverel.galderma.widgets.gallery.GalleryDB;
import com.selverel.galderma.widgets.treatmentreminder.TreatmentRemindersDB;
import com.selverel.galderma.widgets.treatmenttracker.TreatmentTrackerDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Every layout the code inflates inflates and holds each id the code looks up in it, of the class the
 * code casts it to. Row: "layout[>prefix]|Type id id|Type id..."; "~x" = prefix + x, "@" the root, "@0"
 * its child 0, "id#0" that view's child 0; "^RL"/"^LL": the parent is a RelativeLayout/LinearLayout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class LayoutsTest {
    /**
     * Worked row: "galderma_location_info>location_info_|TV ~1 ~2 ~3|B location_button" inflates
     * galderma_location_info. It expects location_info_1, location_info_2 and location_info_3 to
     * be android.widget.TextView, and location_button to be android.widget.Button. A "^RL" group
     * lists views whose direct parent must be a RelativeLayout; it does not check their own class.
     * A "land/" row is checked by its bare name, and the +land qualifier selects the landscape
     * resource.
     */
    private static final String TABLE = """
activity_main>bottom_nav_|w.SlideFromEdgeSlidingPane sliding_pane_layout|RL sliding_content_container non_sliding_content_container|w.SideMenu sliding_side_menu|w.TopBar top_bar|w.BottomNavBar ~bar|FL tabSection|VG mainActivityVideoContainer mainActivityVideoContainer#0|IV ~bar_isi_logo|VideoView sa_video_view|^RL top_bar ~bar tabSection ~bar_isi_logo
bottom_bar>bottom_bar_isi_|LL bottom_bar_button_container|IV ~logo_dummy|TV ~label|V ~highlight
calendar>calendar_|RL ~title_container|IV ~left_arrow ~right_arrow|TV ~year ~month|LL ~weeks|TableLayout ~days
drlocator_spinner_dropdown_item|TV @
fragment_gallery>gallery_|RL ~topbar|IV ~icon|ST ~title|V ~topbar_divider|w.gallery.GalleryWelcome ~welcome|SV ~scroll
fragment_gender_chooser>male_female_next_|w.MaleFemaleView malefemaleview|FL ~fragment
fragment_product_page>product_page_|d.DragBitmapView product_drag_bitmap_view|w.BeforeAfterSliderView product_before_after|w.ProductPageView ~overlay|w.ISIWebview ~isi|FL ~next_fragment_container|^RL ~isi
fragment_treatment_opportunity>treatment_opportunity_|w.treatmentopportunity.TreatmentOpportunityView ~view|FL ~next_fragment
galderma_aging_visualiser|d.DragBitmapView ageDisplay|TV dragToSimulateAging|m.ImageLayout sliderContainer|l.BannerImage ageBg|l.SeekBarEx ageSeekbar|B enhanceYourLookBtn learnAboutAgingBtn|FL agingVisualiserNextFragment
galderma_chooser_other|RL @|w.GaldermaTextView @0|EditText @1
galderma_face_adjust|FL viewStack overlay|IV faceFailOverlay|LL bottomSection|TV bottomText|B retakeBtn acceptBtn
galderma_face_selector|IV straightFace leftFace rightFace
galderma_location_info>location_info_|TV ~1 ~2 ~3|B location_button
galderma_spinner_dropdown_item|w.GaldermaTextView @
galderma_text_view>gal_|TV ~text @
galderma_treatment_visualiser|FL viewStack nextFragment|w.BitmapView facePic faceCircles|RL bottomSectionConfirmContainer|IV bottomSectionConfirmClose|TV bottomSectionConfirmText bottomText2|B bottomSectionConfirmButton|LL bottomSection|ST bottomText1
galderma_video_recorder|FL viewStack|VG previewContainer|IV mainFaceDots|LL bottomSection|TV bottomText|B cancelBtn startBtn retakeBtn acceptBtn|^RL mainFaceDots
galderma_visualiser_color_adjust|V optionSection cancelContainer cancelIcon applyContainer applyIcon barButtons brightnessIndBar contrastIndBar saturationIndBar contrastBtn#0 brightnessBtn#0 saturationBtn#0|l.AutoResizeTextView cancelText applyText|l.BannerImage curOptionIcon|TV curOptionText|w.BitmapView bitmapView|FL sliderContainer brightnessBtn contrastBtn saturationBtn|l.SeekBarEx slider|B retakeBtn saveBtn
isi_webview>isi_|RL ~transparent_container ~text_container ~webview_border|V ~top_logo_filler|IV ~top_logo|ST ~title|B ~accept|WV ~webview|^RL ~webview
layout_coach>coach_|RL ~container ~container_2|IV ~background_1 ~background_2|V ~button_1 ~button_2 ~button_3 ~button_4 ~button_filler|LL ~button|TV ~text1 ~text2
layout_date_chooser|LL @|CalendarView @0
layout_doctor_locator>dl_compass_|RL dl_container dl_topbar ~container|IV dl_icon|ST dl_title|LL dl_contents_container|TV ~text ~prompt|EditText ~edit|B ~go|FL dl_next_fragment
layout_gallery_item>gallery_item_|V ~product_color ~image_1_container ~image_2_container|TV ~header ~header2 ~text_1 ~text_2 ~images_disclaimer|IV ~image_1 ~image_2
layout_gallery_welcome>gallery_|IV ~empty_icon|TV ~text1 ~text2
layout_how_to_use_app>how_to_use_|WV ~text
layout_how_your_face_ages>hyfa_|WV ~text
layout_male_or_female>male_or_female_|LL female_container male_container|IV female_icon male_icon|ST female_title male_title|V ~divider|^LL ~divider
layout_new_treatment_reminder>new_reminder_|SV ~scroll|LL ~scroll_container ~confirm_container|B ~done ~delete
layout_prescribing_information>prescribing_info_|WV ~text|w.ISIWebview ~isi
layout_privacy_policy>pp_|RL ~topbar|IV ~icon ~close|ST ~title|WV ~text|^RL ~topbar ~text
layout_product_page>product_bottom_bar_|LL product_top_bar_text ~top ~bottom product_level_button_container|TV product_top_bar_text1 product_top_bar_text2 ~treatment_recommendation ~logo ~disclaimer product_level_text|RL ~container|B product_button_why product_button_appointment|IV product_add_to_gallery_button
layout_products_for_you>product_info_|w.PFUIntroWebview ~intro_webview|w.PFUWebview ~page_webview|w.ISIWebview ~isi_webview
layout_share>share_|IV ~close|LL ~container|TV ~title|w.ShareImageButton ~option_1 ~option_2 ~option_3 ~option_4|V ~filler_1 ~filler_2 ~filler_3
layout_terms_of_use>tou_|RL ~topbar|IV ~icon ~close|ST ~title|WV ~text|B ~button|^RL ~text ~button
layout_treament_tracker_welcome>tracker_|TV ~intro ~new_entry_title ~history_title ~history_subtitle|LL ~new_entry_container ~history_container|IV ~new_entry_button ~history|V ~filler|^LL ~new_entry_container ~history_container
layout_treatment_opportunity>to_|V ~title|TV ~title1 ~title2 ~subtitle ~buttonB|RL ~back_container|B ~back_button ~buttonA
layout_treatment_reminders>tr_event_reminder_|V tr_topbar tr_event_bottom_filler|IV tr_icon button2 button1 button3|ST tr_title|wr.CalendarView tr_calendar|RL calendar_bottom_bar|wr.CalendarReminderSummary tr_reminder_summary|wr.CalendarAppointmentView tr_appointments|wr.CalendarNewTreatmentReminderView tr_new_reminder|TV ~info|^RL tr_topbar tr_reminder_summary tr_appointments tr_new_reminder ~info
layout_treatment_tracker>tt_|RL ~topbar|IV ~icon|ST ~title|wt.TreatmentTrackerNewEntry ~new_calendar_entry|wt.TreatmentTrackerWelcome ~welcome|wt.TreatmentTrackerViewer ~viewer|wt.TreatmentTrackerSlideshow ~slideshow|wt.TreatmentTrackerNoEntry ~noentry|FL ~fragment_overlay
layout_treatment_tracker_entry>calendar_entry_|SV ~scroll|TV ~toptext ~topsubtext ~required_text ~label1 ~spinner1 ~label2 ~label3|V ~divider ~photo_upload_button|RL ~photo_upload_container|IV ~photo_upload ~spinner1_icon ~spinner2_icon ~spinner3_icon|LL ~appointment1 ~appointment2 ~appointment3 ~confirm|w.GaldermaChooser ~spinner2 ~spinner3|B ~cancel ~accept
layout_treatment_tracker_slideshow>treatment_tracker_slideshow_|l.HorizontalSnapScrollView ~image|TV ~toptext|V ~background|w.LabelledSeekBar ~seekbar|LL ~button_container|B ~view_timelapse ~new_photo_entry
layout_treatment_tracker_summary>treatment_tracker_summary_|LL ~upcoming ~upcoming_container ~past ~tracker_container ~button_container|RL ~upcoming_title_container|IV ~upcoming_title_icon|TV ~upcoming_title_text ~tracker_title_text|SV ~scroll_view|B ~view_timelapse ~new_photo_entry
layout_welcome>welcome_|B ~add_3d_image ~continue_with_model|TV ~subtitle ~title|^RL ~add_3d_image ~subtitle ~title ~continue_with_model
lsmh_map_page>map_|RL ~topbar mapSection mapSpinnerHolder|IV ~icon ~close mapSpinnerArrow|ST ~title|SV storeSection|LL storeItems infoBox|V mapFragment|Spinner mapSpinner|^RL ~topbar
lsmh_widget_location_info|V directionsBtn|TV mapLabel title address
mf_widget_camera>switch_|ImageButton ~cam close_cam|ToggleButton flash_but
product_info>product_|RL ~left ~right|IV ~logo ~arrow ~isi
product_page_bottom_bar>product_page_|TV ~before_text ~after_text ~bottom_bar_isi_label ~middle_text_left ~middle_text_right land_product_page_disclaimer|RL ~bottom_bar_isi_logo ~middle_bar|V ~highlight|IV ~add_to_gallery
product_webview>pw_|IV ~title ~close|WV ~webview
top_bar>top_bar_|RL ~container|IV ~menu_button ~share_button ~isi_logo ~logo|V ~highlighter|^RL ~logo
land/fragment_product_page>land_product_page_|d.DragBitmapView ~before ~after|w.LandscapeProductPageView ~bottom_bar|w.ISIWebview product_page_isi
""";
    /** Merge-rooted layouts: the code inflates them into a RelativeLayout widget. */
    private static final String MERGED = " top_bar bottom_bar layout_gallery_welcome isi_webview product_webview product_info"
            + " calendar layout_treatment_tracker_entry layout_treatment_tracker_slideshow mf_widget_camera"
            + " layout_treatment_opportunity layout_product_page product_page_bottom_bar ";
    /**
     * Entries are applied in order to one token, and a later entry may expand what an earlier one
     * produced. For example, "V" becomes "v.View" and then "android.view.View", and "ST" becomes
     * "l.SmartTextView" and then "com.selverel.libs.widget.SmartTextView". So "V", "VG", "ST" and
     * "WV" must stay before the "v.", "l." and "k." entries. Keys ending in "." replace only the
     * front of a token; the other keys must match the whole token.
     */
    private static final String[] TYPES = {"RL=RelativeLayout", "LL=LinearLayout", "FL=FrameLayout", "IV=ImageView",
            "TV=TextView", "B=Button", "SV=ScrollView", "V=v.View", "VG=v.ViewGroup", "ST=l.SmartTextView", "WV=k.WebView",
            "wr.=com.selverel.galderma.widgets.treatmentreminder.", "wt.=com.selverel.galderma.widgets.treatmenttracker.",
            "w.=com.selverel.galderma.widgets.", "l.=com.selverel.libs.widget.", "d.=com.selverel.galderma.visualiser.drag.",
            "m.=com.manuelpeinado.imagelayout.", "v.=android.view.", "k.=android.webkit."};

    /**
     * Passing false skips the land/ rows. Comparing with "" makes JUnit print every collected
     * error line on failure.
     */
    @Test
    public void portraitLayoutsHoldTheViewsTheCodeLooksUp() {
        assertEquals("", check(false));
    }

    /**
     * "+land" adds landscape orientation to the class qualifiers, so only land/ resources are
     * chosen for this test.
     */
    @Test
    @Config(qualifiers = "+land")
    public void landscapeProductPageHoldsTheLandViews() {
        assertEquals("", check(true));
    }

    private static String check(boolean land) {
        // A bare FragmentActivity supplies the resources, the inflater and the themed context that
        // the layouts' custom views are built with.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // read at start-up by MainActivity; the calendar and tracker widgets list their entries
        TreatmentRemindersDB.readDatabase();
        TreatmentTrackerDB.readDatabase();
        GalleryDB.readDatabase();
        StringBuilder errors = new StringBuilder();
        // Rows are split at newlines together with the spaces around them. trim() removes the text
        // block's outer newlines, so no empty first or last row is produced.
        for (String row : TABLE.trim().split("\\s*\n\\s*")) {
            // This skips land/ rows in the portrait run and all other rows in the landscape run.
            if (row.startsWith("land/") != land) continue;
            String[] parts = row.replace("land/", "").split("\\|");
            // Example: "bottom_bar>bottom_bar_isi_" gives name bottom_bar and prefix
            // bottom_bar_isi_. A row without ">" gets an empty prefix, so "~x" would mean just x.
            String name = parts[0].split(">")[0];
            String prefix = parts[0].contains(">") ? parts[0].split(">")[1] : "";
            // Catching Throwable per row means an inflation failure, an unknown class or a
            // ClassCastException in find() is recorded, and the remaining layouts are still
            // checked. The rest of the failing row is skipped.
            try {
                // getIdentifier gives 0 for an unknown layout name. Inflating 0 throws
                // Resources.NotFoundException, which the catch records.
                int id = activity.getResources().getIdentifier(name, "layout", activity.getPackageName());
                // A merge-rooted layout must be inflated into a parent with attachToRoot true.
                // inflate then returns that RelativeLayout, so "@" means the container. Other
                // layouts use the FrameLayout only for layout params and return their own root.
                // The spaces around the name keep, for example, "calendar" from matching inside a
                // longer name in MERGED.
                View root = MERGED.contains(" " + name + " ")
                        ? activity.getLayoutInflater().inflate(id, new RelativeLayout(activity), true)
                        : activity.getLayoutInflater().inflate(id, new FrameLayout(activity), false);
                // parts[0] is the name; in each later group, group[0] is the type token and the
                // references start at index 1.
                for (int p = 1; p < parts.length; p++) {
                    String[] group = parts[p].split(" ");
                    for (int i = 1; i < group.length; i++) {
                        // Only a leading "~" is replaced: "~label" with prefix bottom_bar_isi_
                        // becomes bottom_bar_isi_label. The prefix is a regex replacement, so a
                        // "$" or "\" in it would be treated specially; the prefixes here have only
                        // letters and underscores.
                        String ref = group[i].replaceFirst("^~", prefix);
                        View view = find(activity, root, ref);
                        Object parent = view == null ? null : view.getParent();
                        // Order of checks: a missing view is reported first. Then "^RL" and "^LL"
                        // test the parent's class. Any other token tests the view's own class. An
                        // unknown type throws ClassNotFoundException into the row's catch.
                        String bad = view == null ? "missing"
                                : group[0].equals("^RL") ? (parent instanceof RelativeLayout ? null : "parent " + parent)
                                : group[0].equals("^LL") ? (parent instanceof LinearLayout ? null : "parent " + parent)
                                : type(group[0]).isInstance(view) ? null : "is " + view.getClass().getName();
                        // Each error line reads "layout: resolved-id reason", such as "top_bar:
                        // top_bar_logo missing".
                        if (bad != null) errors.append(name).append(": ").append(ref).append(' ').append(bad).append('\n');
                    }
                }
            } catch (Throwable t) {
                errors.append(name).append(": ").append(t).append('\n');
            }
        }
        return errors.toString();
    }

    private static View find(FragmentActivity activity, View root, String ref) {
        String[] at = ref.split("#");
        View view = at[0].startsWith("@")
                ? (at[0].length() == 1 ? root : ((ViewGroup) root).getChildAt(at[0].charAt(1) - '0'))
                : root.findViewById(activity.getResources().getIdentifier(at[0], "id", activity.getPackageName()));
        // Example: "brightnessBtn#0" finds brightnessBtn and then returns its first child.
        return at.length > 1 && view != null ? ((ViewGroup) view).getChildAt(Integer.parseInt(at[1])) : view;
    }

    /**
     * Example: "wt.TreatmentTrackerNewEntry" becomes
     * "com.selverel.galderma.widgets.treatmenttracker.TreatmentTrackerNewEntry", and "TV" becomes
     * "TextView", which then loads as android.widget.TextView.
     */
    private static Class<?> type(String t) throws ClassNotFoundException {
        for (String a : TYPES) {
            String[] kv = a.split("=");
            // For a prefix key, the substring keeps what follows the key. For an exact key,
            // substring(t.length()) is empty, so the whole token is replaced by the value.
            if (kv[0].endsWith(".") ? t.startsWith(kv[0]) : t.equals(kv[0])) t = kv[1] + t.substring(kv[0].endsWith(".") ? kv[0].length() : t.length());
        }
        // A token that still has no dot after expansion, such as "EditText" or "Spinner", is taken
        // as an android.widget class.
        return Class.forName(t.contains(".") ? t : "android.widget." + t);
    }
}
