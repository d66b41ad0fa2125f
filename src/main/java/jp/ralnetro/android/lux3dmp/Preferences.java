/*
 * Builds the preference panel that LUX3DMP shows in place of its engine view, and runs the ad-free
 * in-app purchase through the billing service. bindServices must have connected before the
 * purchase button works, because getSkuDetailsStatus and excutePurchase use mService directly. The
 * left/right menu choice is stored under "id", and the ad-free flag is read from "cwad", both in
 * the "pref" file. A purchase either calls LUX3DMP.disableAdButton when the item is already owned,
 * or launches the buy flow with request code 1001, whose result LUX3DMP.onActivityResult handles.
 */
package jp.ralnetro.android.lux3dmp;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import jp.ralnetro.android.sharemedialibrary.ShareExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the preference view and handles the ad-free in-app purchase.
 */
public class Preferences  {
    final String LOGCAT = Preferences.class.getSimpleName();

    /**
     * Values stored under "id" for the chosen menu side.
     */
    class PreferencesMenuModeConstant {
        static final int LEFT_MODE = 0;
        static final int RIGHT_MODE = 1;
    };

    class PurchasedStatusConstant {
        /**
         * Matches the purchaseState text that LUX3DMP.onActivityResult treats as a completed
         * purchase.
         */
        static final String SUCCESS = "0";
        static final String CANCELED = "1";
    };

    FragmentActivity activity;
    /**
     * Set when the billing connection arrives and cleared on disconnect; it is null before that.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * The single product id that is queried and bought.
     */
    static final String mysku = "addonfree";

    public Preferences(FragmentActivity activity) {
        this.activity = activity;
    }

    public void bindServices() {

        // The connection only records or clears mService; BIND_AUTO_CREATE asks the system to
        // create the billing service if it is not running.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
            }
        };

        activity.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND"), mServiceConn, Context.BIND_AUTO_CREATE);

    }

    void unbindServices() {
        // Unbinds only when bindServices ran, since mServiceConn is set only there.
        if (mServiceConn != null) {
            activity.unbindService(mServiceConn);
        }
    }

    public int getPreferencesMenuMode() {
        Log.d(LOGCAT, "getPreferencesMenuMode");
        SharedPreferences prefs = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
        // Example: a missing key gives -1, and -1 or 1 returns RIGHT_MODE; a stored 0, or any
        // other value, returns LEFT_MODE.
        int id = prefs.getInt("id", -1);

        if (id == PreferencesMenuModeConstant.RIGHT_MODE || id == -1) {
            return PreferencesMenuModeConstant.RIGHT_MODE;
        }
        return PreferencesMenuModeConstant.LEFT_MODE;

    }

    public View getPreferenceView() {
        Log.d(LOGCAT, "onCreateView");
        LayoutInflater factory = LayoutInflater.from(activity);
        // Inflated without a parent; LUX3DMP.openPreference attaches it to rootFrame later.
        final View preferencesView = factory.inflate(R.layout.preferences, null);

        Button addOnFree = (Button) preferencesView.findViewById(R.id.addOnFree);

        // get preference valuable.
        SharedPreferences prefs = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
        int id = prefs.getInt("cwad", -1);

        // The purchase button stays enabled unless the stored ad-free flag is exactly 1.
        if (id == 1) {
            addOnFree.setEnabled(false);
        } else {
            addOnFree.setEnabled(true);
        }

        addOnFree.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // new Handler() binds to the calling thread's looper, so the billing query runs on
                // the main thread after the click has been dispatched.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getSkuDetailsStatus();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (SendIntentException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        });

        RadioGroup radioGroup = (RadioGroup) preferencesView.findViewById(R.id.radioGroupMenu);

        // check Last checked radio button
        int menuPreferences = this.getPreferencesMenuMode();

        if (menuPreferences == PreferencesMenuModeConstant.LEFT_MODE) {
            radioGroup.check(R.id.radioLeft);
        } else {
            radioGroup.check(R.id.radioRight);
        }

        radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton radioLeft = (RadioButton) preferencesView.findViewById(R.id.radioLeft);

                SharedPreferences prefs = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                // Reads radioLeft's state rather than checkedId; any state other than left checked
                // is saved as RIGHT_MODE.
                if (radioLeft.isChecked()) {
                    /* Left */
                    editor.putInt("id", PreferencesMenuModeConstant.LEFT_MODE);
                    editor.commit();
                } else {
                    /* Right */
                    editor.putInt("id", PreferencesMenuModeConstant.RIGHT_MODE);
                    editor.commit();
                }
            }
        });

        Button shareButton = (Button) preferencesView.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String shareSubject = "" + activity.getString(R.string.share_subject);
                        // The shared text is the message, two line separators, and then the URL.
                        String shareText = activity.getString(R.string.share_message) + System.getProperty("line.separator") + System.getProperty("line.separator") + activity.getString(R.string.share_url);

                        ShareExecutor shareExecutor = new ShareExecutor(activity);
                        Intent intent = ShareExecutor.getShareIntentForPreferences(shareSubject, shareText);
                        shareExecutor.doShareIntent(intent, ShareExecutor.Network.USER_SELECT);
                    }
                });
            }
        });

        Button aboutUS = (Button) preferencesView.findViewById(R.id.aboutUS);
        aboutUS.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(activity, AboutUS.class);
                        activity.startActivity(i);
                    }
                });
            }
        });

        return preferencesView;
    }

    /**
     * Asks billing API version 3 for the in-app details of mysku. RESPONSE_CODE 0 is the API's
     * success code; on any other code, nothing happens.
     */
    final void getSkuDetailsStatus() throws RemoteException, JSONException, IntentSender.SendIntentException {
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(mysku);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        Bundle skuDetails = mService.getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);

        int response = skuDetails.getInt("RESPONSE_CODE");
        if (response == 0) {

            /* look for our product in the returned details. */
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

            // A purchase is started for each returned entry whose productId equals mysku.
            for (String thisResponse : responseList) {
                JSONObject object = new JSONObject(thisResponse);
                String sku = object.getString("productId");
                if (sku.equals(mysku)) {
                    excutePurchase();
                }
            }
        }

    }

    /**
     * Requests a buy intent for mysku. Response 7 is the API's item-already-owned code, so the ad
     * is turned off directly.
     */
    private final void excutePurchase() throws IntentSender.SendIntentException, RemoteException {
        Log.d(LOGCAT, "executePurchase");

        Bundle bundle = mService.getBuyIntent(3, activity.getPackageName(), mysku, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");

        int response = bundle.getInt("RESPONSE_CODE");
        if (response == 7) {
            /* already buy */
            ((LUX3DMP) activity).disableAdButton();
        } else {
            /* launch the purchase flow */
            PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
            // Request code 1001 is the value LUX3DMP.onActivityResult checks; an empty fill-in
            // intent and zero flags are passed.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
        }

    }

}
