/*
 * Host part (Robolectric stands in for the phone): Android let apps bind services with implicit
 * intents below API 21, as LUX3DMP binds the store's billing service; Robolectric refuses them at
 * any target, so this lets them through.
 */
package lux3dmp.host;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {
    @Override
    @Implementation
    protected void validateServiceIntent(Intent service) {
    }
}
