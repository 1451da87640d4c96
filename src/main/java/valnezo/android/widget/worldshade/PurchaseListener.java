/*
 * Callback for reporting that the premium upgrade was purchased.
 */
package valnezo.android.widget.worldshade;

public interface PurchaseListener {
    public void premiumPurchased ();
}
