// Stand-in for the Facebook Android SDK 3.x WebDialog: without a session no dialog opens; showing it reports an error.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

/**
 * Unlike the Facebook SDK's WebDialog, show displays nothing and at once hands the listener a
 * FacebookException, and the builder ignores the session and parameters.
 */
public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final OnCompleteListener listener;

    private WebDialog(Context context, OnCompleteListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public void show() {
        if (listener != null) {
            listener.onComplete(null, new FacebookException("Facebook dialogs are not available"));
        }
    }

    public static class RequestsDialogBuilder {
        private final Context context;
        private OnCompleteListener listener;

        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            this.context = context;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, listener);
        }
    }
}
