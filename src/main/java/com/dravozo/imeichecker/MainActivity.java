/*
 * Shows the device's IMEI on one screen, with a banner ad below it, and lets the user share the
 * shown text. The get button first checks the phone-state permission. If it is granted, the IMEI
 * is read at once; otherwise the app asks for it, and a grant comes back through
 * onRequestPermissionsResult, which ends in the same read. The read stores its text in
 * IMEI_Number_Holder, which the share button reads later, so sharing works only after a read has
 * left non-empty text. Opening the screen and each button press are logged as Amplitude events.
 */
package com.dravozo.imeichecker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.dravozo.imeichecker.infrastructure.AmplitudeEvents;

import java.lang.reflect.Method;
import java.util.Objects;

public class MainActivity extends AppCompatActivity {

    TextView imeiNumber, serialNumber;
    /**
     * Text last produced by getImeiNumber. It starts empty and is emptied again after a
     * SecurityException, and while empty the share button shows a prompt instead.
     */
    String IMEI_Number_Holder;
    Button getEmiBtn, shareEmi;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so both
     * places must use the same value.
     */
    private final int MY_PERMISSIONS_REQUEST_READ = 1;
    Activity activity;
    TelephonyManager telephonyManager;
    Context context;

    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = MainActivity.this;
        // The Audience Network SDK is initialized before the AdView below is created and loaded.
        AudienceNetworkAds.initialize(this);
        activity = MainActivity.this;
        IMEI_Number_Holder = "";
        imeiNumber = findViewById(R.id.emi);
        getEmiBtn = findViewById(R.id.getEmiBtn);
        serialNumber = findViewById(R.id.serialNumber);
        shareEmi = findViewById(R.id.shareEmi);

        // Find the Ad Container
        LinearLayout adContainer = findViewById(R.id.banner_container);
        // Banner of fixed 50 height, released again in onDestroy.
        adView = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);


        // Add the ad view to your activity layout
        adContainer.addView(adView);

        // Request an ad
        adView.loadAd();

        AmplitudeEvents.logEvent("On Dashboard");

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        getEmiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmplitudeEvents.logEvent("Get Imei btn clicked");
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {

                    // When no rationale is due, as on a first request or after the user chose not
                    // to be asked again, the request goes out directly; otherwise a dialog
                    // explains the need and its OK button makes the same request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.READ_PHONE_STATE)) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                MY_PERMISSIONS_REQUEST_READ);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage("Allow phone access to read the IMEI.");
                        builder.setPositiveButton("OK", (dialog, which) -> ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_READ));
                        builder.show();
                    }
                } else {
                    getImeiNumber();
                }

            }
        });


        shareEmi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmplitudeEvents.logEvent("Share btn clicked");
                // Because of trim(), text made only of whitespace counts as not read yet.
                if (!IMEI_Number_Holder.trim().isEmpty()) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, IMEI_Number_Holder);
                    startActivity(Intent.createChooser(sendIntent, "Share via"));
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("First Get IMEI Number!");
                    builder.setCancelable(true);
                    builder.setPositiveButton("Close", null);
                    builder.create().show();
                }

            }
        });
    }

    @SuppressLint("HardwareIds")
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getImeiNumber();
                }
                break;
            }

        }
    }


    /**
     * Fills IMEI_Number_Holder according to API level and shows it. From Android 10 it stores a
     * fixed notice instead of an IMEI. From Android 8 it writes one line per SIM slot, so a
     * dual-SIM phone gives "SIM # 1 : …" and "SIM # 2 : …", each ended with the platform line
     * separator. Below that it uses the single getDeviceId value, with null turned into an empty
     * string.
     */
    private void getImeiNumber() {
        StringBuilder imeiStr = new StringBuilder();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                IMEI_Number_Holder = imeiStr.append("From Android 10 (Q) and onwards android has blocked IMEI number access. Try our other apps.").toString();
                //Log Android version
                AmplitudeEvents.logEvent("Android version > Q");
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                int n = telephonyManager.getPhoneCount();
                for (int i = 0; i < n; ++i) {
                    imeiStr.append("SIM # " + (i + 1) + " : " + telephonyManager.getImei(i));
                    imeiStr.append(System.getProperty("line.separator"));
                }

                IMEI_Number_Holder = imeiStr.toString();
            } else {
                IMEI_Number_Holder = Objects.toString(telephonyManager.getDeviceId(), "");
            }
        } catch (SecurityException e) {
            // Without the permission these calls throw SecurityException; clearing the text keeps
            // sharing blocked.
            IMEI_Number_Holder = "";
        }
        imeiNumber.setText(IMEI_Number_Holder);
        serialNumber.setText("");
    }

    @Override
    protected void onDestroy() {
        // Releases the banner created in onCreate.
        adView.destroy();
        super.onDestroy();
    }

    /**
     * Looks up the SystemProperties class by reflection and tries four property keys in order,
     * keeping the first non-empty value. Returns null when every value is empty or when any
     * reflective step throws, in which case the stack trace is printed.
     */
    public String getSerialNumber() {
        String serialNumber = null;

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);

            // Passing the class object as the receiver works because get is static, so invoke
            // ignores the receiver.
            String value = (String) get.invoke(c, "gsm.sn1");
            if (value.equals(""))
                value = (String) get.invoke(c, "ril.serialnumber");
            if (value.equals(""))
                value = (String) get.invoke(c, "ro.serialno");
            if (value.equals(""))
                value = (String) get.invoke(c, "sys.serialnumber");
            if (value.equals(""))
                value = "";
            if (!value.equals(""))
                serialNumber = value;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return serialNumber;
    }

}
