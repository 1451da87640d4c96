/*
 * Buys the premium product or checks whether it is owned, through short-lived Play Billing
 * connections. Each request starts with connect, which ends any earlier connection, builds a new
 * client and runs the next step once setup reports OK. showDialog leads to fetching the product
 * details and launching the billing flow, and checkIfPurchased leads to fetching owned purchases.
 * Both paths end in handlePurchases, which notifies the listener on the UI thread, acknowledges
 * the purchase if needed and ends the connection. The billingClient field is the shared state: the
 * asynchronous callbacks compare their captured client with it and skip their work once that
 * connection has been replaced or ended.
 */
package valnezo.android.widget.worldshade;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

/**
 * Buys the premium upgrade (Defines.SKU) through Play Billing, or checks whether it is owned.
 * The listener hears of it only for a purchased Defines.SKU.
 */
public class Purchaser implements PurchasesUpdatedListener {
    private static final String LOG_TAG = Defines.LOG_TAG;

    private final Activity activity;
    private final PurchaseListener listener;
    /**
     * The open connection; null before connecting and once it has ended. Callbacks of any other
     * connection are ignored.
     */
    private volatile BillingClient billingClient;

    public Purchaser(Activity activity, PurchaseListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Explains the premium features; on the user's yes, buys the upgrade.
     */
    public void showDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.premium_title)
                .setMessage(R.string.premium_message)
                .setPositiveButton(R.string.buy, (dialog, which) -> connect(this::queryProductDetails))
                .setNegativeButton(R.string.cancel, (dialog, which) -> {})
                .show();
    }

    /**
     * Asks for the owned in-app purchases.
     */
    public void checkIfPurchased() {
        connect(this::queryPurchases);
    }

    /**
     * Ending the old connection first means only one client is held, and callbacks still pending
     * on the old one fail their identity check. Because this object is the builder's listener,
     * results of the purchase flow come to onPurchasesUpdated.
     */
    private void connect(Runnable onReady) {
        endConnection();
        BillingClient client = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        billingClient = client;
        // client is a local capture that each callback compares with the field; after
        // endConnection or a newer connect they differ, and the callback does nothing more.
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                Log.i(LOG_TAG, "Billing setup finished: " + result.getResponseCode());
                if (client != billingClient)
                    return;
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    onReady.run();
                else
                    billingUnavailable();
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.i(LOG_TAG, "Billing service disconnected");
                // Only a connection still in use is reported.
                if (client == billingClient)
                    billingUnavailable();
            }
        });
    }

    private void queryProductDetails() {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(Defines.SKU)
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(product))
                .build();
        // The field is read once into a local, so the query runs on this connection and its
        // callback can tell whether that connection is still current. It runs only as connect's
        // onReady, after setup reported OK.
        BillingClient client = billingClient;
        client.queryProductDetailsAsync(params, (result, detailsList) -> {
            if (client != billingClient)
                return;
            // An OK code with no details is also treated as unavailable, so the user gets the
            // toast instead of nothing.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK
                    || detailsList == null || detailsList.isEmpty()) {
                Log.w(LOG_TAG, "No product details: " + result.getResponseCode());
                billingUnavailable();
                return;
            }
            // The flow is launched on the UI thread; the connection may have ended before this
            // runs, which is why launchBillingFlow checks for null first.
            activity.runOnUiThread(() -> launchBillingFlow(detailsList.get(0)));
        });
    }

    /**
     * The outcome arrives in onPurchasesUpdated.
     */
    private void launchBillingFlow(ProductDetails details) {
        if (billingClient == null)
            return;
        BillingFlowParams.ProductDetailsParams detailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details)
                .build();
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(detailsParams))
                .build();
        BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
        int code = result.getResponseCode();
        // ALREADY_OWNED means the store already holds the product, so owned purchases are fetched
        // and handled as if bought now; any other non-OK code ends the connection with no toast.
        if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
            queryPurchases();
        else if (code != BillingClient.BillingResponseCode.OK)
            endConnection();
    }

    private void queryPurchases() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        BillingClient client = billingClient;
        // An OK result passes the list, possibly empty, to handlePurchases; any other code just
        // ends the connection, without a toast.
        client.queryPurchasesAsync(params, (result, purchases) -> {
            if (client != billingClient)
                return;
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                handlePurchases(purchases);
            else
                endConnection();
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        Log.i(LOG_TAG, "Purchases updated: " + result.getResponseCode());
        // Only null is checked here because this listener serves whichever client is current; an
        // update arriving after endConnection is dropped.
        if (billingClient == null)
            return;
        int code = result.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK)
            handlePurchases(purchases);
        else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
            queryPurchases();
        else
            endConnection();
    }

    /**
     * Only a purchased Defines.SKU counts; a pending one does not. It is acknowledged when it
     * has not been yet, and the connection ends after that.
     */
    private void handlePurchases(List<Purchase> purchases) {
        // When several purchases match, the last one in the list is kept. A purchase whose product
        // list holds the SKU together with other products also matches.
        Purchase owned = null;
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getProducts().contains(Defines.SKU)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    owned = purchase;
            }
        }
        if (owned == null) {
            endConnection();
            return;
        }
        // The listener is notified before, and regardless of, the acknowledgement's result.
        activity.runOnUiThread(listener::premiumPurchased);
        if (owned.isAcknowledged()) {
            endConnection();
        } else {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(owned.getPurchaseToken())
                    .build();
            BillingClient client = billingClient;
            // The response is only logged; the connection is ended only if it is still current, so
            // a connection opened meanwhile by another request is not torn down.
            client.acknowledgePurchase(params, result -> {
                Log.i(LOG_TAG, "Purchase acknowledged: " + result.getResponseCode());
                if (client == billingClient)
                    endConnection();
            });
        }
    }

    /**
     * The toast is posted to the UI thread because this is reached from billing callbacks.
     */
    private void billingUnavailable() {
        endConnection();
        activity.runOnUiThread(() ->
                Toast.makeText(activity, R.string.billing_unavailable, Toast.LENGTH_SHORT).show());
    }

    private void endConnection() {
        if (billingClient != null) {
            BillingClient client = billingClient;
            // Cleared first, so callbacks of the ended connection are ignored.
            billingClient = null;
            client.endConnection();
        }
    }
}
