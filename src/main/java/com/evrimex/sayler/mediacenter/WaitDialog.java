/*
 * Shows the progress layout as a dialog in the AppThemePanel style, fully set up by its
 * constructor.
 */
package com.evrimex.sayler.mediacenter;

import android.app.Dialog;
import android.content.Context;

public class WaitDialog extends Dialog {

    public WaitDialog(Context context) {
        super(context, R.style.AppThemePanel);
        setContentView(R.layout.progress);
    }
}
