/*
 * Pins the output of three helpers: polyline encoding of a track, the distance text from
 * calcularDistancia, and Utils.move, checked by measuring the result with calcularDistancia.
 */
package info.mivetro.taxi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void dpEncodeGivesGooglesDocumentedPolyline() {
        // dpEncode returns a map, and its encodedPoints entry must match this fixed string for
        // these three points.
        Track track = new Track();
        track.addTrackpoint(new Trackpoint(38.5, -120.2));
        track.addTrackpoint(new Trackpoint(40.7, -120.95));
        track.addTrackpoint(new Trackpoint(43.252, -126.453));
        assertEquals("_p~iF~ps|U_ulLnnqC_mqNvxq`@", new PolylineEncoder().dpEncode(track).get("encodedPoints"));
    }

    @Test
    public void calcularDistanciaShowsMetresBelowAKilometreAndKilometresAbove() {
        // One degree of latitude is about 111.19 km, so it is shown in km with one decimal. 0.001
        // degrees is about 111.19 m, so it is shown as "111 m", rounded to whole metres.
        assertEquals("111.2 km", Utils.calcularDistancia(0, 0, 1, 0));
        assertEquals("111 m", Utils.calcularDistancia(0, 0, 0.001, 0));
    }

    @Test
    public void moveGoesTheGivenMetresNorthAndEast() {
        LatLng start = new LatLng(40.4, -3.7);
        LatLng north = Utils.move(start, 1000, 0);
        // 1000 m is shown as "1.0 km" and not "1000 m", so a whole kilometre is already written in
        // km.
        assertEquals("1.0 km", distance(start, north));
        // A tolerance of 0 requires a move due north to leave the longitude exactly unchanged.
        assertEquals(start.longitude, north.longitude, 0);
        assertTrue(north.latitude > start.latitude);

        LatLng east = Utils.move(start, 0, 500);
        assertEquals("500 m", distance(start, east));
        assertEquals(start.latitude, east.latitude, 0);
        assertTrue(east.longitude > start.longitude);

        // Negative offsets go south and west.
        LatLng southWest = Utils.move(start, -1000, -500);
        assertTrue(southWest.latitude < start.latitude);
        assertTrue(southWest.longitude < start.longitude);
    }

    private static String distance(LatLng from, LatLng to) {
        return Utils.calcularDistancia(from.latitude, from.longitude, to.latitude, to.longitude);
    }
}
