/*
 * Lets the driver choose how the current trip is paid and closes the trip on the server. onCreate
 * reads the trip's UUID, route and coordinates from the intent extras and the driver credentials
 * from Config, then subscribes to the taxi's "_PAY" channel. subscribeCallback unwraps each
 * incoming payload and posts it to MyPubnubHandler, which only acts on messages carrying this
 * trip's UUID. tripBtnFinalizar_Click sends the finalize request; a non-corporate payment closes
 * the screen on success, while a corporate one stays open until an approved RESPONSE message swaps
 * in the confirmation panel. onDestroy releases the sound player, detaches the listener and
 * unsubscribes from the channel.
 */
package info.mivetro.taxi;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.pubnub.api.PubNub;
import com.pubnub.api.PubNubException;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import info.mivetro.taxi.config.Config;
import info.mivetro.taxi.pubnub.PubnubController;
import info.mivetro.taxi.pubnub.PubnubFactory;
import info.mivetro.taxi.ui.ButtonPlus;
import info.mivetro.taxi.ui.TextViewPlus;
import info.mivetro.taxi.utils.DialogUtils;
import info.mivetro.taxi.utils.HttpRequest;
import info.mivetro.taxi.utils.WSRespuestaJson;

import java.util.Arrays;

import org.json.JSONObject;

public class PayActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Shown only while "Corporativo" is the chosen method; an approved RESPONSE hides it and shows
     * corporateOkLayout, hiding bottomFrame and topFrame as well.
     */
    RelativeLayout corporateLayout;
    RelativeLayout corporateOkLayout,bottomFrame,topFrame;
    private ButtonPlus acceptPaymentButton;
    private DialogUtils dialogUtils;
    private MediaPlayer mediaPlayer;
    /**
     * Set before a finalize request is sent and cleared when validation fails or the request
     * completes, so repeated taps cannot start a second request while one is pending.
     */
    private boolean finalizing = false;
    /**
     * Written by both the spinner and the radio group, so whichever changed last wins; only the
     * exact text "Corporativo" switches to the corporate flow.
     */
    private String paymentMethod = "Efectivo";
    /**
     * Identifies the trip in the finalize URL and filters incoming channel messages in
     * MyPubnubHandler.
     */
    private String uuid;
    private PubNub pubnub;
    private String taxiId;
    private MyPubnubHandler pubnubHandler;
    private String driverUser;
    private String driverPassword;
    private String route;
    private double latitude,longitude;

    /**
     * Cleared on the first finalize tap, even when validation then returns early.
     */
    private boolean tripActive = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        taxiId = Config.readConfigString(getApplicationContext(), "idTaxi");

        dialogUtils = new DialogUtils(this);
        driverUser = Config.readConfigString(getApplicationContext(),"userChofer");
        driverPassword = Config.readConfigString(getApplicationContext(),"passChofer");
        // getExtras() must be non-null, so the starting intent has to carry extras; a missing
        // "lat" or "lng" reads as 0.0.
        uuid = getIntent().getExtras().getString("UUID");
        route = getIntent().getExtras().getString("recorrido");
        latitude = getIntent().getExtras().getDouble("lat");
        longitude = getIntent().getExtras().getDouble("lng");

        corporateLayout = (RelativeLayout)findViewById(R.id.PayCorporativo);
        corporateOkLayout = (RelativeLayout)findViewById(R.id.PayCorporativoOk);
        bottomFrame = (RelativeLayout)findViewById(R.id.PayFrameBottom);
        topFrame = (RelativeLayout)findViewById(R.id.PayFrameTop);

        Spinner spinner = (Spinner) findViewById(R.id.spmetodo);
        // Choosing a spinner item overwrites paymentMethod and toggles the corporate panel through
        // onItemSelected.
        spinner.setOnItemSelectedListener(this);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.pagos_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        // Built on the UI thread in onCreate, so handleMessage runs on that thread and can update
        // views and show dialogs.
        pubnubHandler = new MyPubnubHandler();


        try {
            // The listener is added before subscribing so that no message on the channel arrives
            // without a callback; onDestroy unsubscribes from the same taxiId + "_PAY" name.
            pubnub = PubnubFactory.getPubnub(getApplicationContext());
            pubnub.addListener(subscribeCallback);
            pubnub.subscribe().channels(Arrays.asList(taxiId + "_PAY")).execute();
        } catch (Exception ex) {
            // Without the messaging channel the corporate flow cannot get its RESPONSE, so the
            // screen is closed after showing the error.
            dialogUtils.showInfoDialog(getString(R.string.error), getString(R.string.mensaje_error_mensajeria));
            finish();
        }

        acceptPaymentButton = (ButtonPlus) findViewById(R.id.btnPayPagoAceptado);
        // Stays disabled until a radio option is checked; both branches below enable it.
        acceptPaymentButton.setEnabled(false);
        final RadioGroup paymentRadioGroup = (RadioGroup) findViewById(R.id.rgPago);
        paymentRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // find which radio button is selected
                int selectedId = paymentRadioGroup.getCheckedRadioButtonId();
                RadioButton radioButton = (RadioButton) findViewById(selectedId);
                paymentMethod = radioButton.getText().toString();
                // Matches on the button's visible label, so the label text must read exactly
                // "Corporativo".
                if(radioButton.getText().toString().equals("Corporativo")){
                    corporateLayout.setVisibility(View.VISIBLE);
                    EditText txtMonto = (EditText) findViewById(R.id.txtMonto);
                    txtMonto.requestFocus();
                    // Focusing the amount field first lets SHOW_IMPLICIT bring up the keyboard for
                    // it.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(txtMonto, InputMethodManager.SHOW_IMPLICIT);
                    acceptPaymentButton.setEnabled(true);
                }else{
                    acceptPaymentButton.setEnabled(true);
                    corporateLayout.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Leaves the screen without finalizing; with Back disabled this button is one of the few
     * exits.
     */
    public void tripBtnInicio_Click(View view) {
        finish();
    }


    public void tripBtnFinalizar_Click(View view) {
        tripActive = false;
        if (finalizing == false) {
            finalizing = true;
            // For example, UUID "abc" with lat -34.9 and long -56.1 gives
            // "finalizarViaje?UUID=abc&numeroTaxi=...&lat=-34.9&long=-56.1&idTaxi=..."; the
            // doubles are appended with Java's default string conversion.
            String url = Config.getServerWSTaxiURI() + "finalizarViaje?UUID="+uuid ;
            url += "&numeroTaxi=" + Uri.encode(Config.readConfigString(getApplicationContext(), "nroTaxi")) + "&lat=" + latitude + "&long=" + longitude + "&idTaxi=" + Config.readConfigString(getApplicationContext(),"idTaxi");
            if (paymentMethod.equals("Corporativo"))
            {
                EditText txtMonto = (EditText) findViewById(R.id.txtMonto);
                EditText txtCedula = (EditText) findViewById(R.id.txtCI);
                // Corporate payments add the amount, the ID number and the route; an empty amount
                // or ID clears finalizing and returns before any request, so the driver can fill
                // the field and tap again.
                url += "&monto=" + Uri.encode(txtMonto.getText().toString()) + "&cedula=" + Uri.encode(txtCedula.getText().toString()) + "&recorrido=" + route;
                if (TextUtils.isEmpty(txtMonto.getText())){ finalizing = false; return; }
                if (TextUtils.isEmpty(txtCedula.getText())) { finalizing = false; return; }
            }

            Log.d("URL finalizar",url);

            // onResponse only records whether the server answered with code 1; onPostExecute then
            // acts on that flag after calling super.
            new HttpRequest(driverUser, driverPassword) {

                boolean success = false;

                @Override
                public void onResponse(WSRespuestaJson respuestaJson) {
                    if (respuestaJson != null) {
                        if (respuestaJson.getCodigo() == 1) {
                            this.success = true;
                        }
                    }
                }

                @Override
                protected void onPostExecute(WSRespuestaJson respuestaJson) {
                    super.onPostExecute(respuestaJson);
                    if (this.success) {
                        // A successful corporate finalize does not close the screen; the screen
                        // stays open for the channel's RESPONSE message, and the driver leaves
                        // through tripBtnInicio_Click.
                        if (!paymentMethod.equals("Corporativo")) {
                            Toast.makeText(getApplicationContext(), "El viaje fue completado con exito.", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } else {
                        dialogUtils.showErrorDialog(getString(R.string.error_perdida_conexion));
                    }
                    // Cleared whatever the outcome, so a failed request can be retried with
                    // another tap.
                    finalizing = false;
                }
            }.execute(url);
        }
    }



    /**
     * Mirrors the radio group's handling, except that it does not touch the accept button's
     * enabled state.
     */
    public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
        paymentMethod = parent.getItemAtPosition(pos).toString();
        if(paymentMethod.equals("Corporativo")){
            corporateLayout.setVisibility(View.VISIBLE);
            EditText txtMonto = (EditText) findViewById(R.id.txtMonto);
            txtMonto.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(txtMonto, InputMethodManager.SHOW_IMPLICIT);
        }else{
            corporateLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Expects a Bundle string "mensaje" holding JSON with "UUID" and "Action"; messages for
     * another UUID are ignored. Any missing key or malformed JSON throws, and the catch at the end
     * drops the message after printing the trace.
     */
    public class MyPubnubHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            String mensaje = "";
            try {
                mensaje = msg.getData().getString("mensaje");
                JSONObject respuesta = new JSONObject(mensaje);
                if(respuesta.getString("UUID").equals(uuid)) {
                    if(respuesta.getString("Action").equals("RESPONSE")) {
                        // All RESPONSE fields, including "Cedula" and "transaccion", are read
                        // before branching on Succeed, so a rejection that lacks one of them is
                        // dropped rather than shown.
                        boolean acepta = respuesta.getBoolean("Succeed");
                        String desc = respuesta.getString("Usuario") + " " + respuesta.getString("Empresa") + " " + respuesta.getString("Cedula") + " " + respuesta.getString("Monto");
                        String transaccion = respuesta.getString("transaccion");
                        String title = getString(R.string.nuevo_mensaje);
                        if (acepta) {
                            TextViewPlus lblNroTrx = (TextViewPlus) findViewById(R.id.lblNroTrx);
                            TextViewPlus lblNombre = (TextViewPlus) findViewById(R.id.lblNombre);
                            TextViewPlus lblEmpresa = (TextViewPlus) findViewById(R.id.lblEmpresa);
                            TextViewPlus lblMonto = (TextViewPlus) findViewById(R.id.lblMonto);
                            lblNroTrx.setText("Nro Transacción: " + transaccion);
                            lblNombre.setText("Nombre: " + respuesta.getString("Usuario"));
                            lblEmpresa.setText("Empresa: " + respuesta.getString("Empresa"));
                            lblMonto.setText("Monto: " + respuesta.getString("Monto"));
                            corporateLayout.setVisibility(View.GONE);
                            corporateOkLayout.setVisibility(View.VISIBLE);
                            bottomFrame.setVisibility(View.GONE);
                            topFrame.setVisibility(View.GONE);
                        } else {
                            // A rejection replaces the description with a fixed prompt asking the
                            // driver to check the ID number.
                            desc = "Chequea la CI e intenta nuevamente";
                            dialogUtils.showErrorDialog(desc);
                        }

                        // Releasing the previous player before creating the next keeps at most one
                        // MediaPlayer held by the activity.
                        if (mediaPlayer != null) mediaPlayer.release();
                        mediaPlayer = MediaPlayer.create(PayActivity.this.getApplicationContext(), R.raw.message);
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            public void onPrepared(MediaPlayer player) {
                                player.start();
                            }
                        });
                    }
                    // A MESSAGE action shows its "Contenido" text in an info dialog and plays the
                    // same notification sound.
                    if(respuesta.getString("Action").equals("MESSAGE")) {
                        dialogUtils.showInfoDialog(getString(R.string.nuevo_mensaje), respuesta.getString("Contenido"));
                        if (mediaPlayer != null) mediaPlayer.release();
                        mediaPlayer = MediaPlayer.create(PayActivity.this.getApplicationContext(), R.raw.message);
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            public void onPrepared(MediaPlayer player) {
                                player.start();
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Leaves paymentMethod at its last value.
     */
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }


    /**
     * Pulls the "mensaje" string out of the JSON payload and hands it to pubnubHandler in a
     * Bundle; a payload that is not an object or lacks "mensaje" throws and is only printed.
     */
    private SubscribeCallback subscribeCallback = new SubscribeCallback() {
        @Override
        public void message(PubNub pubnub, PNMessageResult pnMessageResult) {
            try {
                JsonElement messageOBJ = pnMessageResult.getMessage();
                String mensaje = messageOBJ.getAsJsonObject().get("mensaje").getAsString();
                Bundle bundle = new Bundle();
                bundle.putString("mensaje", mensaje);
                android.os.Message msg = android.os.Message.obtain();
                msg.setData(bundle);
                pubnubHandler.sendMessage(msg);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Presence events are ignored.
        @Override
        public void presence(PubNub pubnub, PNPresenceEventResult pnPresenceEventResult) {

        }

        // Connection status events are ignored, so a dropped subscription is not reported.
        @Override
        public void status(PubNub pubnub, PNStatus pnStatus) {

        }
    };

    /**
     * Leaving is possible only through tripBtnInicio_Click, a successful non-corporate finalize or
     * the messaging error path in onCreate.
     */
    @Override
    public void onBackPressed() {
        // SE DESHABILITA EL BOTÓN DE ATRÁS
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null)
            mediaPlayer.release();
        // The listener is removed before unsubscribing, so no further message is posted to the
        // handler of a destroyed activity.
        if (pubnub != null)
            pubnub.removeListener(subscribeCallback);
        try {
            PubnubController.dessubscribirCanal(pubnub, (taxiId + "_PAY"));
        } catch (PubNubException e) {
            e.printStackTrace();
        }
    }
}
