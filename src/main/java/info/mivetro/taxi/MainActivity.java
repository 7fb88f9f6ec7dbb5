package info.mivetro.taxi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import info.mivetro.taxi.config.Config;

/**
 * The launcher: routes to the setup of the taxi until it is registered, then to the login, which
 * goes straight on to WaitActivity when the driver is logged in.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app is open already beneath (a notification brought it back): its screens stay.
        if (isTaskRoot()) {
            boolean setuped = Config.readConfigBoolean(getApplicationContext(), "setuped");
            startActivity(new Intent(this, setuped ? LoginActivity.class : SetupActivity.class));
        }
        finish();
    }
}
