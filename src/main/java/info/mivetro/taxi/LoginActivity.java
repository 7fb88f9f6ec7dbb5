/*
 * Collects the driver's user and password, calls the login web service for the taxi stored in the
 * preferences, and on an answer with code 1 stores the ids, messaging keys, flags and credentials,
 * then opens WaitActivity. The call runs as an HttpRequest task. Its onResponse stores the values
 * and sets success. Then onPostExecute clears loggingIn and chooses between opening WaitActivity,
 * a lost-connection error and a refusal dialog. The loggingIn flag makes taps ignored while a
 * request is out.
 */
package info.mivetro.taxi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import info.mivetro.taxi.config.Config;
import info.mivetro.taxi.utils.DialogUtils;
import info.mivetro.taxi.utils.HttpRequest;
import info.mivetro.taxi.utils.WSRespuestaJson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver logs in on the registered taxi. On success it stores what the other screens read and
 * opens WaitActivity, whose log-out comes back here.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Request code that openWait passes when it starts WaitActivity.
     */
    private static final int WAIT_REQUEST = 1;
    private EditText userInput;
    private EditText passwordInput;
    private DialogUtils dialogUtils;
    /**
     * True from the moment a request is sent until its onPostExecute runs; while true, taps on the
     * login button do nothing.
     */
    private boolean loggingIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        dialogUtils = new DialogUtils(this);
        userInput = (EditText) findViewById(R.id.loginTxtUsuario);
        passwordInput = (EditText) findViewById(R.id.loginTxtPassword);

        // A stored loggedIn flag, written only by a complete successful login, skips the form and
        // opens WaitActivity at once, leaving this screen beneath it.
        if (Config.readConfigBoolean(getApplicationContext(), "loggedIn")) {
            openWait();
        }
    }

    public void loginBtnIngresar_Click(View view) {
        if (this.loggingIn == false) {
            // The user name is trimmed, so a name of only spaces counts as empty; the password is
            // sent exactly as typed.
            final String user = userInput.getText().toString().trim();
            final String password = passwordInput.getText().toString();

            if (user.equals("")) {
                userInput.setError(getString(R.string.campo_obligatorio));
            } else {
                // Only the taxi number is encoded here; the company and device values go in raw,
                // and HttpRequest's escape percent-encodes any character outside its allowed set,
                // so a company "A B" is sent as "A%20B".
                String url = Config.getServerWSTaxiURI() + "login?numeroTaxi=" + Uri.encode(Config.readConfigString(getApplicationContext(), "nroTaxi"))
                        + "&empresa=" + Config.readConfigString(getApplicationContext(), "empresa")
                        + "&numeroDispositivo=" + Config.readConfigString(getApplicationContext(), "iddevice");
                // Set before execute so a second tap is ignored; onPostExecute clears it whatever
                // the outcome.
                this.loggingIn = true;

                new HttpRequest(user, password) {

                    // Written by onResponse and read right after by onPostExecute, both on the
                    // main thread.
                    boolean success = false;

                    @Override
                    public void onResponse(WSRespuestaJson wsRespuestaJson) {
                        // A null answer means the call or its parsing failed; any code but 1
                        // leaves success false, so onPostExecute shows the refusal dialog.
                        if (wsRespuestaJson != null && wsRespuestaJson.getCodigo() == 1) {
                            try {
                                JSONObject contenido = wsRespuestaJson.getContenido();
                                // A missing key throws JSONException partway: values written
                                // before it stay stored, but loggedIn is not set and success stays
                                // false.
                                Config.writeConfigString(getApplicationContext(), "idTaxi", contenido.getString("IdTaxi"));
                                Config.writeConfigString(getApplicationContext(), "uuidLogin", contenido.getString("UUIDLogin"));
                                Config.writeConfigString(getApplicationContext(), "pubnubSubscribeKey", contenido.getString("PubnubSubscribeKey"));
                                Config.writeConfigString(getApplicationContext(), "pubnubPublishKey", contenido.getString("PubnubPublishKey"));
                                Config.writeConfigBoolean(getApplicationContext(), "usaBlackbox", contenido.getBoolean("UsaBlackbox"));
                                Config.writeConfigBoolean(getApplicationContext(), "appManejaEstados", contenido.getBoolean("AppManejaEstados"));
                                Config.writeConfigString(getApplicationContext(), "userChofer", user);
                                Config.writeConfigString(getApplicationContext(), "passChofer", password);
                                // Written last, so loggedIn is true only when every value above
                                // was stored.
                                Config.writeConfigBoolean(getApplicationContext(), "loggedIn", true);
                                this.success = true;
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    @Override
                    protected void onPostExecute(WSRespuestaJson wsRespuestaJson) {
                        // The parent's onPostExecute is what calls onResponse, so it must run
                        // before success is read.
                        super.onPostExecute(wsRespuestaJson);
                        loggingIn = false;
                        if (this.success) {
                            openWait();
                        } else if (wsRespuestaJson == null) {
                            dialogUtils.showErrorDialog(getString(R.string.error_perdida_conexion));
                        } else {
                            dialogUtils.showInfoDialog(getString(R.string.login), getString(R.string.login_mensaje_error));
                        }
                    }
                }.execute(url);
            }
        }
    }

    private void openWait() {
        startActivityForResult(new Intent(this, WaitActivity.class), WAIT_REQUEST);
    }
}
