/*
 * Stand-in for the support library's v7 AlertDialog under the obfuscated names the app calls
 * (android.support.v7.app.c and its Builder c.a): the Builder fills the real AlertController's
 * parameters and creates the dialog as AlertDialog.Builder does.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context, int theme) {
        super(context, theme);
    }

    public static class a {
        private final AlertController.AlertParams params;

        public a(Context context) {
            params = new AlertController.AlertParams(new ContextThemeWrapper(context, resolveDialogTheme(context, 0)));
        }

        public a a(CharSequence title) {
            params.mTitle = title;
            return this;
        }

        /** setCancelable(true), whose argument the obfuscator dropped. */
        public a a() {
            params.mCancelable = true;
            return this;
        }

        public a b(CharSequence message) {
            params.mMessage = message;
            return this;
        }

        public a a(CharSequence text, DialogInterface.OnClickListener listener) {
            params.mPositiveButtonText = text;
            params.mPositiveButtonListener = listener;
            return this;
        }

        public a b(CharSequence text, DialogInterface.OnClickListener listener) {
            params.mNegativeButtonText = text;
            params.mNegativeButtonListener = listener;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            return a(params.mContext.getText(android.R.string.ok), listener);
        }

        public a b(DialogInterface.OnClickListener listener) {
            return b(params.mContext.getText(android.R.string.cancel), listener);
        }

        public a a(DialogInterface.OnCancelListener listener) {
            params.mOnCancelListener = listener;
            return this;
        }

        public a a(View view) {
            params.mView = view;
            params.mViewLayoutResId = 0;
            return this;
        }

        public c b() {
            c dialog = new c(params.mContext, 0);
            params.apply(dialog.mAlert);
            dialog.setCancelable(params.mCancelable);
            dialog.setCanceledOnTouchOutside(params.mCancelable);
            dialog.setOnCancelListener(params.mOnCancelListener);
            return dialog;
        }
    }
}
