/*
 * Asks the driver to confirm a panic alert. Confirming sends activarModoPanico for the stored taxi
 * id with the stored driver credentials and closes the screen at once, without waiting for the
 * reply; cancelling just closes it.
 */
package info.mivetro.taxi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import info.mivetro.taxi.config.Config;
import info.mivetro.taxi.utils.HttpRequest;
import info.mivetro.taxi.utils.WSRespuestaJson;

public class ConfirmSOSActivity extends Activity {
	/**
	 * Driver credentials, read from config in onCreate, that authenticate the panic request.
	 */
	private String userChofer;
	private String passChofer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_sos);
		
		userChofer = Config.readConfigString(getApplicationContext(), "userChofer");
		passChofer = Config.readConfigString(getApplicationContext(), "passChofer");
	}

	public void btnSOS_Confirm_Click(View view){
		String url = Config.getServerWSTaxiURI() + "activarModoPanico?idTaxi=" + Config.readConfigString(getApplicationContext(), "idTaxi");
		new HttpRequest(userChofer, passChofer){
			boolean sosSent = false;
		
			@Override
			public void onResponse(WSRespuestaJson response) {
				// The toast appears only for code 1; a null response or any other code shows
				// nothing. It uses the application context because the activity has already
				// finished by then.
				if (response!=null && response.getCodigo()==1)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.mensaje_modo_emergencia), Toast.LENGTH_LONG).show();
				}
			}	
		}.execute(url);
		
			finish();		
	}

	public void btnSOS_Cancel_Click(View view){
		finish();
	}
}
