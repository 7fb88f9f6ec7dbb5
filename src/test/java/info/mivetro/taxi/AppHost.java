package info.mivetro.taxi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import info.mivetro.taxi.config.Config;
import info.mivetro.taxi.pubnub.PubnubFactory;
import info.mivetro.taxi.service.VETService;
import stubs.server.TaxiServer;

/**
 * The phone's part under Robolectric, for the tests and the app's start: the stand-in server, the
 * granted permissions, the device id, the sounds, a location fix; services and activities started
 * as the app asks for them; and the passenger's or company's side through the server.
 */
public class AppHost {
    public static final String SERVER = "http://localhost:8080/";
    private static TaxiServer server;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    public static final List<MediaPlayer> players = new ArrayList<>();

    public static synchronized TaxiServer server() {
        if (server == null) {
            server = TaxiServer.start(8080);
        }
        return server;
    }

    /** Before each run: a fresh phone with the host's permissions, device id and sounds. */
    public static void setUp() throws Exception {
        server();
        resetStatics();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        for (String raw : new String[]{"alert", "alert_wrong", "alertfichas", "message"}) {
            int id = app.getResources().getIdentifier(raw, "raw", app.getPackageName());
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(300, 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/raw/" + raw)), info);
        }
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        services.clear();
    }

    /** The app's statics outlive a Robolectric run: its PubNub client is closed, and the last run's receivers dropped. */
    private static void resetStatics() throws Exception {
        java.lang.reflect.Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        java.lang.reflect.Field field = PubnubFactory.class.getDeclaredField("pubnub");
        field.setAccessible(true);
        com.pubnub.api.PubNub pubnub = (com.pubnub.api.PubNub) field.get(null);
        if (pubnub != null) {
            pubnub.unsubscribeAll();
            pubnub.destroy();
            field.set(null, null);
        }
        VETService.lastScreen = VETService.LastScreen.NONE;
        java.lang.reflect.Field taximeter = WaitActivity.class.getDeclaredField("lastBlackboxState");
        taximeter.setAccessible(true);
        taximeter.set(null, "");
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            SystemClock.sleep(0);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Moves the phone's clock on, running what falls due. */
    public static void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        runStartedServices();
    }

    /** Starts each service that the app asked for, as Android would: one instance a class. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = services.get(type);
                if (controller == null) {
                    controller = Robolectric.buildService(type, intent).create();
                    services.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, 1);
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                    services.remove(type);
                }
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : (T) controller.get();
    }

    /** The next activity that the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start the activity and opens it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Class<T> type) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextStarted()) != null);
        if (!started[0].getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("Started " + started[0].getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Registers taxi 1001 (or the driver's) and logs in through the app's screens, up to WaitActivity. */
    public static WaitActivity logIn(String user, String password, String taxi, String company, String installCode) {
        SetupActivity setup = launch(SetupActivity.class, new Intent());
        Spinner companies = (Spinner) setup.findViewById(R.id.spinner1);
        waitFor(() -> companies.getAdapter() != null);
        for (int i = 0; i < companies.getAdapter().getCount(); i++) {
            if (companies.getAdapter().getItem(i).equals(company)) {
                companies.setSelection(i);
            }
        }
        type(setup, R.id.setupTxtNroTaxi, taxi);
        type(setup, R.id.setupTxtCodigoInstalacion, installCode);
        type(setup, R.id.setupTxtTelefono, "099123456");
        setup.setupBtnGuardar_Click(null);
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.loginTxtUsuario, user);
        type(login, R.id.loginTxtPassword, password);
        login.loginBtnIngresar_Click(null);
        WaitActivity wait = open(WaitActivity.class);
        listening(Config.readConfigString(wait, "idTaxi") + "_wait");
        return wait;
    }

    /** Waits until the app's PubNub client polls the channel, so that what is published reaches it. */
    public static void listening(String channel) {
        String uuid = PubnubFactory.getPubnub(RuntimeEnvironment.getApplication()).getConfiguration().getUuid();
        waitFor(() -> server().isListening(uuid, channel));
    }

    public static WaitActivity logIn() {
        return logIn("juan", "juan123", "1001", "Taxi Centro", "1234");
    }

    /** A location fix of the phone, five seconds after the last one, to the app's location service. */
    public static void fix(double latitude, double longitude) {
        advance(Duration.ofSeconds(5));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A call to the stand-in server from outside the app (the passenger or the company). */
    public static String call(String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
            try (InputStream input = connection.getInputStream(); Scanner scanner = new Scanner(input, "UTF-8")) {
                return scanner.useDelimiter("\\A").next();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Publishes {"mensaje": inner} on a channel, as the passenger's or the company's app does. */
    public static void publish(String channel, String inner) {
        try {
            com.google.gson.JsonObject envelope = new com.google.gson.JsonObject();
            envelope.addProperty("mensaje", inner);
            Context app = RuntimeEnvironment.getApplication();
            call("publish/" + Config.readConfigString(app, "pubnubPublishKey") + "/" + Config.readConfigString(app, "pubnubSubscribeKey") + "/0/" + channel + "/0/" + URLEncoder.encode(envelope.toString(), "UTF-8").replace("+", "%20"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A passenger asks the given taxis for a trip; returns the request's UUID. */
    public static String requestTrip(String taxis, String extra) {
        String answer = call("wstaxi/solicitarViaje?direccion=" + encode("Av. 18 de Julio") + "&numeroPuerta=1234&referenciaOrigen=" + encode("Esquina Ejido")
                + "&referenciaDestino=" + encode("Aeropuerto") + "&incentivo=50&nombre=" + encode("Laura Núñez") + "&telefono=098765432&idPasajero=77"
                + "&lat=-34.9055&long=-56.1851&taxis=" + taxis + extra);
        return new com.google.gson.JsonParser().parse(answer).getAsJsonObject().getAsJsonObject("contenido").get("UUID").getAsString();
    }

    public static View view(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
