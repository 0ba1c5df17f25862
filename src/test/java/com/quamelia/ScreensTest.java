package com.quamelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageInfo;
import android.graphics.drawable.*;
import android.location.*;
import android.os.AsyncTask;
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

/** The jobs through the screens, against the portal stand-in (stubs/portal.py). */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    static java.lang.Process portal;
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("app_preferences", 0);

    @Before
    public void usePortal() throws Exception {
        System.setProperty("portal.url", "http://127.0.0.1:8089/");
        if (portal == null) portal = new ProcessBuilder("python3", "stubs/portal.py", "8089", "stubs/portal").start();
        await(() -> NetUtils.executeGetRequest("http://127.0.0.1:8089/welcome.html") != null);
    }

    @AfterClass
    public static void stopPortal() {
        portal.destroy();
    }

    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }

    static List<String> titles(BasicActivity screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.mainLayout.getChildCount(); i++) {
            titles.add(((TextView) screen.mainLayout.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    static <T extends BasicActivity> T open(Class<T> screen, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        await(activity::hasData);
        return activity;
    }

    static Intent tap(BasicActivity screen, String title) {
        screen.mainLayout.getChildAt(titles(screen).indexOf(title)).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    static void awaitSilentFailures(long count) throws Exception {
        await(() -> ShadowLog.getLogsForTag("BasicActivity").stream().filter(l -> l.msg.startsWith("Failure")).count() == count);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void launchShowsHomeFromPortal() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), app.getPackageManager().resolveActivity(main, 0).activityInfo.name);
        HomeActivity home = open(HomeActivity.class, null);
        System.out.println("Home shows: " + titles(home));
        assertEquals(List.of("Welcome", "Services", "Uber Promo Code", "Emergency Contact"), titles(home));
        assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertEquals(0, home.getSupportActionBar().getDisplayOptions() & 4);
        await(() -> "Y".equals(prefs.getString("client_updates_app", "")) && "blue".equals(prefs.getString("icon_color", "")));
        await(() -> home.mainLayout.getBackground() instanceof BitmapDrawable);
        assertNotNull(ReflectionHelpers.getStaticField(com.onesignal.OneSignal.class, "appId"));
    }

    @Test
    public void savedCopyStaysWhenPortalAnswersNotModified() throws Exception {
        open(HomeActivity.class, null);
        Path saved = app.getFileStreamPath("home.plist").toPath();
        Files.writeString(saved, Files.readString(saved).replaceAll("(?s)</dict>.*</dict>", "</dict>"));
        HomeActivity home = open(HomeActivity.class, null);
        awaitSilentFailures(1);
        assertEquals(List.of("Welcome"), titles(home));
    }

    @Test
    public void portalWithoutContentShowsErrorUnlessDataShown() throws Exception {
        System.setProperty("portal.url", "http://127.0.0.1:8089/n/");
        prefs.edit().putString("icon_color", "green").apply();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(home.isFinishing());
        assertEquals(app.getColor(R.color.base_background_color), ((ColorDrawable) home.mainLayout.getBackground()).getColor());
        await(() -> "N".equals(prefs.getString("client_updates_app", "")));
        assertEquals("green", prefs.getString("icon_color", ""));

        Files.copy(Paths.get("stubs/portal/clients/aoceonline/home.plist"), app.getFileStreamPath("home.plist").toPath());
        open(HomeActivity.class, null);
        awaitSilentFailures(2);
    }

    @Test
    public void credentialAvailableOnceUsernameStored() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertFalse(home.isCredentialAvailable());
        prefs.edit().putString("username", "").apply();
        assertTrue(home.isCredentialAvailable());
    }

    @Test
    public void linkOpensWebViewAndUberItsAppOrSignUp() throws Exception {
        HomeActivity home = open(HomeActivity.class, null);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, tap(home, "Welcome")).setup().get();
        assertEquals("Welcome", web.getTitle());
        assertEquals("http://127.0.0.1:8089/welcome.html", shadowOf((WebView) web.mainLayout.getChildAt(0)).getLastLoadedUrl());
        assertTrue(tap(home, "Uber Promo Code").getDataString().startsWith("https://m.uber.com/sign-up"));
        PackageInfo uber = new PackageInfo();
        uber.packageName = "com.ubercab";
        shadowOf(app.getPackageManager()).installPackage(uber);
        assertTrue(tap(home, "Uber Promo Code").getDataString().startsWith("uber://"));
    }

    @Test
    public void landingShowsItsPlistWithUpArrow() throws Exception {
        LandingActivity landing = open(LandingActivity.class, tap(open(HomeActivity.class, null), "Services"));
        assertEquals(List.of("Roadside Help"), titles(landing));
        assertEquals("Services", landing.getTitle());
        assertEquals(4, landing.getSupportActionBar().getDisplayOptions() & 4);
        landing.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(landing.isFinishing());
    }

    @Test
    public void emergencyContactOpensLocateMeOnlyWithNumber() throws Exception {
        LandingActivity landing = open(LandingActivity.class, tap(open(HomeActivity.class, null), "Services"));
        Intent scrap = tap(landing, "Roadside Help");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, scrap).setup().get();
        await(() -> web.phoneNumberScrap.getStatus() == AsyncTask.Status.FINISHED);
        shadowOf(landing).receiveResult(scrap, shadowOf(web).getResultCode(), null);
        assertFalse(web.isFinishing());
        assertNull(shadowOf(landing).getNextStartedActivity());

        HomeActivity home = open(HomeActivity.class, null);
        scrap = tap(home, "Emergency Contact");
        WebViewActivity contact = Robolectric.buildActivity(WebViewActivity.class, scrap).setup().get();
        await(contact::isFinishing);
        shadowOf(home).receiveResult(scrap, shadowOf(contact).getResultCode(), null);
        LocateMeActivity locate = Robolectric.buildActivity(LocateMeActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertNotNull(shadowOf(locate).getLastRequestedPermission());
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location("gps");
        location.setLatitude(51.5);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation("gps", location);
        locate.onRequestPermissionsResult(1, null, null);
        assertEquals("Emergency contact: +15550100\nGPS: 51.5, 0.0", ((TextView) locate.mainLayout.getChildAt(0)).getText().toString());
    }
}
