/*
 * Shows one text view with the saved emergency number and the last GPS position the system knows.
 * onCreate tries once, and if the fine location permission is missing it asks for it. The answer
 * callback draws the text again whatever the user chose. No live updates are requested, so the
 * position is only as fresh as the last fix.
 */
package com.quamelia;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

import com.quamelia.storage.AppPreferences;

/** Shows the stored emergency number and the device's last known GPS position. */
public class LocateMeActivity extends BasicActivity {
    TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        setContentView(text);
        if (!showLocation()) {
            requestPermissions(new String[]{ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        showLocation();
    }

    // Returns whether the location permission is granted.
    private boolean showLocation() {
        boolean granted = checkSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Without permission the location service is never queried and the text says there is no
        // fix. A null number from preferences is printed as the word null.
        Location location = granted ? getSystemService(LocationManager.class).getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
        text.setText("Emergency contact: " + new AppPreferences(this).getEmergencyNumber() + "\n"
                + (location == null ? "No GPS fix yet" : "GPS: " + location.getLatitude() + ", " + location.getLongitude()));
        return granted;
    }

    @Override
    protected String getBackgroundFileName() {
        return null;
    }

    @Override
    protected boolean hasData() {
        return true;
    }

    @Override
    protected void setupData(String resource) {
    }
}
