/*
 * Shows the changelog as monospace, scrollable text in a TextView built in code. createView
 * returns the view at once, and a background TextLoader fills it in later, so the view can also be
 * placed outside this fragment.
 */
package com.evrimex.sayler.mediacenter.app;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.util.AsyncTask;
import com.evrimex.sayler.mediacenter.util.Util;

import java.lang.ref.WeakReference;

public class ChangelogFragment extends BaseFragment {
    public ChangelogFragment() {
    }

    /**
     * firstOnly skips the foreground background and is passed to Util.getChanges to choose which
     * changes are loaded. The view stays empty until the loader finishes.
     */
    public static View createView(Context context, boolean firstOnly) {
        TextView view = new TextView(context);
        if (!firstOnly) {
            view.setBackgroundResource(R.drawable.foreground);
        }

        view.setMovementMethod(new ScrollingMovementMethod());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.normal_text_size));
        view.setTypeface(Typeface.MONOSPACE);
        // The same pixel padding is applied to all four sides.
        int padding = context.getResources().getDimensionPixelSize(R.dimen.long_padding);
        view.setPadding(padding, padding, padding, padding);
        (new ChangelogFragment.TextLoader(view, firstOnly)).execute();
        return view;
    }

    @Override
    public int getMenuId() {
        return R.id.nav_changelog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(this.getActivity(), false);
    }

    /**
     * Holds the view only weakly, so a running load does not keep a discarded view alive.
     * onPostExecute drops the result if the view has been collected.
     */
    static class TextLoader extends AsyncTask {
        private boolean _firstOnly;
        private CharSequence _result;
        private WeakReference<TextView> _reference;

        public TextLoader(TextView view, boolean firstOnly) {
            this._reference = new WeakReference<>(view);
            this._firstOnly = firstOnly;
        }

        @Override
        protected boolean doInBackground() {
            // The changelog HTML is parsed in the background, and the return value reports whether
            // parsing produced text.
            this._result = Html.fromHtml(Util.getChanges(this._firstOnly));
            return this._result != null;
        }

        @Override
        protected void onPostExecute() {
            TextView view = this._reference.get();
            if (view != null) {
                view.setText(this._result);
            }

        }
    }
}
