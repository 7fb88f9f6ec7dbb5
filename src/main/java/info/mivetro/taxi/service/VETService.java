/*
 * Keeps a taxi app connected to PubNub while running as a started foreground service, and turns
 * incoming messages into notifications, sounds and screens. Start commands carry flags that stop
 * the service, force a full resubscribe, or just make sure the subscription exists, and both
 * PubNub keys from Config must be set first. Subscribing registers one shared callback, joins a
 * per-taxi channel and a company channel, then shows the ongoing notification. The callback pulls
 * a "mensaje" string out of each PubNub message and posts it to a Handler. The Handler parses that
 * string as JSON and dispatches on its "Action" field, gated by the loggedIn setting and, for trip
 * offers, by the static lastScreen value.
 */
package info.mivetro.taxi.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.google.gson.JsonParser;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import info.mivetro.taxi.AlertActivity;
import info.mivetro.taxi.ConfirmTripActivity;
import info.mivetro.taxi.MainActivity;
import info.mivetro.taxi.R;
import info.mivetro.taxi.SOSActivity;
import info.mivetro.taxi.config.Config;
import info.mivetro.taxi.pubnub.PubnubController;
import info.mivetro.taxi.pubnub.PubnubFactory;
import info.mivetro.taxi.utils.Utils;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VETService extends Service {

    /**
     * Boolean extra on the start intent. When true, the current subscriptions are dropped and
     * PubNub is configured and subscribed again.
     */
    public static final String HARD_RESET = "hard_reset";
    /**
     * Boolean extra on the start intent. When true, the service leaves the foreground and stops
     * itself, and this flag is honored even when the PubNub keys are missing.
     */
    public static final String STOP_SERVICE_FLAG = "stop_service_flag";

    /**
     * Screen state read by the handler: trip offers (ASK) open only while this is WAIT or NONE. It
     * is static so the nested static handler can read it without a service reference.
     */
    public static LastScreen lastScreen = LastScreen.NONE;
    /**
     * Filled by the PING branch each time a PING arrives.
     */
    private static NotificationManager notificationManager;
    private PubNub pubnub;
    private PubnubMessageHandler messageHandler;
    /**
     * True once both channels were subscribed and the foreground notification was shown. While
     * false, every start command retries subscribeChannels.
     */
    private boolean channelsSubscribed;
    /**
     * Set by configurarPubnub once a client was obtained and cleared in onDestroy. It marks a
     * configured client, not a live subscription.
     */
    private boolean subscribed;
    private String channelName;
    Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        stopForeground(true);

        if (pubnub != null) {
            // Detaching the callback first means no further messages reach messageHandler once
            // teardown starts.
            pubnub.removeListener(subscribeCallback);
        }
        PubnubController.desubscribirTodo(pubnub);
        subscribed = false;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding not allowed. Return null.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Without both keys nothing is subscribed. Returning START_STICKY keeps the service alive
        // so a later start command can try again. A stop command still stops it.
        if ((Config.readConfigString(this, "pubnubSubscribeKey").isEmpty() || Config.readConfigString(this, "pubnubPublishKey").isEmpty())
                && !(intent != null && intent.getBooleanExtra(STOP_SERVICE_FLAG, false))) {
            //onda no tenemos key para subscribir
            return START_STICKY;
        }

        // A null intent, as on a sticky restart by the system, skips both flag branches and falls
        // to the last one, which subscribes again.
        if (intent != null && intent.hasExtra(STOP_SERVICE_FLAG) && intent.getExtras().getBoolean(STOP_SERVICE_FLAG, false)) {
            stopForeground(true);
            stopSelf();
        } else if (intent != null && intent.hasExtra(HARD_RESET) && intent.getExtras().getBoolean(HARD_RESET, false)) {
                PubnubController.desubscribirTodo(pubnub);
                configurarPubnub();
                // The callback is removed here because subscribeChannels adds it again. Without
                // this, a client that already holds the callback would get it twice, and each
                // message would be handled twice.
                pubnub.removeListener(subscribeCallback);
                subscribeChannels();
        } else {
            // This covers the first start or a start after onDestroy: get a client and subscribe.
            // The check below retries a subscribe that did not finish, for example when idTaxi was
            // still empty.
            if (!subscribed || pubnub == null) {
                //PubNub objects can be reused for multiple channels. Set up the connection One time
                configurarPubnub();
                subscribeChannels();
            }
            if (!channelsSubscribed) {
                subscribeChannels();
            }
        }
        return START_STICKY;
    }


    /**
     * Promotes the service to the foreground with a fixed notification whose tap reopens
     * MainActivity. SINGLE_TOP with CLEAR_TOP brings back an existing instance rather than
     * stacking a new one.
     */
    private void showForegroundNotification() {

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent and
        // update it in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentIntent(pendingIntent);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle("mivetro");
        style.bigText("Hacer click aquí para abrirla.");
        builder.setStyle(style);

        builder.setContentTitle("mivetro");
        builder.setContentText("Hacer click aquí para abrirla.");
        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        builder.setPriority(Notification.PRIORITY_MAX);


        Notification notification = builder.build();
        // Starting the notification to go Foreground Service makes user notify that the app is running in background and doing some work.
        // Foreground Service will have to display a mandatory notification.
        startForeground(1, notification);

    }

    /**
     * Creates the message handler only once, on the thread running onStartCommand (the main
     * thread), so handleMessage later runs there too. Any failure is only printed, which can leave
     * pubnub unset and subscribed unchanged.
     */
    public void configurarPubnub() {
        try {

            if (messageHandler == null) {
                messageHandler = new PubnubMessageHandler(getApplicationContext());
            }

            this.pubnub = PubnubFactory.getPubnub(this);

            subscribed = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the taxi id on each call, so an id saved after the service started is picked up by the
     * next start command. With idTaxi "42" and empresa "7" it joins "42_wait" and
     * "MENSAJES_EMPRESA_7". An empty idTaxi does nothing and leaves channelsSubscribed false.
     */
    private void subscribeChannels(){
        String idTaxi = Config.readConfigString(getApplicationContext(), "idTaxi");
        if (!idTaxi.isEmpty()) {
            try {
                channelName = idTaxi + "_wait";
                pubnub.addListener(subscribeCallback);
                pubnub.subscribe().channels(Arrays.asList(
                        channelName)).execute();

                String codigoEmpresa = Config.readConfigString(getApplicationContext(), "empresa");
                pubnub.subscribe().channels(Arrays.asList("MENSAJES_EMPRESA_" + codigoEmpresa)).execute();

                // The notification goes up only after both subscribes are issued. An exception
                // before this line skips it and leaves channelsSubscribed false, so a later start
                // command tries again.
                showForegroundNotification();

                channelsSubscribed = true;
            } catch (Exception e) {
                Log.w("PubnubService", "Error al subscribir al canal " + channelName + " pubnub: " + e.getMessage());
            }
        }
    }

    public enum LastScreen {
        NONE,
        WAIT,
        CONFIRM,
        TRIP
    }

    /**
     * Called by the PubNub SDK on its own threads, so it only extracts the text and posts it. The
     * Handler does the parsing and the UI work on the main thread.
     */
    private SubscribeCallback subscribeCallback = new SubscribeCallback() {

        @Override
        public void message(PubNub pn, PNMessageResult result) {
            String mensaje = null;
            try {
                if (mensaje == null) {
                    // First form: the payload is a JSON object such as
                    // {"mensaje":"{\"Action\":\"PING\"}"}, and its "mensaje" string is taken.
                    mensaje = result.getMessage().getAsJsonObject().get("mensaje").getAsString();
                }
            } catch (Exception e) {}

            try {
                if(mensaje == null) {
                    // Second form: the payload is a JSON string whose text is itself an object
                    // with "mensaje", so it is parsed once more to reach it. If both forms fail,
                    // the message is dropped silently.
                    mensaje = new JsonParser().parse(result.getMessage().getAsString()).getAsJsonObject().get("mensaje").getAsString();
                }
            } catch(Exception e) { }

            if (mensaje != null) {
                Log.i("PubnubService", "Arribó nuevo mensaje pubnub: " + mensaje);
                Bundle data = new Bundle();
                data.putString("mensaje", mensaje);
                // The text travels in the Bundle under "mensaje", the same key handleMessage reads
                // back.
                Message msg = Message.obtain();
                msg.setData(data);
                messageHandler.sendMessage(msg);
            }
        }

        @Override
        public void status(PubNub pn, PNStatus status) {

        }

        @Override
        public void presence(PubNub pn, PNPresenceEventResult presence) {
        }
    };

    /**
     * Static, so it holds no reference to the service, only the application context passed in.
     */
    static class PubnubMessageHandler extends Handler {
        private final Context context;
        // Each alert's player is released once its sound ends.
        private static final MediaPlayer.OnCompletionListener releaseOnCompletion = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        };

        public PubnubMessageHandler(Context applicationContext) {
            this.context = applicationContext;
        }

        @Override
        public void handleMessage(Message msg) {
            // The text must itself be JSON with an "Action" string. Anything unparsable, or
            // missing a key a branch requires, ends in the JSONException catch at the bottom, and
            // the message is ignored.
            String message = msg.getData().getString("mensaje");
            try {
                JSONObject obj = new JSONObject(message);

                boolean logged = Config.readConfigBoolean(context.getApplicationContext(), "loggedIn");
                //Si no esta loguedo descartamos el mensaje
                if (!logged) {
                    return;
                }
                // Actions matching none of the branches below fall through and are ignored.
                String action = obj.getString("Action");
                if (action.equals("PING")) {
                    Intent notificationIntent = new Intent(context, MainActivity.class);
                    notificationIntent.setAction(Intent.ACTION_MAIN);
                    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    builder.setContentIntent(pendingIntent);

                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    style.setBigContentTitle("PING!");
                    style.bigText("MENSAJE DE PRUEBA.");
                    builder.setStyle(style);

                    builder.setContentTitle("PING!");
                    builder.setContentText("MENSAJE DE PRUEBA.");
                    builder.setWhen(System.currentTimeMillis());
                    builder.setSmallIcon(R.drawable.ic_alarm);
                    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_alarm));
                    builder.setPriority(Notification.PRIORITY_MAX);


                    Notification notification = builder.build();

                    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The fixed id 103 means a new PING replaces the previous PING notification
                    // instead of adding another.
                    notificationManager.notify(103, notification);
                    return;
                } else if (action.equals("SOS")) {
                    // The icon is looked up by name at runtime. All five Datos fields are
                    // required, and a missing one aborts the notification.
                    int icon = context.getResources().getIdentifier("ic_warning", "drawable", context.getPackageName());
                    Intent intent = new Intent(context, SOSActivity.class);
                    intent.setAction(Intent.ACTION_MAIN);
                    JSONObject sos = obj.getJSONObject("Datos");
                    intent.putExtra("latitud", sos.getDouble("Latitud"));
                    intent.putExtra("longitud", sos.getDouble("Longitud"));
                    intent.putExtra("telefono", sos.getString("Telefono"));
                    intent.putExtra("numeroTaxi", sos.getString("NumeroTaxi"));
                    intent.putExtra("nombre", sos.getString("Nombre"));

                    Notification notification = new Notification(icon, "SOS",	System.currentTimeMillis());
                    NotificationManager notificationManager = (NotificationManager)
                            context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;

                    String tiempo = String.valueOf(new Date().getTime());
                    // The id is the last five digits of the current time in milliseconds, so it
                    // ranges from 0 to 99999. For example, a time ending in ...04821 gives "04821"
                    // and id 4821.
                    int id = Integer.valueOf(tiempo.substring(tiempo.length() - 5));	//sacar 5 ultimos digitos de la hora

                    // The id is also the request code, so each SOS notification keeps its own extras.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notification.contentIntent = pendingIntent;
                    notificationManager.notify(id, notification);
                    return;
                } else if (action.equals("MESSAGE")) {
                    // Only messages without a UUID key are shown. A MESSAGE carrying one returns
                    // with no sound or screen.
                    if (!obj.has("UUID")) {
                        Uri notification = Uri.parse("android.resource://" + context.getPackageName() + "/raw/alert_wrong");
                        MediaPlayer mediaPlayer = MediaPlayer.create(context, notification);
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer player) {
                                player.start();
                            }
                        });
                        mediaPlayer.setOnCompletionListener(releaseOnCompletion);

                        Intent i = new Intent(context, AlertActivity.class);
                        // NEW_TASK lets the activity start from a non-activity context, and
                        // EXCLUDE_FROM_RECENTS keeps the alert out of the recents list.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        i.putExtra("MENSAJE", obj.getString("Contenido"));

                        context.getApplicationContext().startActivity(i);
                    }
                    return;
                } else if (action.equals("MESSAGE_PAY")) {
                    // Same sound and alert as MESSAGE, but shown for every MESSAGE_PAY whether or
                    // not it has a UUID.
                    Uri notification = Uri.parse("android.resource://" + context.getPackageName() + "/raw/alert_wrong");
                    MediaPlayer mediaPlayer = MediaPlayer.create(context, notification);
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer player) {
                            player.start();
                        }
                    });
                    mediaPlayer.setOnCompletionListener(releaseOnCompletion);

                    Intent i = new Intent(context, AlertActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    i.putExtra("MENSAJE", obj.getString("Contenido"));

                    context.getApplicationContext().startActivity(i);
                    return;
                } else if (action.equals("ASK")) {
                    // Trip offers are dropped while any other state is recorded, such as CONFIRM
                    // or TRIP.
                    if (lastScreen == LastScreen.WAIT || lastScreen == LastScreen.NONE) {
                        obj.getString("Codigo");
                        // Every getString and getDouble read here is required. One missing key
                        // throws, and no screen opens.
                        JSONObject contenido = obj.getJSONObject("Contenido");
                        String direccion = contenido.getString("Direccion");
                        String numeroPuerta = contenido.getString("NumeroPuerta");
                        String referenciaOrigen = contenido.getString("ReferenciaOrigen");
                        String referenciaDestino = contenido.getString("ReferenciaDestino");
                        String incentivo = contenido.getString("Incentivo");
                        String estado = contenido.getString("Estado");
                        String uuid = contenido.getString("UUID");
                        String nombre = contenido.getString("NombrePasajero");
                        String telefono = contenido.getString("TelefonoPasajero");
                        String IdPasajero = contenido.getString("IdPasajero");
                        double lat = contenido.getDouble("Latitud");
                        double lng = contenido.getDouble("Longitud");
                        double latTaxi = contenido.getDouble("LatitudTaxi");
                        double lngTaxi = contenido.getDouble("LongitudTaxi");
                        // Optional field, passed on as "viajeConFichas" (a count, or -1 for fichas
                        // without one). A missing or non-integer value leaves the extra out.
                        Integer viajeConFichas = null;
                        try{
                            viajeConFichas = contenido.getInt("ViajeConFichas");
                        }catch(Exception e){
                        }

                        // Costo is optional and stays 0 when it is absent or not a number.
                        double costo = 0;
                        try {
                            costo = contenido.getDouble("Costo");
                        } catch(Exception e) { }

                        String canal = contenido.getString("Canal");
                        Intent i = new Intent(context, ConfirmTripActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        i.putExtra("direccion", direccion);
                        i.putExtra("numeroPuerta", numeroPuerta);
                        i.putExtra("referenciaOrigen", referenciaOrigen);
                        i.putExtra("referenciaDestino", referenciaDestino);
                        i.putExtra("incentivo", incentivo);
                        i.putExtra("estado", estado);
                        i.putExtra("UUID", uuid);
                        i.putExtra("nombrePasajero", nombre);
                        i.putExtra("telefono", telefono);
                        i.putExtra("IdPasajero", IdPasajero);
                        i.putExtra("lat", lat);
                        i.putExtra("lng", lng);
                        i.putExtra("latTaxi", latTaxi);
                        i.putExtra("lngTaxi", lngTaxi);
                        i.putExtra("canal", canal);
                        // Distance between the pickup point and the taxi, computed from the two
                        // coordinate pairs read above.
                        i.putExtra("distancia", Utils.calcularDistancia(lat, lng, latTaxi, lngTaxi));
                        i.putExtra("costo", costo);
                        if (viajeConFichas != null) {
                            i.putExtra("viajeConFichas", viajeConFichas.intValue());
                        }

                        // Started through the application context, so it relies on the NEW_TASK
                        // flag set above.
                        context.getApplicationContext().startActivity(i);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
