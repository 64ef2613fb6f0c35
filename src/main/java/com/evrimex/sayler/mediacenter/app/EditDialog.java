package com.evrimex.sayler.mediacenter.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileUtils;
import com.evrimex.sayler.mediacenter.util.Util;

import java.util.HashMap;

public class EditDialog extends AlertDialogBuilder {
    private static final String TAG = EditDialog.class.getSimpleName();

    /**
     * Zero means a new entry. Only setId stores a nonzero id, and the id is passed to LibIMC.set
     * so the entry is written under it.
     */
    private long mID;
    /**
     * The description has no field; it comes from setData or the stored entry and is written back
     * unchanged on save.
     */
    private String mDescr;
    private Context mContext;
    private DialogInterface.OnClickListener mListener;
    private EditText mUrlView;
    private EditText mTitleView;
    private EditText mIconView;
    private View mView;

    public EditDialog(Context context) {
        super(context);
        mID = 0;
        mContext = context;
        clearDimBehind();
        setTitle(R.string.link_add);
        setIcon(R.drawable.ic_action_add);
        mView = inflate(R.layout.dialog_edit);
        mUrlView = (EditText) mView.findViewById(R.id.edit_path);
        mTitleView = (EditText) mView.findViewById(R.id.edit_title);
        mIconView = (EditText) mView.findViewById(R.id.edit_icon);
        setView(mView);
        // when focus changed on edit title: create title
        mTitleView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean focused) {
                createTitle();
            }
        });
        // No listener is given here because show replaces the button's click handler. A builder
        // listener would close the dialog on every press, even when the checks fail.
        setPositiveButton(R.string.edit_save, null);
        setNegativeButton(R.string.edit_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    /**
     * Fills an empty title with the last path segment of the URL text and leaves a typed title
     * alone. For example, "dir/sub/movie.mkv" gives "movie.mkv". A URL ending in '/', such as
     * "dir/sub/", is copied whole, and so is text with no '/' at all.
     */
    private void createTitle() {
        if (mTitleView.length() == 0) {
            CharSequence cs = mUrlView.getText();
            String path = (cs != null) ? cs.toString() : null;
            if (!TextUtils.isEmpty(path)) {
                if (path.charAt(path.length() - 1) != '/') {
                    // Scans backwards so the last '/' wins.
                    for (int i = path.length() - 1; i >= 0; i--) {
                        if (path.charAt(i) == '/') {
                            mTitleView.setText(path.substring(i + 1, path.length()));
                            return;
                        }
                    }
                    mTitleView.setText(path);
                } else {
                    mTitleView.setText(path);
                }
            }
        }
    }

    /**
     * Only ever hides rows and never shows them again, so a row hidden by an earlier call stays
     * hidden. A URL is internal when it starts with "#" or "favorites:". Internal URLs, URLs
     * containing "/IMC/", and "://" URLs on a new entry hide both the summary and the URL row.
     */
    private void updateViews() {
        boolean internal = false;
        CharSequence cs = mUrlView.getText();
        String url = (cs != null) ? cs.toString() : null;
        if (url != null) {
            if (url.startsWith("#") || url.startsWith("favorites:")) {
                internal = true;
            }
            if (url.contains("/IMC/") || internal) {
                mView.findViewById(R.id.edit_summary).setVisibility(View.GONE);
                mView.findViewById(R.id.edit_row_url).setVisibility(View.GONE);
            } else if (mID == 0 && url.contains("://")) {
                mView.findViewById(R.id.edit_summary).setVisibility(View.GONE);
                mView.findViewById(R.id.edit_row_url).setVisibility(View.GONE);
            }
            if (url.startsWith("package://")) {
                mView.findViewById(R.id.edit_row_icon).setVisibility(View.GONE);
            }
        }
        // The icon row is also hidden for internal URLs, for icons containing "/IMC/" or starting
        // with "#", and for a new entry that already has an icon.
        if (internal) {
            mView.findViewById(R.id.edit_row_icon).setVisibility(View.GONE);
        } else {
            // hide icon row for internal icon
            cs = mIconView.getText();
            String icon = (cs != null) ? cs.toString() : null;
            internal = icon != null && (icon.contains("/IMC/") || icon.startsWith("#"));
            if (internal) {
                mView.findViewById(R.id.edit_row_icon).setVisibility(View.GONE);
            } else if (mID == 0 && !TextUtils.isEmpty(icon)) {
                mView.findViewById(R.id.edit_row_icon).setVisibility(View.GONE);
            }
        }
    }

    /**
     * updateViews reads mID, so when setData runs before setId the rows are judged as for a new
     * entry.
     */
    public EditDialog setData(String url, String title, String icon, String description) {
        mUrlView.setText(url);
        mTitleView.setText(title);
        mIconView.setText(icon);
        mDescr = description;
        updateViews();
        return this;
    }

    /**
     * An id of zero changes nothing. Otherwise the dialog title and icon switch to edit mode. When
     * LibIMC returns a map for the id, all four values are replaced from its "url", "title",
     * "image" and "description" keys. If LibIMC returns null, the id is still kept, so saving
     * writes the fields under that id.
     */
    public EditDialog setId(long id) {
        if (id != 0) {
            setIcon(R.drawable.ic_action_edit);
            mID = id;
            setTitle(R.string.link_edit);
            HashMap<String, String> info = LibIMC.get("services://", mID);
            if (info != null) {
                mUrlView.setText(info.get("url"));
                mTitleView.setText(info.get("title"));
                mIconView.setText(info.get("image"));
                mDescr = info.get("description");
                updateViews();
            }
        }
        return this;
    }

    public EditDialog setOnClickListener(DialogInterface.OnClickListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    public AlertDialog show() {
        final AlertDialog dialog = super.show();
        final Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // iconPath is reset to null when the icon is accepted, so a non-null value at the
                // URL check means the icon was rejected. An empty icon, or one whose row is
                // hidden, is accepted; any other icon needs one of the listed schemes.
                String iconPath = null;
                boolean validIcon = true;
                CharSequence cs = mIconView.getText();
                if (cs != null) iconPath = cs.toString();
                if (iconPath != null) {
                    if (!TextUtils.isEmpty(iconPath)) {
                        validIcon = mView.findViewById(R.id.edit_row_icon).getVisibility() == View.GONE;
                        if (!validIcon) {
                            validIcon = FileUtils.hasScheme(iconPath, "#,file,http,https,ftp,ftps,ftpes,smb,nfs");
                        }
                        if (!validIcon) {
                            Log.e(TAG, "Icon " + iconPath + " not supported!");
                        }
                    }
                    if (validIcon) {
                        iconPath = null;
                    }
                }
                String urlPath = null;
                cs = mUrlView.getText();
                if (cs != null) urlPath = cs.toString();
                // Saving is refused when LibIMC cannot classify the URL or the icon was rejected;
                // the dialog stays open and shows a red toast.
                if (LibIMC.getType(urlPath) == FileItem.TYPE_UNKNOWN || iconPath != null) {
                    Util.showToast(mContext, R.string.url_unsupported,
                                               Color.RED, R.drawable.ic_action_error);
                } else {
                    // Run again because the title field may never have lost focus.
                    createTitle();
                    HashMap<String, String> info = new HashMap<>();
                    info.put("url", urlPath);
                    cs = mTitleView.getText();
                    info.put("title", (cs != null)? cs.toString(): null);
                    cs = mIconView.getText();
                    info.put("image", (cs != null)? cs.toString(): null);
                    info.put("description", mDescr);
                    LibIMC.set("services://", mID, info);
                    if (mListener != null) {
                        // The listener receives 0 as which, not the positive-button constant.
                        mListener.onClick(dialog, 0);
                    }
                    dialog.cancel();
                }
            }
        });
        return dialog;
    }

}
