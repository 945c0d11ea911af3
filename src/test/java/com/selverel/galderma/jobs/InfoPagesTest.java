/*
 * Drives the side-menu information pages through a launched activity and checks what each page
 * loads, which links it handles and what those links start. Before each test, start() clears a
 * static ISI flag and marks the terms as viewed, so the coach screen is the first tab. Navigation
 * goes through menu() or click(), and both idle the main looper so fragment changes have settled.
 * Pages are checked with loaded() and links with tap(), which first reads the page's own asset to
 * prove the link exists and then hands it to the WebView's client. Started activities are read
 * back with opened(), network loss is simulated by offline(), and share() registers fake apps with
 * install() and the FacebookVersions provider.
 */
package com.selverel.galderma.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.VideoView;

import com.facebook.Settings;
import com.selverel.galderma.AppLauncher;
import com.selverel.galderma.R;
import com.selverel.galderma.fragments.*;
import com.selverel.galderma.fragments.ProductsForYou.ProductList;
import com.selverel.galderma.widgets.ISIWebview;
import com.selverel.galderma.widgets.SideMenu.NavMenu;
import com.selverel.utils.FilePaths;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** Information pages reached from the side menu: products, ISI, prescribing information, ageing, rewards, legal pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class InfoPagesTest {
    /**
     * The launched activity, replaced before each test by start(); every helper reads views,
     * started intents and system services from it.
     */
    Activity a;

    @Before
    public void start() throws Exception {
        // A static field outlives the activity, so it is reset here; safetyInformation needs it
        // false to see that ISI open by itself, and expects it true once accepted.
        ISIWebview.showedDysportWarning = false;
        // commit() writes synchronously, so the flag is stored before the launch below reads it
        // and the terms page is skipped.
        RuntimeEnvironment.getApplication().getSharedPreferences("SaveActivityParams", Context.MODE_PRIVATE).edit()
                .putBoolean("VIEWED_TERMS_OF_SERVICE", true).commit();
        a = AppLauncher.launch();
    }

    /**
     * Clicks the side-menu row tagged with the given constant without opening the sliding pane,
     * then idles the main looper so the resulting tab change has run before the caller inspects
     * it.
     */
    void menu(NavMenu which) {
        a.findViewById(R.id.sliding_side_menu).findViewWithTag(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    Object tab() {
        // The fragment now in the tab container; tests compare it by type, or by identity with
        // assertSame.
        return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.tabSection);
    }

    <T extends View> T view(int id) {
        // The cast is unchecked, so a wrong id fails with ClassCastException where the caller
        // assigns the result, not here; a missing id yields null.
        return (T) ((Fragment) tab()).getView().findViewById(id);
    }

    /** Taps the link href of the page the WebView shows, after checking the page carries it. */
    static void tap(WebView w, String href) throws Exception {
        // The last URL loaded into the WebView; removing the android_asset prefix leaves a path
        // under the app's assets, such as html/products_for_you.htm, which AssetManager can open.
        String page = shadowOf(w).getLastLoadedUrl();
        String html = IOUtils.toString(RuntimeEnvironment.getApplication().getAssets()
                .open(page.substring("file:///android_asset/".length())), StandardCharsets.UTF_8);
        // Fails early if the page lacks the href exactly as written in double quotes, so a link
        // renamed in the HTML breaks here rather than inside the client.
        assertTrue(page + " links " + href, html.contains("href=\"" + href + "\""));
        // A relative href is resolved against the page's folder: for a page in html/ and href
        // "silk", the client receives the page's URL up to its last slash followed by "silk". An
        // href containing a scheme is passed unchanged. The client must return true, that is, take
        // the URL itself instead of letting the WebView load it.
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, href.contains("://") ? href : page.substring(0, page.lastIndexOf('/') + 1) + href));
        // Idles so any fragment change, toast or activity start the client posted has happened
        // before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    void click(int id) {
        ((View) view(id)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The next ACTION_VIEW's data, or null when nothing was started. */
    String opened() {
        // Pops the next intent from the shadow's queue, so each call consumes one started
        // activity.
        Intent i = shadowOf(a).getNextStartedActivity();
        // A VIEW intent reduces to its data, so action VIEW with data X gives "X"; any other
        // action stays as a prefix and never equals a plain URL, and a null data URI appends
        // "null".
        return i == null ? null : i.getAction().replace("android.intent.action.VIEW", "") + i.getData();
    }

    static String loaded(WebView w) {
        // Only pages under the html asset folder are shortened to a file name; any other URL is
        // returned whole.
        return shadowOf(w).getLastLoadedUrl().replace("file:///android_asset/html/", "");
    }

    boolean shown(int id) {
        // isShown is true only when the view and every ancestor are visible and attached to a
        // window, so a view inside a hidden overlay counts as not shown.
        return a.findViewById(id).isShown();
    }

    /** Goes offline; returns the network to restore. */
    static NetworkInfo offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo n = cm.getActiveNetworkInfo();
        // Clearing the active network makes the app see no connection; the caller restores the
        // returned info when later steps need it.
        shadowOf(cm).setActiveNetworkInfo(null);
        return n;
    }

    @Test
    public void productsForYou() throws Exception {
        menu(NavMenu.PRODUCTS);
        WebView intro = view(R.id.product_info_intro_webview);
        assertEquals("products_for_you.htm", loaded(intro));
        tap(intro, "silk");
        WebView page = view(R.id.pw_webview);
        assertEquals("silk_treatment.htm", loaded(page));
        assertNotNull(this.<View>view(R.id.pw_title).getBackground());
        // An open product page shows the ISI logo in the bottom bar, and closing the page hides it
        // again.
        assertTrue(shown(R.id.bottom_nav_bar_isi_logo));
        tap(page, "learn_silk");
        // opened() yields the intent's data, so the product's url must be exactly what the app
        // started.
        assertEquals(ProductList.SILK.url, opened());
        tap(page, "rewards");
        assertEquals("http://loyalty-program.example", opened());
        click(R.id.pw_close);
        assertFalse(shown(R.id.product_info_page_webview));
        assertTrue(intro.isShown());
        assertFalse(shown(R.id.bottom_nav_bar_isi_logo));
        // offline, a product page link only warns
        tap(intro, "perlane");
        // The product page is opened while still online; only the link inside it is tried offline.
        NetworkInfo n = offline();
        tap(page, "learn_perlane");
        assertNull(opened());
        assertEquals("Enable internet connection to access this option.", ShadowToast.getTextOfLatestToast());
        // Restores the network saved by offline(); the doctor link then switches tabs inside the
        // app.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(n);
        tap(page, "doctor");
        assertTrue(tab() instanceof DoctorLocator);
    }

    @Test
    public void safetyInformation() throws Exception {
        menu(NavMenu.PRODUCTS);
        tap(view(R.id.product_info_intro_webview), "restylane");
        // The bottom bar's ISI logo opens the current product's safety text over the product page.
        a.findViewById(R.id.bottom_nav_bar_isi_logo).performClick();
        WebView isi = view(R.id.isi_webview);
        assertEquals("restylane_isi.htm", loaded(isi));
        // While the ISI is open the bottom bar is hidden and the logo appears in the top bar
        // instead.
        assertFalse(shown(R.id.bottom_nav_bar));
        assertTrue(shown(R.id.top_bar_isi_logo));
        // This link is absolute, so tap() passes it unchanged and opened() must return the same
        // string.
        tap(isi, ProductList.RESTYLANE.url);
        assertEquals(ProductList.RESTYLANE.url, opened());
        tap(isi, "http://www.side-effect-report.example/");
        assertEquals("http://www.side-effect-report.example/", opened());
        // Opened from the logo, the ISI button reads CLOSE; the one that opens by itself below
        // reads ACCEPT.
        Button close = view(R.id.isi_accept);
        assertEquals("CLOSE", close.getText().toString());
        click(R.id.isi_accept);
        assertTrue(shown(R.id.bottom_nav_bar_isi_logo));
        assertFalse(shown(R.id.top_bar_isi_logo));
        // Dysport's ISI opens by itself until accepted
        click(R.id.pw_close);
        tap(view(R.id.product_info_intro_webview), "dysport");
        // These checks reuse the WebView and button taken above, so they pass only while the
        // product page keeps one ISI view across products.
        assertEquals("dysport_isi.htm", loaded(isi));
        assertFalse(shown(R.id.bottom_nav_bar));
        assertEquals("ACCEPT", close.getText().toString());
        click(R.id.isi_accept);
        assertTrue(ISIWebview.showedDysportWarning);
        assertTrue(shown(R.id.bottom_nav_bar_isi_logo));
        click(R.id.pw_close);
        // With the flag now set, opening that product again leaves the ISI closed.
        tap(view(R.id.product_info_intro_webview), "dysport");
        assertTrue(shown(R.id.bottom_nav_bar_isi_logo));
        assertFalse(shown(R.id.top_bar_isi_logo));
    }

    /** A tap on the ISI's button tells its delegate once. */
    @Test
    public void isiButtonTellsTheDelegateOnce() {
        ISIWebview isi = new ISIWebview(a);
        // A one-element array lets the anonymous delegate change a count held by the enclosing
        // method.
        int[] accepted = {0};
        isi.setDelegate(new ISIWebview.ISIViewDelegate() {
            public void onISIAccept(Object tag) { accepted[0]++; }
            public void onOpenIntent(Intent intent) { }
        });
        isi.show(ProductList.RESTYLANE);
        isi.findViewById(R.id.isi_accept).performClick();
        // Exactly one call is required, so a click that notified the delegate twice fails too.
        assertEquals(1, accepted[0]);
    }

    @Test
    public void prescribingInformation() throws Exception {
        // Copies are expected in the default save directory, each named after its enum constant
        // plus "IFU.pdf".
        File dir = new File(FilePaths.getDefaultSaveDirectory());
        menu(NavMenu.PRESCRIBING_INFO);
        for (ProductList p : ProductList.values()) {
            byte[] asset = IOUtils.toByteArray(a.getAssets().open(p.pdfPath.substring("asset://".length())));
            assertArrayEquals(asset, IOUtils.toByteArray(new FileInputStream(new File(dir, p.name() + "IFU.pdf"))));
        }
        // copied once: a file already there is kept
        File dysport = new File(dir, "DYSPORTIFU.pdf");
        // "kept" is 4 bytes in UTF-8, so a length of 4 after the page is opened again shows the
        // existing copy was not overwritten.
        IOUtils.write("kept", new FileOutputStream(dysport), StandardCharsets.UTF_8);
        menu(NavMenu.TUTORIAL);
        menu(NavMenu.PRESCRIBING_INFO);
        assertEquals(4, dysport.length());
        WebView text = view(R.id.prescribing_info_text);
        assertEquals("pi_text.html", loaded(text));
        tap(text, "sculptra_ifu");
        // The PDF link opens the copied file, not the asset: the intent carries its file URI and
        // the PDF MIME type.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/pdf", i.getType());
        assertEquals(Uri.fromFile(new File(dir, "SCULPTRAIFU.pdf")), i.getData());
        // An ISI link shows the ISI inside this page and hides the bottom bar.
        tap(text, "silk_isi");
        assertEquals("silk_isi.htm", loaded((WebView) view(R.id.isi_webview)));
        assertTrue(shown(R.id.prescribing_info_isi));
        assertFalse(shown(R.id.bottom_nav_bar));
    }

    @Test
    public void howYourFaceAges() throws Exception {
        menu(NavMenu.AGES);
        WebView text = view(R.id.hyfa_text);
        assertEquals("hyfa_text.htm", loaded(text));
        tap(text, "aging_video");
        // The video link opens a dialog; ShadowDialog returns the most recently shown one.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        VideoView video = AppLauncher.findFirst(d.getWindow().getDecorView(), VideoView.class);
        // The expected URI is built from the package name and the raw resource id.
        assertEquals("android.resource://com.selverel.galderma/" + R.raw.aging, shadowOf(video).getVideoURIString());
        // Simulates playback ending; the listener gets null, so it must not use the player
        // argument, and it has to dismiss the dialog.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        ShadowLooper.idleMainLooper();
        assertFalse(d.isShowing());
        tap(text, "find_doctor");
        assertTrue(tab() instanceof DoctorLocator);
    }

    @Test
    public void rewards() throws Exception {
        menu(NavMenu.DISCOUNTS);
        WebView text = view(R.id.pp_text);
        assertEquals("rewards.htm", loaded(text));
        tap(text, "account_reward");
        assertEquals("https://rewards.example/app/login.do", opened());
        tap(text, "join_reward");
        assertEquals("https://rewards.example/app/displaySignUpPage.do", opened());
        tap(text, "see_reward");
        assertEquals("https://rewards.example/app/home.do#earn-points", opened());
        // Left offline, as nothing later in this test needs the network.
        offline();
        tap(text, "join_reward");
        assertNull(opened());
        // The toast text is taken from R.string.internet_error, so the check follows any change to
        // that resource.
        assertEquals(a.getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tutorialAndLegalPages() throws Exception {
        // The coach screen present at launch; Back and each close icon must return to this same
        // instance, not a new one.
        Object coach = tab();
        menu(NavMenu.TUTORIAL);
        assertEquals("howtouseapp.htm", loaded((WebView) view(R.id.how_to_use_text)));
        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertSame(coach, tab());
        // Each row holds the menu item, the WebView id, the expected page and the close button id,
        // read back with casts.
        for (Object[] page : new Object[][] {{NavMenu.TOU, R.id.tou_text, "tou_text.html", R.id.tou_close},
                {NavMenu.PRIVACY, R.id.pp_text, "pp_text.html", R.id.pp_close}}) {
            menu((NavMenu) page[0]);
            assertEquals(page[2], loaded(view((Integer) page[1])));
            assertFalse(shown(R.id.bottom_nav_bar));
            click((Integer) page[3]);
            assertSame(coach, tab());
            assertTrue(shown(R.id.bottom_nav_bar));
        }
    }

    /** The Facebook app's platform side as the SDK looks for it: its protocol versions. */
    public static class FacebookVersions extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Returns one "version" column with two rows whatever the query; share() expects the
            // larger value in the intent the SDK starts.
            MatrixCursor c = new MatrixCursor(new String[] {"version"});
            c.addRow(new Object[] {20130618});
            c.addRow(new Object[] {20141218});
            return c;
        }
        /**
         * Returning true marks the provider as loaded; the other methods are stubs that store
         * nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Registers a fake activity pkg + ".Main" that answers action with the default category and,
     * when type is non-null, that MIME type, so implicit intents started with startActivity
     * resolve to it.
     */
    void install(String pkg, String action, String type) throws Exception {
        ShadowPackageManager pm = shadowOf(a.getPackageManager());
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) f.addDataType(type);
        // The activity has to exist before a filter can be attached to it.
        pm.addActivityIfNotPresent(c);
        pm.addIntentFilterForActivity(c, f);
    }

    @Test
    public void share() throws Exception {
        // The top bar's share button opens the share page as the current tab.
        a.findViewById(R.id.top_bar_share_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(tab() instanceof SharePage);
        click(R.id.share_option_1);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals(a.getString(R.string.emailShareText), i.getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.share_option_2);
        i = shadowOf(a).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", i.getType());
        assertEquals(a.getString(R.string.smsShareText), i.getStringExtra("sms_body"));
        // Twitter and Facebook need their apps
        click(R.id.share_option_4);
        assertEquals("This option requires the Twitter app.", ShadowToast.getTextOfLatestToast());
        click(R.id.share_option_3);
        assertEquals("This option requires the Facebook app.", ShadowToast.getTextOfLatestToast());
        // Neither option whose app was missing started an activity.
        assertNull(shadowOf(a).getNextStartedActivity());
        install("com.twitter.android", Intent.ACTION_SEND, "text/plain");
        click(R.id.share_option_4);
        i = shadowOf(a).getNextStartedActivity();
        assertEquals("com.twitter.android", i.getPackage());
        assertEquals(a.getString(R.string.twitterShareText), i.getStringExtra(Intent.EXTRA_TEXT));
        // the SDK accepts an unsigned Facebook app on a debuggable emulator build
        ShadowBuild.setBrand("generic");
        a.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        install("com.facebook.katana", "com.facebook.platform.PLATFORM_ACTIVITY", null);
        // Registered under the authority at which the SDK looks for the app's protocol versions.
        Robolectric.setupContentProvider(FacebookVersions.class, "com.facebook.katana.provider.PlatformProvider");
        Settings.setExecutor(r -> { }); // the SDK's event logging stays on this machine
        click(R.id.share_option_3);
        i = shadowOf(a).getNextStartedActivity();
        assertEquals("com.facebook.platform.PLATFORM_ACTIVITY", i.getAction());
        assertEquals("com.facebook.katana", i.getPackage());
        // The higher of the two rows FacebookVersions returns.
        assertEquals(20141218, i.getIntExtra("com.facebook.platform.protocol.PROTOCOL_VERSION", -1));
        // The shared link travels in the method-arguments bundle under the key "LINK".
        assertEquals("https://play.google.com/store?hl=en", i.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getString("LINK"));
    }

    @Test
    public void safetyInformationOfProductsPickedAgainInMenu() throws Exception {
        menu(NavMenu.PRODUCTS);
        // Picking the item already shown must leave the page working, so the ISI logo still opens
        // the selected product's ISI.
        menu(NavMenu.PRODUCTS); // already showing
        tap(view(R.id.product_info_intro_webview), "restylane");
        a.findViewById(R.id.bottom_nav_bar_isi_logo).performClick();
        assertTrue(shown(R.id.isi_webview));
        assertEquals("restylane_isi.htm", loaded((WebView) view(R.id.isi_webview)));
    }
}
