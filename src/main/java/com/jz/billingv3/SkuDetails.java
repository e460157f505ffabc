/*
 * Parses one product's details JSON into sku, type, price, title and description strings.
 */
package com.jz.billingv3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, parsed from the details JSON that Google Play returns.
 */
public class SkuDetails {
    String mSku;
    String mType;
    String mPrice;
    String mTitle;
    String mDescription;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        // Only malformed JSON throws; absent keys read as empty strings.
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku() { return mSku; }
    public String getType() { return mType; }
    public String getPrice() { return mPrice; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
}
