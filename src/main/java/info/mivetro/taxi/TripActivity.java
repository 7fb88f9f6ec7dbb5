/*
 * Runs the screen for one taxi trip, from assignment until the trip is handed off. It reads the
 * trip from the launching intent, shows it with a map of the taxi and the passenger, and lets the
 * driver start, finish or cancel the trip. Passenger messages arrive over PubNub on the taxi's own
 * channel. subscribeCallback unwraps them and hands them to MyPubnubHandler on the main thread,
 * while alerts, chat and positions go out on the passenger's channel. Start and cancel call the
 * web service under the shared busy flag, finishing encodes the recorded track for PayActivity,
 * and onDestroy sends a cancel unless an end flag was set first.
 */
package info.mivetro.taxi;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonParser;
import com.pubnub.api.PubNub;
import com.pubnub.api.PubNubException;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import info.mivetro.taxi.config.Config;
import info.mivetro.taxi.pubnub.PubnubController;
import info.mivetro.taxi.pubnub.PubnubFactory;
import info.mivetro.taxi.service.LocationMonitoringService;
import info.mivetro.taxi.service.VETService;
import info.mivetro.taxi.ui.ButtonPlus;
import info.mivetro.taxi.ui.TextViewPlus;
import info.mivetro.taxi.utils.DialogUtils;
import info.mivetro.taxi.utils.HttpRequest;
import info.mivetro.taxi.utils.PolylineEncoder;
import info.mivetro.taxi.utils.Track;
import info.mivetro.taxi.utils.Trackpoint;
import info.mivetro.taxi.utils.WSRespuestaJson;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

public class TripActivity extends AppCompatActivity {
    private double taxiLatitude;
    private double taxiLongitude;
    private String address;
    private String doorNumber;
    private String originReference;
    private String destinationReference;
    private String incentive;
    private String status;
    private String passengerName;
    private String passengerPhone;
    private String tripUuid;
    private String passengerId;
    private double passengerLatitude;
    private double passengerLongitude;
    private String distance;
    private String channel;
    private String driverUser;
    private String driverPassword;
    /**
     * Above 0 the count of tokens is shown, and -1 shows a fixed label without a count.
     */
    private int tripTokens;
    private double cost;
    /**
     * Guards start, cancel and the passenger alert against running twice. Each action sets it
     * while a dialog or server reply is open and clears it when that ends, and onCreate holds it
     * true while the screen is built.
     */
    private boolean busy;
    private TextViewPlus blackboxLabel;
    private Timer blackboxTimer;
    private Button startButton;
    private Button finishButton;
    /**
     * While true, each location update is appended to track and sent to the passenger. Start,
     * cancel and finish all turn it off, and nothing here turns it back on.
     */
    private boolean tracking;
    private Track track;
    private boolean tripStarted;
    /**
     * If any of these three flags is true when onDestroy runs, the automatic server cancel is not
     * sent.
     */
    private boolean tripFinalized;
    private boolean cancelledByPassenger;
    private boolean cancelledByDriver;
    private DialogUtils dialogs;
    private MediaPlayer mediaPlayer;
    private BroadcastReceiver locationReceiver;
    private MyPubnubHandler pubnubHandler;
    private RelativeLayout parentLayout;
    private MapView mapView;
    private Marker taxiMarker;
    private Marker passengerMarker;
    private IMapController mapController;
    private LatLng taxiLatLng = null;
    private PubNub pubnub;
    private String taxiId;
    /**
     * Number the next alert will carry. It starts at 1 and alertPassenger refuses once it passes
     * 3, so a trip gets three alerts.
     */
    private int passengerAlertCount;
    private Location taxiLocation;
    /**
     * Static, so a pick is shared by every instance of this screen. It is reset to the empty
     * string after each press of send.
     */
    private static String selectedMessage = "";
    final CharSequence[] predefinedMessages = {"El taxi tarda mucho", "Tomé uno en la calle", "El taxi no se mueve en el mapa"};

    /**
     * Built in onCreate on the main thread, so handleMessage runs there and may touch views and
     * show dialogs. It acts only on JSON whose UUID equals this trip's and ignores other trips and
     * unknown actions. A message lacking UUID or Action ends in the caught JSONException and is
     * only logged.
     */
    public class MyPubnubHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            String message = msg.getData().getString("mensaje");
            try {
                JSONObject json = new JSONObject(message);
                if (json.getString("UUID").equals(tripUuid)) {
                    String action = json.getString("Action");
                    if (action.equals("CANCEL")) {
                        // The dialog's button, not the message itself, sets cancelledByPassenger
                        // and closes the screen, so onDestroy then skips the server cancel.
                        dialogs.showAttentionDialog(getString(R.string.atencion), getString(R.string.viaje_cancelado_pasajero),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        cancelledByPassenger = true;
                                        finish();
                                    }
                                });
                        // The earlier player is released before a new one replaces it, so only one
                        // is held at a time. The message sound below uses the same swap.
                        if (mediaPlayer != null) mediaPlayer.release();
                        mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.alert_wrong);
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                    }
                    if (action.equals("CONFIRM")) {
                        // CONFIRM only tints the background green and changes no flag.
                        parentLayout.setBackgroundColor(Color.parseColor("#008B00"));
                    }
                    if (action.equals("MESSAGE")) {
                        String contenido = json.getString("Contenido");
                        String title = getString(R.string.nuevo_mensaje);
                        dialogs.showInfoDialog(title, contenido);
                        if (mediaPlayer != null) mediaPlayer.release();
                        mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.message);
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pulls the text under the key mensaje out of each incoming message by trying shapes in turn
     * until one works. It tries a JSON object with a string value, then a string holding
     * serialized JSON, then an object value turned back into JSON text. Each failed attempt's
     * exception is swallowed, and a message that fits none of them is dropped.
     */
    private SubscribeCallback subscribeCallback = new SubscribeCallback() {

        @Override
        public void status(PubNub pubnub, PNStatus pnStatus) {
        }

        @Override
        public void message(PubNub pubnub, PNMessageResult pnMessageResult) {
            String cmd = null;
            try {
                cmd = pnMessageResult.getMessage().getAsJsonObject().get("mensaje").getAsString();
            } catch (Exception e) {
            }

            if (cmd == null) {
                try {
                    cmd = new JsonParser().parse(pnMessageResult.getMessage().getAsString()).getAsJsonObject().get("mensaje").getAsString();
                } catch (Exception e) {
                }
            }

            if (cmd == null) {
                try {
                    cmd = pnMessageResult.getMessage().getAsJsonObject().get("mensaje").getAsJsonObject().toString();
                } catch (Exception e) {
                }
            }

            try {
                if (cmd == null)
                    cmd = pnMessageResult.getMessage().getAsJsonObject().get("mensaje").getAsJsonObject().toString();
            } catch (Exception e) {
            }


            // Passing the text in a Bundle to pubnubHandler moves the work onto the main thread,
            // where dialogs and views can be used.
            if (cmd != null) {
                Bundle bundle = new Bundle();
                bundle.putString("mensaje", cmd);

                Message msg = Message.obtain();
                msg.setData(bundle);
                pubnubHandler.sendMessage(msg);
            }


        }

        @Override
        public void presence(PubNub pubnub, PNPresenceEventResult pnPresenceEventResult) {
        }


    };
    private LatLng passengerLocation;


    /**
     * Builds the screen in a set order: flags and helpers, then the trip from the intent, the
     * labels, the PubNub subscription, the map and the buttons. The blackbox timer and location
     * receiver come last because they use the buttons and taxiLocation set up before them.
     */
    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);

        setContentView(R.layout.activity_trip);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar_trip);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_launcher);

        // busy stays true while the screen is built and is released only after the buttons are
        // found.
        busy = true;
        cancelledByPassenger = false;
        tripFinalized = false;
        cancelledByDriver = false;
        passengerAlertCount = 1;
        tracking = true;
        tripStarted = false;
        track = new Track();
        dialogs = new DialogUtils(this);
        pubnubHandler = new MyPubnubHandler();
        // The taxi id names this screen's subscription channel and fills the idTaxi parameter of
        // every server call.
        taxiId = Config.readConfigString(getApplicationContext(), "idTaxi");

        driverUser = Config.readConfigString(getApplicationContext(), "userChofer");
        driverPassword = Config.readConfigString(getApplicationContext(), "passChofer");

        parentLayout = (RelativeLayout) findViewById(R.id.tripParent);

        // The launching intent must carry extras, since getExtras() returns null otherwise. Both
        // references must also be present, because their length is read below.
        address = getIntent().getExtras().getString("direccion");
        doorNumber = getIntent().getExtras().getString("numeroPuerta");
        originReference = getIntent().getExtras().getString("referenciaOrigen");
        destinationReference = getIntent().getExtras().getString("referenciaDestino");
        incentive = getIntent().getExtras().getString("incentivo");
        status = getIntent().getExtras().getString("estado");
        passengerName = getIntent().getExtras().getString("nombrePasajero");
        passengerPhone = getIntent().getExtras().getString("telefono");
        tripUuid = getIntent().getExtras().getString("UUID");
        passengerId = getIntent().getExtras().getString("IdPasajero");
        passengerLatitude = getIntent().getExtras().getDouble("lat");
        passengerLongitude = getIntent().getExtras().getDouble("lng");
        distance = getIntent().getExtras().getString("distancia");
        channel = getIntent().getExtras().getString("canal");
        taxiLatitude = getIntent().getExtras().getDouble("latTaxi");
        taxiLongitude = getIntent().getExtras().getDouble("lngTaxi");
        // Seeded from the intent, so a start or cancel sent before the first location broadcast
        // still has coordinates.
        taxiLocation = new Location("");
        taxiLocation.setLatitude(taxiLatitude);
        taxiLocation.setLongitude(taxiLongitude);
        tripTokens = getIntent().getExtras().getInt("viajeConFichas");
        cost = getIntent().getExtras().getDouble("costo");

        TextView lblIncentive = (TextView) findViewById(R.id.txtTripIncentivo);
        TextView lbladdress = (TextView) findViewById(R.id.txtTripDireccion);
        TextView lblOriginalReference = (TextView) findViewById(R.id.txtTripReferenciaOrigen);
        TextView lblDestinationReference = (TextView) findViewById(R.id.txtTripReferenciaDestino);
        TextView lblFichas = (TextView) findViewById(R.id.lblTripConFichas);


        lblIncentive.setText(getString(R.string.incentivo_label) + incentive);
        lbladdress.setText(address + " " + doorNumber);
        if (originReference.length() > 0)
            lblOriginalReference.setText(originReference);
        if (destinationReference.length() > 0)
            lblDestinationReference.setText(destinationReference);

        // For example, 3 shows "3 FICHAS" and -1 shows the fixed label. 0 or any other negative
        // value leaves the label as the layout has it.
        if (tripTokens > 0) {
            lblFichas.setText(tripTokens + " FICHAS");
            lblFichas.setVisibility(View.VISIBLE);
        } else if (tripTokens == -1) {
            lblFichas.setText("CON FICHAS");
            lblFichas.setVisibility(View.VISIBLE);
        }

        // Listening on taxiId + "_trip" receives the passenger's messages. If getting the client
        // or subscribing fails, an error dialog is shown and the screen is finished.
        try {
            pubnub = PubnubFactory.getPubnub(getApplicationContext());
            pubnub.addListener(subscribeCallback);
            pubnub.subscribe().channels(Arrays.asList(taxiId + "_trip")).execute();

        } catch (Exception e) {
            dialogs.showInfoDialog(getString(R.string.error), getString(R.string.mensaje_error_mensajeria));
            finish();
        }


        mapView = (MapView) findViewById(R.id.tripMap);
        mapView.setTileSource(TileSourceFactory.MAPNIK);

        // Both markers start at the intent positions, and later location broadcasts move only the
        // taxi.
        taxiLatLng = new LatLng(taxiLatitude, taxiLongitude);
        passengerLocation = new LatLng(passengerLatitude, passengerLongitude);
        refreshMap();

        startButton = (ButtonPlus) findViewById(R.id.tripBtnIniciar);
        finishButton = (ButtonPlus) findViewById(R.id.tripBtnFinalizar);

        busy = false;


        // With the blackbox enabled, the start and finish buttons are hidden and the trip is
        // driven by polling instead. The timer first fires after 500 ms and then every 500 ms,
        // switching to the UI thread before touching views. tripStarted stops a second start while
        // started, tripFinalized a second finish, and the busy flag inside tripBtnIniciar_Click
        // drops repeats while a start request or its error is open.
        if (Config.readConfigBoolean(getApplicationContext(), "usaBlackbox")) {
            blackboxLabel = (TextViewPlus) findViewById(R.id.txtTripOcupadoBlackbox);
            if (blackboxTimer == null) {
                blackboxTimer = new Timer();
                blackboxTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (WaitActivity.getUltimoEstadoBlackBox().equals("01") && tripStarted && !tripFinalized)
                                    tripBtnFinalizar_Click(null);

                                if (WaitActivity.getUltimoEstadoBlackBox().equals("00") && !tripStarted) {
                                    blackboxLabel.setVisibility(View.VISIBLE);
                                    tripBtnIniciar_Click(null);
                                }
                            }
                        });
                    }
                }, 500, 500);
            }
            startButton.setEnabled(false);
            finishButton.setEnabled(false);
            startButton.setVisibility(View.GONE);
            finishButton.setVisibility(View.GONE);
        }

        // The receiver is kept in a field so onDestroy can unregister it. Both extras must be
        // decimal strings, because Double.parseDouble throws on a missing or malformed value.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                locationReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        double latitude = Double.parseDouble(intent.getStringExtra("extra_latitude"));
                        double longitude = Double.parseDouble(intent.getStringExtra("extra_longitude"));

                        taxiLocation = new Location("");
                        taxiLocation.setLatitude(latitude);
                        taxiLocation.setLongitude(longitude);
                        onMyLocationChanged(taxiLocation);
                    }
                }, new IntentFilter(LocationMonitoringService.ACTION_LOCATION_BROADCAST)
        );
        // Title shows the number label, the configured taxi number and the passenger's name.
        setTitle(getString(R.string.nro) + " " + Config.readConfigString(getApplicationContext(), "nroTaxi") + " - " + passengerName);
    }


    /**
     * Sets zoom 17 and draws the passenger first, then the taxi, whose drawing also centres the
     * map on it. Any exception here is swallowed.
     */
    private void refreshMap() {
        try {
            if (mapView != null) {
                mapView.setBuiltInZoomControls(true);
                mapView.setMultiTouchControls(true);
                mapController = mapView.getController();
                mapController.setZoom(17.0);
                drawPassengerMarker(passengerLocation);
                drawTaxiMarker(taxiLatLng);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reuses one marker. Removing it before adding means a redraw never leaves it in the overlay
     * list twice, and any failure is ignored.
     */
    private void drawPassengerMarker(LatLng lngLat) {
        try {
            if (passengerMarker == null)
                passengerMarker = new Marker(mapView);
            GeoPoint center = new GeoPoint(lngLat.latitude, lngLat.longitude);
            passengerMarker.setPosition(center);
            passengerMarker.setDraggable(false);
            passengerMarker.setIcon(getResources().getDrawable(R.drawable.user_point));
            mapView.getOverlays().remove(passengerMarker);
            mapView.getOverlays().add(passengerMarker);
        } catch (Exception e) {
        }
    }

    /**
     * Runs on every location update, so the map keeps following the taxi. mapController must
     * already be set by refreshMap; otherwise the exception is swallowed and nothing is drawn.
     */
    private void drawTaxiMarker(LatLng lngLat) {
        try {
            if (taxiMarker == null)
                taxiMarker = new Marker(mapView);
            GeoPoint center = new GeoPoint(lngLat.latitude, lngLat.longitude);
            mapController.setCenter(center);
            taxiMarker.setPosition(center);
            taxiMarker.setDraggable(false);
            taxiMarker.setIcon(getResources().getDrawable(R.drawable.taxi_point));

            mapView.getOverlays().remove(taxiMarker);
            mapView.getOverlays().add(taxiMarker);
        } catch (Exception e) {
        }
    }

    /**
     * Starts navigation to the passenger through a navigation app's URI scheme. If no installed
     * app handles it, ActivityNotFoundException sends the driver to that app's store page instead.
     */
    public void btnTripWaze_Click(View view) {
        try {
            String url = "waze://?ll=" + passengerLatitude + "," + passengerLongitude + "&navigate=yes";
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ex) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.waze")));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Marks this as the current screen for VETService, ignoring any exception.
            VETService.lastScreen = VETService.LastScreen.TRIP;
        } catch (Exception e) {
        }

        // Keeps the screen on, wakes the device and shows the trip above the lock screen.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);


    }

    public void tripBtnCancelar_Click(View view) {
        confirmCancel();
    }

    /**
     * Lets the driver pick a canned reply or type one. It is sent to the passenger as a MESSAGE
     * action carrying this trip's UUID.
     */
    public void tripBtnMessage_Click(View view) {
        final View dialogView = getLayoutInflater().inflate(R.layout.mensajes, null);
        ListView lstPredefinidos = (ListView) dialogView.findViewById(R.id.lstPredefinidos);

        String[] predefinidos = {"Estoy en camino", "Tráfico trancado. Por favor espere unos mins mas.", "Ya estoy en el punto de encuentro", "OK"};
        lstPredefinidos.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, predefinidos));
        lstPredefinidos.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        lstPredefinidos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only records the pick; nothing is sent until send is pressed.
                selectedMessage = ((TextView) view).getText().toString();
            }
        });

        final EditText messageInput = (EditText) dialogView.findViewById(R.id.txtMensaje);
        // Both buttons get null listeners here and real ones in onShow. A listener set through the
        // builder would always close the dialog, even when there is nothing to send.
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.mensaje_predeterminados))
                .setPositiveButton("Enviar", null).setNegativeButton("Cancelar", null).setView(dialogView).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button enviarButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                enviarButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A picked canned reply wins over typed text, which is used only when
                        // nothing was picked.
                        if (selectedMessage == "")
                            selectedMessage = messageInput.getText().toString();

                        // Empty text sends nothing and leaves the dialog open. Either way,
                        // selectedMessage is cleared after the press.
                        if (selectedMessage.length() != 0) {
                            JSONObject mensaje = new JSONObject();
                            try {
                                mensaje.put("Action", "MESSAGE");
                                mensaje.put("UUID", tripUuid);
                                mensaje.put("Contenido", selectedMessage);

                                // Goes to the passenger's channel, not the taxi channel this
                                // screen listens on.
                                PubnubController.enviarMensaje(pubnub, passengerId + "_trip", mensaje.toString());
                                dialogs.showToast(R.string.mensaje_enviado);

                            } catch (JSONException e) {
                                e.printStackTrace();

                            }
                            dialog.dismiss();
                        }
                        selectedMessage = "";
                    }
                });

                Button cancelarButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelarButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Asks before cancelling and, on yes, calls cancelarViaje with code 0 and the taxi's latest
     * position. busy is freed by no, by dismissing the dialog, or when the request ends. Only a
     * reply with code 1 marks cancelledByDriver and closes the screen; any other reply just frees
     * busy with no message.
     */
    private void confirmCancel() {
        // Tracking stops as soon as cancel is asked for, even if the driver then answers no.
        tracking = false;
        if (!busy) {
            busy = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.atencion_importante));
            builder.setMessage(getString(R.string.msg_cancelar_viaje));
            builder.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Only the taxi number is URI-encoded; the other values are appended as they
                    // are.
                    String url = Config.getServerWSTaxiURI() + "cancelarViaje?UUID=" + tripUuid + "&CodigoCancelacion=0&numeroTaxi=" + Uri.encode(Config.readConfigString(getApplicationContext(), "nroTaxi")) + "&lat=" + taxiLocation.getLatitude() + "&long=" + taxiLocation.getLongitude() + "&idTaxi=" + Config.readConfigString(getApplicationContext(), "idTaxi");

                    new HttpRequest(driverUser, driverPassword) {
                        boolean success = false;

                        @Override
                        public void onResponse(WSRespuestaJson json) {
                            if (json != null && json.getCodigo() == 1)
                                success = true;
                        }

                        @Override
                        protected void onPostExecute(WSRespuestaJson result) {
                            super.onPostExecute(result);
                            busy = false;
                            if (success) {
                                cancelledByDriver = true;
                                tripStarted = false;
                                dialogs.showToast(getString(R.string.viaje_cancelado));
                                // cancelledByDriver is set before finish so onDestroy does not
                                // send a second cancel.
                                finish();
                            }
                        }
                    }.execute(url);
                }
            });

            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    busy = false;
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    busy = false;
                }
            });

            // Obtener y mostrar el dialogo
            AlertDialog dialogo = builder.create();
            dialogo.show();
        }
    }

    /**
     * The button swap happens before the request is sent. On success the passenger marker is taken
     * off the map, and on any other reply an error dialog is shown. busy is released on success, or
     * when the driver closes the error, so the taximeter's polling does not start again meanwhile.
     */
    public void tripBtnIniciar_Click(View view) {
        // As in cancel, tracking stops here, so positions after a start are no longer added to
        // track or sent.
        tracking = false;
        if (!busy) {
            busy = true;
            // The spacer and button changes stay in place even if the request below fails.
            findViewById(R.id.strutTrip2).setVisibility(View.GONE);

            if (!Config.readConfigBoolean(getApplicationContext(), "usaBlackbox")) {
                startButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.VISIBLE);
            }

            String url = Config.getServerWSTaxiURI() + "iniciarViaje?UUID=" + tripUuid + "&numeroTaxi=" + Uri.encode(Config.readConfigString(getApplicationContext(), "nroTaxi")) + "&lat=" + taxiLocation.getLatitude() + "&long=" + taxiLocation.getLongitude() + "&idTaxi=" + Config.readConfigString(getApplicationContext(), "idTaxi");

            new HttpRequest(driverUser, driverPassword) {
                boolean success = false;

                @Override
                public void onResponse(WSRespuestaJson json) {
                    if (json != null) {
                        // A reply counts as success only with code 1, and a null reply leaves
                        // success false.
                        success = (json.getCodigo() == 1);
                    }
                }

                @Override
                protected void onPostExecute(WSRespuestaJson result) {
                    super.onPostExecute(result);
                    if (success) {
                        tripStarted = true;
                        // Only the pickup marker is removed; the taxi marker stays.
                        mapView.getOverlays().remove(passengerMarker);
                        busy = false;
                    } else
                        dialogs.showAttentionDialog(getString(R.string.error), getString(R.string.error_perdida_conexion),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        busy = false;
                                    }
                                });
                }
            }.execute(url);
        }
    }

    /**
     * Hands the trip to PayActivity with the last known taxi position, the UUID and the recorded
     * track as an encoded polyline under "recorrido". tripFinalized is set first so the blackbox
     * poll does not finish twice and onDestroy skips the automatic cancel. The blackbox timer
     * calls this with a null view, so the view must not be used.
     */
    public void tripBtnFinalizar_Click(View view) {
        tracking = false;
        tripFinalized = true;
        Intent finalizarViaje = new Intent(getApplicationContext(), PayActivity.class);
        finalizarViaje.putExtra("lat", taxiLocation.getLatitude());
        finalizarViaje.putExtra("lng", taxiLocation.getLongitude());
        finalizarViaje.putExtra("UUID", tripUuid);

        PolylineEncoder polylineEncoder = new PolylineEncoder();
        // dpEncode returns a map, and its encodedPoints entry is the string passed on.
        finalizarViaje.putExtra("recorrido", (String) polylineEncoder.dpEncode(track).get("encodedPoints"));

        startActivity(finalizarViaje);
        finish();
    }

    /**
     * For example, the first three calls send and show 1/3, 2/3 and 3/3, and the fourth finds the
     * count at 4 and only shows the limit toast. The count rises only after the send returns, so a
     * failed send does not use up an alert.
     */
    private void alertPassenger(String idPasajero) {
        if (passengerAlertCount > 3)
            dialogs.showToast(getString(R.string.msg_aviso_pasajero_maximo_permitido));
        else {
            JSONObject mensaje = new JSONObject();
            try {
                mensaje.put("Action", "ALERT");
                mensaje.put("UUID", tripUuid);
                mensaje.put("mensaje", "El taxi lo está esperando en el punto de encuentro!");

                PubnubController.enviarMensaje(pubnub, idPasajero + "_trip", mensaje.toString());
                dialogs.showToast(getString(R.string.msg_aviso_pasajero) + " (" + passengerAlertCount + "/3)");
                passengerAlertCount++;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sends the position as a LOCATION action to the passenger's channel. It fetches the client
     * from PubnubFactory again on each call and swallows any error, so a failed send is lost.
     */
    private void sendLocation(Location location, String idPasajero) {
        JSONObject mensaje = new JSONObject();
        try {
            mensaje.put("Action", "LOCATION");
            mensaje.put("UUID", tripUuid);
            mensaje.put("idTaxi", taxiId);
            mensaje.put("lat", location.getLatitude());
            mensaje.put("lon", location.getLongitude());

            pubnub = PubnubFactory.getPubnub(getApplicationContext());
            PubnubController.enviarMensaje(pubnub, idPasajero + "_trip", mensaje.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Cleanup is split by isFinishing(). The listener, the automatic cancel, the unsubscribe and
     * the timer run only when the screen is really closing. The receiver, the player and the
     * lastScreen mark are released on every destroy.
     */
    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            if (pubnub != null)
                pubnub.removeListener(subscribeCallback);
            // For example, a screen finished after a failed subscribe has no flag set, so the
            // server is told to cancel, while a finish through PayActivity skips this. Unlike
            // confirmCancel, no cancellation code is sent and the reply is ignored.
            if (!cancelledByDriver && !cancelledByPassenger && !tripFinalized) {
                String url = Config.getServerWSTaxiURI() + "cancelarViaje?UUID=" + tripUuid + "&numeroTaxi=" + Uri.encode(Config.readConfigString(getApplicationContext(), "nroTaxi")) + "&lat=" + taxiLocation.getLatitude() + "&long=" + taxiLocation.getLongitude() + "&idTaxi=" + Config.readConfigString(getApplicationContext(), "idTaxi");

                new HttpRequest(driverUser, driverPassword) {
                    @Override
                    public void onResponse(WSRespuestaJson json) {
                    }
                }.execute(url);
            }
            try {
                PubnubController.dessubscribirCanal(pubnub, taxiId + "_trip");
            } catch (PubNubException e) {
                e.printStackTrace();
            }
            // Stops the 500 ms poll so it cannot call start or finish on a closed screen.
            if (blackboxTimer != null)
                blackboxTimer.cancel();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        if (mediaPlayer != null)
            mediaPlayer.release();
        try {
            VETService.lastScreen = VETService.LastScreen.NONE;
        } catch (Exception e) {
        }

        super.onDestroy();
        parentLayout.setBackgroundColor(Color.parseColor("black"));
    }

    /**
     * Called by the location receiver. While tracking, the point is stored and sent to the
     * passenger. The taxi marker moves and the map recentres on every update.
     */
    public void onMyLocationChanged(Location location) {
        if (tracking) {
            track.addTrackpoint(new Trackpoint(location.getLatitude(), location.getLongitude()));
            sendLocation(location, passengerId);
        }
        taxiLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        drawTaxiMarker(taxiLatLng);
    }

    /**
     * Back is swallowed. The screen closes only through cancel, finish or a passenger cancel, or
     * is covered by another screen launched over it.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Opens ConfirmSOSActivity over this screen without ending the trip.
     */
    public void btnTripSOS_Click(View view) {
        Intent newIntent = new Intent(this, ConfirmSOSActivity.class);
        newIntent.setAction(Intent.ACTION_MAIN);
        newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        startActivity(newIntent);
    }

    /**
     * busy is set and cleared in the same call because alertPassenger does not wait, so the guard
     * only skips the alert while a start or cancel is pending.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btnAvisar:
                if (!busy) {
                    busy = true;
                    alertPassenger(passengerId);
                    busy = false;
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the trip menu whose item clicks are handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        super.onCreateOptionsMenu(m);
        getMenuInflater().inflate(R.menu.trip, m);
        return true;
    }
}
