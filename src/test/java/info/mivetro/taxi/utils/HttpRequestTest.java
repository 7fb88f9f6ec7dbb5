/*
 * Checks HttpRequest against the server that AppHost.setUp() prepares before each test. Each
 * request goes through get(), which sends the URL and blocks until onResponse has filled the
 * shared one-element arrays, then the test reads the answer or the server's stored taxi.
 */
package info.mivetro.taxi.utils;

import static info.mivetro.taxi.AppHost.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import info.mivetro.taxi.AppHost;
import info.mivetro.taxi.config.Config;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    /**
     * One-element arrays let the anonymous HttpRequest subclass write its answer back into these
     * final fields.
     */
    private final WSRespuestaJson[] answer = new WSRespuestaJson[1];
    private final boolean[] answered = new boolean[1];

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    private void get(String url) {
        // Cleared before each call, or waitFor would return at once on the flag left by the
        // previous request.
        answered[0] = false;
        new HttpRequest("YOUR_HTTP_USER", "YOUR_HTTP_PASSWORD", 2) {
            @Override
            public void onResponse(WSRespuestaJson response) {
                answer[0] = response;
                answered[0] = true;
            }
        }.execute(url);
        // The answer comes only through onResponse, so the test waits until that callback has set
        // the flag.
        waitFor(() -> answered[0]);
    }

    /** Values appended raw, like an encoded track, reach the server intact; a failed call answers null. */
    @Test
    public void sendsRawValuesAndAnswersNullOnFailure() {
        // Mixes characters that URL syntax treats specially (space, %, #, |, braces, backslash)
        // with a non-ASCII letter, and the check below needs the stored celular to equal it
        // exactly.
        String raw = "+598 \\|{`^[]}%ñ#";
        get(Config.getServerWSTaxiURI() + "registrarTaxi/4242?celular=" + raw + "&numeroDispositivo=d&codigoInstalacion=1234&empresa=1");
        assertEquals(1, answer[0].getCodigo());
        assertEquals(raw, server().findTaxi("1", "4242").getCelular());

        get(Config.getServerWSTaxiURI() + "noExiste");
        assertNull(answer[0]);
        get("http://localhost:1/wstaxi/registrarTaxi/1");
        assertNull(answer[0]);
    }
}
