/*
 * Untitled dialog with a transparent background and 0.8 window alpha, built from the progress
 * layout. Its message line can be set from a resource or a string.
 */
package com.evrimex.sayler.mediacenter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class WaitProgressDialog extends Dialog {

    public WaitProgressDialog(Context context) {
        super(context);
        // Window features must be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set background and alpha
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().getAttributes().alpha = 0.8f;

        setContentView(R.layout.progress);
        // Both setMessage methods rely on this view being bound in the constructor.
        mMessage = (TextView) findViewById(R.id.progress_message);
    }

    private TextView mMessage;

    public void setMessage(final int resid) {
        mMessage.setText(resid);
        mMessage.setVisibility(View.VISIBLE);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
        // A null string hides the line, while the resource overload always shows it.
        mMessage.setVisibility((message == null)
        ? View.GONE : View.VISIBLE);
    }
}
