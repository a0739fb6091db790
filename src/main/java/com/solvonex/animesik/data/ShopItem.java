/*
 * Package-private contract for any item that can return its Play Billing SkuDetails.
 */
package com.solvonex.animesik.data;

import com.android.billingclient.api.SkuDetails;

interface ShopItem {
    SkuDetails getSkuDetails();
}
