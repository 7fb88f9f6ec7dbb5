/*
 * Keeps a logged-in taxi's availability in step with a web service while it waits for a trip. It
 * reports the taxi's position, refreshes a server-status panel and, when configured, polls a black
 * box whose replies set the state. onCreate reads the credentials from Config, starts an
 * inactivity countdown, connects the black box and schedules three Handler loops: the panel
 * refresh, the location re-report and the service hard reset. A local broadcast receiver passes
 * each new fix to reportarLocation. State changes all go through updateTaxiState, which is guarded
 * by requestInProgress, and updateStateView draws the server's answer; onResume re-checks Play
 * services, network and permissions before the location service starts.
 */
package info.mivetro.taxi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quadavan.blackbox.BlackboxCommunication;
import com.quadavan.blackbox.BlackboxListener;
import com.quadavan.blackbox.CommunicationException;
import com.quadavan.blackbox.ErrorCode;
import com.quadavan.blackbox.StringUtil;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import info.mivetro.taxi.config.Config;
import info.mivetro.taxi.service.LocationMonitoringService;
import info.mivetro.taxi.service.VETService;
import info.mivetro.taxi.ui.ButtonPlus;
import info.mivetro.taxi.ui.TextViewPlus;
import info.mivetro.taxi.utils.DialogUtils;
import info.mivetro.taxi.utils.HttpRequest;
import info.mivetro.taxi.utils.WSRespuestaJson;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Esta pantalla es la activa cuando el taxi no se encuentra realizando ningún viaje. Mantiene al día el estado
 * actual del taxi en el servidor y, si se usa, el estado de la black box.
 */
public class WaitActivity extends AppCompatActivity
{
    boolean returnToLogin = false;
	
	// Layout components
	private ButtonPlus availableButton;
	/**
	 * Only one of the two state buttons is visible at a time, as updateStateView sets them, and
	 * both are hidden when the app doesn't manage states or a black box is used.
	 */
	private ButtonPlus busyButton;
	private TextViewPlus changeStateLabel;
	private TextViewPlus lastReportLabel;
	private ImageView redLine;
	private ImageView tickIcon;
	private ImageView logoVet;
	private TextViewPlus taxiUpStatusView;
	private TextViewPlus taxiUpDemandView;
	
	/**
	 * Read from Config in onCreate; taxiId goes into every taxi web-service path, and the driver's
	 * user and password are the credentials passed to each HttpRequest.
	 */
	private String taxiId;
	private String driverUser;
	private String driverPassword;
	private AlertDialog.Builder dialogBuilder;
	/**
	 * Kept so onDestroy can cancel the inactivity prompt if it is still on screen.
	 */
	private AlertDialog inactivityDialog;
	
	/**
	 * Each Handler is created in onCreate on the UI thread, so the runnables posted to it run
	 * there and may touch views directly.
	 */
	Handler taxiUpHandler;
	Handler locationHandler;
	Handler serviceHandler;
	/**
	 * Set once startLocationService has started LocationMonitoringService, so the repeated calls
	 * from onResume, the permission callback and the no-internet dialog start it at most once per
	 * activity instance.
	 */
	private boolean locationServiceStarted = false;
	private BroadcastReceiver locationReceiver;
	private RequestQueue taxiUpQueue;

	private DialogUtils dialogUtils;
	/**
	 * True while a state change request is pending; updateTaxiState drops any other change until
	 * that request's onPostExecute clears the flag.
	 */
	private boolean requestInProgress;
	/**
	 * Request codes that onRequestPermissionsResult matches against; both codes lead to the same
	 * handling there.
	 */
	private int locationPermissionRequestCode = 30;
	private int storagePermissionRequestCode = 31;
	
	// refreshes the Taxi Up information every 90 seconds
	private Runnable updateTaxiUpRunnable = new Runnable()
	{
	    @Override
	    public void run()
	    {
	        Log.d("Handler Taxi Up", "Llamada");
	        actualizarTaxiUp();
	        taxiUpHandler.postDelayed(updateTaxiUpRunnable, 1000 * 90);
	    }
	};
	private Runnable locationReportRunnable = new Runnable()
	{
	    @Override
	    public void run()
	    {
	        Log.d("Handler Location", "Llamada");
	        // Passes the last reported location, whose distance to itself is zero, so a timed call
	        // reports only once the time threshold has passed. While lastLocation is still null,
	        // as on the first run 500 ms after onCreate, nothing is sent.
	        reportarLocation(lastLocation);
	    }
	};
	// Periodically asks the service for a hard reset - 10*60*1000
	private Runnable serviceResetRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Ask the service for a hard reset by setting extra's `hard_reset` to true
			Intent intent = new Intent(WaitActivity.this,VETService.class);
			intent.putExtra("hard_reset",true);
			startService(intent);

			// Repeat in 10 minutes.
			serviceHandler.postDelayed(serviceResetRunnable,1000*60*10);
		}
	};
    
    private String logTag = "WaitActivity";
	
	/**
	 * Twenty minutes without a successful position report opens the inactivity prompt; the
	 * countdown is restarted by reportarLocation's success path and by the prompt's Yes button,
	 * and its ticks are unused.
	 */
	CountDownTimer inactivityTimer = new CountDownTimer(1000 * 60 * 20, 1000)
	{
		public void onTick(long millisUntilFinished)
		{
			
		}

		public void onFinish()
		{			
			// log out automatically if the dialog is not confirmed within 30 seconds
			final CountDownTimer inactivityConfirmTimer = new CountDownTimer(1000 * 30, 1000)
			{

				@Override
				public void onTick(long millisUntilFinished)
				{
					
				}

				@Override
				public void onFinish()
				{
					this.cancel();
					// Passing null is fine because btnCerrarSesion_Click never reads its View
					// argument.
					btnCerrarSesion_Click(null);
				}
			};

			// dialogBuilder is shared and reused on each timeout, so the message and both buttons
			// are set again every time before create().
			dialogBuilder.setMessage(R.string.mensaje_inactividad).setCancelable(false)
			        .setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener()
			        {
				        public void onClick(DialogInterface dialog, int id)
				        {
					        dialog.cancel();
					        // Yes stops the pending auto-logout and restarts the full 20-minute
					        // countdown.
					        inactivityConfirmTimer.cancel();
					        inactivityTimer.cancel();
					        inactivityTimer.start();
				        }
			        });
			dialogBuilder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Cancel only closes the dialog; inactivityConfirmTimer keeps running, so the
					// logout still happens when its 30 seconds end.
					dialog.cancel();
				}
			});

			try
			{
				// The confirm timer starts before the dialog is shown. If create or show throws,
				// the exception is swallowed but the 30-second logout countdown is already
				// running.
				inactivityConfirmTimer.start();

				inactivityDialog = dialogBuilder.create();
				inactivityDialog.show();
			}
			catch (Exception e)
			{
				// just ignore..
			}

		}
	};
	/**
	 * The last location sent to the server. It is set before the request goes out, so it keeps its
	 * value even when the request fails, and it feeds the distance check, the 5-minute re-report
	 * and the navigation button.
	 */
	private Location lastLocation;
	/**
	 * Time of the last report the server accepted; reportarLocation measures elapsed time from it,
	 * and only its success path moves it forward.
	 */
	private Time lastReportTime;
	/**
	 * Time of the last command written to the black box, which the listener reads to decide
	 * whether an unexpected reply came too long after a send.
	 */
	private Time lastBlackboxSendTime = new Time();
	public void btnWaitWaze_Click(View view)
	{
		try
		{
			// A null lastLocation, before any report has been sent, throws here; the last catch
			// swallows it, so the button does nothing.
			String location = "waze://?ll=" + String.valueOf(lastLocation.getLatitude()) + ","
			        + String.valueOf(lastLocation.getLongitude()) + "&navigate=no";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
			startActivity(intent);
		}
		catch (ActivityNotFoundException ex)
		{
			// When no app handles the navigation URI scheme, that app's store listing is opened
			// instead.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
			startActivity(intent);
		}
		catch (Exception ex)
		{
			// just ignore
		}
	}

	public void btnWaitSOS_Click(View view)
	{
		// Opens the SOS confirmation screen on top of this one; this screen's timers and handlers
		// keep running underneath, since nothing here stops them on pause.
		Intent intent = new Intent(this, ConfirmSOSActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		this.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wait);
		Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar_wait);
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_launcher);
		
		Config.writeConfigBoolean(getApplicationContext(), "loginRedirect", true);

		dialogUtils = new DialogUtils(this);
		requestInProgress = true;

		// check if GPS enabled
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked. When it is off, the driver is offered the location
        // settings screen, but setup continues either way.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
           showGpsDisabledDialog();
        }
				
		this.dialogBuilder = new AlertDialog.Builder(this);
		this.taxiId = Config.readConfigString(getApplicationContext(), "idTaxi");
		this.driverUser = Config.readConfigString(getApplicationContext(), "userChofer");
		this.driverPassword = Config.readConfigString(getApplicationContext(), "passChofer");
		
		setSupportProgressBarIndeterminateVisibility(false);
		
		availableButton = (ButtonPlus) findViewById(R.id.btnDisponible);
		busyButton = (ButtonPlus) findViewById(R.id.btnOcupado);
		
		redLine = (ImageView) findViewById(R.id.circle_horizontal_line2);
		tickIcon = (ImageView) findViewById(R.id.circle_tick);
		logoVet = (ImageView) findViewById(R.id.logo_vet);
		
		changeStateLabel = (TextViewPlus) findViewById(R.id.lblWait_CambiarEstado);
		lastReportLabel = (TextViewPlus) findViewById(R.id.lblWait_UltimoReportar);
		taxiUpStatusView = (TextViewPlus) findViewById(R.id.lblTaxiUp_estado);
		taxiUpDemandView = (TextViewPlus) findViewById(R.id.lblTaxiUp_cantidad);
						
		// The screen starts in state 0 (grey circle, Available shown) until onResume or a
		// successful state change draws the server's state.
		updateStateView(0);
		
		// reportarLocation reads lastReportTime without a null check, so it has to exist before
		// the first location arrives.
		if (lastReportTime == null)
		{
			lastReportTime = new Time();
		}
		else
		{
			lastReportLabel.setText(lastReportTime.format("%d/%m %H:%M:%S"));
		}

		TextViewPlus lblUser = (TextViewPlus) findViewById(R.id.lblWait_Usuario);
		lblUser.setText(Config.readConfigString(getApplicationContext(), "userChofer"));

		requestInProgress = false;
				
		// The 20-minute inactivity countdown begins at creation, before any position has been
		// reported.
		inactivityTimer.start();

		// Does nothing unless usaBlackbox is set in Config.
		connectionBlackBox();
		
		this.taxiUpHandler = new Handler();
		// The first panel refresh comes after 500 ms, and updateTaxiUpRunnable reposts itself from
		// then on.
		this.taxiUpHandler.postDelayed(updateTaxiUpRunnable, 500);
		
		this.locationHandler = new Handler();
		// locationReportRunnable does not repost itself; reportarLocation schedules it again 5
		// minutes after each report it sends.
		this.locationHandler.postDelayed(this.locationReportRunnable, 500);

		this.serviceHandler = new Handler();
		// The first hard-reset request comes 10 minutes after creation, and serviceResetRunnable
		// then repeats itself every 10 minutes.
		this.serviceHandler.postDelayed(this.serviceResetRunnable,1000*60*10);
		this.serviceHandler.postDelayed(this.serviceResetRunnable,1000*60*10);

		/**
		 * Register the broadcast-receiver to get informed about new locations from the location service.
		 */
		LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
            	// The coordinates arrive as string extras; parseDouble throws if either one is
            	// missing or not a number.
            	double latitude = Double.parseDouble(intent.getStringExtra("extra_latitude"));
            	double longitude = Double.parseDouble(intent.getStringExtra("extra_longitude"));
                                                
                // Only latitude and longitude are copied into the Location, and those are all that
                // reportarLocation and distanceTo use.
                Location location = new Location("");
                location.setLatitude(latitude);
                location.setLongitude(longitude);
    
                reportarLocation(location);

                // Each fix also starts VETService with no extras, unlike the hard_reset and
                // stop_service_flag requests sent elsewhere.
                Intent service = new Intent(WaitActivity.this, VETService.class);
                startService(service);
            }
        }, new IntentFilter(LocationMonitoringService.ACTION_LOCATION_BROADCAST));

		startService(new Intent(this,VETService.class));
	}
	
	private void showGpsDisabledDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.mensaje_habilitar_gps)).setCancelable(false)
                .setPositiveButton(getString(R.string.habilitar_gps), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    	// Sends the driver to the system location-source settings. The dialog is
                    	// not cancelable, so only its two buttons close it.
                    	Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            			startActivity(intent);
                    }
                });
        builder.setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	public void btnAbrirTaxiUP_Click(View view)
	{
		String appPackageName = "trescruces.com.taxis";
		
		boolean fallar = false;
		
		try
		{
			// getLaunchIntentForPackage returns null when the package has no launch entry, for
			// example when it isn't installed; starting that fails, and control falls through to
			// the store listing.
			startActivity(getPackageManager().getLaunchIntentForPackage(appPackageName));
		}
		catch (Exception ex)
		{
			fallar = true;
		}
		
		if (fallar)
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
				startActivity(intent);
			}
			catch (android.content.ActivityNotFoundException anfe)
			{
				// Used when no app handles the market scheme; the same listing is opened as a web
				// page instead.
				startActivity(new Intent(Intent.ACTION_VIEW,
				        Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
			}
		}
	}

	public void btnUltimaSolicitud_Click(View view)
	{
		String info = "";
		
		// Also polls the black box; with no connection, sendBlackboxCommand only logs the error.
		sendBlackboxCommand("01");

		// Each field comes from Config under its ultimaSolicitud key, and the dialog shows one
		// labelled line per field in the order below.
		String ultimaSolicitudDate = Config.readConfigString(getApplicationContext(), "ultimaSolicitudFechaHora");
		String ultimaSolicitudNombre = Config.readConfigString(getApplicationContext(), "ultimaSolicitudNombre");
		String ultimaSolicitudUbicacion = Config.readConfigString(getApplicationContext(), "ultimaSolicitudDireccion");
		String ultimaSolicitudCalle = Config.readConfigString(getApplicationContext(), "ultimaSolicitudNumero");
		String ultimaSolicitudRefOrigen = Config.readConfigString(getApplicationContext(), "ultimaSolicitudRefOrigen");
		String ultimaSolicitudRefDestino = Config.readConfigString(getApplicationContext(), "ultimaSolicitudRefDestino");
		
		info = info + getString(R.string.info_ultimo_viaje_fecha) + ultimaSolicitudDate + "\n";
		info = info + getString(R.string.info_ultimo_viaje_direccion) + ultimaSolicitudUbicacion +"\n";
		info = info + getString(R.string.info_ultimo_viaje_puerta) + ultimaSolicitudCalle +"\n";
		info = info + getString(R.string.info_ultimo_viaje_nombre) + ultimaSolicitudNombre +"\n";
		info = info + getString(R.string.info_ultimo_viaje_origen) + ultimaSolicitudRefOrigen +"\n";
		info = info + getString(R.string.info_ultimo_viaje_destino) + ultimaSolicitudRefDestino +"\n";
		
		
		this.dialogUtils.showInfoDialog(getString(R.string.info_ultimo_viaje), info);
	}

	public void btnDisponible_Click(View view)
	{
		// If a request is already pending, this change is dropped and the spinner goes off when
		// that earlier request finishes.
		setSupportProgressBarIndeterminateVisibility(true);
		setTaxiState(1);
	}

	private void setTaxiState(final int state)
	{
		// State changes pass 5 as the HttpRequest timeout argument, while logout, position reports
		// and the state query in onResume pass 1.
		int requestTimeout = 5;
		updateTaxiState(state, requestTimeout);
	}

	private void updateTaxiState(final int state, int requestTimeout) {
		// A second change made while one is pending is dropped, not queued; for example, tapping
		// Busy right after Available sends only state 1.
		if (!requestInProgress) {
			requestInProgress = true;
			setSupportProgressBarIndeterminateVisibility(true);
			// Example: state 2 for taxiId 57 gives the base URI followed by
			// cambiarEstado/57?idEstado=2.
			String wsTaxiURI = Config.getServerWSTaxiURI() + "cambiarEstado/" + taxiId + "?idEstado=" + state;

			new HttpRequest(driverUser, driverPassword, requestTimeout) {
				boolean responseOk = false;

				@Override
				public void onResponse(WSRespuestaJson response) {
					if (response != null) {
						// Only codigo 1 counts as success; a null response or any other code
						// leaves the view as it was.
						if (response.getCodigo() == 1) {
							responseOk = true;
						}
					}
				}

				@Override
				protected void onPostExecute(WSRespuestaJson response) {
					super.onPostExecute(response);

					setSupportProgressBarIndeterminateVisibility(false);
					// Cleared on every outcome, success or failure, so the next change can be
					// sent.
					requestInProgress = false;

					if (responseOk) {
						updateStateView(state);
					}
				}
			}.execute(wsTaxiURI);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When Play services are present and the device is online, this starts the location
		// service or asks for location permission.
		checkPlayServicesAndNetwork();

		startService(new Intent(this,VETService.class));

		try {
			// lastScreen is a static field on VETService and is set here to mark this screen as
			// the current one; any exception is ignored.
			VETService.lastScreen = VETService.LastScreen.WAIT;
		} catch (Exception e) {}

		if (!hasStoragePermission()) {
			requestStoragePermission();
		}
		
		// The screen is allowed to turn off while waiting, but the window may show over the lock
		// screen and wake the display when it comes to the front.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		try
		{
			if (lastReportTime != null)
			{
				lastReportLabel.setText(getString(R.string.ultimo_reporte) + ": " + lastReportTime.format("%d/%m  %H:%M:%S"));
			}
			
			// The server is asked for the taxi's current state only when the app manages states.
			if (Config.readConfigBoolean(getApplicationContext(), "appManejaEstados"))
			{		
				String wsTaxiURI = Config.getServerWSTaxiURI() + "consultarEstadoTaxi/" + taxiId;
				
				setSupportProgressBarIndeterminateVisibility(true);
				
				new HttpRequest(this.driverUser, this.driverPassword, 1)
				{
					// Stays 0 unless a codigo 1 reply holds a numeric EstadoTaxi, so any other
					// reply draws state 0, the grey view. For example, EstadoTaxi "2" draws the
					// red view.
					int taxiState = 0;
					
					@Override
					public void onResponse(WSRespuestaJson response)
					{
						if (response != null)
						{
							if (response.getCodigo() == 1)
							{
								try
								{
									String stringState = response.getContenido().getString("EstadoTaxi");
								    taxiState = Integer.parseInt(stringState);
								}								
								catch (Exception e)
								{
									taxiState = 0;
								}
							}
						}
					}
					
					@Override
					protected void onPostExecute(WSRespuestaJson response)
					{
						super.onPostExecute(response);
						
						setSupportProgressBarIndeterminateVisibility(false);
						updateStateView(taxiState);
					}
				}.execute(wsTaxiURI);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any exception while building or starting the query closes this screen.
			finish();
		}
	}

	public void btnOcupado_Click(View view)
	{
		setSupportProgressBarIndeterminateVisibility(true);
		setTaxiState(2);
	}

	public void btnCerrarSesion_Click(View view)
	{
		this.returnToLogin = false;

		// Asks the server for state 0 with timeout 1. Like any change, this is dropped if another
		// state request is still pending, and the screen finishes without waiting for the reply.
		updateTaxiState(0,1);
		// Marks the driver as logged out in Config before the service is told to stop.
		Config.writeConfigBoolean(getApplicationContext(), "loggedIn", false);

		Intent service = new Intent(this,VETService.class);
		// VETService is told to stop through this extra on a start intent rather than through
		// stopService.
		service.putExtra("stop_service_flag",true);
		startService(service);

		setResult(Activity.RESULT_OK);
		finish();
	}
	
	/**
	 * Draws the circle and the state buttons for states 0, 1 and 2; any other value leaves them as
	 * they were but still applies the hiding rule at the end. Example: 1 gives a green circle with
	 * the tick and only Busy showing, while 2 gives the red line and only Available showing.
	 */
	private void updateStateView(int stateID)
	{
		RelativeLayout circle = (RelativeLayout) findViewById(R.id.circle);
		
		switch (stateID)
		{
			case 0:
				circle.setBackgroundResource(R.drawable.grey_border_back);
				redLine.setVisibility(View.GONE);
				tickIcon.setVisibility(View.GONE);
				busyButton.setVisibility(View.INVISIBLE);
				availableButton.setVisibility(View.VISIBLE);
				break;
			case 1:
				circle.setBackgroundResource(R.drawable.green_border_back);
				redLine.setVisibility(View.GONE);
				tickIcon.setVisibility(View.VISIBLE);
				busyButton.setVisibility(View.VISIBLE);
				availableButton.setVisibility(View.INVISIBLE);
				break;
			case 2:
				circle.setBackgroundResource(R.drawable.red_border_back);
				redLine.setVisibility(View.VISIBLE);
				tickIcon.setVisibility(View.GONE);
				busyButton.setVisibility(View.INVISIBLE);
				availableButton.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}

		// With appManejaEstados off or usaBlackbox on, the driver can't change state by hand: both
		// buttons are hidden whatever the state, and with a black box its replies set the state
		// instead.
		if (!Config.readConfigBoolean(getApplicationContext(), "appManejaEstados")
				|| Config.readConfigBoolean(getApplicationContext(), "usaBlackbox")) {
			busyButton.setVisibility(View.INVISIBLE);
			availableButton.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onBackPressed()
	{
	    // do absolutely nothing :D
	}
	
	/**
	 * Fetches the server-status figures with Volley and writes them to the two labels. Network
	 * errors and a reply without contenido leave the previous text, and every exception is
	 * swallowed, so the repeating refresh keeps running.
	 */
	public void actualizarTaxiUp()
	{
		try
		{
			String wsTaxiUpPath = "USERNAME_PLACEHOLDER&password=PASSWORD_PLACEHOLDER&token=TOKEN_PLACEHOLDER";
			// GET URL of the consultarestadoservidortaxi query, built on the configured base URI.
			String wsTaxiUpURI = Config.getServerWSTaxiUpURI() + "consultarestadoservidortaxi?username=" + wsTaxiUpPath;
			
			// One Volley queue serves every 90-second refresh, until the screen finishes.
			if (taxiUpQueue == null)
				taxiUpQueue = Volley.newRequestQueue(WaitActivity.this);
			StringRequest getRequest = new StringRequest(Request.Method.GET, wsTaxiUpURI,
			        new Response.Listener<String>()
			        {
				        @Override
				        public void onResponse(String response)
				        { 
				        	// Volley delivers responses on the main thread, so the labels can be
				        	// set here directly.
				        	parseTaxiUpResponse(response);
				        }

				        public void parseTaxiUpResponse(String response)
				        {
					        try
					        {
						        JSONObject jObject = new JSONObject(response);
						        if (jObject != null)
						        {
						        	if (jObject.has("contenido"))
						        	{
						        		// Both values are read with toString, so numbers or text
						        		// from the server are shown exactly as they arrive; a
						        		// missing key throws JSONException and the labels stay
						        		// unchanged.
						        		String estadoServidor = jObject.getJSONObject("contenido").get("estadoServidor").toString();
						        		String cantidad = jObject.getJSONObject("contenido").get("cantidad").toString();
												
						        		taxiUpDemandView.setText("Demanda Tres Cruces: " + estadoServidor);
						        		taxiUpStatusView.setText("Taxis en fila: " + cantidad);
						        	}					        	
						        }
					        }
					        catch (JSONException e)
					        {
						        e.printStackTrace();
					        }
				        }
			        }, new Response.ErrorListener()
			        {
				        // Errors are ignored; the next scheduled refresh tries again.
				        @Override
				        public void onErrorResponse(VolleyError error)
				        {
				        }
			        });

			taxiUpQueue.add(getRequest);
		}
		catch (Exception e)
		{
			
		}
	}

	/**
	 * Called both by the location broadcast and by locationReportRunnable; a null location, as
	 * before the first report, is ignored.
	 */
	public void reportarLocation(Location location)
	{
		if (location != null)
		{
			Time currentTime = new Time();
			currentTime.setToNow();

			long currentTimeMillis = currentTime.toMillis(false);
			long lastReportTimeMillis = lastReportTime.toMillis(false);

			// Check if current position is far enough from last reported position,
			// or if enough time has passed since the last report.
			if (lastLocation == null
			        || lastLocation.distanceTo(location) > Config.cfg_intervaloWaitReportarPosicionMetros
			        || currentTimeMillis - lastReportTimeMillis > Config.cfg_intervaloWaitReportarPosicionMilisegundosTimer)
			{
				// Example: with a metre threshold of 100, a fix 120 m from the last sent one is
				// reported at once, while one 30 m away waits until the time since the last
				// accepted report passes the millisecond threshold. lastLocation moves before the
				// request is sent, so later fixes are measured from here even if the server
				// rejects this report.
				this.lastLocation = location;
				// Schedules a timed re-report of this same location 5 minutes later, so a parked
				// taxi still gets reported.
				this.locationHandler.postDelayed(this.locationReportRunnable, 1000 * 60 * 5);

				String latitude = String.valueOf(lastLocation.getLatitude());
				String longitude = String.valueOf(lastLocation.getLongitude());

				String wsTaxiURI = Config.getServerWSTaxiURI() + "reportarPosicion/" + taxiId + "?lat=" + latitude + "&long=" + longitude;

				new HttpRequest(this.driverUser, this.driverPassword, 1)
				{
					@Override
					public void onResponse(WSRespuestaJson response)
					{
						if (response != null)
						{
							if (response.getCodigo() == 1)
							{
								// Only a codigo 1 reply counts as a report. It updates the time
								// and label and restarts the 20-minute inactivity countdown, so
								// while accepted reports keep coming the inactivity prompt never
								// opens.
								lastReportTime.setToNow();
								lastReportLabel.setText(getString(R.string.ultimo_reporte) + ": "
								        + lastReportTime.format("%d/%m %H:%M:%S"));
								
								inactivityTimer.cancel();
								inactivityTimer.start();
							}
						}
					}
				}.execute(wsTaxiURI);
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		if (this.inactivityTimer != null)
		{
			this.inactivityTimer.cancel();
		}

		if (this.serviceHandler != null)
		{
			this.serviceHandler.removeCallbacks(this.serviceResetRunnable);
		}

		if (this.inactivityDialog != null)
		{
			this.inactivityDialog.cancel();
		}

		LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);

		// The inactivity timer, the service reset, the dialog and the location receiver are stopped
		// on every destroy. Black-box polling, the Taxi Up refresh, the location runnable and the
		// black-box connection are torn down only when the activity is finishing.
		if (isFinishing())
		{
			if (this.blackboxPollTimer != null)
			{
				this.blackboxPollTimer.cancel();
			}
			
			if (this.taxiUpHandler != null)
			{
				this.taxiUpHandler.removeCallbacks(this.updateTaxiUpRunnable);
			}

			if (this.taxiUpQueue != null)
			{
				this.taxiUpQueue.stop();
			}
			
			if (this.locationHandler != null)
			{
				this.locationHandler.removeCallbacks(this.locationReportRunnable);
			}			

			
			setResult(Activity.RESULT_OK);
			
			if (blackbox != null)
			{
				try
				{
					blackbox.disconnect();
					blackbox = null;
				}
				catch (CommunicationException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		super.onDestroy();
	}
	
	
	/**
     * Public methods
     */
    private static String lastBlackboxState = "";
    /**
     * Returns the last distinct hex reply from the black box; the field is static, so its value
     * outlives a single instance of this screen.
     */
    public static String getUltimoEstadoBlackBox()
    {
        return lastBlackboxState;
    }
	
    private DialogUtils blackboxDialogUtils;
	private ProgressDialog connectingDialog;
	private Timer blackboxPollTimer;
	/**
	 * Set to true once connect succeeds on the UI thread. The poll task sends only while it is
	 * true, and onConnectFinished offers logout while it is false.
	 */
	private boolean blackboxConnected = false;
	
    /**
     * Created once by connectBlackbox and set back to null by onDestroy after disconnecting;
     * sendBlackboxCommand checks it for null.
     */
    private BlackboxCommunication blackbox;
    
    /**
     * Connects to the black box, if it is used, and polls it every 5 seconds.
     */
    protected void connectionBlackBox()
    {
    	// Without usaBlackbox, nothing connects, no poll timer is created and blackbox stays null.
    	if (Config.readConfigBoolean(getApplicationContext(), "usaBlackbox"))
    	{
			this.blackboxDialogUtils = new DialogUtils(this);
			// The progress dialog stays up until onConnectFinished dismisses it.
			this.connectingDialog = this.blackboxDialogUtils.showProgressDialog(getString(R.string.conectando_blackbox));
			this.connectingDialog.show();
			
			new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... params)
				{
					return connectBlackbox(params);
				}

				@Override
				protected void onPostExecute(Void result)
				{
					onConnectFinished(result);
				}
				
				protected Void connectBlackbox(Void... params)
				{
					// When blackbox already exists, nothing is created and no connect is queued.
					if (blackbox == null)
					{
						blackbox = new BlackboxCommunication(WaitActivity.this, blackboxListener, "TEKNOS314");
						// The creation time counts as a send, so the listener's 5-second check has
						// a starting point before the first poll.
						lastBlackboxSendTime.setToNow();
						
						// connect runs on the UI thread, queued from the background thread, rather
						// than inside doInBackground.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									blackbox.connect();
									blackboxConnected = true;

									// The poll timer is created only once. Its TimerTask runs on a
									// timer thread and hops back to the UI thread before sending,
									// first after 5 s and then every 5 s.
									if (blackboxPollTimer == null)
									{
										blackboxPollTimer = new Timer();
										blackboxPollTimer.schedule(new TimerTask() 
										{
									        @Override
									        public void run()
									        {
									            runOnUiThread(new Runnable()
									            {
									                @Override
									                public void run()
									                {
									                    if (blackboxConnected)
									                    {
									                        sendBlackboxCommand("01");
									                    }
									                }
									            });
									        }
									    }, 5000, 5000);
									}
								}
								catch (CommunicationException e)
								{
									// A failed connect leaves blackboxConnected false, so the poll
									// timer is not created and no command is sent.
									Log.e(logTag, "Code Error: " + e.getCode().name());
								}
								catch (Exception ex)
								{
									Log.e(logTag, "Error connectionBlackBox: " + ex.toString());
								}
							}
						});
					}
					
					return null;
				}
				
				protected void onConnectFinished(Void result)
				{
					super.onPostExecute(result);
					
					connectingDialog.dismiss();
					
					// When the connection flag is still false here, the driver is shown an
					// attention dialog whose button logs out.
					if (!blackboxConnected)
					{
						blackboxDialogUtils.showAttentionDialog(getString(R.string.cierra_sesion), getString(R.string.mensaje_timeout_blackbox), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								btnCerrarSesion_Click(null);
							}
						});
					}
				}
			}.execute();
    	}
    }
	
	/**
	 * Acts only on a reply whose hex form differs from the previous one, so a steady "01" answer
	 * to each 5-second poll calls setTaxiState once rather than every 5 seconds.
	 */
	private BlackboxListener blackboxListener = new BlackboxListener()
	{
	    @Override
	    public void onResponseReceived(byte[] data)
	    {
	    	String hexState = StringUtil.toHexString(data);

	    	if (!lastBlackboxState.equals(hexState))
	    	{
		    	lastBlackboxState = hexState;
		    	
		    	// "01" maps to state 1 and "00" to state 2 through setTaxiState, which drops the
		    	// change if a state request is already pending.
		    	if (hexState.equals("01"))
	            {
	            	// disponible
	            	setSupportProgressBarIndeterminateVisibility(true);
	                setTaxiState(1);
	            }
	            else if (hexState.equals("00"))
	            {
	            	// ocupado
	            	setSupportProgressBarIndeterminateVisibility(true);
	                setTaxiState(2);
	            }
	            else
	            {
	            	// nada
	            	Toast.makeText(getApplicationContext(), "BlackBox sin respuesta", Toast.LENGTH_SHORT).show();
	            	
	            	// verifico si es hora de desconectar
	            	Time currentTime = new Time();
	        		currentTime.setToNow();
	        		
	        		// Example: a send 7000 ms before this reply gives 7 s, which is over 5, so
	        		// polling stops and the logout prompt appears; a reply 3000 ms after the send
	        		// only shows the toast.
	        		long elapsedTime = currentTime.toMillis(true) - lastBlackboxSendTime.toMillis(true);
	        		long seconds = TimeUnit.MILLISECONDS.toSeconds(elapsedTime);
	        		
	        		if (seconds > 5)
	        		{
	        			// Cancelling stops all further polls; blackboxPollTimer is not set back to
	        			// null, so connectBlackbox never creates a new one.
	        			blackboxPollTimer.cancel();
	        			
	        			new DialogUtils(WaitActivity.this).showAttentionDialog(getString(R.string.cierra_sesion), getString(R.string.mensaje_timeout2_blackbox), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								btnCerrarSesion_Click(null);
							}
						});
	        		}
	            }
		    }
	    }

	    @Override
	    public void onLogOutput(String msg)
	    {
	        super.onLogOutput(msg);
	    }
	};

	/**
	 * Converts a hex string such as "01" to bytes, writes them to the box and stamps
	 * lastBlackboxSendTime only after a successful send. A missing connection becomes
	 * COMMUNICATION_NOT_INITIALIZED and, like any other failure, is only logged.
	 */
	private void sendBlackboxCommand(String commandString)
	{
		byte[] command = StringUtil.hexStringToBytes(commandString);
		
		try
		{
			if (blackbox != null)
			{
				blackbox.send(command);
				this.lastBlackboxSendTime.setToNow();
			}
			else
			{
				throw new CommunicationException(ErrorCode.COMMUNICATION_NOT_INITIALIZED);
			}
		}
		catch (CommunicationException e)
		{
			Log.e(logTag, "Error sendCommand: " + e.toString());
		}
		catch (Exception ex)
		{
			Log.e(logTag, "Error sendCommand e: " + ex.getMessage().toString());
		}
	}

	private void checkPlayServicesAndNetwork()
	{
		// Without Play services only a toast is shown, and the network and location steps are
		// skipped for this resume.
		if (isPlayServicesAvailable())
		{
            checkNetworkConnection(null);
		}
		else
		{
            Toast.makeText(getApplicationContext(),"No se encuontr\u00f3 Google Play Services, debe instalarlo.",Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display the error dialog provided by Google Play Services.
	 */
	private boolean isPlayServicesAvailable()
	{
		boolean result = false;

	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode == ConnectionResult.SUCCESS)
		{
	    	result = true;
	    }
	    else
	    {
	        // The error dialog from Play services is shown with request code 0, and the method
	        // still returns false.
	        GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0).show();
	    }

		return result;
	}

	/**
	 * Verify that there is internet connectivity
	 */
    private Boolean checkNetworkConnection(DialogInterface dialog){
        ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean success;
        if (networkInfo != null && networkInfo.isConnected()) {
            // make sure to start the service
            if (dialog != null) {
                dialog.dismiss();
            }

            if (hasLocationPermission()) {
                startLocationService();
            } else {
                requestLocationPermission();
            }

            success = true;
        }else {
            showNoInternetDialog();
            success = false;
        }

        return success;
    }

	private boolean hasLocationPermission() {
		int fine = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		int coarse = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

		// Both fine and coarse location must be granted; if either one is missing, both are
		// requested again.
		return fine == PackageManager.PERMISSION_GRANTED && coarse == PackageManager.PERMISSION_GRANTED;
	}

	private boolean hasStoragePermission() {
		return ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	private void requestStoragePermission() {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Provide an additional rationale to the user. This would happen if the user denied the
			// request previously, but didn't check the "Don't ask again" checkbox.
			Log.i("Setup", "Displaying permission rationale to provide additional context.");
			showPermissionSnackbar(R.string.permission_rationale2, android.R.string.ok,
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Request write permission.
							ActivityCompat.requestPermissions(WaitActivity.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									storagePermissionRequestCode);
						}
					});

		} else {
			Log.i("Setup", "Requesting permission");
			// Request permission. The result will be received in onRequestPermissionResult().
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					storagePermissionRequestCode);
		}
	}
	
	/**
	 * Starts the location service if not already started.
	 */
    private void startLocationService() {
	    if (!locationServiceStarted) {
            Intent intent = new Intent(this, LocationMonitoringService.class);
            startService(intent);

            locationServiceStarted = true;
	    }
	}
	
	private void requestLocationPermission()
	{
		boolean shouldProvideRationaleFine = ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_FINE_LOCATION);
		boolean shouldProvideRationaleCoarese = ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.ACCESS_COARSE_LOCATION);


		// The rationale snackbar is shown when the system says either permission needs one, and
		// its OK action requests both.
		if (shouldProvideRationaleFine || shouldProvideRationaleCoarese)
		{
			Log.i(logTag, "Displaying permission rationale to provide additional context.");
			showPermissionSnackbar(R.string.permission_rationale, android.R.string.ok,
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Request permission
							ActivityCompat.requestPermissions(WaitActivity.this,
									new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
											Manifest.permission.ACCESS_COARSE_LOCATION},
									locationPermissionRequestCode);
						}
					});
		}
		else
		{
			Log.i(logTag, "Requesting permission");
			// Request permission. The callback is received in onRequestPermissionResult.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.ACCESS_COARSE_LOCATION},
					locationPermissionRequestCode);
		}
	}	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		Log.i(logTag, "onRequestPermissionResult");

		// Both request codes are handled the same way, and only grantResults[0] is checked. A
		// grant for either code starts the location service once location is allowed.
		if (requestCode == locationPermissionRequestCode || requestCode == storagePermissionRequestCode) {
			if (grantResults.length <= 0)
			{
				// If user interaction was interrupted, the permission request is cancelled and you
				// receive empty arrays.
				Log.i(logTag, "User interaction was cancelled.");
			}
			else if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Permission granted.
				Log.i(logTag, "Permission granted, updates requested, starting location updates");
				// hasLocationPermission is rechecked because grantResults[0] may be the storage
				// grant, or only the first of the two location permissions.
				if (hasLocationPermission())
					startLocationService();
			}
			else
			{
				// Permission denied: notify the user via a SnackBar that offers to open the
				// App settings screen.
				showPermissionSnackbar(R.string.mensaje_permiso_denegado, R.string.action_settings,
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Build intent that displays the App settings screen.
								Intent intent = new Intent();
								intent.setAction(
										Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.fromParts("package",
										"info.mivetro.taxi", null);
								intent.setData(uri);
								// Opens this app's details page in system settings, where the
								// driver can grant the denied permission.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						});
			}
		}
	}

	private void showPermissionSnackbar(int mainTextStringId, int actionStringId,
										View.OnClickListener listener)
	{
		// Shown over the activity's content view for LENGTH_LONG; tapping the action runs the
		// given listener.
		Snackbar.make(findViewById(android.R.id.content), getString(mainTextStringId),
				Snackbar.LENGTH_LONG)
				.setAction(getString(actionStringId), listener).show();
	}
	
	/**
	 * Shows a dialog informing the user that internet connectivity is required.
	 * There is an "Update" button.
	 */
    private void showNoInternetDialog() {
        // Each tap on Actualizar re-runs the network check; if the device is still offline, that
        // check opens a new copy of this dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("No se detect\u00f3 conexi\u00f3n a internet.");
        builder.setMessage("Aseg\u00farese de tener conexi\u00f3n a internet.");
        builder.setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // When online, checkNetworkConnection has already started the service or asked for
                // permission; startLocationService ignores repeat calls.
                if (checkNetworkConnection(dialog)) {
                    if (hasLocationPermission()) {
                        startLocationService();
                    } else if (!hasLocationPermission()) {
                        requestLocationPermission();
                    }
                }
            }
        });
        builder.create().show();
    }
	
	/*
	 * Default menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		// Inflates the wait menu; its taxi-number item gets its title in onPrepareOptionsMenu.
		inflater.inflate(R.menu.wait, menu);
		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Re-reads nroTaxi from Config each time the menu is prepared, so the item shows the
		// stored taxi number whenever the menu opens.
		MenuItem actionTrip_NroTaxi = menu.findItem(R.id.actionTrip_NroTaxi);
		String nroTaxi = Config.readConfigString(getApplicationContext(), "nroTaxi");
		actionTrip_NroTaxi.setTitle(nroTaxi);

		return super.onPrepareOptionsMenu(menu);
	}
}
