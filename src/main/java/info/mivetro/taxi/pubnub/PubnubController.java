/*
 * Static helpers over a PubNub client that the caller passes in. They publish a text
 * asynchronously, where a failed publish only reaches the log, and leave one channel or every
 * channel.
 */
package info.mivetro.taxi.pubnub;

import android.util.Log;

import com.pubnub.api.PubNub;
import com.pubnub.api.PubNubException;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;

import java.util.Arrays;
import java.util.Collections;

/**
 * Sends and unsubscribes. Every message travels as {"mensaje": text}, the form that every
 * receiver reads.
 */
public class PubnubController {

    /**
     * Returns at once; a failed publish is logged with the channel's name, and the caller never
     * learns of it.
     */
    public static void enviarMensaje(PubNub pubnub, final String canal, String texto) {
        pubnub.publish().channel(canal).message(Collections.singletonMap("mensaje", texto))
                .async(new PNCallback<PNPublishResult>() {
                    @Override
                    public void onResponse(PNPublishResult result, PNStatus status) {
                        if (status.isError()) {
                            Log.w("PubnubController", "Error al enviar a " + canal);
                        }
                    }
                });
    }

    /**
     * Unlike desubscribirTodo, a null client is an error here, raised as a PubNubException that
     * names the channel.
     */
    public static void dessubscribirCanal(PubNub pubnub, String canal) throws PubNubException {
        if (pubnub == null) {
            throw PubNubException.builder().errormsg("Sin cliente para dejar " + canal).build();
        }
        pubnub.unsubscribe().channels(Arrays.asList(canal)).execute();
    }

    /**
     * A null client is ignored, so this can run whether or not a client was ever built.
     */
    public static void desubscribirTodo(PubNub pubnub) {
        if (pubnub != null) {
            pubnub.unsubscribeAll();
        }
    }
}
