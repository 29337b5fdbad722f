/*
 * Exposes the MiVoiceAssistManager singleton to React Native JavaScript under the module name
 * "TRNMiVoiceAssist". The broadcast receiver is registered when the module is built and
 * unregistered when the catalyst instance is destroyed. Most methods pass a manager value straight
 * into a Promise. The recommend method shows a confirm dialog on the UI queue thread, and the
 * mShowingAlert flag keeps a second dialog from opening while one is already on screen.
 */
package com.lantalio.atom.train.rn.module;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.lantalio.asm.dispatcher.QASMDispatcher;
import com.lantalio.atom.train.common.manager.MiVoiceAssistManager;
import com.lantalio.atom.train.common.utils.ui.DialogUtil;

public class TRNMiVoiceAssistModule extends ReactContextBaseJavaModule {
    private static final String REACT_CLASS = "TRNMiVoiceAssist";
    /**
     * Set when a dialog is shown and cleared when it is dismissed. Repeated JavaScript calls made
     * while a dialog is open do nothing.
     */
    private boolean mShowingAlert = false;

    public TRNMiVoiceAssistModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Registered once for each module instance. It is paired with the unregister call in
        // onCatalystInstanceDestroy.
        MiVoiceAssistManager.getInstance().registerMiVoiceAssistReceiver();
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactMethod
    public void getMiQpId(Promise promise) {
        // Resolves with whatever the manager returns. This method never rejects the promise.
        promise.resolve(MiVoiceAssistManager.getInstance().getMiQpId());
    }

    @ReactMethod
    public void recommendMiVoiceAssistIfPossible(final String title, final String msg, final String negativeBtnString, final String positiveBtnString, final Callback negativeCallback, final Callback positiveCallback) {
        // The dialog is created and shown inside this Runnable, so all reads and writes of
        // mShowingAlert happen on the UI queue thread or in the dialog's listeners.
        getReactApplicationContext().runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                // If the assistant is disabled or a dialog is already showing, neither callback is
                // invoked, so JavaScript gets no answer for this call.
                if (MiVoiceAssistManager.getInstance().enableMiVoiceAssist() && !mShowingAlert) {
                    // holds the "don't ask again" selection for the button callbacks
                    final boolean[] noMoreAsk = new boolean[1];
                    noMoreAsk[0] = false;
                    mShowingAlert = true;
                    AlertDialog dialog = DialogUtil.showDialogWithNoMoreAskOption(getCurrentActivity(), title, msg, negativeBtnString, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            QASMDispatcher.dispatchVirtualMethod(this, dialog, Integer.valueOf(which), "android.content.DialogInterface$OnClickListener|onClick|[android.content.DialogInterface, int]|void|1");
                            if (negativeCallback != null) {
                                // Passes the last recorded "don't ask again" state. It is false if
                                // the option was never clicked.
                                negativeCallback.invoke(noMoreAsk[0]);
                            }
                        }
                    }, positiveBtnString, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            QASMDispatcher.dispatchVirtualMethod(this, dialog, Integer.valueOf(which), "android.content.DialogInterface$OnClickListener|onClick|[android.content.DialogInterface, int]|void|1");
                            if (positiveCallback != null) {
                                positiveCallback.invoke(noMoreAsk[0]);
                            }
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            QASMDispatcher.dispatchVirtualMethod(this, v, "android.view.View$OnClickListener|onClick|[android.view.View]|void|1");
                            if (null != v) {
                                // Stores the view's selected state after each click, and the
                                // button callbacks read this value later. For example, if the
                                // option is clicked once and the view reports selected as true, a
                                // following positive click invokes positiveCallback(true).
                                noMoreAsk[0] = v.isSelected();
                            }
                        }
                    }, true);

                    // The flag is cleared by the dismiss listener, or at once if no dialog is
                    // returned.
                    if (dialog != null) {
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The flag is cleared on any dismissal, whichever button or action
                                // closed the dialog.
                                mShowingAlert = false;
                            }
                        });
                    } else {
                        mShowingAlert = false;
                    }
                }
            }
        });
    }

    @ReactMethod
    public void updateMiVoiceAssist() {
        MiVoiceAssistManager.getInstance().wakeUpOrUpdateMiVoiceAssist();
    }

    @ReactMethod
    public void getThirdPartyIdForServer(Promise promise) {
        promise.resolve(MiVoiceAssistManager.getInstance().getThirdPartyIdForServer());
    }

    @ReactMethod
    public void isMiVoiceAssistFloating(final Promise promise) {
        // The promise settles only when the manager calls onReceiveStatus. If the listener is
        // never called, the promise stays pending.
        MiVoiceAssistManager.getInstance().getMiVoiceAssistStatus(new MiVoiceAssistManager.MiVoiceAssistStatusListener() {

            @Override
            public void onReceiveStatus(boolean isFloating) {
                promise.resolve(isFloating);
            }
        });
    }

    @ReactMethod
    public void isMiVoiceAssistAvailable(Promise promise) {
        promise.resolve(MiVoiceAssistManager.getInstance().isMiVoiceAssistAvailable());
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // Balances the registration made in the constructor. It runs after the superclass cleanup.
        MiVoiceAssistManager.getInstance().unregisterMiVoiceAssistReceiver();
    }
}
