/*
 * STAND-IN for Google Play's billing helper: a purchase.
 */
package net.dratatro.rpt.player.util;

public class Purchase {
    private final String sku;
    private final String developerPayload;

    /**
     * Unlike the billing sample's Purchase, which parses the purchase JSON and keeps its
     * signature, this stub takes the SKU and payload directly.
     */
    Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
