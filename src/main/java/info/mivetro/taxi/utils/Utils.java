package info.mivetro.taxi.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/**
 * Distances on the earth's surface.
 */
public class Utils {
    private static final double EARTH_RADIUS_METRES = 6371000;

    /**
     * The great-circle distance between two points, as the screens show it: metres below one
     * kilometre ("850 m"), else kilometres with one decimal ("2.4 km").
     */
    public static String calcularDistancia(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double metres = 2 * EARTH_RADIUS_METRES * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        if (Math.round(metres) < 1000) {
            return String.format(Locale.US, "%d m", Math.round(metres));
        }
        return String.format(Locale.US, "%.1f km", metres / 1000);
    }

    /**
     * The point that lies the given metres north and east of a point (negative values go south
     * and west).
     */
    public static LatLng move(LatLng from, double northMetres, double eastMetres) {
        double lat = from.latitude + Math.toDegrees(northMetres / EARTH_RADIUS_METRES);
        double lng = from.longitude + Math.toDegrees(eastMetres / (EARTH_RADIUS_METRES * Math.cos(Math.toRadians(from.latitude))));
        return new LatLng(lat, lng);
    }
}
