/*
 * Host part (Robolectric stands in for the phone): what the phone provides to a running LUX3DMP,
 * its media store with the sample library, MusicSystemService for the app's bind, and the store's
 * billing service for the billing intent.
 */
package lux3dmp.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.providers.media.MediaProvider;
import com.android.vending.billing.InAppBillingStore;

import jp.ralnetro.android.lib.MusicSystemService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

public class PhoneHost {
    public static final Intent BILLING = new Intent("com.android.vending.billing.InAppBillingService.BIND");

    /** Sets up the phone and answers the music service that LUX3DMP will be bound to. */
    public static MusicSystemService install() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        SampleLibrary.insert(app.getContentResolver());
        MusicSystemService service = Robolectric.setupService(MusicSystemService.class);
        ShadowApplication phone = shadowOf(app);
        phone.setComponentNameAndServiceForBindService(new ComponentName(app, MusicSystemService.class),
                service.onBind(new Intent(app, MusicSystemService.class)));
        phone.setComponentNameAndServiceForBindServiceForIntent(BILLING,
                new ComponentName("com.android.vending", InAppBillingStore.class.getName()), new InAppBillingStore(app));
        return service;
    }
}
