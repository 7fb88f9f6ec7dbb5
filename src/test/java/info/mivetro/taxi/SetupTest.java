/*
 * Checks the launcher's routing and the taxi registration screen. Routing is steered by writing
 * the setuped and loggedIn flags through Config before each MainActivity start. Registration holds
 * the screen's AsyncTasks in a list so that a tap can land before the companies load. It then
 * releases them and tries an empty number, a wrong install code and finally the code for the
 * selected company, checking what is stored locally and on the server.
 */
package info.mivetro.taxi;

import static info.mivetro.taxi.AppHost.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import info.mivetro.taxi.config.Config;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    /** Job 1: the launcher routes by what is stored. */
    @Test
    public void launcherRoutesBySetupAndLogin() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // With nothing stored, the first start goes to setup.
        assertEquals(SetupActivity.class.getName(), nextStarted().getComponent().getClassName());

        Config.writeConfigBoolean(app, "setuped", true);
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        open(LoginActivity.class);
        // open consumes and builds LoginActivity; the null shows that the login screen starts
        // nothing while logged out.
        assertNull(nextStarted());

        Config.writeConfigBoolean(app, "loggedIn", true);
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        open(LoginActivity.class);
        // When logged in, the login screen forwards on to WaitActivity.
        assertEquals(WaitActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Job 2: the companies load, an empty number is refused, a registration stores the taxi. */
    @Test
    public void registersTheTaxi() {
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask submitted from here on is held in the list rather than run, so the
        // companies stay unloaded.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        SetupActivity setup = open(SetupActivity.class);
        // A tap before the companies load does nothing.
        setup.setupBtnGuardar_Click(null);
        // The executor is restored before the held tasks run, so any task they start runs
        // normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        Spinner companies = (Spinner) setup.findViewById(R.id.spinner1);
        waitFor(() -> companies.getAdapter() != null);
        // The server offers three companies.
        assertEquals(3, companies.getAdapter().getCount());

        setup.setupBtnGuardar_Click(null);
        // An empty taxi number is refused with the required-field error.
        assertEquals(setup.getString(R.string.campo_obligatorio), ((EditText) setup.findViewById(R.id.setupTxtNroTaxi)).getError().toString());

        type(setup, R.id.setupTxtNroTaxi, "1001/B");
        type(setup, R.id.setupTxtCodigoInstalacion, "0000");
        companies.setSelection(0);
        setup.setupBtnGuardar_Click(null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The wrong install code "0000" brings up a dialog and leaves setuped false.
        assertFalse(Config.readConfigBoolean(app, "setuped"));

        String company = (String) companies.getSelectedItem();
        // The code is chosen by the selected item's name rather than by position, so the test does
        // not depend on the server's company order.
        type(setup, R.id.setupTxtCodigoInstalacion, company.equals("Taxi Centro") ? "1234" : company.equals("Radio Taxi Sur") ? "5678" : "9012");
        setup.setupBtnGuardar_Click(null);
        open(LoginActivity.class);
        assertTrue(Config.readConfigBoolean(app, "setuped"));
        assertEquals("1001/B", Config.readConfigString(app, "nroTaxi"));
        assertEquals("356938035643809", Config.readConfigString(app, "iddevice"));
        // The server records the device id that AppHost.setUp gave the TelephonyManager.
        assertEquals(server().findTaxi(Config.readConfigString(app, "empresa"), "1001/B").getDispositivo(), "356938035643809");
    }
}
