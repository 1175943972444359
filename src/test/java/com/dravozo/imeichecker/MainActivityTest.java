/*
 * Drives MainActivity under Robolectric and checks its views, IMEI lookup at several SDK levels,
 * the permission flow, sharing, serial-number lookup and Amplitude analytics. Analytics are
 * checked end to end: a local HTTP server is started once and kept in a static field, and it
 * appends each decoded upload body to a shared buffer that assertUploaded polls for an event type.
 * setUp points Amplitude at that server before creating the activity, so events logged while the
 * activity starts also land there. Tests that fake an older SDK by overwriting
 * Build.VERSION.SDK_INT depend on restoreSdk putting the real value back after each test.
 */
package com.dravozo.imeichecker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.amplitude.api.Amplitude;
import com.dravozo.imeichecker.infrastructure.AmplitudeEvents;
import com.facebook.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.net.URLDecoder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Written by the server's handler thread and read by the test thread, hence the synchronized
     * StringBuffer; it is never cleared, so it holds every body received since the server started.
     */
    private static final StringBuffer uploads = new StringBuffer();
    /**
     * Created by the first setUp and reused by every later test in the same run.
     */
    private static HttpServer server;
    /**
     * Captured when JUnit builds the instance for each test, before that test overwrites SDK_INT.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // Bodies are form-encoded, so decoding restores the JSON text, e.g. "%C3%BC"
                // becomes "ü", which analyticsEventArrivesUnchanged relies on.
                uploads.append(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes()), "UTF-8"));
                // The declared length 7 must equal the byte count of "success" written next.
                exchange.sendResponseHeaders(200, 7);
                exchange.getResponseBody().write("success".getBytes());
                exchange.close();
            });
            server.start();
        }
        // The port stays the same across tests, so setting it again each time only repeats the
        // first value.
        Amplitude.getInstance().setServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // setupActivity runs create, start and resume, so views, the banner and the dashboard
        // event exist before any test body runs.
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void restoreSdk() {
        // Without this, a test that set SDK_INT to 28 or 25 would leak that level into later
        // tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /**
     * Polls up to 100 times, forcing an upload and sleeping 100 ms each round, so it waits about
     * 10 s at most. The closing quote in the pattern makes "Get Imei" not match "Get Imei btn
     * clicked".
     */
    private static void assertUploaded(String event) throws InterruptedException {
        String json = "\"event_type\":\"" + event + "\"";
        for (int i = 0; i < 100 && uploads.indexOf(json) < 0; i++) {
            Amplitude.getInstance().uploadEvents();
            Thread.sleep(100);
        }
        assertTrue(event, uploads.indexOf(json) >= 0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void grantAndTapGetImei() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ((TextView) activity.findViewById(R.id.serialNumber)).setText("old");
        activity.findViewById(R.id.getEmiBtn).performClick();
    }

    private TelephonyManager phone() {
        return activity.getSystemService(TelephonyManager.class);
    }

    @Test
    public void appStartInitialisesAmplitudeWithKeyAndForegroundTracking() {
        Object client = Amplitude.getInstance();
        // Reads the client's fields by name through reflection, so the test depends on the library
        // keeping the names apiKey and usingForegroundTracking.
        assertEquals(activity.getString(R.string.amplitudeKey), ReflectionHelpers.getField(client, "apiKey"));
        assertTrue(ReflectionHelpers.<Boolean>getField(client, "usingForegroundTracking"));
    }

    @Test
    public void dashboardShowsViewsAndBannerAndLogsEvent() throws Exception {
        for (int id : new int[]{R.id.emi, R.id.getEmiBtn, R.id.serialNumber, R.id.shareEmi}) {
            assertNotNull(activity.findViewById(id));
        }
        LinearLayout banner = activity.findViewById(R.id.banner_container);
        // The banner's first child must be the ad view, here the stub that loads nothing.
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertUploaded("On Dashboard");
    }

    @Test
    public void getImeiWithoutPermissionRequestsItWithCodeOne() throws Exception {
        activity.findViewById(R.id.getEmiBtn).performClick();
        // Code 1 is the same code permissionGrantRunsLookup passes back to the callback.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Empty text shows that no lookup ran before the permission was granted.
        assertEquals("", text(R.id.emi));
        assertUploaded("Get Imei btn clicked");
    }

    @Test
    public void getImeiFromAndroid10ShowsMessageAndClearsSerial() throws Exception {
        grantAndTapGetImei();
        // No SDK override here, so this passes only when the default runtime level is Q or above.
        assertTrue(text(R.id.emi).startsWith("From Android 10 (Q)"));
        assertEquals("", text(R.id.serialNumber));
        assertUploaded("Android version > Q");
    }

    @Test
    public void getImeiOnOreoToPieListsEachSlot() {
        // Level 28 picks the per-slot branch; slot indexes are printed one-based, e.g. slot 0 with
        // "111" gives "SIM # 1 : 111".
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        shadowOf(phone()).setPhoneCount(2);
        shadowOf(phone()).setImei(0, "111");
        shadowOf(phone()).setImei(1, "222");
        grantAndTapGetImei();
        String separator = System.getProperty("line.separator");
        // A separator also follows the last slot.
        assertEquals("SIM # 1 : 111" + separator + "SIM # 2 : 222" + separator, text(R.id.emi));
    }

    @Test
    public void getImeiBeforeOreoUsesDeviceId() {
        // 25 is below Oreo, so the lookup goes through the device id instead of per-slot IMEIs.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        shadowOf(phone()).setDeviceId("333");
        grantAndTapGetImei();
        assertEquals("333", text(R.id.emi));
    }

    @Test
    public void getImeiSecurityExceptionGivesEmptyText() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // The app holds the permission, but the shadow still makes the IMEI read throw
        // SecurityException, which the activity turns into empty text.
        shadowOf(phone()).setReadPhoneStatePermission(false);
        grantAndTapGetImei();
        assertEquals("", text(R.id.emi));
    }

    @Test
    public void permissionGrantRunsLookup() {
        // The callback is called directly; at the default SDK level the lookup shows the Android
        // 10 message without reading any IMEI.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(text(R.id.emi).startsWith("From Android 10 (Q)"));
    }

    @Test
    public void permissionDenialOrEmptyResultChangesNothing() {
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // Empty arrays must be handled without reading grantResults[0], or this call would throw.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("", text(R.id.emi));
    }

    @Test
    public void shareAfterLookupOffersLookedUpText() throws Exception {
        grantAndTapGetImei();
        activity.findViewById(R.id.shareEmi).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // This overload exists from API 33 on, so this test also relies on the default SDK level
        // being at least 33.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(text(R.id.emi), send.getStringExtra(Intent.EXTRA_TEXT));
        assertUploaded("Share btn clicked");
    }

    @Test
    public void shareBeforeLookupShowsDialog() {
        activity.findViewById(R.id.shareEmi).performClick();
        // Nothing was looked up, so no chooser is started and the dialog is shown instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("First Get IMEI Number!",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void serialNumberTakesFirstNonEmptyPropertyOrNull() {
        // All four keys are blanked so that values from the runtime cannot leak into the checks.
        String[] keys = {"gsm.sn1", "ril.serialnumber", "ro.serialno", "sys.serialnumber"};
        for (String key : keys) {
            ShadowSystemProperties.override(key, "");
        }
        // When every property is empty the result is null, not "".
        assertNull(activity.getSerialNumber());
        ShadowSystemProperties.override("sys.serialnumber", "S4");
        assertEquals("S4", activity.getSerialNumber());
        // ril.serialnumber comes before sys.serialnumber in the lookup order, so "S2" now wins
        // over "S4".
        ShadowSystemProperties.override("ril.serialnumber", "S2");
        assertEquals("S2", activity.getSerialNumber());
    }

    @Test
    public void analyticsEventArrivesUnchanged() throws Exception {
        // The non-ASCII "ü" checks that the text survives encoding and the server's UTF-8
        // decoding.
        AmplitudeEvents.logEvent("Custom event: ünchanged");
        assertUploaded("Custom event: ünchanged");
    }
}
