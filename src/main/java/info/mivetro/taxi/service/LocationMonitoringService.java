/*
 * A started service that registers itself with the LocationManager for the GPS provider and the
 * network provider, when the device has them. It turns every fix into a local broadcast that
 * receivers take by registering with LocalBroadcastManager for ACTION_LOCATION_BROADCAST. Updates
 * are requested once per service instance and removed in onDestroy.
 */
package info.mivetro.taxi.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Takes the position fixes of the GPS and the network and broadcasts each one, inside the app,
 * with its latitude and longitude as String extras.
 */
public class LocationMonitoringService extends Service implements LocationListener {

    /**
     * Built from the class name, so receivers filter on an action that belongs to this class
     * alone.
     */
    public static final String ACTION_LOCATION_BROADCAST = LocationMonitoringService.class.getName() + ".LocationBroadcast";
    public static final String EXTRA_LATITUDE = "extra_latitude";
    public static final String EXTRA_LONGITUDE = "extra_longitude";

    /**
     * Per provider, fixes come no more often than every 5 seconds and only after a move of at
     * least 10 metres; with both providers present, two fixes may arrive in one interval.
     */
    private static final long INTERVALO_MILISEGUNDOS = 5000;
    private static final float DISTANCIA_METROS = 10;

    private LocationManager locationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on every start request; the null check keeps repeated starts from
        // registering this listener twice.
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            try {
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    // Providers the device lacks are skipped, since requesting updates from one
                    // would throw.
                    if (locationManager.getAllProviders().contains(provider)) {
                        locationManager.requestLocationUpdates(provider, INTERVALO_MILISEGUNDOS, DISTANCIA_METROS, this);
                    }
                }
            } catch (SecurityException e) {
                Log.w("LocationMonitoring", "Sin permiso de ubicación: " + e.getMessage());
            }
        }
        // START_STICKY has the system recreate the service after killing it, calling
        // onStartCommand with a null intent, which this code never reads.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        Intent intent = new Intent(ACTION_LOCATION_BROADCAST);
        // Coordinates travel as text, such as "-34.6037", and receivers parse them back.
        intent.putExtra(EXTRA_LATITUDE, String.valueOf(location.getLatitude()));
        intent.putExtra(EXTRA_LONGITUDE, String.valueOf(location.getLongitude()));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        // Null when the service was destroyed without ever getting a start command.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
