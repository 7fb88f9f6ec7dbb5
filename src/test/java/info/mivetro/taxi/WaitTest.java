/*
 * Robolectric tests of login and the Wait screen: stored session data, availability, position
 * reports, the order of permission grants, log-out and inactivity, the last request, and two
 * buttons that open other apps. Each test starts with AppHost's logIn(), waits for the service it
 * needs, and acts through the screen's click handlers. It then checks the server's taxi record,
 * the stored config, the visibility and text of views, dialogs, and the intents taken from
 * nextStarted(). Timed behaviour such as periodic reports, panel refreshes and the inactivity
 * dialog is driven with advance().
 */
package info.mivetro.taxi;

import static info.mivetro.taxi.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.volley.NetworkDispatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import info.mivetro.taxi.config.Config;
import info.mivetro.taxi.service.LocationMonitoringService;
import info.mivetro.taxi.service.VETService;

@RunWith(RobolectricTestRunner.class)
public class WaitTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static long volleyThreads() {
        // Counts live threads that are Volley NetworkDispatcher instances, so growth means another
        // request queue was started.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    private String taxiId() {
        // The taxi id that the login stored.
        return Config.readConfigString(app, "idTaxi");
    }

    /** Job 3: wrong credentials are refused; a login stores what the app reads and opens WaitActivity. */
    @Test
    public void logsIn() {
        logIn();
        // The stored id must be the server's taxi for company 1 and number 1001, and the stored
        // login UUID must be that taxi's current one.
        assertEquals(server().findTaxi("1", "1001").getId(), taxiId());
        assertEquals(server().getTaxi(taxiId()).getUuidLogin(), Config.readConfigString(app, "uuidLogin"));
        assertEquals("juan", Config.readConfigString(app, "userChofer"));
        assertEquals("juan123", Config.readConfigString(app, "passChofer"));
        // Messaging keys and company flags stored at login.
        assertEquals("sub-c-centro", Config.readConfigString(app, "pubnubSubscribeKey"));
        assertEquals("pub-c-centro", Config.readConfigString(app, "pubnubPublishKey"));
        assertTrue(Config.readConfigBoolean(app, "appManejaEstados"));
        assertFalse(Config.readConfigBoolean(app, "usaBlackbox"));
        assertTrue(Config.readConfigBoolean(app, "loggedIn"));

        // With loggedIn cleared, a fresh login screen is launched to try a wrong password.
        Config.writeConfigBoolean(app, "loggedIn", false);
        LoginActivity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.loginTxtUsuario, "juan");
        type(login, R.id.loginTxtPassword, "mal");
        login.loginBtnIngresar_Click(null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // A wrong password shows the error dialog, leaves loggedIn false and starts no screen.
        assertEquals(login.getString(R.string.login_mensaje_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(Config.readConfigBoolean(app, "loggedIn"));
        assertNull(nextStarted());
    }

    /** Job 4: the startup starts the services; Disponible and Ocupado change the state and the circle. */
    @Test
    public void changesAvailability() {
        WaitActivity wait = logIn();
        waitFor(() -> service(LocationMonitoringService.class) != null && service(VETService.class) != null);
        // Before any choice the tick is hidden and Disponible is shown.
        assertEquals(View.GONE, visibility(wait, R.id.circle_tick));
        assertEquals(View.VISIBLE, visibility(wait, R.id.btnDisponible));

        wait.btnDisponible_Click(null);
        // Disponible sets state 1 on the server and shows the tick, and the two buttons swap.
        waitFor(() -> server().getTaxi(taxiId()).getEstado() == 1 && visibility(wait, R.id.circle_tick) == View.VISIBLE);
        assertEquals(View.VISIBLE, visibility(wait, R.id.btnOcupado));
        assertEquals(View.INVISIBLE, visibility(wait, R.id.btnDisponible));

        wait.btnOcupado_Click(null);
        // Ocupado sets state 2 and shows the second line of the circle.
        waitFor(() -> server().getTaxi(taxiId()).getEstado() == 2 && visibility(wait, R.id.circle_horizontal_line2) == View.VISIBLE);
        assertEquals(View.VISIBLE, visibility(wait, R.id.btnDisponible));

        // The state circle shows what the server holds when the screen comes back.
        wait.onResume();
        // The always-true wait lets work queued by onResume run before the circle is checked
        // again.
        waitFor(() -> true);
        assertEquals(View.VISIBLE, visibility(wait, R.id.circle_horizontal_line2));

        // A company whose app does not manage states hides both buttons.
        wait.btnCerrarSesion_Click(null);
        waitFor(() -> service(VETService.class) == null);
        // A second company's driver; both buttons are INVISIBLE rather than GONE.
        WaitActivity other = logIn("pedro", "pedro123", "2001", "Radio Taxi Sur", "5678");
        assertEquals(View.INVISIBLE, visibility(other, R.id.btnDisponible));
        assertEquals(View.INVISIBLE, visibility(other, R.id.btnOcupado));
    }

    /** Job 5: fixes are reported when far enough apart, and again when the timer fires. */
    @Test
    public void reportsPosition() {
        WaitActivity wait = logIn();
        waitFor(() -> service(LocationMonitoringService.class) != null);
        fix(-34.9000, -56.1800);
        // The first position is reported.
        waitFor(() -> server().getTaxi(taxiId()).getLatitud() == -34.9);
        String reported = text(wait, R.id.lblWait_UltimoReportar);

        // 0.0003° of latitude, about 33 m from the reported position, is not reported; the
        // position 0.01° from it, about 1.1 km, is.
        fix(-34.9003, -56.1800);
        fix(-34.9100, -56.1800);
        waitFor(() -> server().getTaxi(taxiId()).getLatitud() == -34.91);

        // Five minutes without movement still bring a report, seen as a new time in the
        // last-report label; the longitude stays the same.
        advance(Duration.ofMinutes(5));
        waitFor(() -> !text(wait, R.id.lblWait_UltimoReportar).equals(reported));
        assertEquals(-56.18, server().getTaxi(taxiId()).getLongitud(), 0);
    }

    /** Job 4's rule: a storage grant before the location one leaves the location service for the location grant. */
    @Test
    public void locationServiceWaitsForTheLocationGrant() {
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(location);
        WaitActivity wait = logIn();
        // The storage result alone must not start the location service while location is still
        // denied.
        wait.onRequestPermissionsResult(31, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> true);
        assertNull(service(LocationMonitoringService.class));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        // Granting location and delivering its result starts the service.
        wait.onRequestPermissionsResult(30, location, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> service(LocationMonitoringService.class) != null);
    }

    /** Job 4's rule: only a fix over the distance, or after the timer's time, is reported. */
    @Test
    public void nearFixIsNotReported() {
        logIn();
        waitFor(() -> service(LocationMonitoringService.class) != null);
        fix(-34.9000, -56.1800);
        waitFor(() -> server().getTaxi(taxiId()).getLatitud() == -34.9);
        // The server must still hold the earlier latitude.
        fix(-34.9003, -56.1800);
        waitFor(() -> true);
        assertEquals(-34.9, server().getTaxi(taxiId()).getLatitud(), 0);
    }

    /** Job 6: the log-out button and the unanswered inactivity dialog log out; its Sí keeps the session. */
    @Test
    public void logsOut() {
        WaitActivity wait = logIn();
        waitFor(() -> service(VETService.class) != null);
        wait.btnDisponible_Click(null);
        waitFor(() -> server().getTaxi(taxiId()).getEstado() == 1);

        // Twenty minutes in the available state bring up the inactivity dialog, whose positive
        // button reads Sí.
        advance(Duration.ofMinutes(20));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(wait.getString(R.string.mensaje_inactividad), shadowOf(dialog).getMessage().toString());
        assertEquals(wait.getString(R.string.si), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After Sí, forty more seconds leave the session open.
        advance(Duration.ofSeconds(40));
        assertFalse(wait.isFinishing());
        assertTrue(Config.readConfigBoolean(app, "loggedIn"));

        // Another 20 min 40 s without an answer ends the session: the server state becomes 0,
        // VETService stops, the screen finishes with RESULT_OK and loggedIn is cleared.
        advance(Duration.ofMinutes(20).plusSeconds(40));
        waitFor(() -> server().getTaxi(taxiId()).getEstado() == 0 && service(VETService.class) == null);
        assertTrue(wait.isFinishing());
        assertFalse(Config.readConfigBoolean(app, "loggedIn"));
        assertEquals(Activity.RESULT_OK, shadowOf(wait).getResultCode());
    }

    /** Job 6: the log-out button sets the state, stops the service and goes back to the login. */
    @Test
    public void logOutButton() {
        WaitActivity wait = logIn();
        waitFor(() -> service(VETService.class) != null);
        wait.btnCerrarSesion_Click(null);
        waitFor(() -> server().getTaxi(taxiId()).getEstado() == 0 && service(VETService.class) == null);
        assertTrue(wait.isFinishing());
        assertFalse(Config.readConfigBoolean(app, "loggedIn"));
        // The closed screen hears no more fixes, so it starts no service.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(wait);
        // A position arriving after the destroy must not start VETService again.
        fix(-34.9, -56.18);
        waitFor(() -> true);
        assertNull(service(VETService.class));
    }

    private TripActivity acceptTrip(WaitActivity wait) {
        waitFor(() -> service(VETService.class) != null);
        // The request targets this taxi alone; accepting it leads to the trip screen that is
        // returned.
        requestTrip(taxiId(), "");
        ConfirmTripActivity offer = open(ConfirmTripActivity.class);
        offer.btnConfirmTrip_AcceptBajo_Click(null);
        return open(TripActivity.class);
    }

    /** Job 7: the last request button shows the accepted request. */
    @Test
    public void showsLastRequest() {
        WaitActivity wait = logIn();
        acceptTrip(wait);
        wait.btnUltimaSolicitud_Click(null);
        // The dialog must contain the details of the accepted request.
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(info, info.contains("Laura Núñez") && info.contains("Av. 18 de Julio") && info.contains("1234")
                && info.contains("Esquina Ejido") && info.contains("Aeropuerto"));
    }

    /** Job 8: the Taxi Up panel shows the server's state and count; its button opens the app, else its store page. */
    @Test
    public void showsTaxiUp() {
        WaitActivity wait = logIn();
        wait.btnDisponible_Click(null);
        waitFor(() -> server().getTaxi(taxiId()).getEstado() == 1);
        // Ninety seconds let the panel refresh from the server.
        advance(Duration.ofSeconds(90));
        waitFor(() -> text(wait, R.id.lblTaxiUp_estado).startsWith("Taxis en fila: "));
        String answer = call("taxiup/consultarestadoservidortaxi");
        // The count follows the 15-character prefix "Taxis en fila: ", so "Taxis en fila: 3" gives
        // "3", which must appear as "cantidad":3 in the server's answer.
        assertTrue(answer.contains("\"cantidad\":" + text(wait, R.id.lblTaxiUp_estado).substring(15)));
        assertTrue(text(wait, R.id.lblTaxiUp_cantidad).startsWith("Demanda Tres Cruces: "));
        // Each refresh reuses the screen's request queue and its threads.
        long dispatchers = volleyThreads();
        advance(Duration.ofSeconds(90));
        assertTrue(volleyThreads() <= dispatchers);

        // Drains earlier started intents, so the next check sees only the button's.
        while (nextStarted() != null) { }
        wait.btnAbrirTaxiUP_Click(null);
        // With the app absent, the button opens its store page.
        assertEquals("market://details?id=trescruces.com.taxis", nextStarted().getDataString());

        ComponentName taxiUp = new ComponentName("trescruces.com.taxis", "trescruces.com.taxis.Main");
        // Registering the app's launcher activity makes the button start that activity instead.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(taxiUp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(taxiUp, launcher);
        wait.btnAbrirTaxiUP_Click(null);
        assertEquals(taxiUp, nextStarted().getComponent());
    }

    /** Job 9: Waze opens at the taxi's position from Wait and navigates to the passenger from Trip, else its store page. */
    @Test
    public void opensWaze() {
        WaitActivity wait = logIn();
        waitFor(() -> service(LocationMonitoringService.class) != null);
        // Drains earlier started intents.
        while (nextStarted() != null) { }
        wait.btnWaitWaze_Click(null);
        // With no position yet, the button starts nothing.
        assertNull(nextStarted());

        fix(-34.9, -56.18);
        waitFor(() -> server().getTaxi(taxiId()).getLatitud() == -34.9);
        wait.btnWaitWaze_Click(null);
        // Opens at the taxi's reported position, with navigate=no.
        assertEquals("waze://?ll=-34.9,-56.18&navigate=no", nextStarted().getDataString());

        TripActivity trip = acceptTrip(wait);
        trip.btnTripWaze_Click(null);
        // Navigates to the passenger's position, with navigate=yes.
        assertEquals("waze://?ll=-34.9055,-56.1851&navigate=yes", nextStarted().getDataString());

        // checkActivities(true) makes Robolectric refuse intents that resolve to no activity, so
        // the navigation intent fails; with only a store activity registered for the market
        // scheme, the screen falls back to the store page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter details = new IntentFilter(Intent.ACTION_VIEW);
        details.addCategory(Intent.CATEGORY_DEFAULT);
        details.addDataScheme("market");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, details);
        trip.btnTripWaze_Click(null);
        assertEquals("market://details?id=com.waze", nextStarted().getDataString());
    }
}
