/*
 * Registers the device as a taxi with the server. onCreate loads the list of companies into a
 * spinner and requests the phone-state and storage permissions. Companies are kept as a
 * code-to-name map; the spinner shows only the names, and a save maps the selected name back to
 * its code by reverse lookup. setupBtnGuardar_Click sends taxi number, phone, device id,
 * installation code and company code to registrarTaxi, and on success stores the setup values in
 * Config and opens LoginActivity.
 */
package info.mivetro.taxi;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import info.mivetro.taxi.config.Config;
import info.mivetro.taxi.utils.DialogUtils;
import info.mivetro.taxi.utils.HttpRequest;
import info.mivetro.taxi.utils.WSRespuestaJson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupActivity extends AppCompatActivity {

    private EditText taxiNumberInput;
    private EditText installCodeInput;
    private EditText phoneInput;
    private DialogUtils dialogUtils;

    private boolean saving = false;
    private int REQUEST_PERMISSIONS = 999;
    private String deviceId;
    private Spinner spinner;
    /**
     * Maps company code to name; filled by LoadCompanies and searched by value in getKeyFromValue.
     */
    private Map<String,String> Empresas;
    /**
     * Holds the names in the same order as the spinner's items, so a spinner position indexes
     * directly into it.
     */
    private String[] nombreList;
    /**
     * Kept in a field so the registration callback can store the code sent with the request.
     */
    private String Codigo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        dialogUtils = new DialogUtils(this);
        taxiNumberInput = (EditText) findViewById(R.id.setupTxtNroTaxi);
        installCodeInput = (EditText) findViewById(R.id.setupTxtCodigoInstalacion);
        phoneInput = (EditText) findViewById(R.id.setupTxtTelefono);

        spinner = (Spinner) findViewById(R.id.spinner1);
        Empresas = new HashMap<String,String>();

        // The request is asynchronous; the permission prompts below start while the list is still
        // loading.
        LoadCompanies();

        if(!hasPhoneStatePermission()){
            requestPhoneStatePermission();
        }

        if(!hasStoragePermission()){
            requestStoragePermission();
        }
    }

    private boolean hasPhoneStatePermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasStoragePermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The two request codes only tell the results apart in the log path;
     * onRequestPermissionsResult handles both the same way.
     */
    private int PHONE_STATE_REQUEST_CODE = 29;
    private void requestPhoneStatePermission() {
        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
            Log.i("Setup", "Displaying permission rationale to provide additional context.");
            showPermissionSnackbar(R.string.permission_rationale, android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request permission
                    ActivityCompat.requestPermissions(SetupActivity.this,new String[]{Manifest.permission.READ_PHONE_STATE}, PHONE_STATE_REQUEST_CODE);
                }
            });
        } else {
            Log.i("Setup", "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_PHONE_STATE}, PHONE_STATE_REQUEST_CODE);
        }
    }

    private int STORAGE_REQUEST_CODE = 30;
    private void requestStoragePermission() {
        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.i("Setup", "Displaying permission rationale to provide additional context.");
            showPermissionSnackbar(R.string.permission_rationale2, android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request permission
                    ActivityCompat.requestPermissions(SetupActivity.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
                }
            });
        } else {
            Log.i("Setup", "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
        }
    }

    /**
     * Anchored to the activity's content root; tapping the action runs the given listener.
     */
    private void showPermissionSnackbar(int mainTextStringId, int actionStringId, View.OnClickListener listener) {
        Snackbar.make(findViewById(android.R.id.content), getString(mainTextStringId), Snackbar.LENGTH_LONG).setAction(getString(actionStringId), listener).show();
    }

    /**
     * Each request asks for a single permission, so only grantResults[0] is checked; an empty
     * array means the prompt was dismissed and nothing more is done.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {
        Log.i("Setup", "onRequestPermissionResult");
        if (requestCode == PHONE_STATE_REQUEST_CODE || requestCode == STORAGE_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i("Setup", "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                Log.i("Setup", "Permission granted, updates requested, starting location updates");
            } else {
                // Permission denied.
                showPermissionSnackbar(R.string.mensaje_permiso_denegado, R.string.action_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Build intent that displays the App settings screen.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package name is a literal, so it must match the application's id for
                        // the settings page to open on this app.
                        Uri uri = Uri.fromParts("package", "info.mivetro.taxi", null);
                        intent.setData(uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Clears the map, then fetches "obtenerEmpresas". Code 1 parses the "Empresas" array of
     * objects with "Codigo" and "Nombre"; a duplicate code overwrites the earlier name. Any other
     * code, a null response or a JSON error leaves success false and shows the connection error,
     * though entries parsed before a JSON error stay in the map.
     */
    private void LoadCompanies(){
        Empresas.clear();

        new HttpRequest("YOUR_HTTP_USER", "YOUR_HTTP_PASSWORD") {

            boolean success = false;

            @Override
            public void onResponse(WSRespuestaJson wsRespuestaJson) {
                if (wsRespuestaJson != null) {
                    switch (wsRespuestaJson.getCodigo()) {
                        case 1:
                            try {
                                JSONArray codigos = (JSONArray) wsRespuestaJson.getContenido().get("Empresas");
                                for (int i = 0; i < codigos.length(); i++) {
                                    JSONObject codigo = codigos.getJSONObject(i);
                                    Empresas.put(codigo.get("Codigo").toString(),codigo.get("Nombre").toString());
                                }
                                this.success = true;
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            break;
                        case 0:

                            break;
                    }
                }
            }

            @Override
            protected void onPostExecute(WSRespuestaJson wsRespuestaJson) {
                super.onPostExecute(wsRespuestaJson);
                if (this.success) {
                    // The names follow the HashMap's iteration order, so the spinner order is
                    // neither the server's order nor sorted.
                    nombreList = new String[Empresas.size()];
                    int i = 0;
                    for (String codigo : Empresas.keySet()) {
                        nombreList[i] = Empresas.get(codigo);
                        i++;
                    }

                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, nombreList );
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(spinnerArrayAdapter);
                } else {
                    dialogUtils.showErrorDialog(getString(R.string.error_perdida_conexion));
                }
            }
        }.execute(Config.getServerWSServidorURI() + "obtenerEmpresas");
    }

    /**
     * Linear scan returning the first key whose value equals valor, or null when no name matches;
     * with two companies sharing a name, the one returned depends on the map's iteration order.
     */
    public static String getKeyFromValue(Map<String, String> hm, String valor) {
        for (String o : hm.keySet()) {
            if (hm.get(o).equals(valor)) {
                return o;
            }
        }
        return null;
    }

    public void setupBtnGuardar_Click(View view) {
        // The saving flag prevents a second registration while one is pending. It is cleared when
        // the request completes, whatever the result. Until the company list has loaded, a tap
        // does nothing, because nombreList is read by the spinner's position.
        if (this.saving == false && spinner.getSelectedItem() != null) {
            String nroTaxi = taxiNumberInput.getText().toString().trim();
            // The spinner position indexes nombreList, and the name is turned back into its code.
            Codigo = getCompanyCode(nombreList[spinner.getSelectedItemPosition()]);


            String codInstalacion = installCodeInput.getText().toString().trim();

            // Only the taxi number is required; phone and installation code may be empty.
            if (nroTaxi.equals("")) {
                taxiNumberInput.setError(getString(R.string.campo_obligatorio));
            } else {

                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // Without READ_PHONE_STATE granted, the tap does nothing further: no request is
                // sent, no message is shown and saving stays false.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    deviceId = tm.getDeviceId();

                    // For example, taxi "12" and phone "099" give
                    // "registrarTaxi/12?marca=&modelo=&anio=&matricula=&celular=099&numeroDispositivo=<deviceId>&codigoInstalacion=...&empresa=<code>";
                    // the taxi number, phone and installation code go through Uri.encode, and the
                    // four vehicle fields are always sent empty.
                    String url = Config.getServerWSTaxiURI() + String.format("registrarTaxi/%s?marca=%s&modelo=%s&anio=%s&matricula=%s&celular=%s&numeroDispositivo=%s&codigoInstalacion=%s&empresa=%s", Uri.encode(taxiNumberInput.getText().toString()), "", "", "", "", Uri.encode(phoneInput.getText().toString()), deviceId, Uri.encode(codInstalacion), Codigo);

                    setSupportProgressBarIndeterminateVisibility(true);
                    this.saving = true;

                    new HttpRequest("YOUR_HTTP_USER", "YOUR_HTTP_PASSWORD", 1) {

                        boolean success = false;

                        @Override
                        public void onResponse(WSRespuestaJson wsRespuestaJson) {
                            // Only code 1 marks success; code 0, any other code or a null response
                            // leave success false.
                            if (wsRespuestaJson != null) {
                                switch (wsRespuestaJson.getCodigo()) {
                                    case 1:
                                        this.success = true;
                                        break;
                                    case 0:

                                        break;
                                }
                            }
                        }

                        @Override
                        protected void onPostExecute(WSRespuestaJson wsRespuestaJson) {
                            super.onPostExecute(wsRespuestaJson);

                            setSupportProgressBarIndeterminateVisibility(false);

                            if (this.success) {
                                // Stores setuped as true and loggedIn as false, so the next step
                                // requires a login; nroTaxi is saved as typed, without the trim
                                // applied during validation.
                                Config.writeConfigBoolean(getApplicationContext(), "setuped", true);
                                Config.writeConfigBoolean(getApplicationContext(), "loggedIn", false);
                                Config.writeConfigString(getApplicationContext(), "nroTaxi", taxiNumberInput.getText().toString());
                                Config.writeConfigString(getApplicationContext(), "empresa", Codigo+"");
                                Config.writeConfigString(getApplicationContext(), "iddevice", deviceId);
                                // RESULT_OK tells a caller waiting for a result that setup
                                // finished, before LoginActivity replaces this screen.
                                setResult(RESULT_OK);
                                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                dialogUtils.showInfoDialog(getString(R.string.registro), getString(R.string.registro_mensaje_error));
                            }
                            // Cleared after either outcome so a failed registration can be
                            // retried.
                            saving = false;
                        }
                    }.execute(url);

                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns "" only when the map is null, and null when no company has that name.
     */
    private String getCompanyCode(String nombre) {
        String code = "";
        if(Empresas!=null) {
            code = getKeyFromValue(Empresas, nombre);
        }
        return code;
    }

    /**
     * Both callbacks are empty, so changing the spinner has no side effect; the company code is
     * only read when saving.
     */
    public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }
}
