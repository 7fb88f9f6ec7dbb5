package info.mivetro.taxi.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Encodes a track in Google's encoded polyline format: each latitude and longitude, rounded to five
 * decimals, as the difference from the point before, in chunks of five bits plus 63.
 */
public class PolylineEncoder {

    /**
     * Returns the encoded polyline of every point of the track under "encodedPoints".
     */
    public Map<String, Object> dpEncode(Track track) {
        StringBuilder encoded = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (Trackpoint point : track.getTrackpoints()) {
            long lat = Math.round(point.getLatitude() * 1e5);
            long lng = Math.round(point.getLongitude() * 1e5);
            encodeValue(lat - lastLat, encoded);
            encodeValue(lng - lastLng, encoded);
            lastLat = lat;
            lastLng = lng;
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("encodedPoints", encoded.toString());
        return result;
    }

    private static void encodeValue(long value, StringBuilder encoded) {
        long shifted = value < 0 ? ~(value << 1) : value << 1;
        while (shifted >= 0x20) {
            encoded.append((char) ((0x20 | (shifted & 0x1f)) + 63));
            shifted >>= 5;
        }
        encoded.append((char) (shifted + 63));
    }
}
