/*
 * A Robolectric shadow of GooglePlayServicesUtil whose availability check returns SUCCESS for any
 * context, so code that checks Play Services goes on as if they were present.
 */
package info.mivetro.taxi;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's Play Services: installed and up to date.
 */
@Implements(GooglePlayServicesUtil.class)
public class PlayServicesHost {
    @Implementation
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
