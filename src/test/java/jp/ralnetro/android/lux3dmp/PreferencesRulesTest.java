/*
 * Tests Preferences and LUX3DMP against the SharedPreferences file named pref: how the stored id
 * value sets the menu mode, and which in-app purchase results write the cwad entry.
 */
package jp.ralnetro.android.lux3dmp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import lux3dmp.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PreferencesRulesTest {

    /**
     * commit writes synchronously, so the next read through Preferences sees the value.
     */
    static void store(Context context, String key, int value) {
        context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    /**
     * Reads cwad with -1 as the value when it is absent, so -1 means nothing was recorded.
     */
    static int cwad(Context context) {
        return context.getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("cwad", -1);
    }

    @Test
    public void menuModeIsRightUntilLeftIsChosen() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).create().get();
        Preferences preferences = new Preferences(activity);
        // With no id stored, the mode is 1.
        assertEquals(1, preferences.getPreferencesMenuMode());
        // Stored 0 gives 0, 1 gives 1, and 5 gives 0, the same as 0.
        int[] expected = { 0, 1, 0 };
        int[] stored = { 0, 1, 5 };
        for (int i = 0; i < stored.length; i++) {
            store(activity, "id", stored[i]);
            assertEquals(expected[i], preferences.getPreferencesMenuMode());
        }
    }

    @Test
    public void onlyAStoreAnswerWithAPurchaseStateIsRecorded() {
        PhoneHost.install();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("jp.ralnetro.android.lux3dmp");
        LUX3DMP activity = Robolectric.buildActivity(LUX3DMP.class, launcher).create().get();
        String unpaid = "{\"purchaseState\":1}";
        // None of these five is recorded: a cancelled result, request code 2001, no purchase data,
        // data that is not JSON, and JSON without purchaseState.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("INAPP_PURCHASE_DATA", unpaid));
        activity.onActivityResult(2001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", unpaid));
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent());
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{"));
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", "{}"));
        assertEquals(-1, cwad(activity));
        // Request 1001, RESULT_OK and a purchaseState key together store cwad as 0.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", unpaid));
        assertEquals(0, cwad(activity));
    }
}
