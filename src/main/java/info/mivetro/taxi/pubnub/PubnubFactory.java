package info.mivetro.taxi.pubnub;

import android.content.Context;

import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;

import info.mivetro.taxi.config.Config;

/**
 * The app's one PubNub client, built from the keys that the login stored; a login with other keys
 * gets a new one.
 */
public class PubnubFactory {
    private static PubNub pubnub;
    private static String keys;

    public static synchronized PubNub getPubnub(Context context) {
        String subscribeKey = Config.readConfigString(context, "pubnubSubscribeKey");
        String publishKey = Config.readConfigString(context, "pubnubPublishKey");
        if (pubnub == null || !(subscribeKey + "/" + publishKey).equals(keys)) {
            PNConfiguration configuration = new PNConfiguration();
            configuration.setSubscribeKey(subscribeKey);
            configuration.setPublishKey(publishKey);
            configuration.setOrigin(Config.PUBNUB_ORIGIN);
            configuration.setSecure(false);
            pubnub = new PubNub(configuration);
            keys = subscribeKey + "/" + publishKey;
        }
        return pubnub;
    }
}
