/*
 * A fixed latitude and longitude pair, which PolylineEncoder reads point by point from a Track.
 */
package info.mivetro.taxi.utils;

/**
 * One recorded position of a ride.
 */
public class Trackpoint {
    private final double latitude;
    private final double longitude;

    public Trackpoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
