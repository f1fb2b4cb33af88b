/*
 * Reads the subscription price list from Firebase Remote Config and passes it to a listener. A
 * Builder, obtained through with, gathers the context, listener and application. check reads the
 * string stored under KEY_SUBSCRIPTION_PRICE, parses it with the application's Gson as a JSON list
 * of SubscriptionPrice, and calls the listener on the same thread. Only the values already active
 * in the Remote Config instance are read; no fetch happens here.
 */
package com.rallalin.ireappro.model;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.iReapApplication;

import java.lang.reflect.Type;
import java.util.List;

public class SubscriptionPriceChecker {

    private static final String TAG = "SubscriptionPriceChecker";

    /**
     * <p>Callback interface to be notified of the subscription prices read from RemoteConfig.</p>
     */
    public interface OnSubscriptionPriceListener {
        /**
         * Called by {SubscriptionPriceChecker} with the subscription prices read from RemoteConfig.
         *
         * @param prices The SubscriptionPrice list
         */
        void onUpdateSubscriptionPrice(List<SubscriptionPrice> prices);
    }

    /**
     * Firebase Remote Config Keys.
     */
    public static final String KEY_SUBSCRIPTION_PRICE = "subscription_price";

    private Context context;
    private OnSubscriptionPriceListener onUpdateNeededListener;

    private iReapApplication app;

    public SubscriptionPriceChecker(Context context, OnSubscriptionPriceListener onUpdateNeededListener, iReapApplication app) {
        this.context = context;
        this.onUpdateNeededListener = onUpdateNeededListener;
        this.app = app;
    }

    /**
     * The TypeToken keeps the List element type, which erasure would otherwise lose, so Gson
     * builds SubscriptionPrice objects. If no value is set, getString returns an empty string,
     * Gson returns null, and the listener receives that null.
     */
    public void check() {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String listPrice = firebaseRemoteConfig.getString(KEY_SUBSCRIPTION_PRICE);
        Type listType = new TypeToken<List<SubscriptionPrice>>(){}.getType();
        List<SubscriptionPrice> prices = app.getGson().fromJson(listPrice,listType);
        onUpdateNeededListener.onUpdateSubscriptionPrice(prices);

    }

    /**
     * Starting point for chaining: with(context).onUpdateNeeded(listener, app).check().
     */
    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {

        private Context context;
        private OnSubscriptionPriceListener onUpdateNeededListener;
        private iReapApplication app;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Builds and runs at once. onUpdateNeeded must come first, because check dereferences both
         * the listener and the application.
         */
        public SubscriptionPriceChecker check() {
            SubscriptionPriceChecker priceChecker = build();
            priceChecker.check();
            return priceChecker;
        }

        /**
         * Sets the listener and the application together, since check needs the application's Gson
         * to parse the value it passes on.
         */
        public Builder onUpdateNeeded(OnSubscriptionPriceListener onSubscriptionPriceListener, iReapApplication app) {
            this.onUpdateNeededListener = onSubscriptionPriceListener;
            this.app = app;
            return this;
        }

        public SubscriptionPriceChecker build() {
            return new SubscriptionPriceChecker(context, onUpdateNeededListener, app);
        }
    }
}
