package info.mivetro.taxi.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The positions of a ride, in the order they were recorded.
 */
public class Track {
    private final List<Trackpoint> trackpoints = new ArrayList<Trackpoint>();

    public void addTrackpoint(Trackpoint trackpoint) {
        trackpoints.add(trackpoint);
    }

    public List<Trackpoint> getTrackpoints() {
        return trackpoints;
    }
}
