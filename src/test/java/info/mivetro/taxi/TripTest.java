/*
 * Robolectric tests of the trip screen, TripActivity, and the payment screen, PayActivity, from an
 * accepted offer to the end of a trip. trip() reaches the trip screen the way the app does, by a
 * passenger request and an accepted offer. pay() starts the trip and finishes it into payment.
 * Both store the taxi id and the request UUID in fields that request() and sent() read. Assertions
 * compare the server's request record, the messages sent to the passenger's channel, map markers,
 * dialogs, toasts and played sounds. Screens collected in opened are finished and destroyed after
 * each test, and a background thread plays a Bluetooth taximeter whose answer byte the test
 * switches through meter.
 */
package info.mivetro.taxi;

import static info.mivetro.taxi.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import info.mivetro.taxi.config.Config;
import info.mivetro.taxi.service.LocationMonitoringService;
import stubs.server.TripRequest;

@RunWith(RobolectricTestRunner.class)
public class TripTest {
    /**
     * The passenger's position as "lat,lng", the same text markers() builds, so the two compare
     * directly.
     */
    private static final String PASSENGER = "-34.9055,-56.1851";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Screens that tearDown finishes and destroys after each test.
     */
    private final List<Activity> opened = new ArrayList<>();
    private String taxi;
    private String uuid;
    /**
     * Byte the fake taximeter returns for each poll; volatile because the test thread changes it
     * while the daemon thread reads it. It starts at 0x01, the answer the tests treat as ending
     * the trip.
     */
    private volatile int meter = 0x01;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    /** Ends the screens as Android does once they finish (their real-time timers stop). */
    @After
    public void tearDown() {
        for (Activity activity : opened) {
            activity.finish();
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        }
    }

    /** Jobs 13, 14: map markers, approach fixes sent and recorded, start, finish into Pay; refused cédula, MESSAGE, cash. */
    @Test
    public void tripRunsFromStartToCashPayment() throws Exception {
        logIn();
        TripActivity trip = trip();
        MapView map = (MapView) trip.findViewById(R.id.tripMap);
        // Two markers, one of them at the passenger.
        assertEquals(2, markers(map).size());
        assertTrue(markers(map).contains(PASSENGER));
        // Two positions while approaching must each reach the passenger's channel as a LOCATION
        // message.
        fix(-34.9010, -56.1640);
        fix(-34.9030, -56.1700);
        waitFor(() -> sent("LOCATION").size() == 2);
        assertEquals(-56.17, sent("LOCATION").get(1).getDouble("lon"), 1e-9);
        // Java prints -34.9030 and -56.1700 as -34.903 and -56.17, so the taxi marker reads
        // "-34.903,-56.17" after the passenger's.
        assertEquals(List.of(PASSENGER, "-34.903,-56.17"), markers(map));

        PayActivity pay = pay(trip);
        // Once the trip has started, only the taxi marker at the last position remains.
        assertEquals(List.of("-34.903,-56.17"), markers(map));
        // The closed trip screen hears no more fixes.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(trip);
        // Removed from opened so tearDown does not destroy it a second time.
        opened.remove(trip);
        // A later position must leave the marker where it was.
        fix(-34.9050, -56.1750);
        assertEquals(List.of("-34.903,-56.17"), markers(map));
        // The payment screen receives the last position and the request UUID through its intent.
        assertEquals(-34.903, pay.getIntent().getDoubleExtra("lat", 0), 1e-9);
        assertEquals(-56.17, pay.getIntent().getDoubleExtra("lng", 0), 1e-9);
        assertEquals(uuid, pay.getIntent().getStringExtra("UUID"));

        pick(pay, "Corporativo");
        type(pay, R.id.txtMonto, "350");
        // This cédula is refused, so the payment dialog shows the retry message and the message
        // sound plays.
        type(pay, R.id.txtCI, "99999999");
        pay.tripBtnFinalizar_Click(null);
        waitFor(() -> "Chequea la CI e intenta nuevamente".equals(dialogText()));
        assertPlayed(R.raw.message);
        // The server kept both approach positions as the route, the second at -34.9030, -56.1700.
        assertEquals(2, request().getRoute().size());
        assertArrayEquals(new double[]{-34.9030, -56.1700}, request().getRoute().get(1), 1e-9);
        // A MESSAGE published on the taxi's _PAY channel appears in a dialog on the payment
        // screen.
        publish(taxi + "_PAY", "{\"Action\":\"MESSAGE\",\"UUID\":\"" + uuid + "\",\"Contenido\":\"Pase por la base\"}");
        waitFor(() -> "Pase por la base".equals(dialogText()));

        // Switching to cash finishes the payment; the server marks the request FINISHED and stores
        // the last position as its end.
        pick(pay, "Efectivo");
        pay.tripBtnFinalizar_Click(null);
        waitFor(pay::isFinishing);
        assertEquals(TripRequest.Status.FINISHED, request().getStatus());
        assertEquals(-34.903, request().getEndLatitud(), 1e-9);
        assertEquals(-56.17, request().getEndLongitud(), 1e-9);
    }

    /** Job 13: three notices at most, a typed message, and the passenger's CONFIRM, MESSAGE and CANCEL. */
    @Test
    public void talksWithThePassenger() throws Exception {
        logIn();
        TripActivity trip = trip();
        // Four taps of the notice item: the fourth shows the maximum-reached toast, and only three
        // ALERT messages reach the channel.
        for (int i = 0; i < 4; i++) {
            shadowOf(trip).clickMenuItem(R.id.btnAvisar);
        }
        assertEquals(trip.getString(R.string.msg_aviso_pasajero_maximo_permitido), ShadowToast.getTextOfLatestToast());
        trip.tripBtnMessage_Click(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog's show listener sets the send button
        ((EditText) dialog.findViewById(R.id.txtMensaje)).setText("Llego en 5");
        // The typed text must go out as the Contenido of exactly one MESSAGE.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> sent("ALERT").size() == 3 && sent("MESSAGE").size() == 1);
        assertEquals("Llego en 5", sent("MESSAGE").get(0).getString("Contenido"));

        View background = trip.findViewById(R.id.tripParent);
        publish(taxi + "_trip", "{\"Action\":\"CONFIRM\",\"UUID\":\"" + uuid + "\"}");
        // The passenger's CONFIRM must turn the screen's background into a ColorDrawable of
        // exactly that color.
        waitFor(() -> background.getBackground() instanceof ColorDrawable && ((ColorDrawable) background.getBackground()).getColor() == 0xFF008B00);
        publish(taxi + "_trip", "{\"Action\":\"MESSAGE\",\"UUID\":\"" + uuid + "\",\"Contenido\":\"Estoy en la puerta\"}");
        waitFor(() -> "Estoy en la puerta".equals(dialogText()));
        assertPlayed(R.raw.message);

        // A cancel made through the server reaches the screen as a dialog, and its positive button
        // closes the trip.
        call("wstaxi/cancelarSolicitud?UUID=" + uuid);
        waitFor(() -> trip.getString(R.string.viaje_cancelado_pasajero).equals(dialogText()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(trip::isFinishing);
    }

    /** Job 13: the driver's cancel, once confirmed, cancels on the server and closes the screen. */
    @Test
    public void driverCancelsTheTrip() {
        logIn();
        TripActivity trip = trip();
        trip.tripBtnCancelar_Click(null);
        AlertDialog backedOut = ShadowAlertDialog.getLatestAlertDialog();
        // Backing out of the first confirmation must not cancel anything; idling the looper lets
        // the dismissal finish before the next tap.
        backedOut.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        trip.tripBtnCancelar_Click(null);
        // The second tap must build a new dialog rather than show the old one again.
        assertNotSame(backedOut, ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(trip::isFinishing);
        // Confirming sets CANCELLED_BY_DRIVER on the server and shows the viaje_cancelado toast.
        assertEquals(TripRequest.Status.CANCELLED_BY_DRIVER, request().getStatus());
        assertEquals(trip.getString(R.string.viaje_cancelado), ShadowToast.getTextOfLatestToast());
    }

    /** Job 13: with usaBlackbox, the taximeter's "00" over Bluetooth starts the trip and its "01" ends it into Pay. */
    @Test
    public void taximeterStartsAndEndsTheTrip() throws Exception {
        taximeter();
        TripActivity trip = trip();
        // With the taximeter in use, the start button is hidden.
        assertEquals(View.GONE, trip.findViewById(R.id.tripBtnIniciar).getVisibility());

        // Switching the answer to 0x00 makes the next polls report a start; the server then marks
        // the request STARTED and the occupied label appears.
        meter = 0x00;
        waitFor(() -> request().getStatus() == TripRequest.Status.STARTED);
        assertEquals(View.VISIBLE, trip.findViewById(R.id.txtTripOcupadoBlackbox).getVisibility());
        // Back at 0x01, the next poll ends the trip and the payment screen opens with the same
        // UUID.
        meter = 0x01;
        PayActivity pay = open(PayActivity.class);
        assertEquals(uuid, pay.getIntent().getStringExtra("UUID"));
        // One payment screen, however often the taximeter repeats "01" before the trip screen closes.
        keepRunning(1500);
        assertNull(nextStarted());
    }

    /** Job 13's rule: a start that the server refuses shows one error, and the taximeter tries again once it is closed. */
    @Test
    public void refusedStartWaitsForTheDriver() throws Exception {
        taximeter();
        // "mal" replaces the stored driver password after the offer is accepted, so the server
        // refuses the taximeter's start.
        TripActivity trip = trip("mal");
        meter = 0x00;
        waitFor(() -> errors(trip) == 1);
        // Further polls during 1.5 s must not add a second error while the first one is on screen.
        keepRunning(1500);
        assertEquals(1, errors(trip));
        // Closing the error lets the next poll try again; it fails the same way and shows a second
        // error.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> errors(trip) == 2);
    }

    /** Without a messaging client the trip and payment screens close, and closing them does not crash. */
    @Test
    public void screensWithoutMessagingClose() {
        logIn();
        TripActivity trip = trip();
        PayActivity pay = pay(trip);
        // Replaces the stored subscribe key with 0, then builds each screen again from its own
        // intent; each must be finishing after setup, and destroy() must not throw.
        app.getSharedPreferences("mivetro_taxi", Context.MODE_PRIVATE).edit().putInt("pubnubSubscribeKey", 0).commit();
        ActivityController<TripActivity> tripScreen = Robolectric.buildActivity(TripActivity.class, trip.getIntent()).setup();
        assertTrue(tripScreen.get().isFinishing());
        tripScreen.destroy();
        ActivityController<PayActivity> payScreen = Robolectric.buildActivity(PayActivity.class, pay.getIntent()).setup();
        assertTrue(payScreen.get().isFinishing());
        payScreen.destroy();
    }

    /** Job 14: an accepted corporate payment shows the transaction from RESPONSE on {idTaxi}_PAY, then back to Wait. */
    @Test
    public void corporatePaymentShowsTheTransaction() throws Exception {
        logIn();
        PayActivity pay = pay(trip());
        pick(pay, "Corporativo");
        type(pay, R.id.txtMonto, "350");
        // This cédula is accepted.
        type(pay, R.id.txtCI, "12345678");
        pay.tripBtnFinalizar_Click(null);
        // Waits for the corporate-OK panel; the transaction number shown must be the one the
        // server stored.
        waitFor(() -> pay.findViewById(R.id.PayCorporativoOk).getVisibility() == View.VISIBLE);
        assertEquals(TripRequest.Status.FINISHED, request().getStatus());
        assertEquals("Nro Transacción: " + request().getTransaccion(), ((TextView) pay.findViewById(R.id.lblNroTrx)).getText().toString());
        assertPlayed(R.raw.message);
        // The screen stays open until the Inicio button closes it.
        assertFalse(pay.isFinishing());
        pay.tripBtnInicio_Click(null);
        assertTrue(pay.isFinishing());
    }

    private TripActivity trip() {
        return trip(null);
    }

    /** The way the app reaches the trip: a passenger's request, the offer, accepted; then a changed password, if one is given. */
    private TripActivity trip(String password) {
        // Requests only once the location service is running.
        waitFor(() -> service(LocationMonitoringService.class) != null);
        taxi = Config.readConfigString(app, "idTaxi");
        // Targets this taxi alone, with no extra parameters.
        uuid = requestTrip(taxi, "");
        open(ConfirmTripActivity.class).btnConfirmTrip_AcceptBajo_Click(null);
        // The password changes only after accepting, so the accept still succeeds and only the
        // trip screen's later calls use the new one.
        if (password != null) {
            Config.writeConfigString(app, "passChofer", password);
        }
        TripActivity trip = open(TripActivity.class);
        // Recorded so tearDown closes it.
        opened.add(trip);
        return trip;
    }

    /** Starts the trip, then finishes it into the payment screen. */
    private PayActivity pay(TripActivity trip) {
        trip.tripBtnIniciar_Click(null);
        // Also waits for the map to drop to one marker, so the start is applied on screen before
        // the trip is finished.
        waitFor(() -> request().getStatus() == TripRequest.Status.STARTED && markers((MapView) trip.findViewById(R.id.tripMap)).size() == 1);
        trip.tripBtnFinalizar_Click(null);
        // Finishing must close the trip screen at once, before the payment screen is opened.
        assertTrue(trip.isFinishing());
        return open(PayActivity.class);
    }

    /** Luis's taxi, whose company uses the taximeter, bonded; it answers each poll of WaitActivity with its state. */
    private void taximeter() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // An enabled adapter with exactly one bonded device carrying this name.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("TEKNOS314");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // This driver's company uses the taximeter; the returned screen goes into opened so
        // tearDown closes it.
        opened.add(logIn("luis", "luis123", "3001", "Taxi Norte", "9012"));
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        Thread thread = new Thread(() -> {
            try {
                // Each byte the app writes counts as one poll and gets one byte of meter back;
                // read() returning -1 at end of stream, or any exception, ends the thread.
                while (socket.getOutputStreamSink().read() != -1) {
                    socket.getInputStreamFeeder().write(meter);
                    socket.getInputStreamFeeder().flush();
                }
            } catch (Exception ended) {
            }
        });
        // Daemon, so the thread never keeps the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
    }

    private TripRequest request() {
        return server().getRequest(uuid);
    }

    /** The trip's messages of one action that the app sent to the passenger's channel. */
    private List<JSONObject> sent(String action) {
        List<JSONObject> out = new ArrayList<>();
        // Keeps only messages with this request's UUID and the wanted Action; text that is not
        // JSON is skipped, and optString's "" for a missing key never matches.
        for (String text : server().getMessages("77_trip")) {
            try {
                JSONObject json = new JSONObject(text);
                if (uuid.equals(json.optString("UUID")) && action.equals(json.optString("Action"))) {
                    out.add(json);
                }
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    private static List<String> markers(MapView map) {
        List<String> out = new ArrayList<>();
        // Every overlay is cast to Marker, so this holds only while the map carries markers alone;
        // positions are formatted with Java's double-to-string.
        map.getOverlays().forEach(o -> out.add(((Marker) o).getPosition().getLatitude() + "," + ((Marker) o).getPosition().getLongitude()));
        return out;
    }

    /** How many connection errors the screen has shown. */
    private static long errors(Activity activity) {
        // Counts every AlertDialog shown so far with the connection-loss message; String.valueOf
        // turns a missing message into "null", which never matches.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) d).getMessage()).equals(activity.getString(R.string.error_perdida_conexion))).count();
    }

    /** Runs the app for that many real milliseconds, so its real-time timers tick. */
    private static void keepRunning(long millis) {
        // Uses the wall clock, not the test clock that advance() moves.
        long until = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was shown or the dialog has no message.
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private void assertPlayed(int sound) {
        // Checks the most recently created player: its source must be the given raw resource and
        // it must be started.
        MediaPlayer last = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound), shadowOf(last).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(last).getState());
    }

    private static void pick(PayActivity pay, String method) {
        RadioGroup group = (RadioGroup) pay.findViewById(R.id.rgPago);
        for (int i = 0; i < group.getChildCount(); i++) {
            // Clicks each child whose label equals the method, reading the children as TextViews.
            if (((TextView) group.getChildAt(i)).getText().toString().equals(method)) {
                group.getChildAt(i).performClick();
            }
        }
    }
}
