/*
 * Displays an alert screen showing a phone number, a name and a taxi number taken from the intent
 * extras, beside a map with one taxi marker at the given coordinates. onCreate fills the text
 * views and asks for the map asynchronously; onMapReady stores the map and calls addMarker, which
 * places the marker and defers fitCameraToMarkers until the next layout pass.
 */
package info.mivetro.taxi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import info.mivetro.taxi.ui.MySupportMapFragment;
import info.mivetro.taxi.ui.TouchableWrapper;
import info.mivetro.taxi.utils.Utils;

import java.util.ArrayList;

public class SOSActivity extends AppCompatActivity implements OnMapReadyCallback, TouchableWrapper.UpdateMapAfterUserInterection {

    private double latitude, longitude;
    private GoogleMap map;
    /**
     * Rebuilt by each addMarker call; fitCameraToMarkers reads it, so it must be filled before the
     * layout listener fires.
     */
    private ArrayList<Marker> markers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos);

        // These keys are "latitud" and "longitud", unlike the "lat" and "lng" keys PayActivity
        // reads; missing values read as 0.0.
        latitude = getIntent().getExtras().getDouble("latitud");
        longitude = getIntent().getExtras().getDouble("longitud");

        String telefono = getIntent().getExtras().getString("telefono");
        String numeroTaxi = getIntent().getExtras().getString("numeroTaxi");
        String nombre = getIntent().getExtras().getString("nombre");

        TextView txtSOStelefono = (TextView) findViewById(R.id.txtSOStelefono);
        TextView txtSOSnombre = (TextView) findViewById(R.id.txtSOSnombre);
        TextView txtSOSnumerotaxi = (TextView) findViewById(R.id.txtSOSnumerotaxi);

        txtSOStelefono.setText(telefono);
        txtSOSnombre.setText(nombre);
        txtSOSnumerotaxi.setText(numeroTaxi);

        // The layout must declare R.id.mapSOS as a MySupportMapFragment, or the cast fails.
        MySupportMapFragment mapFragment = (MySupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapSOS);
        mapFragment.getMapAsync(this);
    }

    public void btnSOScerrar_Click(View view) {
        finish();
    }

    /**
     * Does nothing until the map is ready. Fitting the camera waits for a layout pass because
     * newLatLngBounds needs a laid-out map view. The listener removes itself after the first fit, so
     * later layouts leave the driver's panning and zoom alone.
     */
    public void addMarker() {
        if (this.map != null) {
            LatLng position = new LatLng(latitude, longitude);
            Marker origen = this.map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi_point)));
            markers = new ArrayList<>();
            markers.add(origen);
            final TableLayout tblSOSdatos = (TableLayout) findViewById(R.id.tblSOSdatos);
            ViewTreeObserver vto = tblSOSdatos.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    tblSOSdatos.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    fitCameraToMarkers();
                }
            });
        }
    }

    /**
     * With a single marker the bounds collapse to one point, so corners moved by 79 in each axis
     * with Utils.move around the centre widen the box and keep newLatLngBounds from zooming in
     * fully on that point; 70 px of padding keeps the marker clear of the edges.
     */
    private void fitCameraToMarkers() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker m : markers) {
            builder.include(m.getPosition());
        }

        LatLngBounds bounds = builder.build();

        LatLng center = bounds.getCenter();
        LatLng northEast = Utils.move(center, 79 * 1, 79 * 1);
        LatLng southWest = Utils.move(center, -79 * 1, -79 * 1);


        builder.include(southWest);
        builder.include(northEast);
        bounds = builder.build();
        int padding = 70; // offset from edges of the map in pixels

        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        map.moveCamera(cu);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        addMarker();
    }

    /**
     * The interface requires this callback; map touches trigger nothing on this screen.
     */
    @Override
    public void onUpdateMapAfterUserInterection() {

    }
}
