/*
 * Looks up in-app product details through the Play Billing library for a JSON array of product IDs
 * and returns them as a JSON string through a callback. The input is parsed first, and a parse
 * error is reported before any client exists. A billing client is then built and connected, and on
 * successful setup it queries in-app SKU details, turning each into an object with ID, price,
 * title, currency and description. Each path through the billing callbacks ends the connection
 * afterward.
 */
package com.draviza.sdk.pay;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkuQueryUtil {

    interface QueryBack {
        void querySuccess(String skuDetail);
        void queryFail(String err_message);
    }

    /**
     * back must be non-null; results come through its callbacks rather than a return value.
     */
    static void querySkus(Activity activity, String skuListJsonString, final QueryBack back){
        final List<String> skuList = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(skuListJsonString);

            for (int i = 0; i < jsonArray.length(); i++){
                // optString gives an empty string for a null entry and the string form of a
                // non-string entry, for example 5 becomes "5".
                skuList.add(jsonArray.optString(i));
            }
        } catch (Exception e) {
            back.queryFail("Input json is error");
            return;
        }

        // Purchase updates are ignored; this client is used only to run the SKU query.
        final BillingClient billingClient = BillingClient.newBuilder(activity)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

                    }
                }).enablePendingPurchases()
                .build();



        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    // Only the INAPP type is queried, so subscription products in the list come
                    // back without details.
                    SkuDetailsParams
                            params = SkuDetailsParams.newBuilder()
                            .setSkusList(skuList)
                            .setType(BillingClient.SkuType.INAPP)
                            .build();

                    billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            JSONArray skuDetails = new JSONArray();
                            try {
                                // the list is null when the query itself failed
                                if (skuDetailsList == null) {
                                    back.queryFail(billingResult.getDebugMessage());
                                    return;
                                }
                                for (SkuDetails details : skuDetailsList) {
                                    JSONObject detailJson = new JSONObject();
                                    detailJson.put("skuID", details.getSku());
                                    // Micros are divided into a double in major units, for example
                                    // 1990000 becomes 1.99.
                                    detailJson.put("skuPrice", details.getPriceAmountMicros() / 1e6);
                                    detailJson.put("skuTitle", details.getTitle());
                                    detailJson.put("skuCurrencyCode", details.getPriceCurrencyCode());
                                    detailJson.put("skuDescription", details.getDescription());
                                    skuDetails.put(detailJson);
                                }
                                // Every backslash-quote pair in the serialized text becomes a bare
                                // quote, for example a title containing "Pro" escaped as \"Pro\"
                                // is sent with plain quotes.
                                back.querySuccess(skuDetails.toString().replace("\\\"", "\""));
                            } catch (JSONException e) {
                                back.queryFail("skuDetails json error");
                            } finally {
                                // Runs on success, on a null list and on a JSON error alike, so
                                // the connection is always ended after a query response.
                                billingClient.endConnection();
                            }

                        }
                    });
                } else {
                    // A setup result other than OK reports the library's debug message and ends
                    // the client without querying.
                    back.queryFail(billingResult.getDebugMessage());
                    billingClient.endConnection();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped service connection is reported as a failure and the client is ended
                // rather than reconnected.
                back.queryFail("Billing Service Disconnected");
                billingClient.endConnection();
            }
        });
    }
}
