/*
 * Binds the Play billing service and runs setup, purchase, inventory query and consume calls
 * against it. The connected service reference is shared: disconnect and dispose clear it, and
 * launchPurchaseFlow reports not-ready while it is null. A purchase is split in two steps.
 * launchPurchaseFlow stores a request code and listener, and handleActivityResult later matches
 * them and hands on the parsed Purchase. Query and consume run on a new thread and post their
 * listener call to the main looper, with mAsyncInProgress true from the start until just before
 * that call.
 */
package com.jz.billingv3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.dallevel.jztopup.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API version 3, type "inapp"): setup binds the
 * service, queries and consumes run off the main thread and answer on it, and a purchase is an
 * activity result that the caller hands to {@link #handleActivityResult}. Signatures are not
 * checked here; the game's server checks them.
 */
public class IabHelper {
    // Responses from the service are 0..8; the helper's own failures are negative.
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_NOT_READY = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Indexed by response code, so the nine entries match codes 0 through 8 in order.
     */
    static final String[] RESPONSE_DESC = { "OK", "User canceled", "Service unavailable", "Billing unavailable",
            "Item unavailable", "Developer error", "Error", "Item already owned", "Item not owned" };

    Context mContext;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Set on the calling thread, cleared on the main thread and read through isAsyncing from any
     * thread, hence volatile.
     */
    volatile boolean mAsyncInProgress;
    /**
     * Request code of the purchase in flight; together with mPurchaseListener it decides whether
     * handleActivityResult claims a result.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Bound to the main looper, so each asynchronous listener call runs on the main thread
     * whatever thread started the work.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // With no service answering the bind intent, setup fails synchronously with service code 3
        // and nothing is bound; mServiceConn stays null, so dispose skips unbinding.
        if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            // The system calls this on the main thread, so when a service exists the setup result
            // arrives asynchronously.
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // Any non-zero answer becomes the result code, e.g. 3 gives a failed setup
                    // with code 3, though mService stays set.
                    int response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
                    result = response == 0 ? new IabResult(0, null)
                            : new IabResult(response, mContext.getString(R.string.billing_err_checkoutNotSurported));
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, mContext.getString(R.string.billing_err_remote));
                }
                listener.onIabSetupFinished(result);
            }

            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void dispose() {
        // Unbinds only if a bind was made; clearing the listener means a later activity result is
        // refused.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public boolean isAsyncing() {
        return mAsyncInProgress;
    }

    /**
     * Every failure before the buy screen opens is reported to the listener synchronously with a
     * null purchase; success comes later through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String payload) {
        if (mService == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_READY, mContext.getString(R.string.billing_err_not_ready)), null);
            return;
        }
        IabResult result;
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", payload);
            int response = getResponseCode(buyIntentBundle);
            if (response == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the screen starts, because the result can only arrive after the
                // start and must find them.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                mAsyncInProgress = true;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // Responses 4 and 3 get their own messages and any other non-zero code a general one,
            // but the code itself is kept, e.g. 7.
            result = new IabResult(response, mContext.getString(response == 4 ? R.string.billing_err_invalid_sku
                    : response == 3 ? R.string.billing_err_support_purchase : R.string.billing_err_purchase));
        } catch (IntentSender.SendIntentException e) {
            // The pending state was set just before the send failed, so it is undone; otherwise a
            // later result with this code would be claimed.
            mAsyncInProgress = false;
            mPurchaseListener = null;
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, mContext.getString(R.string.billing_err_start_billing_act));
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, mContext.getString(R.string.billing_err_remote));
        }
        listener.onIabPurchaseFinished(result, null);
    }

    /** Turns the result of the purchase flow started with this request code into a Purchase or a failure. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false, leaving the result to the caller, when the code differs or nothing is
        // pending; before any purchase the listener is null, so even code 0 is refused.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so a second delivery of the same result is refused and
        // the listener may start a new purchase.
        mPurchaseListener = null;
        mAsyncInProgress = false;
        Purchase purchase = null;
        IabResult result;
        // A missing intent counts as a bad response, while an intent without extras reads as 0 and
        // then fails on the missing purchase data.
        int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
        // The activity's result code is checked first: a cancel wins even if the extras carry a
        // response, and any code other than OK or cancel is an unknown response.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, mContext.getString(R.string.billing_err_user_canel_purchase));
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, mContext.getString(R.string.billing_err_unkown));
        } else if (response != 0) {
            result = new IabResult(response, mContext.getString(response == IABHELPER_BAD_RESPONSE
                    ? R.string.billing_err_bad_response : R.string.billing_err_purchase));
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // Missing data or signature is turned into the same failure as unparsable JSON:
                // IABHELPER_BAD_RESPONSE with a null purchase.
                if (purchaseData == null || signature == null) throw new JSONException("no purchase data");
                purchase = new Purchase(purchaseData, signature);
                result = new IabResult(0, null);
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, mContext.getString(R.string.billing_err_bad_response));
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener, final List<String> skus) {
        // Snapshot taken so a dispose during the query does not change the reference the worker
        // uses.
        final IInAppBillingService service = mService;
        // Set before the thread starts, so isAsyncing is already true when this method returns.
        mAsyncInProgress = true;
        new Thread(new Runnable() {
            public void run() {
                Inventory inv = new Inventory();
                IabResult result;
                try {
                    result = queryInventory(service, inv, skus);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, mContext.getString(R.string.billing_err_remote));
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, mContext.getString(R.string.billing_err_bad_response));
                }
                final IabResult res = result;
                // A failed query hands on null rather than the partly filled inventory.
                final Inventory resInv = res.isSuccess() ? inv : null;
                mHandler.post(new Runnable() {
                    public void run() {
                        // Cleared just before the listener runs, so the listener may itself start
                        // the next asynchronous call.
                        mAsyncInProgress = false;
                        listener.onQueryInventoryFinished(res, resInv);
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the worker thread. It fills inv with owned purchases page by page, then with details
     * for skus, and returns the first non-zero service code with a null message. Unparsable JSON
     * propagates as JSONException.
     */
    IabResult queryInventory(IInAppBillingService service, Inventory inv, List<String> skus)
            throws RemoteException, JSONException {
        String packageName = mContext.getPackageName();
        String continueToken = null;
        do {
            // A null token asks for the first page; each page may carry a continuation token for
            // the next.
            Bundle owned = service.getPurchases(3, packageName, "inapp", continueToken);
            int response = getResponseCode(owned);
            if (response != 0) return new IabResult(response, null);
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Data and signature lists are paired by index; purchases are keyed by sku, so a later
            // one with the same sku replaces the earlier.
            for (int i = 0; i < data.size(); i++) {
                Purchase p = new Purchase(data.get(i), signatures.get(i));
                inv.mPurchaseMap.put(p.getSku(), p);
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && continueToken.length() > 0);

        Bundle query = new Bundle();
        // Copied into an ArrayList because putStringArrayList takes that type.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(3, packageName, "inapp", query);
        int response = getResponseCode(details);
        if (response != 0) return new IabResult(response, null);
        // Details are keyed by their own productId, so a requested sku the service omits has no
        // entry.
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            SkuDetails d = new SkuDetails(json);
            inv.mSkuMap.put(d.getSku(), d);
        }
        return new IabResult(0, null);
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IInAppBillingService service = mService;
        mAsyncInProgress = true;
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    // The consume code becomes the result code unchanged with a null message, e.g.
                    // 8 when the item is not owned; the purchase token names what is consumed.
                    result = new IabResult(service.consumePurchase(3, mContext.getPackageName(), purchase.getToken()), null);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, mContext.getString(R.string.billing_err_remote));
                }
                final IabResult res = result;
                mHandler.post(new Runnable() {
                    public void run() {
                        mAsyncInProgress = false;
                        listener.onConsumeFinished(purchase, res);
                    }
                });
            }
        }).start();
    }

    /** The service gives RESPONSE_CODE as an int, sometimes as a long; a missing one means OK. */
    static int getResponseCode(Bundle b) {
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        // Example: Integer 0 or Long 7L give 0 and 7, an absent key or null bundle gives 0, and a
        // String value gives IABHELPER_BAD_RESPONSE.
        return o == null ? 0 : o instanceof Number ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
    }

    public static String getResponseDesc(int code) {
        // Example: 7 gives "Item already owned", while 9 or -1005 give "Billing error 9" or
        // "Billing error -1005".
        if (code >= 0 && code < RESPONSE_DESC.length) return RESPONSE_DESC[code];
        return "Billing error " + code;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
