/*
 * Stand-in for Amazon In-App Purchasing v1's Item (a billing service no registry serves).
 */
package com.amazon.inapp.purchasing;

public final class Item {

    public enum ItemType {
        CONSUMABLE, ENTITLED, SUBSCRIPTION
    }

    private Item() {
    }
}
