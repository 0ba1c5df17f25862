/*
 * Drives each screen under Robolectric against a local Python portal started once on port 8089 and
 * stopped after all tests. Before each test, the returning-user flag and the portal.url property,
 * which getBaseURL reads, are set, and the test waits for the portal to answer. await polls a
 * condition while advancing the main looper. open builds an activity and waits for its data. tap
 * clicks a button by its title and returns the intent that the click started.
 */
package com.quamelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.drawable.*;
import android.location.*;
import android.webkit.WebView;
import android.widget.TextView;
import com.quamelia.net.NetUtils;
import java.nio.file.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Each job through the screens, against the portal stand-in, stubs/portal.py. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Static, so the one process outlives each test instance and is started only once.
     */
    static java.lang.Process portal;
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("app_preferences", 0);

    @Before
    public void usePortal() throws Exception {
        // A returning user: the plists come from the same place whichever request ends first.
        prefs.edit().putString("client_updates_app", "Y").apply();
        // Set before any activity is built, since getBaseURL reads the property on every call.
        System.setProperty("portal.url", "http://127.0.0.1:8089/");
        if (portal == null) portal = new ProcessBuilder("python3", "stubs/portal.py", "8089", "stubs/portal").start();
        // Blocks until the portal process serves a page.
        await(() -> NetUtils.executeGetRequest("http://127.0.0.1:8089/welcome.html") != null);
    }

    @AfterClass
    public static void stopPortal() {
        portal.destroy();
    }

    static void await(BooleanSupplier done) throws Exception {
        // Runs up to 300 rounds of a 10 ms sleep plus 20 ms of main-looper time, roughly 3 s of
        // wall time before the final check.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        // Checks once more, so a condition that never held fails the test here.
        assertTrue(done.getAsBoolean());
    }

    static List<String> titles(BasicActivity screen) {
        return java.util.stream.IntStream.range(0, screen.mainLayout.getChildCount())
                .mapToObj(i -> ((TextView) screen.mainLayout.getChildAt(i)).getText().toString()).toList();
    }

    static <T extends BasicActivity> T open(Class<T> screen, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // For a landing screen, hasData turns true once at least one button is drawn. The web and
        // locate screens return true at once.
        await(activity::hasData);
        return activity;
    }

    static Intent tap(BasicActivity screen, String title) {
        // indexOf gives -1 for an absent title, and getChildAt(-1) gives null, so a missing button
        // fails with a NullPointerException.
        screen.mainLayout.getChildAt(titles(screen).indexOf(title)).performClick();
        // Null when the tap started nothing.
        return shadowOf(screen).getNextStartedActivity();
    }

    static void awaitSilentFailures(long count) throws Exception {
        // Counts every logged message so far that begins with Failure, then checks that no dialog
        // is left showing, so the failure stayed silent.
        await(() -> ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("Failure")).count() == count);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void launchShowsHomeFromPortalThenItsSavedCopy() throws Exception {
        var launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Built from the launcher intent, so the manifest's launcher entry must resolve to
        // HomeActivity, as checked below.
        var home = open(HomeActivity.class, launcher);
        System.out.println("Home shows: " + titles(home));
        assertEquals(List.of("Welcome", "Services", "Uber Promo Code", "Emergency Contact"), titles(home));
        assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());
        // Bit 4 is the action bar's home-as-up option, so the home screen has no up arrow.
        assertEquals(0, home.getSupportActionBar().getDisplayOptions() & 4);
        await(() -> "Y".equals(prefs.getString("client_updates_app", "")) && "blue".equals(prefs.getString("icon_color", "")));
        await(() -> home.mainLayout.getBackground() instanceof BitmapDrawable);
        // A non-null appId shows that the push library was initialised during launch.
        assertNotNull(ReflectionHelpers.getStaticField(com.onesignal.OneSignal.class, "appId"));
        assertFalse(home.isCredentialAvailable());
        // An absent username is no credential, but an empty one already counts as one.
        prefs.edit().putString("username", "").apply();
        assertTrue(home.isCredentialAvailable());

        var saved = app.getFileStreamPath("home.plist").toPath();
        // The greedy dot-all pattern spans from the first </dict> to the last, so only the first
        // element, Welcome, survives in the saved copy.
        Files.writeString(saved, Files.readString(saved).replaceAll("(?s)</dict>.*</dict>", "</dict>"));
        // A null intent still opens home, because HomeActivity ignores the landing extra.
        var again = open(HomeActivity.class, null);
        // Exactly one silent failure is expected, and the trimmed saved copy stays on screen.
        awaitSilentFailures(1);
        assertEquals(List.of("Welcome"), titles(again));
    }

    @Test
    public void portalWithoutContentShowsErrorUnlessDataShown() throws Exception {
        System.setProperty("portal.url", "http://127.0.0.1:8089/n/");
        prefs.edit().putString("icon_color", "green").apply();
        // Built without waiting for data, because this base has nothing to show and hasData never
        // turns true.
        var home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        var dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle());
        // Confirming the error dialog must close the home screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(home.isFinishing());
        // With no background fetched, the layout keeps the base background color.
        assertEquals(app.getColor(R.color.base_background_color), ((ColorDrawable) home.mainLayout.getBackground()).getColor());
        // The failed settings fetch sets the update flag to N but leaves the saved icon color
        // alone.
        await(() -> "N".equals(prefs.getString("client_updates_app", "")));
        assertEquals("green", prefs.getString("icon_color", ""));

        System.setProperty("portal.url", "http://127.0.0.1:8089/e/");
        // A saved home.plist makes hasData true, so a failure against the /e/ base is only logged.
        // The settings task is then awaited with get.
        Files.copy(Paths.get("stubs/portal/clients/aoceonline/home.plist"), app.getFileStreamPath("home.plist").toPath());
        ((android.os.AsyncTask) ReflectionHelpers.getField(open(HomeActivity.class, null), "clientSettingsFetch")).get();
        awaitSilentFailures(2);
    }

    @Test
    public void linkOpensWebViewAndUberItsAppOrSignUp() throws Exception {
        var home = open(HomeActivity.class, null);
        // The web screen takes its title and URL from the intent that the Welcome tap started.
        var web = Robolectric.buildActivity(WebViewActivity.class, tap(home, "Welcome")).setup().get();
        assertEquals("Welcome", web.getTitle());
        assertEquals("http://127.0.0.1:8089/welcome.html", shadowOf((WebView) shadowOf(web).getContentView()).getLastLoadedUrl());
        // Without the promo's package installed the tap opens a sign-up page, and once the package
        // is known it opens the app's own scheme.
        assertTrue(tap(home, "Uber Promo Code").getDataString().startsWith("https://m.uber.com/sign-up"));
        shadowOf(app.getPackageManager()).addPackage("com.ubercab");
        assertTrue(tap(home, "Uber Promo Code").getDataString().startsWith("uber://"));
    }

    @Test
    public void landingShowsItsPlistAndItsContactWithoutNumberOpensNothing() throws Exception {
        // Services opens a LandingActivity whose plist and title come from that element's extras.
        var landing = open(LandingActivity.class, tap(open(HomeActivity.class, null), "Services"));
        assertEquals(List.of("Roadside Help"), titles(landing));
        assertEquals("Services", landing.getTitle());
        // A landing screen shows the up arrow that the home screen lacks.
        assertEquals(4, landing.getSupportActionBar().getDisplayOptions() & 4);
        var scrap = tap(landing, "Roadside Help");
        var web = Robolectric.buildActivity(WebViewActivity.class, scrap).setup().get();
        // Waits for the scrap thread to end, whether or not the page held a tel: link.
        await(() -> !web.phoneNumberScrap.isAlive());
        shadowOf(landing).receiveResult(scrap, shadowOf(web).getResultCode(), null);
        // The page had no number, so no result was set and feeding that back starts nothing.
        assertNull(shadowOf(landing).getNextStartedActivity());
        // Up on the action bar finishes the landing screen.
        landing.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(landing.isFinishing());
    }

    @Test
    public void emergencyContactOpensLocateMeWithNumberAndPosition() throws Exception {
        var home = open(HomeActivity.class, null);
        var scrap = tap(home, "Emergency Contact");
        var contact = Robolectric.buildActivity(WebViewActivity.class, scrap).setup().get();
        // This page holds a tel: link, so the screen finishes with RESULT_OK once the number is
        // stored.
        await(contact::isFinishing);
        shadowOf(home).receiveResult(scrap, shadowOf(contact).getResultCode(), null);
        // Feeding that result back to home is what starts LocateMeActivity.
        var locate = Robolectric.buildActivity(LocateMeActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Permission is not granted yet, so onCreate asked for it.
        assertNotNull(shadowOf(locate).getLastRequestedPermission());
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        var location = new Location("gps");
        location.setLatitude(51.5);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation("gps", location);
        // After the grant, the callback redraws with the stored number and the set fix, and the
        // unset longitude prints as 0.0.
        locate.onRequestPermissionsResult(1, null, null);
        assertEquals("Emergency contact: +15550100\nGPS: 51.5, 0.0", locate.text.getText().toString());
    }
}
