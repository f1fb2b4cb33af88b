/*
 * Compares a version code published in Firebase Remote Config with the installed app's
 * versionCode. When the remote one is higher, it tells a listener the store URL, whether the
 * update is forced, and a message in the language chosen by the R.string.mode_lang resource.
 * Builder gathers the context and listener; its check() builds the checker and runs it at once.
 * check() only reads values already active in the Remote Config instance and does not fetch them
 * itself.
 */
package com.rallalin.ireappro.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.rallalin.ireappro.R;

public class ForceUpdateChecker {

    public static final String KEY_UPDATE_REQUIRED = "force_update_required";
    public static final String KEY_CURRENT_VERSION = "force_update_current_version";
    public static final String KEY_UPDATE_URL = "force_update_store_url";
    public static final String KEY_MESSAGE_ID = "update_msg_id";
    public static final String KEY_MESSAGE_EN = "update_msg_en";

    private static final String TAG = ForceUpdateChecker.class.getSimpleName();

    private Context context;
    private OnUpdateNeededListener onUpdateNeededListener;

    /**
     * The callback runs only when an update is newer than the installed build; when no update is
     * needed, it is not called.
     */
    public interface OnUpdateNeededListener {
        void onUpdateNeeded(String updateUrl, boolean forceUpdate, String msg);
    }

    public ForceUpdateChecker(Context context, OnUpdateNeededListener onUpdateNeededListener) {
        this.context = context;
        this.onUpdateNeededListener = onUpdateNeededListener;
    }

    public static ForceUpdateChecker.Builder with(Context context) {
        return new ForceUpdateChecker.Builder(context);
    }

    /**
     * If the package cannot be found, the error is logged and 0 is returned.
     */
    private int getAppVersionCode(Context context) {
        int result = 0;

        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }

        return result;
    }

    public void check() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        // A missing or non-numeric remote value is logged and leaves this at 0, so the comparison
        // below cannot trigger for any installed version code of 0 or more.
        int currentVersionCode = 0;
        try {
            currentVersionCode = Integer.parseInt(remoteConfig.getString(KEY_CURRENT_VERSION));
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
        int appVersionCode = getAppVersionCode(context);
        String updateUrl = remoteConfig.getString(KEY_UPDATE_URL);
        String messageEn = remoteConfig.getString(KEY_MESSAGE_EN);
        String messageId = remoteConfig.getString(KEY_MESSAGE_ID);

        // For example, a remote value of "42" with installed code 40 calls the listener, while 40
        // against 40 does nothing. A null listener also skips the call.
        if (currentVersionCode > appVersionCode && onUpdateNeededListener != null) {
            // Only the resource value "id" selects the update_msg_id text; any other value gets
            // the English message.
            if (context.getResources().getString(R.string.mode_lang).equals("id")) {
                onUpdateNeededListener.onUpdateNeeded(updateUrl, remoteConfig.getBoolean(KEY_UPDATE_REQUIRED), messageId);
            } else {
                onUpdateNeededListener.onUpdateNeeded(updateUrl, remoteConfig.getBoolean(KEY_UPDATE_REQUIRED), messageEn);
            }
        }

    }

    public static class Builder {

        private Context context;
        private OnUpdateNeededListener onUpdateNeededListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder onUpdateNeeded(OnUpdateNeededListener onUpdateNeededListener) {
            this.onUpdateNeededListener = onUpdateNeededListener;
            return this;
        }

        public ForceUpdateChecker build() {
            return new ForceUpdateChecker(context, onUpdateNeededListener);
        }

        /**
         * A shortcut for build() then check(); the checker it returns can run check() again later
         * with the same context and listener.
         */
        public ForceUpdateChecker check() {
            ForceUpdateChecker forceUpdateChecker = build();
            forceUpdateChecker.check();

            return forceUpdateChecker;
        }

    }

}
