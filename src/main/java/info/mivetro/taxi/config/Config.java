package info.mivetro.taxi.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: the server addresses and the values that the screens store and read in the
 * app's SharedPreferences.
 */
public class Config {

    /**
     * The server of the web services and of the messaging (PubNub) origin: this machine, where the
     * stand-in server of stubs/ listens.
     */
    public static final String SERVER_HOST = "localhost:8080";
    public static final String PUBNUB_ORIGIN = SERVER_HOST;

    /**
     * WaitActivity reports the position when the taxi moved more metres than this, or when more
     * milliseconds than the timer value passed since the last report.
     */
    public static final int cfg_intervaloWaitReportarPosicionMetros = 100;
    public static final long cfg_intervaloWaitReportarPosicionMilisegundosTimer = 1000 * 60 * 2;

    private static final String PREFERENCES = "mivetro_taxi";

    public static String getServerWSTaxiURI() {
        return "http://" + SERVER_HOST + "/wstaxi/";
    }

    public static String getServerWSServidorURI() {
        return "http://" + SERVER_HOST + "/wsservidor/";
    }

    public static String getServerWSTaxiUpURI() {
        return "http://" + SERVER_HOST + "/taxiup/";
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String readConfigString(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    public static void writeConfigString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).commit();
    }

    public static boolean readConfigBoolean(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }

    public static void writeConfigBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).commit();
    }
}
