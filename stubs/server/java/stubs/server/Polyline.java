// Stand-in for the company server's decoding of the route the app sends (encoded polyline format).
package stubs.server;

import java.util.ArrayList;
import java.util.List;

/** Decodes the encoded polyline format: 5 decimal places, zig-zag deltas, 5-bit chunks plus 63. */
final class Polyline {
    private Polyline() {
    }

    /** Points {lat, lng}; a text cut short mid-point yields the complete points before it. */
    static List<double[]> decode(String encoded) {
        List<double[]> points = new ArrayList<>();
        int[] pos = {0};
        int lat = 0;
        int lng = 0;
        while (pos[0] < encoded.length()) {
            Integer dLat = next(encoded, pos);
            Integer dLng = dLat == null ? null : next(encoded, pos);
            if (dLng == null) {
                break;
            }
            lat += dLat;
            lng += dLng;
            points.add(new double[] {lat / 1e5, lng / 1e5});
        }
        return points;
    }

    private static Integer next(String s, int[] pos) {
        int result = 0;
        int shift = 0;
        int chunk;
        do {
            if (pos[0] >= s.length() || shift > 30) {
                return null;
            }
            chunk = s.charAt(pos[0]++) - 63;
            if (chunk < 0 || chunk > 63) {
                return null;
            }
            result |= (chunk & 0x1f) << shift;
            shift += 5;
        } while (chunk >= 0x20);
        return (result & 1) != 0 ? ~(result >> 1) : result >> 1;
    }
}
