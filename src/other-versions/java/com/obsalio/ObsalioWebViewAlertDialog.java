/*
 * Shows the popup held by the state manager as an Android dialog that contains a web view, and
 * reports when that dialog is dismissed. The constructor posts showDialog to the main looper.
 * showDialog builds the dialog, and setWebViewParams configures it from the popup's action JSON
 * and loads the content with the window hidden. The dialog becomes visible once the page has
 * loaded. Dismissing the dialog, whether by button, web action, bus event, timer or dismiss(),
 * triggers onDismiss, which cleans up and either registers a fresh instance with the state manager
 * or clears its reference.
 */
package com.obsalio;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ObsalioWebViewAlertDialog implements DialogInterface.OnDismissListener {
    private final StateManager stateManager;
    private final RequestSender requestSender;
    private final ActionManager actionManager;
    private final ObsalioLogger logger;

    /**
     * Key in the popup's action JSON whose integer value is the auto-dismiss delay in seconds.
     */
    private static final String WEB_VIEW_DISMISS_TIME = "ptl";
    private Popup popup = null;
    private AlertDialog alertDialog = null;
    private NMWebView webView = null;
    private Activity activity = null;
    /**
     * Set by dismiss(boolean) and read in onDismiss, where it is reset to false so that one
     * request starts at most one replacement dialog.
     */
    private boolean shouldStartNew = false;

    public ObsalioWebViewAlertDialog() {
        stateManager = NMSDKModule.getStateManager();
        requestSender = NMSDKModule.getRequestSender();
        actionManager = NMSDKModule.getActionManager();
        logger = NMSDKModule.getLogger();

        // The constructor may run off the UI thread, so the dialog is built on the main thread
        // instead. Until that post runs, the fields stay null, and dismiss() then takes its else
        // branch.
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        ObsalioWebViewAlertDialog.this.showDialog();
                    }
                });
    }

    private void showDialog() {
        activity = stateManager.getCurrentActivity();
        // Without a popup to show, no dialog is built: it would stay blank and could not be closed.
        if(activity != null && !activity.isFinishing() && stateManager.getPopup() != null) {

            View view = LayoutInflater.from(activity).inflate(R.layout.obsalio_layout_activity_web_view, null);

            // The dialog starts non-cancelable. setWebViewParams may relax that, so it runs after
            // create(), when alertDialog is set, and before show().
            alertDialog = new AlertDialog.Builder(activity, R.style.ObsalioThemeAlertDialog)
                    .setCancelable(false)
                    .setView(view)
                    .setCustomTitle(null)
                    .setOnDismissListener(this)
                    .create();

            setWebViewParams(view);

            alertDialog.show();
        } else {
            logger.e("Cannot access current activity or popup.");
        }
    }

    private void setWebViewParams(View view) {
        try {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);

            // Stores the popup in the field so that onDismiss can later report it.
            if ((popup = stateManager.getPopup()) == null) {
                return;
            }

            if (popup.getAction() != null) {

                JsonObject tprms = popup.getAction().getAsJsonObject("tprms");
                if(tprms != null) {
                    JsonElement coc = tprms.get("COC");
                    // Only a value whose string form is exactly "true" makes the dialog cancelable
                    // and closable by touching outside it. Any other value, or a missing key,
                    // keeps it modal.
                    if (coc != null && coc.getAsString().equals("true")) {
                        if (alertDialog != null) {
                            alertDialog.setCancelable(true);
                            alertDialog.setCanceledOnTouchOutside(true);
                        }
                    }
                }

                JsonElement jsonElement = popup.getAction().get(WEB_VIEW_DISMISS_TIME);
                if(jsonElement != null) {
                    try {
                        // getAsInt throws for a non-numeric value. The catch below only logs the
                        // error, so the rest of the setup still runs.
                        final int seconds = jsonElement.getAsInt();
                        if (seconds > 0) {
                            // Created on the main thread (showDialog runs there), so the dismiss
                            // runs there too. A value of 5 closes the dialog after 5000 ms; zero
                            // or negative means no auto-dismiss.
                            new Handler()
                                    .postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (alertDialog != null) {
                                                alertDialog.dismiss();
                                            }
                                        }
                                    }, seconds * 1000);
                        }
                    } catch (Exception e) {
                        logger.e(e, "Error occucred on display dialog. Dis");
                    }
                }

                try {
                    // Hides the cancel button when the action's dismissCancel flag is true. If
                    // this step throws, setup returns before the web content is loaded and before
                    // this object is registered on the bus.
                    if(popup.getAction().get("dismissCancel") != null && popup.getAction().get("dismissCancel").getAsBoolean()) {
                        view.findViewById(R.id.obsalio_web_view_toolbar_cancel).setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    logger.e(e, "General error was occurred on display popup dialog.");
                    return;
                }

            }

            view.findViewById(R.id.obsalio_web_view_toolbar_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                }
            });

            webView = view.findViewById(R.id.obsalio_web_view);

            // Needed so closeBroadcastReceiver gets close events. onDismiss unregisters it again.
            stateManager.getObsalioEventBus().register(this);

            if(alertDialog != null && alertDialog.getWindow() != null) {
                // The window stays invisible while the page loads. onPageLoaded makes it visible.
                alertDialog.getWindow().getDecorView().setVisibility(View.INVISIBLE);
            }

            actionManager.handleWebContent(webView, false, new ObsalioWebViewCallback() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            return false;
                        }

                        @Override
                        public void onPageLoaded(WebView view, String url) {
                            logger.i("Page load was completed");

                            if(alertDialog != null && alertDialog.getWindow() != null) {
                                alertDialog.getWindow().getDecorView().setVisibility(View.VISIBLE);
                                // The popup is removed from the state manager only after a
                                // successful load, so a dialog closed earlier leaves the popup
                                // stored.
                                stateManager.removePopup();
                                logger.i("Popup was removed from statemanager");
                            }
                        }
                    }, (action) -> {
                        // The web content can only ask for "close". Any other action is logged and
                        // ignored.
                        if("close".equals(action)) {
                            if(alertDialog != null) {
                                alertDialog.dismiss();
                            }
                        } else {
                            logger.e("Unknown action was triggered by WebActionListener");
                        }
                    });

        } catch (Exception e) {
            logger.e(e, "General error was occurred on display popup dialog.");
        }
    }

    /**
     * Receives String events on the main thread, so dismiss() runs on the UI thread. Only the
     * matching close constant has any effect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void closeBroadcastReceiver(String action) {
        if (alertDialog != null && action.equals("com.obsalio.web.content.CLOSE")) {
            alertDialog.dismiss();
        }
    }

    Activity getActivity() {
        return activity;
    }

    /**
     * If the dialog was never created, onDismiss will not fire, so the state manager's reference
     * is cleared here directly and the stored flag is not acted on.
     */
    void dismiss(boolean shouldStartNew) {
        this.shouldStartNew = shouldStartNew;
        if(alertDialog != null) {
            alertDialog.dismiss();
        } else {
            stateManager.setObsalioAlertDialog(null);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        logger.i("Popup dismiss was triggered.");

        // A dismiss event is sent only when the popup has a non-empty id.
        if(popup != null && !TextUtils.isEmpty(popup.getId())) {
            requestSender.sendRequestEvent(new EventPopupDismiss(popup.getId(), popup.getInstanceId()));
        }

        stateManager.getObsalioEventBus().unregister(this);

        if (webView != null) {
            webView.clearCache(true);
            webView = null;
        }

        activity = null;
        alertDialog = null;

        // The new instance reads the state manager's current activity and popup again when its
        // post runs. If there is no popup by then, it only logs an error, but the state manager
        // still holds it.
        if (shouldStartNew) {
            shouldStartNew = false;
            stateManager.setObsalioAlertDialog(new ObsalioWebViewAlertDialog());
        } else {
            stateManager.setObsalioAlertDialog(null);
        }
    }
}
