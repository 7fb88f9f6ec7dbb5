/*
 * Drives the logged-in app with messages published on PubNub channels through the server, and
 * checks the activities, notifications, toasts and sounds they produce. Each test starts from
 * AppHost.setUp and usually logs in through logIn or logInAt. awaitPing then republishes PINGs
 * every 500 ms until notification 103 appears, so the real messages are sent only once the
 * wait-channel subscription delivers. collectAlerts drains the started activity intents into a
 * list of their MENSAJE extras, which lets a test check which messages opened an alert and in what
 * order.
 */
package info.mivetro.taxi;

import static info.mivetro.taxi.AppHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import info.mivetro.taxi.config.Config;
import info.mivetro.taxi.pubnub.PubnubFactory;
import info.mivetro.taxi.service.LocationMonitoringService;
import info.mivetro.taxi.service.VETService;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * JUnit builds a new instance for each test, so these fields belong to that test's
     * application.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    /** Job 10: an ASK on the taxi's wait channel opens the offer with every field. */
    @Test
    public void askOpensTheOffer() {
        // The fix given here becomes the taxi's position, which the offer carries as latTaxi and
        // lngTaxi.
        logInAt(-34.9011, -56.1645);
        // Passing this taxi's idTaxi as the taxis list addresses the request to it; the extra
        // parameters add the chips count and cost.
        String uuid = requestTrip(Config.readConfigString(app, "idTaxi"), "&viajeConFichas=3&costo=250");
        Intent offer = open(ConfirmTripActivity.class).getIntent();
        // The expected values come from the fixed request in requestTrip; for example, idPasajero
        // 77 becomes the channel "77_trip".
        assertEquals(Arrays.asList("Av. 18 de Julio", "1234", "Esquina Ejido", "Aeropuerto", "50", "PENDIENTE", uuid, "Laura Núñez", "098765432", "77", "77_trip"),
                Arrays.asList(offer.getStringExtra("direccion"), offer.getStringExtra("numeroPuerta"), offer.getStringExtra("referenciaOrigen"), offer.getStringExtra("referenciaDestino"),
                        offer.getStringExtra("incentivo"), offer.getStringExtra("estado"), offer.getStringExtra("UUID"), offer.getStringExtra("nombrePasajero"),
                        offer.getStringExtra("telefono"), offer.getStringExtra("IdPasajero"), offer.getStringExtra("canal")));
        assertEquals(Arrays.asList(-34.9055, -56.1851, -34.9011, -56.1645, 250.0),
                Arrays.asList(offer.getDoubleExtra("lat", 0), offer.getDoubleExtra("lng", 0), offer.getDoubleExtra("latTaxi", 0), offer.getDoubleExtra("lngTaxi", 0), offer.getDoubleExtra("costo", 0)));
        // From (-34.9011, -56.1645) to (-34.9055, -56.1851) is about 0.49 km north–south and 1.88
        // km east–west, which gives roughly 1.94 km, shown as "1.9 km".
        assertEquals("1.9 km", offer.getStringExtra("distancia"));
        assertEquals(3, offer.getIntExtra("viajeConFichas", 0));
    }

    /** Jobs 10 and 11: PING notifies, MESSAGE (without UUID) and MESSAGE_PAY open the alert, which shows the text and closes. */
    @Test
    public void pingAndMessagesWhileWaiting() {
        logIn();
        awaitPing();
        assertOpensMain(shadowOf(notifications).getNotification(103));
        // Both the PING notification and the service's foreground notification must lead to
        // MainActivity.
        assertOpensMain(shadowOf(service(VETService.class)).getLastForegroundNotification());

        // If this message started an alert, open would return that one and the text check would
        // see "Del viaje", so a MESSAGE that carries a UUID must start no alert here.
        publish(channel(), "{\"Action\":\"MESSAGE\",\"UUID\":\"u-1\",\"Contenido\":\"Del viaje\"}");
        publish(channel(), "{\"Action\":\"MESSAGE\",\"Contenido\":\"Hola\"}");
        AlertActivity alert = open(AlertActivity.class);
        // The player from create gets its prepared event through the looper, so the alert sounds.
        DataSource sound = DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/raw/alert_wrong"));
        // The sound is matched by the raw-resource URI form registered in AppHost.setUp, and
        // players is filled by the create listener set there.
        assertTrue(players.stream().anyMatch(p -> shadowOf(p).getDataSource().equals(sound) && shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED));
        assertEquals("Hola", ((TextView) alert.findViewById(R.id.alert_message)).getText().toString());
        alert.onBackPressed();
        assertTrue(alert.isFinishing());

        publish(channel(), "{\"Action\":\"MESSAGE_PAY\",\"Contenido\":\"Pago rechazado\"}");
        assertEquals("Pago rechazado", open(AlertActivity.class).getIntent().getStringExtra("MENSAJE"));
    }

    /** Jobs 15 and 16: cancel closes; confirm sends the SOS, whose notification opens the map at the sender's last position. */
    @Test
    @SuppressWarnings("unchecked")
    public void sosReachesTheCompanyAndShowsOnTheMap() throws Exception {
        WaitActivity wait = logInAt(-34.9011, -56.1645);
        // The count is taken first because logging in may already have produced company messages;
        // the later check is relative to it.
        int sent = server().getMessages("MENSAJES_EMPRESA_1").size();
        wait.btnWaitSOS_Click(null);
        ConfirmSOSActivity cancel = open(ConfirmSOSActivity.class);
        cancel.btnSOS_Cancel_Click(null);
        assertTrue(cancel.isFinishing());

        wait.btnWaitSOS_Click(null);
        ConfirmSOSActivity confirm = open(ConfirmSOSActivity.class);
        confirm.btnSOS_Confirm_Click(null);
        assertTrue(confirm.isFinishing());
        waitFor(() -> app.getString(R.string.mensaje_modo_emergencia).equals(ShadowToast.getTextOfLatestToast()));
        Notification[] sos = new Notification[1];
        waitFor(() -> (sos[0] = notification("SOS")) != null);
        // Exactly one more message shows that the cancelled attempt sent nothing.
        assertEquals(sent + 1, server().getMessages("MENSAJES_EMPRESA_1").size());
        // A second taxi's SOS gets its own notification and leaves the first one's data as it was.
        publish("MENSAJES_EMPRESA_1", "{\"Action\":\"SOS\",\"Datos\":{\"Latitud\":-34.8,\"Longitud\":-56.2,\"Telefono\":\"091000000\",\"NumeroTaxi\":\"2001\",\"Nombre\":\"Pedro\"}}");
        // Counting two SOS tickers shows that the second sender gets its own notification rather
        // than replacing the first.
        waitFor(() -> shadowOf(notifications).getAllNotifications().stream().filter(n -> "SOS".equals(String.valueOf(n.tickerText))).count() == 2);

        // The first notification's saved intent must still show the first sender's data after the
        // second SOS arrived.
        SOSActivity screen = launch(SOSActivity.class, shadowOf(sos[0].contentIntent).getSavedIntent());
        assertEquals(Arrays.asList("Juan Rodríguez", "099123456", "1001"), Arrays.asList(text(screen, R.id.txtSOSnombre), text(screen, R.id.txtSOStelefono), text(screen, R.id.txtSOSnumerotaxi)));
        // markers is filled some time after launch, so the test reads it by reflection and waits
        // until it is set.
        Field markers = SOSActivity.class.getDeclaredField("markers");
        markers.setAccessible(true);
        waitFor(() -> get(markers, screen) != null);
        LatLng position = ((List<Marker>) get(markers, screen)).get(0).getPosition();
        assertEquals(-34.9011, position.latitude, 1e-9);
        assertEquals(-56.1645, position.longitude, 1e-9);
    }

    /** Job 10 rules: no subscription without idTaxi, nothing while logged out, one delivery after a hard reset, the log-out stops it. */
    @Test
    public void subscriptionRules() {
        // idTaxi is not written yet, so the service is started before any taxi id exists in this
        // test.
        Config.writeConfigString(app, "pubnubSubscribeKey", "sub-c-centro");
        Config.writeConfigString(app, "pubnubPublishKey", "pub-c-centro");
        app.startService(new Intent(app, VETService.class));
        runStartedServices();
        // No foreground notification means the service does not go to the foreground without an
        // idTaxi.
        assertNull(shadowOf(service(VETService.class)).getLastForegroundNotification());
        WaitActivity wait = logIn();
        awaitPing();
        assertNotNull(shadowOf(service(VETService.class)).getLastForegroundNotification());

        // PubNub calls listeners on its own threads while waitFor reads the list on the test
        // thread, so a copy-on-write list keeps those reads consistent.
        List<String> heard = new CopyOnWriteArrayList<>();
        pubnub().addListener(listener(heard));
        Config.writeConfigBoolean(app, "loggedIn", false);
        publish(channel(), "{\"Action\":\"MESSAGE\",\"Contenido\":\"Descartado\"}");
        // Waiting until the test's own listener hears the message shows that it reached the
        // client, so the null check below is not just early.
        waitFor(() -> heard.toString().contains("Descartado"));
        assertNull(nextStarted());
        Config.writeConfigBoolean(app, "loggedIn", true);

        // After a hard reset a message that the new subscription hears ("listo") shows it is live.
        app.startService(new Intent(app, VETService.class).putExtra(VETService.HARD_RESET, true));
        List<String> alerts = new ArrayList<>();
        long[] next = {0};
        // Publishing "listo" again every 500 ms keeps trying until the new subscription delivers
        // one.
        waitFor(() -> {
            if (System.currentTimeMillis() >= next[0]) {
                publish(channel(), "{\"Action\":\"MESSAGE\",\"Contenido\":\"listo\"}");
                next[0] = System.currentTimeMillis() + 500;
            }
            return collectAlerts(alerts).contains("listo");
        });
        publish(channel(), "{\"Action\":\"MESSAGE\",\"Contenido\":\"uno\"}");
        publish(channel(), "{\"Action\":\"MESSAGE\",\"Contenido\":\"dos\"}");
        waitFor(() -> collectAlerts(alerts).contains("dos"));
        // Several "listo" copies may have arrived. Once they are removed, exactly ["uno", "dos"]
        // shows that each later message opened one alert, in order, with no duplicate delivery.
        alerts.removeIf("listo"::equals);
        assertEquals(Arrays.asList("uno", "dos"), alerts);

        wait.btnCerrarSesion_Click(null);
        // service() returns null only after a started command for VETService ends with the service
        // stopped by itself, so the log-out must bring that about.
        waitFor(() -> service(VETService.class) == null);
    }

    /**
     * Drains every started activity and adds its MENSAJE extra, which is null when absent. It
     * returns the same list, so it can serve as a waitFor condition.
     */
    private static List<String> collectAlerts(List<String> alerts) {
        for (Intent started; (started = nextStarted()) != null; ) {
            alerts.add(started.getStringExtra("MENSAJE"));
        }
        return alerts;
    }

    private String channel() {
        return Config.readConfigString(app, "idTaxi") + "_wait";
    }

    /** Logs in, reports the position once and waits until the wait channel delivers. */
    private WaitActivity logInAt(double lat, double lng) {
        WaitActivity wait = logIn();
        String idTaxi = Config.readConfigString(app, "idTaxi");
        waitFor(() -> service(LocationMonitoringService.class) != null);
        fix(lat, lng);
        // The doubles are compared with ==, so the server must hold the latitude exactly as the
        // fix sent it.
        waitFor(() -> server().getTaxi(idTaxi).getLatitud() == lat);
        awaitPing();
        return wait;
    }

    /** Publishes PINGs until one is shown: the service's subscription is live (the first subscribe only learns the time). */
    private void awaitPing() {
        // Cancelling first keeps a notification from an earlier PING from ending the wait at once.
        notifications.cancel(103);
        long[] next = {0};
        waitFor(() -> {
            // next starts at 0, so the first round publishes at once, and a new PING follows every
            // 500 ms after that.
            if (System.currentTimeMillis() >= next[0]) {
                publish(channel(), "{\"Action\":\"PING\"}");
                next[0] = System.currentTimeMillis() + 500;
            }
            return shadowOf(notifications).getNotification(103) != null;
        });
    }

    private void assertOpensMain(Notification notification) {
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    private Notification notification(String ticker) {
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            // tickerText may be null; the first match in the manager's list is returned.
            if (n.tickerText != null && ticker.equals(n.tickerText.toString())) {
                return n;
            }
        }
        return null;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Wraps the checked exception so the reflection read can be used inside waitFor lambdas.
     */
    private static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private PubNub pubnub() {
        return PubnubFactory.getPubnub(app);
    }

    /** Records what the PubNub client hands to its listeners, after the app's own listener. */
    private static SubscribeCallback listener(List<String> heard) {
        return new SubscribeCallback() {
            @Override
            public void message(PubNub pubnub, PNMessageResult message) {
                // The message is a JSON element whose text includes the escaped inner string, so a
                // contains check on "Descartado" finds it.
                heard.add(message.getMessage().toString());
            }

            @Override
            public void status(PubNub pubnub, PNStatus status) {
            }

            @Override
            public void presence(PubNub pubnub, PNPresenceEventResult presence) {
            }
        };
    }
}
