package info.mivetro.taxi;

import static info.mivetro.taxi.AppHost.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import info.mivetro.taxi.config.Config;
import info.mivetro.taxi.service.VETService;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    /** Job 10: an ASK on the taxi's wait channel opens the offer with every field. */
    @Test
    public void askOpensTheOffer() {
        logIn();
        waitFor(() -> service(VETService.class) != null);
        String idTaxi = Config.readConfigString(app, "idTaxi");
        String uuid = requestTrip(idTaxi, "&viajeConFichas=3&costo=250");
        Intent[] offer = new Intent[1];
        waitFor(() -> (offer[0] = nextStarted()) != null && offer[0].getComponent().getClassName().equals(ConfirmTripActivity.class.getName()));
        assertEquals(uuid, offer[0].getStringExtra("UUID"));
        assertEquals(3, offer[0].getIntExtra("viajeConFichas", 0));
    }
}
