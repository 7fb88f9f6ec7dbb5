/*
 * Robolectric tests of the trip offer screen, ConfirmTripActivity, run against the server and app
 * host that AppHost's static helpers provide. Each test builds an offer with offer(), which logs
 * in, places the taxi on the server and sends a passenger request. The test then accepts,
 * declines, lets the offer time out, or makes the server refuse it. offer() stores the taxi id and
 * the request UUID in fields, and later checks read the server's record through them, so every
 * check refers to the most recent offer. closesWith() and answers() check toasts by comparing the
 * toast count before and after.
 */
package info.mivetro.taxi;

import static info.mivetro.taxi.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Base64;
import java.util.Scanner;

import info.mivetro.taxi.config.Config;
import info.mivetro.taxi.service.VETService;

@RunWith(RobolectricTestRunner.class)
public class TripOfferTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by each offer() call and read by the server checks; a second offer in one test replaces
     * both values.
     */
    private String idTaxi;
    private String uuid;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    /** Job 12: the offer shows distance and fichas with their sound, counts down, and accepting opens the trip. */
    @Test
    public void acceptedOfferOpensTheTrip() {
        ConfirmTripActivity offer = offer("", "&viajeConFichas=3&costo=250");
        assertEquals("1.9 km", text(offer, R.id.txtDistancia));
        assertEquals("3 FICHAS", text(offer, R.id.lblConfirmTripConFichas));
        // Built from the same resource URI form the app plays from, so it compares equal to a
        // player's data source.
        DataSource fichas = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alertfichas);
        waitFor(() -> players.stream().anyMatch(p -> shadowOf(p).getDataSource().equals(fichas)
                && shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED));
        ProgressBar progress = (ProgressBar) view(offer, R.id.progressBar1);
        // Two seconds into the countdown, the bar must have moved above zero.
        advance(Duration.ofSeconds(2));
        assertTrue(progress.getProgress() > 0);

        offer.btnConfirmTrip_AcceptBajo_Click(null);
        // A one-element array lets the lambda store the intent, since a lambda may only capture
        // effectively final locals; the assignment inside the condition keeps the first non-null
        // intent that nextStarted returns.
        Intent[] trip = new Intent[1];
        waitFor(() -> (trip[0] = nextStarted()) != null);
        assertEquals(TripActivity.class.getName(), trip[0].getComponent().getClassName());
        assertEquals(idTaxi, server().getRequest(uuid).getTakenBy());
        assertEquals(offer.getString(R.string.aceptar_bajo), server().getRequest(uuid).getTiempoEstimado());
        // Each listed extra must reach the trip screen unchanged; the key is the assertion
        // message, so a failure names it.
        for (String key : new String[]{"UUID", "direccion", "numeroPuerta", "referenciaOrigen", "referenciaDestino", "incentivo", "estado",
                "IdPasajero", "distancia", "nombrePasajero", "telefono", "lat", "lng", "latTaxi", "lngTaxi", "viajeConFichas", "costo", "canal"}) {
            assertEquals(key, offer.getIntent().getExtras().get(key), trip[0].getExtras().get(key));
        }
        assertTrue(offer.isFinishing());
    }

    /** Job 12 rules: ASSIGNED and CANCEL for this request close the offer, others' don't; codes 2, 4 and 6 give their messages. */
    @Test
    public void refusalsGiveTheirMessages() {
        // Registers a second taxi on another device and takes its IdTaxi from the response's
        // contenido.
        String maria = new JsonParser().parse(call("wstaxi/registrarTaxi/1002?empresa=1&codigoInstalacion=1234&numeroDispositivo=otro"))
                .getAsJsonObject().getAsJsonObject("contenido").get("IdTaxi").getAsString();
        String mariaLogin = driver("maria", "login?numeroTaxi=1002&empresa=1&numeroDispositivo=otro").get("UUIDLogin").getAsString();

        // The leading comma turns the taxi list into two ids, so the request also reaches the
        // second taxi.
        ConfirmTripActivity offer = offer("," + maria, "");
        // A CANCEL for another UUID must be ignored; if it closed the offer, closesWith would find
        // the wrong toast text.
        publish(idTaxi + "_confirm", "{\"Action\":\"CANCEL\",\"UUID\":\"otra\"}");
        driver("maria", "responderSolicitudViaje/" + uuid + "?respuesta=1&tiempoEstimado=5&idTaxi=" + maria + "&UUIDLogin=" + mariaLogin);
        closesWith(offer, R.string.solicitud_asignada);
        // A tap that crossed the notice gets code 2.
        offer.btnConfirmTrip_AcceptMedio_Click(null);
        answers(R.string.solicitud_asignada);

        offer = offer("", "");
        call("wstaxi/cancelarSolicitud?UUID=" + uuid);
        closesWith(offer, R.string.solicitud_cancelada_pasajero);
        offer.btnConfirmTrip_AcceptAlto_Click(null);
        answers(R.string.solicitud_cancelada_pasajero);

        offer = offer("", "");
        // Logging the same taxi in again with this phone's device id makes the accept answer with
        // usuario_ya_logueado; the offer still closes and the request stays untaken.
        driver("juan", "login?numeroTaxi=1001&empresa=1&numeroDispositivo=" + Config.readConfigString(app, "iddevice"));
        offer.btnConfirmTrip_AcceptBajo_Click(null);
        answers(R.string.usuario_ya_logueado);
        assertTrue(offer.isFinishing());
        assertNull(server().getRequest(uuid).getTakenBy());
    }

    /** Job 12: declining, by the button or when the 15 s run out, is sent and closes the offer. */
    @Test
    public void declineAndTimeoutDecline() {
        ConfirmTripActivity offer = offer("", "");
        offer.btnConfirmTrip_Cancel_Click(null);
        assertTrue(offer.isFinishing());
        waitFor(() -> server().getRequest(uuid).getDeclinedBy().contains(idTaxi));

        offer = offer("", "");
        // Fourteen seconds leave the offer open and two more pass the limit, so the timeout falls
        // between 14 and 16 s.
        advance(Duration.ofSeconds(14));
        assertFalse(offer.isFinishing());
        advance(Duration.ofSeconds(2));
        assertTrue(offer.isFinishing());
        waitFor(() -> server().getRequest(uuid).getDeclinedBy().contains(idTaxi));
    }

    /** The driver on the Wait screen, at a known position, gets a passenger's request as the app opens it. */
    private ConfirmTripActivity offer(String otherTaxis, String extra) {
        // A fresh Wait screen each time: while an offer was last on screen, VETService drops ASKs.
        logIn();
        // Requests only once VETService is running, since that service is what handles the
        // incoming offer.
        waitFor(() -> service(VETService.class) != null);
        idTaxi = Config.readConfigString(app, "idTaxi");
        driver("juan", "reportarPosicion/" + idTaxi + "?lat=-34.9011&long=-56.1645");
        // The taxi list is this taxi's id followed by otherTaxis, so an empty string targets this
        // taxi alone.
        uuid = requestTrip(idTaxi + otherTaxis, extra);
        return open(ConfirmTripActivity.class);
    }

    private void closesWith(ConfirmTripActivity offer, int message) {
        // Counting first makes the check demand exactly one new toast while the screen closes.
        int before = ShadowToast.shownToastCount();
        waitFor(offer::isFinishing);
        assertEquals(before + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private void answers(int message) {
        int before = ShadowToast.shownToastCount();
        // Waits until at least one more toast has shown, then checks only the latest one.
        waitFor(() -> ShadowToast.shownToastCount() > before);
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private static String text(ConfirmTripActivity offer, int id) {
        return ((TextView) view(offer, id)).getText().toString();
    }

    /** A driver's call to wstaxi from another phone, with basic auth; returns its contenido. */
    private static JsonObject driver(String user, String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "wstaxi/" + path).openConnection();
            // The password is the user name followed by "123"; user "x" sends "x:x123" encoded in
            // Base64.
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user + "123").getBytes("UTF-8")));
            try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
                // The "\\A" delimiter matches only at the start of input, so next() returns the
                // whole body.
                JsonObject answer = new JsonParser().parse(scanner.useDelimiter("\\A").next()).getAsJsonObject();
                // Every driver call must answer codigo 1; the full JSON becomes the failure
                // message.
                assertEquals(answer.toString(), 1, answer.get("codigo").getAsInt());
                return answer.getAsJsonObject("contenido");
            }
        } catch (java.io.IOException e) {
            // Wrapping the IOException lets test methods and lambdas call this without declaring
            // it.
            throw new RuntimeException(e);
        }
    }
}
