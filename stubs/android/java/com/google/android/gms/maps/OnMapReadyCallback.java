// Stand-in for Google Maps (play-services-maps for the support library), which no registry serves
// here: it keeps what it is given and draws nothing.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
