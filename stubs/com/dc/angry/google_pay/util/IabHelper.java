// Stand-in for the Play in-app billing helper. It answers unpaid: setup succeeds, queries find no
// purchase and no SKU details, consuming fails (item not owned). A purchase flow opens the purchase
// screen for a result; its result ends the flow as canceled by the user (-1005) or, when the store
// sells nothing, as billing unavailable (3). All answers come from sStore, which only test code may
// replace.
package com.dc.angry.google_pay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public interface Store {
        List<Purchase> getPurchases();

        ArrayList<String> getSkuDetails(ArrayList<String> skus);

        Purchase buy(String sku, String developerPayload);

        boolean consume(Purchase purchase);
    }

    public static final Store UNPAID_STORE = new Store() {
        @Override
        public List<Purchase> getPurchases() {
            return Collections.emptyList();
        }

        @Override
        public ArrayList<String> getSkuDetails(ArrayList<String> skus) {
            return new ArrayList<>();
        }

        @Override
        public Purchase buy(String sku, String developerPayload) {
            return null;
        }

        @Override
        public boolean consume(Purchase purchase) {
            return false;
        }
    };

    public static volatile Store sStore = UNPAID_STORE;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    volatile boolean mAsyncInProgress;
    private String mAsyncOperation = "";
    private boolean mSetupDone;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private int mRequestCode;
    private String mPurchasingSku;
    private String mDeveloperPayload;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The body is empty in this stub, so the context and key are ignored. The Play billing sample
     * helper keeps them to bind the billing service and check purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * Reports success at once on the caller's thread, unlike the sample helper, which binds the
     * billing service and reports once it connects.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        mSetupDone = true;
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public boolean returnSetupDone() {
        return mSetupDone;
    }

    /**
     * querySkuDetails is ignored here, while the sample helper also fetches SKU details into the
     * inventory when it is true.
     */
    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        flagStartAsync("refresh inventory");
        new Thread(() -> {
            Inventory inventory = new Inventory();
            for (Purchase purchase : sStore.getPurchases()) {
                inventory.addPurchase(purchase);
            }
            flagEndAsync();
            mHandler.post(() -> listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory));
        }).start();
    }

    public ArrayList<String> queryAllSkuDetails(ArrayList<String> skus) {
        return sStore.getSkuDetails(skus);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        flagStartAsync("consume");
        new Thread(() -> {
            IabResult result = sStore.consume(purchase)
                    ? new IabResult(0, "Successful consume of sku " + purchase.getSku())
                    : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku());
            flagEndAsync();
            mHandler.post(() -> listener.onConsumeFinished(purchase, result));
        }).start();
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String developerPayload) {
        flagStartAsync("launchPurchaseFlow");
        mRequestCode = requestCode;
        mPurchasingSku = sku;
        mDeveloperPayload = developerPayload;
        mPurchaseListener = listener;
        mHandler.post(() -> activity.startActivityForResult(
                new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), requestCode));
    }

    /**
     * The data intent is ignored and the purchase comes from sStore. The sample helper instead
     * reads the purchase data from the intent and verifies its signature.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();
        Purchase purchase = resultCode == Activity.RESULT_OK ? sStore.buy(mPurchasingSku, mDeveloperPayload) : null;
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled"), null);
        } else if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable"), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        }
        return true;
    }

    private synchronized void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    public synchronized void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }
}
