/*
 * Returns the map view of SupportMapFragment wrapped in a TouchableWrapper, so the holding screen
 * hears when a touch on the map ends.
 */
package info.mivetro.taxi.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The SOS screen's map, inside a TouchableWrapper.
 */
public class MySupportMapFragment extends SupportMapFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built on the activity, which TouchableWrapper checks for its callback interface.
        TouchableWrapper wrapper = new TouchableWrapper(getActivity());
        wrapper.addView(super.onCreateView(inflater, container, savedInstanceState));
        return wrapper;
    }
}
