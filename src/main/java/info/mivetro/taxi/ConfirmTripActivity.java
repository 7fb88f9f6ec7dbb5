/*
 * Presents an incoming trip request and collects the driver's answer within 15 seconds. onCreate
 * reads the request from the launching intent's extras, subscribes to the taxi's "_confirm" PubNub
 * channel, plays an alert sound, tells the server the request was received and starts MyTimer. The
 * driver accepts with one of three estimated times through sendResponse, or declines through
 * cancelRequest; the decline button, timer expiry and a finishing onDestroy all lead to
 * cancelRequest. The shared busy flag lets only the first of these send a reply. PubNub CANCEL or
 * ASSIGNED messages for the same UUID close the screen without replying.
 */
package info.mivetro.taxi;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pubnub.api.PubNub;
import com.pubnub.api.PubNubException;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import info.mivetro.taxi.config.Config;
import info.mivetro.taxi.pubnub.PubnubController;
import info.mivetro.taxi.pubnub.PubnubFactory;
import info.mivetro.taxi.service.VETService;
import info.mivetro.taxi.ui.TextViewPlus;
import info.mivetro.taxi.utils.DialogUtils;
import info.mivetro.taxi.utils.HttpRequest;
import info.mivetro.taxi.utils.WSRespuestaJson;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmTripActivity extends AppCompatActivity {
	private double taxiLat;
	private double taxiLng;
	String taxiId = "";
	/**
	 * Set true by the first reply sent from sendResponse or cancelRequest and never cleared, so
	 * later clicks, timer expiry or onDestroy cannot send a second reply.
	 */
	private boolean busy = false;
	String driverUser = "";
	String driverPass = "";
	private DialogUtils dialogUtils;
	/**
	 * Identifies the request in every server URL and is matched against the UUID of incoming
	 * PubNub messages.
	 */
	private String requestUuid;
	private String address;
	private String doorNumber;
	private String originReference;
	private String destinationReference;
	private String incentive;
	private String state;
	private String distance;
	private String passengerName;
	private String passengerPhone;
	private double passengerLat;
	private double passengerLng;
	private MyTimer countdownTimer;
	private ProgressBar progressBar;
	private MediaPlayer alertPlayer;
	private String passengerId;
	private String channel;
	private PubNub pubnub;
	private MyPubnubHandler messageHandler;
	private int fichasTrip;
	private double cost;
	/**
	 * Created on the first accepted reply and reused afterwards; its formatted time is saved as
	 * the timestamp of the last request.
	 */
	private Time lastRequestTime;
	private TextView distanceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setSupportProgressBarIndeterminateVisibility(false);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_trip);

		// Created here on the main thread, so messages posted from pubnubCallback are handled on
		// that thread.
		messageHandler = new MyPubnubHandler();

		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setProgress(0);
		
		TextView txtPasajero = (TextViewPlus) findViewById(R.id.txtConfirmTripPasajero);
		TextView lblDireccion = (TextView) findViewById(R.id.lblConfirmTripDireccion);
		TextView lblReferenciaOrigen = (TextView) findViewById(R.id.lblConfirmTripReferenciaOrigen);
		TextView lblReferenciaDestino = (TextView) findViewById(R.id.lblConfirmTripReferenciaDestino);
		TextView lblIncentivo = (TextView) findViewById(R.id.txtIncentivo);
		distanceView = (TextView) findViewById(R.id.txtDistancia);
		TextView lblViajeConFichas = (TextView) findViewById(R.id.lblConfirmTripConFichas);
		TextView lblCosto = (TextView) findViewById(R.id.lblConfirmTripCosto);
		
		// Every value comes from the launching intent and getExtras() must not be null. A missing
		// string extra becomes null and a missing numeric one becomes 0, so an absent
		// "viajeConFichas" counts as an ordinary trip.
		address = this.getIntent().getExtras().getString("direccion");
		doorNumber = this.getIntent().getExtras().getString("numeroPuerta"); 					
		originReference = this.getIntent().getExtras().getString("referenciaOrigen");
		destinationReference = this.getIntent().getExtras().getString("referenciaDestino");
		
		incentive = this.getIntent().getExtras().getString("incentivo");
		state = this.getIntent().getExtras().getString("estado");
		passengerName = this.getIntent().getExtras().getString("nombrePasajero");
		passengerPhone = this.getIntent().getExtras().getString("telefono");
		requestUuid = this.getIntent().getExtras().getString("UUID");
		channel = this.getIntent().getExtras().getString("canal");
		passengerId = this.getIntent().getExtras().getString("IdPasajero");
		passengerLat = this.getIntent().getExtras().getDouble("lat");
		passengerLng = this.getIntent().getExtras().getDouble("lng");
		distance = this.getIntent().getExtras().getString("distancia");
		taxiLat = this.getIntent().getExtras().getDouble("latTaxi");
		taxiLng = this.getIntent().getExtras().getDouble("lngTaxi");
		fichasTrip = this.getIntent().getExtras().getInt("viajeConFichas");
		cost = this.getIntent().getExtras().getDouble("costo");		
		
		lblDireccion.setText(address);
		txtPasajero.setText(passengerName);
		
		// Both reference extras must be present, since length() is called on them; an empty string
		// leaves the label's existing text untouched.
		if(originReference.length() > 0)
			lblReferenciaOrigen.setText(originReference);
		
		if(destinationReference.length() > 0)
			lblReferenciaDestino.setText(destinationReference);
		
		lblIncentivo.setText("$" + incentive);
		distanceView.setText(distance);

		// taxiId also names the PubNub channel and goes into every reply URL; the driver
		// credentials authenticate each HttpRequest.
		taxiId = Config.readConfigString(getApplicationContext(), "idTaxi");
		driverUser = Config.readConfigString(getApplicationContext(), "userChofer");
		driverPass = Config.readConfigString(getApplicationContext(), "passChofer");

		dialogUtils = new DialogUtils(this);
		
		//Subcribir el canal para poder recibir las cancelaciones
		try{
			// pubnubCallback is a field initializer, so it already exists when it is added here.
			// The channel name is taxiId plus "_confirm", and onDestroy unsubscribes the same
			// name. On any failure an error dialog is shown and the screen finishes before the
			// sound, the server notice and the timer are set up.
			this.pubnub = PubnubFactory.getPubnub(getApplicationContext());
			this.pubnub.addListener(this.pubnubCallback);
			this.pubnub.subscribe().channels(Arrays.asList(taxiId + "_confirm")).execute();
		}
		catch (Exception ex){
			Log.w("PubnubService","Error al subscribir al  pubnub: "+ex.getMessage());
			dialogUtils.showInfoDialog(getString(R.string.error), getString(R.string.mensaje_error_mensajeria));
			this.finish();
			return;
		}	
	
		// A value above 0 shows the count, so 3 gives "3 FICHAS"; -1 shows "CON FICHAS" with no
		// count; 0 or any other negative keeps the normal layout. Both flagged cases turn the top
		// frame red and play alertfichas instead of alert.
		if (fichasTrip > 0){
			RelativeLayout rlViajeConFichas = (RelativeLayout) findViewById(R.id.confirmTripFrameTop);
			rlViajeConFichas.setBackgroundColor(Color.parseColor("red"));
			lblViajeConFichas.setVisibility(View.VISIBLE);
			lblViajeConFichas.setText(fichasTrip + " FICHAS");
			alertPlayer = MediaPlayer.create(getApplicationContext(), R.raw.alertfichas);
		}
		else if (fichasTrip == -1){
			RelativeLayout rlViajeConFichas = (RelativeLayout) findViewById(R.id.confirmTripFrameTop);
			rlViajeConFichas.setBackgroundColor(Color.parseColor("red"));
			lblViajeConFichas.setVisibility(View.VISIBLE);
			lblViajeConFichas.setText("CON FICHAS");	
			alertPlayer = MediaPlayer.create(getApplicationContext(), R.raw.alertfichas);
		}
		else
		{
		
			alertPlayer = MediaPlayer.create(getApplicationContext(), R.raw.alert);
		}

		// Playback starts from the prepared callback; onDestroy stops and releases the player.
		alertPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {			
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();				
			}
		});	

		// Tells the server this taxi received the request and ignores the response. Only the taxi
		// number is URL-encoded; the company, UUID and id are appended as stored.
		String url = Config.getServerWSTaxiURI() + "confirmarSolicitudRecibida?numeroTaxi=" + Uri.encode(Config.readConfigString(getApplicationContext(), "nroTaxi")) + "&empresa=" + Config.readConfigString(getApplicationContext(), "empresa") + "&UUID=" + requestUuid + "&idTaxi="+Config.readConfigString(getApplicationContext(), "idTaxi");
		new HttpRequest(driverUser, driverPass) {
			@Override
			public void onResponse(WSRespuestaJson response) {
			}
		}.execute(url);

		// Gives 15 seconds to answer, ticking once a second; when it runs out MyTimer.onFinish
		// declines the request.
		countdownTimer = new MyTimer(15000, 1000);
		countdownTimer.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The three accept buttons differ only in the string resource sent as tiempoEstimado.
	 */
	public void btnConfirmTrip_AcceptBajo_Click(View view) {	
		sendResponse(getString(R.string.aceptar_bajo));
	}

	public void btnConfirmTrip_AcceptMedio_Click(View view) {
		sendResponse(getString(R.string.aceptar_medio));
	}

	public void btnConfirmTrip_AcceptAlto_Click(View view) {
		sendResponse(getString(R.string.aceptar_alto));
	}

	public void btnConfirmTrip_Cancel_Click(View view) {
		cancelRequest();
	}

	/**
	 * Accepts the request with the given estimated time. The reply carries respuesta=1, the taxi
	 * position from the intent, the taxi number and the login UUID. The timer is cancelled even
	 * when busy blocks a second reply, and any exception is shown as a toast.
	 */
	private void sendResponse(String time) {
		
		try{
			setSupportProgressBarIndeterminateVisibility(true);
			if (!busy) {
				busy = true;
				String url = Config.getServerWSTaxiURI() + "responderSolicitudViaje/" + requestUuid + "?respuesta=1&idTaxi=" + taxiId + "&tiempoEstimado=" + time + "&lat=" + taxiLat + "&long=" + taxiLng 
																														+ "&numeroTaxi=" + Uri.encode(Config.readConfigString(getApplicationContext(), "nroTaxi")) + "&UUIDLogin=" + Config.readConfigString(getApplicationContext(), "uuidLogin");
				new HttpRequest(driverUser, driverPass, 1) {
					@Override
					public void onResponse(WSRespuestaJson response) {
						
					}
	
					@Override
					protected void onPostExecute(WSRespuestaJson response) {
						super.onPostExecute(response);
						setSupportProgressBarIndeterminateVisibility(false);
						// IdTaxi is read from the response content; if the field or the content is
						// missing it stays null and the decision rests on the code alone.
						String taxiIdPubnub = null;
						if (response != null) {
							try { taxiIdPubnub = response.getContenido().getString("IdTaxi");} catch (JSONException e) { } catch (Exception e) {}

							// The reply counts as accepted when the code is 1 or when the server
							// names this taxi; for example, code 2 with IdTaxi equal to taxiId
							// still opens TripActivity.
							if(response.getCodigo() == 1 || (taxiIdPubnub !=null && taxiId.equals(taxiIdPubnub))){
								if (lastRequestTime == null)
									lastRequestTime = new Time();
								
								lastRequestTime.setToNow(); 

								// Saves a summary of this request, with the time formatted as
								// day/month hours:minutes:seconds, so it can be read back from
								// config later.
								Config.writeConfigString(getApplicationContext(),"ultimaSolicitudFechaHora", lastRequestTime.format("%d/%m %H:%M:%S"));
								Config.writeConfigString(getApplicationContext(),"ultimaSolicitudNombre", passengerName);
								Config.writeConfigString(getApplicationContext(),"ultimaSolicitudDireccion", address);
								Config.writeConfigString(getApplicationContext(),"ultimaSolicitudNumero", doorNumber);
								Config.writeConfigString(getApplicationContext(),"ultimaSolicitudRefDestino", destinationReference);
								Config.writeConfigString(getApplicationContext(),"ultimaSolicitudRefOrigen", originReference);
								
								// TripActivity receives the same extras this screen got, except
								// distancia, which is the text currently shown in distanceView.
								Intent nextScreen = new Intent(getApplicationContext(), TripActivity.class);
								
								nextScreen.putExtra("direccion", address);
								nextScreen.putExtra("numeroPuerta", doorNumber);
								nextScreen.putExtra("referenciaOrigen", originReference);
								nextScreen.putExtra("referenciaDestino", destinationReference);
								nextScreen.putExtra("incentivo", incentive);
								nextScreen.putExtra("estado", state);							
								nextScreen.putExtra("IdPasajero", passengerId);
								nextScreen.putExtra("distancia", distanceView.getText());
								nextScreen.putExtra("nombrePasajero", passengerName);
								nextScreen.putExtra("telefono", passengerPhone);
								nextScreen.putExtra("UUID", requestUuid);
								nextScreen.putExtra("lat", passengerLat);
								nextScreen.putExtra("lng", passengerLng);
								nextScreen.putExtra("latTaxi", taxiLat);
								nextScreen.putExtra("lngTaxi", taxiLng);
								nextScreen.putExtra("viajeConFichas", fichasTrip);
								nextScreen.putExtra("costo", cost);
								nextScreen.putExtra("canal", channel);
								startActivity(nextScreen);
							}
							
							else{
								// Codes 2, 4 and 6 each show a toast; any other code closes the
								// screen without a message.
								if (response.getCodigo() == 2) {
									Toast.makeText(getApplicationContext(), getString(R.string.solicitud_asignada), Toast.LENGTH_LONG).show();
								}
								else if (response.getCodigo() == 4) {
									Toast.makeText(getApplicationContext(), getString(R.string.solicitud_cancelada_pasajero), Toast.LENGTH_SHORT).show();
								}
								else if (response.getCodigo() == 6) {
									Toast.makeText(getApplicationContext(), getString(R.string.usuario_ya_logueado), Toast.LENGTH_LONG).show();
								}
							}
						}
						// Runs for every outcome, a null response included, so the screen closes
						// once the reply has been handled.
						finish();			
					};
				}.execute(url);
			}
			countdownTimer.cancel();
		}
		catch (Exception ex){
			Toast.makeText(getApplicationContext(), ex.getMessage().toString(), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Declines with respuesta=2 and the taxi position, ignoring the response. The reply is sent
	 * only if none was sent before, but the timer is cancelled and the screen finishes in every
	 * case.
	 */
	private void cancelRequest() {
		if (!busy) {
			busy = true;
			setSupportProgressBarIndeterminateVisibility(true);
			final String url = Config.getServerWSTaxiURI() + "responderSolicitudViaje/" + requestUuid + "?respuesta=2&idTaxi=" + taxiId + "&lat=" + taxiLat + "&long=" + taxiLng;
			new HttpRequest(driverUser, driverPass) {
				@Override
				public void onResponse(WSRespuestaJson response) {
				}
			}.execute(url);
		}
		if (countdownTimer != null)
			countdownTimer.cancel();			
		finish();
	}

	@Override
	protected void onDestroy() {
		// Stops the timer so onFinish cannot fire after the screen is gone, then frees the sound
		// player.
		if (countdownTimer != null)
			countdownTimer.cancel();

		if (alertPlayer != null) {
			alertPlayer.stop();
			alertPlayer.release();
		}	
		// Only when the activity is truly finishing, not when it is recreated for a configuration
		// change, is the confirm channel dropped and a still unanswered request declined.
		if(this.isFinishing()){
			try{
				PubnubController.dessubscribirCanal(pubnub,taxiId + "_confirm");
			}
			catch (PubNubException ex){
				ex.printStackTrace();
			}
				
			if (!busy)
				cancelRequest();
		}

		super.onDestroy();
	}

	/**
	 * Drives the countdown: each tick advances the progress bar, and the end declines the request.
	 */
	public class MyTimer extends CountDownTimer {
		public MyTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			cancelRequest();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Elapsed whole seconds, counted from 16000 ms, plus one; for example, 9000 ms left
			// gives (7000 / 1000) + 1 = 8, and 1000 ms left gives 16.
			int progress = (int) ((16000 - millisUntilFinished) / 1000) + 1;
			progressBar.setProgress(progress);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try{
			// Records this screen in VETService's static lastScreen; any exception there is
			// ignored.
			VETService.lastScreen = VETService.LastScreen.CONFIRM;
		}
		catch (Exception ex){}
		
		// Keeps the screen on, wakes the device and shows this activity over the lock screen, so
		// the request is visible on a sleeping or locked phone.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}
	
	/**
	 * Listener de los mensajes de pubnub
	 */
	private SubscribeCallback pubnubCallback = new SubscribeCallback() {
		
		// Status and presence events are ignored; only messages are handled.
		@Override
		public void status(PubNub pubnub, PNStatus status) {
		
		}
		
		@Override
		public void presence(PubNub pubnub, PNPresenceEventResult presence) {
		
		}
		
		@Override
		public void message(PubNub pubnub, PNMessageResult message) {
			// Reads the "mensaje" field as a plain string first. If that throws, for example
			// because the field holds a JSON object, its JSON text is used instead. If neither
			// works, nothing is posted.
			String msg=null;
			if(msg==null)
			try { msg = message.getMessage().getAsJsonObject().get("mensaje").getAsString(); } catch (Exception e) { }
			
			if(msg==null)
			try { msg = message.getMessage().getAsJsonObject().get("mensaje").toString(); } catch (Exception e) { }
			
			if(msg!=null)
			{
				// The text goes through messageHandler so the toast and finish() run on the main
				// thread rather than inside the PubNub callback.
				Bundle extras = new Bundle();
				extras.putString("mensaje", msg);

				Message msgb = Message.obtain();
				msgb.setData(extras);
				messageHandler.sendMessage(msgb);
			}
		}
	};
	
	/**
	 * Acts only on messages whose UUID matches this request; messages for other requests on the
	 * same channel are ignored.
	 */
	public class MyPubnubHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) {
			
			String mensaje = msg.getData().getString("mensaje");
			
			try {
				JSONObject json = new JSONObject(mensaje);
				
				// A missing UUID or Action key throws JSONException, which is only printed.
				if (json.getString("UUID").equals(requestUuid))
				{
					String action = json.getString("Action");
					
					// CANCEL and ASSIGNED both stop the timer and close the screen without sending
					// a reply. busy stays false here, so the finishing onDestroy then sends a
					// decline through cancelRequest.
					if (action.equals("CANCEL")){
						countdownTimer.cancel();
						Toast.makeText(getApplicationContext(), getString(R.string.solicitud_cancelada_pasajero), Toast.LENGTH_LONG).show();
						finish();
					}
					if (action.equals("ASSIGNED")){
						countdownTimer.cancel();
						Toast.makeText(getApplicationContext(), getString(R.string.solicitud_asignada), Toast.LENGTH_LONG).show();
						finish();
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
