/*
 * Shows the text passed in the intent's "MENSAJE" extra in a scrollable label; the extras must be
 * present, because getExtras() is used without a check.
 */
package info.mivetro.taxi;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

public class AlertActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert);

		String mensaje = this.getIntent().getExtras().getString("MENSAJE");

		TextView lblMensaje = (TextView) findViewById(R.id.alert_message);
		lblMensaje.setMovementMethod(new ScrollingMovementMethod());

		lblMensaje.setText(mensaje);
	}
}
