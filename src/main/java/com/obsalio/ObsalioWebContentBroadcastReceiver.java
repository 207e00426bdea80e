package com.obsalio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obsalio.core.NMSDKModule;

/**
 * Receives popup window show and close broadcasts and dispatches them to
 * {@link #onShow(Context, Bundle)} and {@link #onClose(Context, Bundle)}.
 */
@Deprecated
public abstract class ObsalioWebContentBroadcastReceiver extends BroadcastReceiver {

    public static final String POPUP_ACTION_SHOW = "com.obsalio.web.content.SHOW";
    /**
     * Package-private, unlike POPUP_ACTION_SHOW, but it is still matched in onReceive.
     */
    static final String POPUP_ACTION_CLOSE = "com.obsalio.web.content.CLOSE";

    /**
     * In case of popup window is shown with a {@link Bundle} parameter on-key-value pairs.
     *
     * @param extras The extra part of the {@link Intent}.
     */
    public abstract void onShow(Context context, Bundle extras);

    /**
     * In case of popup window is closed with a {@link Bundle} parameter on-key-value pairs.
     *
     * @param extras The extra part of the {@link Intent}.
     */
    public abstract void onClose(Context context, Bundle extras);

    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();
        // getExtras() returns null when the intent carries no extras, so onShow and onClose must
        // accept a null bundle.
        final Bundle extras = intent.getExtras();

        // Switching on a String throws NullPointerException when the action is null.
        switch (action) {
            case POPUP_ACTION_SHOW:
                onShow(context, extras);

                break;

            case POPUP_ACTION_CLOSE:
                onClose(context, extras);

                break;

            default:
                NMSDKModule.getLogger().d("Unknown action has been received!");
                break;
        }
    }

}
