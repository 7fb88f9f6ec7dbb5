package info.mivetro.taxi.utils;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Calls a web service with GET and basic authentication, and hands its answer to onResponse, or
 * null when the call or the parsing fails.
 */
public abstract class HttpRequest extends AsyncTask<String, Void, WSRespuestaJson> {

    /**
     * The characters that may stand in a URL as they are; any other one is percent-encoded, so the
     * values that callers append raw reach the server intact. A %XX escape is kept, so the values
     * that callers encode are not encoded twice.
     */
    private static final String URL_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-._~:/?@!$&'()*,;=";

    private final String user;
    private final String password;
    private final int timeoutSeconds;

    public HttpRequest(String user, String password) {
        this(user, password, 30);
    }

    public HttpRequest(String user, String password, int timeoutSeconds) {
        this.user = user;
        this.password = password;
        this.timeoutSeconds = timeoutSeconds;
    }

    public abstract void onResponse(WSRespuestaJson response);

    @Override
    protected WSRespuestaJson doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(escape(urls[0])).openConnection();
            connection.setConnectTimeout(timeoutSeconds * 1000);
            connection.setReadTimeout(timeoutSeconds * 1000);
            String credentials = user + ":" + password;
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
            try {
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = input.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(body.toString("UTF-8"));
                JSONObject contenido = json.optJSONObject("contenido");
                return new WSRespuestaJson(json.getInt("codigo"), contenido != null ? contenido : new JSONObject());
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.w("HttpRequest", "Error en " + urls[0] + ": " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(WSRespuestaJson response) {
        onResponse(response);
    }

    static String escape(String url) throws Exception {
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < url.length(); i = url.offsetByCodePoints(i, 1)) {
            String c = new String(Character.toChars(url.codePointAt(i)));
            if (URL_CHARACTERS.contains(c) || c.equals("%") && url.substring(i + 1, Math.min(i + 3, url.length())).matches("[0-9A-Fa-f]{2}")) {
                escaped.append(c);
            } else {
                for (byte b : c.getBytes("UTF-8")) {
                    escaped.append(String.format("%%%02X", b & 0xFF));
                }
            }
        }
        return escaped.toString();
    }
}
