/*
 * Turns the device's location into a city name and announces it on the default EventBus.
 * startGpsInitCheckPermission stops early in two cases: to ask for location permission, or to open
 * location settings when neither the network nor the GPS provider is on. Otherwise it takes a
 * location (the last known one, else one update on the main looper) and passes it to onLocation,
 * which geocodes it to a locality. Each city found is posted as GpsNewEvent and kept in
 * locatedCity. The first one is also stored as the current city, and a later different one is
 * posted as GpsDiffCityEvent; showSwitchCityDialog then lets the user store locatedCity.
 */
package com.jalvira.anbcm.gps;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.jalvira.anbcm.gps.event.GpsCityChangedEvent;
import com.jalvira.anbcm.gps.event.GpsDiffCityEvent;
import com.jalvira.anbcm.gps.event.GpsNewEvent;
import com.jalvira.anbdata.data.local.SpDataManager;
import com.jalvira.anbdata.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * Locates the user's city: asks for location permission (request 9001), for location to be
 * turned on (request 9002), then finds the city of a location and posts it on the bus.
 */
public class GpsManager {

    /**
     * Codes that come back in the activity's permission and activity results; the flow resumes
     * only when startGpsInitCheckPermission is called again.
     */
    public static final int REQUEST_PERMISSION = 9001;
    public static final int REQUEST_LOCATION_SETTINGS = 9002;
    /**
     * SpDataManager key of the city the user settled on, which is kept apart from locatedCity, the
     * latest geocoded city, which is never stored under it unless confirmed or first.
     */
    private static final String SP_CURRENT_CITY = "SP_GPS_CURRENT_CITY";
    private static final GpsManager INSTANCE = new GpsManager();

    /**
     * Latest city onLocation found, shared through the singleton; it stays null until a geocode
     * yields a locality.
     */
    private String locatedCity;

    public static GpsManager getInstance() {
        return INSTANCE;
    }

    public void startGpsInitCheckPermission(final Activity activity) {
        // Only the coarse permission is checked, though both are requested, so a coarse grant
        // alone lets the flow go on.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION);
            return;
        }
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Network is preferred over GPS; with both off the provider is null.
        String provider = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
                : lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : null;
        if (provider == null) {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION_SETTINGS);
            return;
        }
        // A cached fix is used at once, with no check of its age; only without one is a single
        // fresh update requested.
        Location last = lm.getLastKnownLocation(provider);
        if (last != null) {
            onLocation(activity, last);
        } else {
            lm.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    onLocation(activity, location);
                }
            }, Looper.getMainLooper());
        }
    }

    private void onLocation(Context context, Location location) {
        String city = null;
        try {
            // Geocoder blocks while it looks up at most one address; on the single-update path
            // this runs on the main looper's thread.
            List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                city = addresses.get(0).getLocality();
            }
        } catch (Exception e) {
            // Any exception is only logged, which leaves city null so nothing below runs.
            LogUtils.e("GpsManager", "geocode failed: " + e.getMessage());
        }
        // A null or empty locality posts nothing and leaves stored and located cities unchanged.
        if (TextUtils.isEmpty(city)) {
            return;
        }
        locatedCity = city;
        EventBus.getDefault().post(new GpsNewEvent(city));
        // Example: with nothing stored, located A is stored as current with no GpsDiffCityEvent;
        // with A stored, located B posts GpsDiffCityEvent(A, B) and keeps A; with A stored and A
        // located nothing more happens.
        String current = SpDataManager.getInstance().get(SP_CURRENT_CITY, "");
        if (TextUtils.isEmpty(current)) {
            SpDataManager.getInstance().put(SP_CURRENT_CITY, city);
        } else if (!current.equals(city)) {
            EventBus.getDefault().post(new GpsDiffCityEvent(current, city));
        }
    }

    public void showSwitchCityDialog(Activity activity) {
        // Copied once so the confirm button stores the same city the message shows, even if
        // onLocation runs again while the dialog is open.
        final String city = locatedCity;
        new AlertDialog.Builder(activity)
                .setMessage("定位到您在" + city + "，是否切换到该城市？")
                .setPositiveButton("切换", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // After confirming, a later location in this city matches the stored one
                        // and posts no GpsDiffCityEvent.
                        SpDataManager.getInstance().put(SP_CURRENT_CITY, city);
                        EventBus.getDefault().post(new GpsCityChangedEvent(city));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
