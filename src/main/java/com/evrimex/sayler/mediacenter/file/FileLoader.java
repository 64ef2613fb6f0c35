/*
 * Runs a File's prepare step on a background task, then turns the result into either a status
 * report to a listener or a dialog shown in the given Context. The caller registers a listener and
 * calls one of the execute overloads. execute reports INFO_START and starts the task,
 * doInBackground calls prepare, and onPostExecute branches first on the reply's view code and
 * then, for ordinary views, on the item type. Dialogs for login, keyword, authentication and
 * selection feed the user's answer back into the URL and call execute again with the same loader,
 * so one loader can drive several rounds. Context and listener are held weakly, so a destroyed
 * screen makes the result be logged and dropped.
 */
package com.evrimex.sayler.mediacenter.file;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.app.AlertDialogBuilder;
import com.evrimex.sayler.mediacenter.util.AsyncTask;
import com.evrimex.sayler.mediacenter.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The "File Loader" object loads file object and processes it, returned value of specified events will depends on object type.
 */
public class FileLoader extends AsyncTask {

    /**
     * Status codes passed as the second argument of OnPreparedListener.onPrepared; the third
     * argument carries extra data such as a string resource or a selected position.
     */
    public static final int INFO_START = 100;
    public static final int INFO_COMPLETE = 101;
    public static final int INFO_STREAM = 102;
    public static final int INFO_VIDEO = 103;
    public static final int INFO_PLAYBACK = 104;
    public static final int INFO_AUDIO = 105;
    public static final int INFO_OPEN = 106;

    public static final int INFO_ERROR = 107;
    public static final int INFO_DISMISS = 108;
    public static final int INFO_REFRESH = 109;
    public static final int INFO_PHOTO = 110;

    public static final int INFO_TEXT = 111;
    public static final int INFO_AUTH_TOKEN = 112;
    public static final int INFO_BACK = 113;

    /**
     * Keys of the URL option maps produced by LibIMC.split and consumed by LibIMC.join and
     * LibIMC.addOptions.
     */
    public static final String DESCRIPTION = "description";
    public static final String DIRECT = "direct";
    public static final String DOMAIN = "domain";
    public static final String ERROR = "error";
    public static final String ID = "id";
    public static final String IMAGE = "image";
    private static final String KEYWORD = "keyword";
    public static final String NAME = "name";
    public static final String PASSWORD = "password";
    public static final String SCHEME = "scheme";
    public static final String SCOPE = "scope";
    public static final String TITLE = "title";
    public static final String TOKEN = "token";
    public static final String URL = "url";
    public static final String USERNAME = "username";
    public static final String TYPE = "type";
    public static final String TRUE = "true";
    public static final String LOGON = "logon";

    /**
     * Receives every outcome of a load; it may be called more than once per run, for example
     * INFO_DISMISS followed by INFO_ERROR.
     */
    public interface OnPreparedListener {
        /**
         * @param file Current file
         * @param status Current status
         */
        public void onPrepared(File file, int status, int message);
    }

    protected static final String TAG = FileLoader.class.getSimpleName();

    /**
     * Shared by every dialog's cancel button; it only cancels the dialog and starts no new load.
     */
    private static DialogInterface.OnClickListener sCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    };

    private WeakReference<Context> mContext;
    private WeakReference<OnPreparedListener> mListener;
    /**
     * When set, connection errors go to the listener as INFO_ERROR instead of appearing as an
     * error dialog.
     */
    private boolean mSilenceMode = false;
    /**
     * When set, playable items, streams and folders are handed to an external app through
     * FileUtils.openWith instead of being reported to the listener.
     */
    private boolean mOpenWithMode = false;
    /**
     * Volatile because it is assigned on the calling thread in execute and read by doInBackground
     * on the worker thread.
     */
    private volatile File mFile;

    public FileLoader(Context context) {
        mContext = new WeakReference<Context>(context);
    }

    /**
     * Does all network or disk work inside prepare, so onPostExecute only has to read the results
     * from mFile.
     */
    @Override
    protected boolean doInBackground() {
        mFile.prepare();
        return true;
    }

    /**
     * Requires setOnPrepareListener to have been called first; without a live listener the task is
     * not started and only a log line is written. INFO_START carries the file's selected position
     * so the caller can show progress at the right place.
     */
    public void execute(File file) {
        if (mListener != null) {
            OnPreparedListener listener = mListener.get();
            if (listener != null) {
                mFile = file;
                listener.onPrepared(mFile, INFO_START, file.getSelectedItemPosition());
                execute();
            } else {
                Log.e(TAG, "OnPrepareListener is destroyed!");
            }
        } else {
            Log.e(TAG, "OnPrepareListener is not defined!");
        }
    }

    public void execute(FileItem entry) {
        execute(new File(entry, null));
    }

    public void execute(String url) {
        execute(new File(url));
    }

    public void execute(String url, String title) {
        execute(new File(url, title));
    }

    /**
     * Runs after prepare. Each branch either reports a final status, shows a dialog whose confirm
     * action starts another load, or opens the URL externally.
     */
    @SuppressLint("InflateParams")
    @Override
    protected void onPostExecute() {
        Context context = mContext.get();
        if (context == null) {
            Log.e(TAG, "Context is destroyed!");
            return;
        }
        // Checked again here because the weak reference may have been cleared while the background
        // work ran.
        OnPreparedListener listener = mListener.get();
        if (listener == null) {
            Log.e(TAG, "OnPrepareListener is destroyed!");
            return;
        }
        switch (mFile.getView()) {
            case FileItemList.VIEW_REFRESH:
                listener.onPrepared(mFile, INFO_REFRESH, 0);
                break;
            // INFO_DISMISS is sent first so the caller can close its progress display before the
            // error is reported or shown.
            case FileItemList.VIEW_ERROR:
                listener.onPrepared(mFile, INFO_DISMISS, 0);
                if (mSilenceMode) {
                    listener.onPrepared(mFile, INFO_ERROR, R.string.error_connection);
                } else {
                    new AlertDialogBuilder(context)
                            .setTitle(R.string.error)
                            .setIcon(R.drawable.ic_action_error)
                            .setError(mFile.getMessage())
                            .show();
                }
                break;
            case FileItemList.VIEW_MESSAGE:
                listener.onPrepared(mFile, INFO_DISMISS, 0);
                new AlertDialogBuilder(context)
                        .setTitle(R.string.message)
                        .setIcon(R.drawable.ic_action_warning)
                        .setMessage(mFile.getMessage())
                        .show();
                break;
            // Splits the URL into option values, lets the user edit the credentials and rebuilds
            // the URL with LibIMC.join before loading again.
            case FileItemList.VIEW_AUTHENTICATION: {
                HashMap<String, String> values = LibIMC.split(mFile.getURL());
                // A URL that cannot be split is treated as a connection error and no dialog
                // appears.
                if (values == null) {
                    listener.onPrepared(mFile, INFO_ERROR, R.string.error_connection);
                    break;
                }
                // SMB shares without a user name fall back to guest access
                if (TextUtils.isEmpty(values.get(USERNAME))
                        && "smb".equals(values.get(SCHEME))) {
                    values.put(USERNAME, "guest");
                    values.put(PASSWORD, "");
                    values.put(DOMAIN, "");
                }
                listener.onPrepared(mFile, INFO_DISMISS, 0);
                LayoutInflater inflater = LayoutInflater.from(context);
                View panel = inflater.inflate(R.layout.dialog_authentication, null, false);
                ((TextView) panel.findViewById(R.id.message)).setText(mFile.getMessage());
                final EditText username = (EditText) panel.findViewById(R.id.username);
                final EditText password = (EditText) panel.findViewById(R.id.password);
                final EditText domain = (EditText) panel.findViewById(R.id.domain);
                final CheckBox checkBox = (CheckBox) panel.findViewById(R.id.logon);
                username.setText(values.get(USERNAME));
                password.setText(values.get(PASSWORD));
                // The domain field is only meaningful for SMB, so other schemes hide its panel.
                if ("smb".equals(values.get(SCHEME))) {
                    domain.setText(values.get(DOMAIN));
                } else {
                    panel.findViewById(R.id.domain_panel).setVisibility(View.GONE);
                }
                ((TextView) panel.findViewById(R.id.error)).setText(mFile.getError());
                new AlertDialogBuilder(context)
                        .setTitle(R.string.authorization)
                        .setIcon(R.drawable.ic_action_account)
                        .setView(panel)
                        .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A ticked check box adds type=logon to the rebuilt URL; otherwise
                                // any type already present in values is kept.
                                if (checkBox.isChecked()) {
                                    values.put(TYPE, LOGON);
                                }
                                values.put(USERNAME, username.getText() != null ? username.getText().toString() : null);
                                values.put(PASSWORD, password.getText() != null ? password.getText().toString() : null);
                                if ("smb".equals(values.get(SCHEME)) && domain.getText() != null) {
                                    values.put(DOMAIN, domain.getText().toString());
                                }
                                // The same mFile is reused with the new URL, so the next round
                                // reports through the same listener.
                                String url = LibIMC.join(values);
                                if (url != null) {
                                    execute(mFile.setURL(url));
                                } else {
                                    listener.onPrepared(mFile, INFO_ERROR, R.string.error_connection);
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, sCancelListener)
                        .show();
                break;
            }
            // Asks for a search keyword, prefilled from the previous one, and appends it to the
            // current URL as the keyword option.
            case FileItemList.VIEW_KEYWORD: {
                listener.onPrepared(mFile, INFO_DISMISS, 0);
                final EditText keyword = new EditText(context);
                keyword.setInputType(InputType.TYPE_CLASS_TEXT);
                keyword.setText(mFile.getKeyword());
                new AlertDialogBuilder(context)
                        .setTitle(mFile.getMessage())
                        .setIcon(R.drawable.ic_action_keyboard)
                        .setView(keyword)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                HashMap<String, String> values = new HashMap<>();
                                values.put(KEYWORD, keyword.getText() != null ? keyword.getText().toString() : null);
                                String url = LibIMC.addOptions(mFile.getURL(), values);
                                if (url != null) {
                                    execute(mFile.setURL(url));
                                } else {
                                    listener.onPrepared(mFile, INFO_ERROR, R.string.error_connection);
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, sCancelListener)
                        .show();
                break;
            }
            // Unlike the authentication branch, this one leaves the URL's existing parts alone and
            // only adds username and password options through addOptions.
            case FileItemList.VIEW_LOGIN: {
                listener.onPrepared(mFile, INFO_DISMISS, 0);
                LayoutInflater inflater = LayoutInflater.from(context);
                View panel = inflater.inflate(R.layout.dialog_login, null, false);
                final EditText username = (EditText) panel.findViewById(R.id.login_username);
                final EditText password = (EditText) panel.findViewById(R.id.login_password);
                ((TextView) panel.findViewById(R.id.login_message)).setText(mFile.getMessage());
                username.setText(mFile.getUserName());
                password.setText(mFile.getPassword());
                ((TextView) panel.findViewById(R.id.login_error)).setText(mFile.getError());
                new AlertDialogBuilder(context)
                        .setTitle(R.string.authorization)
                        .setIcon(R.drawable.ic_action_account)
                        .setView(panel)
                        .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                HashMap<String, String> values = new HashMap<>();
                                values.put(USERNAME, username.getText() != null ? username.getText().toString() : null);
                                values.put(PASSWORD, password.getText() != null ? password.getText().toString() : null);
                                String url = LibIMC.addOptions(mFile.getURL(), values);
                                if (url != null) {
                                    execute(mFile.setURL(url));
                                } else {
                                    listener.onPrepared(mFile, INFO_ERROR, R.string.error_connection);
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, sCancelListener)
                        .show();
                break;
            }
            // Picks one of the reply's items and loads it through invokeItem. With a preferred
            // quality set, this happens automatically; otherwise the user chooses from a list. A
            // null or empty item list just dismisses the progress display and loads nothing.
            case FileItemList.VIEW_SELECT: {
                listener.onPrepared(mFile, INFO_DISMISS, 0);
                final ArrayList<FileItem> items = mFile.getItems();
                if (null != items && items.size() > 0) {
                    String quality = mFile.getQuality();
                    // An empty preference or "auto" falls through to the manual choice dialog.
                    if (!TextUtils.isEmpty(quality) && !"auto".equals(quality)) {
                        for (FileItem item : items) {
                            if (quality.equals(item.getQuality())) {
                                execute(mFile.invokeItem(item));
                                return;
                            }
                        }
                        // no exact match: pick the item with the nearest numeric quality
                        int best = Util.parseInt(quality);
                        // A preference that does not parse to a positive number skips the
                        // nearest-match search and goes straight to the first item.
                        if (best > 0) {
                            int difference = Integer.MAX_VALUE;
                            FileItem choosed = null;
                            for (FileItem item : items) {
                                String itemQuality = item.getQuality();
                                if (TextUtils.isEmpty(itemQuality)) {
                                    continue;
                                }
                                int current = Util.parseInt(itemQuality);
                                if (current <= 0) {
                                    continue;
                                }
                                // Absolute distance from the preferred value. For example, a
                                // preference of 720 with items 480 and 1080 gives gaps 240 and
                                // 360, so 480 wins. On equal gaps the earlier item is kept because
                                // the comparison is strict.
                                int gap = best >= current ? best - current : current - best;
                                if (gap < difference) {
                                    difference = gap;
                                    choosed = item;
                                    if (difference == 0) {
                                        break;
                                    }
                                }
                            }
                            if (null != choosed) {
                                execute(mFile.invokeItem(choosed));
                                return;
                            }
                        }
                        // Used when no item has a usable numeric quality.
                        execute(mFile.invokeItem(items.get(0)));
                    } else {
                        AlertDialogBuilder builder = new AlertDialogBuilder(context);
                        builder.setTitle(mFile.getMessage());
                        DialogInterface.OnClickListener onItemClick = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the clicked row index, and it matches the item order
                                // because rows are added in list order below.
                                execute(mFile.invokeItem(items.get(which)));
                            }
                        };
                        for (FileItem item : items) {
                            builder.addItem(item.getIcon(), item.getTitle(), 0, -1, onItemClick);
                        }
                        builder.show();
                    }
                }
                break;
            }
            case FileItemList.VIEW_PASS:
                listener.onPrepared(mFile, INFO_DISMISS, 0);
                break;
            case FileItemList.VIEW_AUTH_TOKEN:
                listener.onPrepared(mFile, INFO_AUTH_TOKEN, 0);
                break;
            case FileItemList.VIEW_BACK:
                listener.onPrepared(mFile, INFO_BACK, 0);
                break;
            // Playback goes to an external app only when open-with mode is on and the stream is
            // seekable; otherwise the caller plays it itself.
            case FileItemList.VIEW_PLAYBACK:
                if (mOpenWithMode && mFile.isSeekable()) {
                    listener.onPrepared(mFile, INFO_DISMISS, 0);
                    FileUtils.openWith(context, mFile.getURL(), "video/mpeg");
                } else {
                    listener.onPrepared(mFile, INFO_PLAYBACK, 0);
                }
                break;
            case FileItemList.VIEW_SETUP:
                listener.onPrepared(mFile, INFO_COMPLETE, 0);
                break;
            // Views without a special meaning are handled by item type: containers complete the
            // browse step, and media types report their own status or open externally.
            default:
                switch (mFile.getType()) {
                    case FileItem.TYPE_DEVICE:
                    case FileItem.TYPE_SERVER:
                    case FileItem.TYPE_FOLDER:
                    case FileItem.TYPE_COLLECTION:
                    case FileItem.TYPE_PLAYLIST:
                    case FileItem.TYPE_PLUGIN:
                        // URLs beginning with "#" are never passed to an external app and are
                        // reported as INFO_COMPLETE instead.
                        if (mOpenWithMode && !mFile.getURL().startsWith("#")) {
                            listener.onPrepared(mFile, INFO_DISMISS, 0);
                            FileUtils.openWith(context, mFile.getURL());
                        } else {
                            listener.onPrepared(mFile, INFO_COMPLETE, 0);
                        }
                        break;
                    case FileItem.TYPE_STREAM:
                        if (mOpenWithMode) {
                            listener.onPrepared(mFile, INFO_DISMISS, 0);
                            FileUtils.openWith(context, mFile.getURL(), "video/mpeg");
                        } else {
                            listener.onPrepared(mFile, INFO_STREAM, 0);
                        }
                        break;
                    case FileItem.TYPE_PHOTO:
                        if (mOpenWithMode) {
                            listener.onPrepared(mFile, INFO_DISMISS, 0);
                            FileUtils.openWith(context, mFile.getURL());
                        } else {
                            listener.onPrepared(mFile, INFO_PHOTO, 0);
                        }
                        break;
                    case FileItem.TYPE_VIDEO:
                        if (mOpenWithMode) {
                            listener.onPrepared(mFile, INFO_DISMISS, 0);
                            FileUtils.openWith(context, mFile.getURL(), "video/mpeg");
                        } else {
                            listener.onPrepared(mFile, INFO_VIDEO, 0);
                        }
                        break;
                    case FileItem.TYPE_AUDIO:
                        if (mOpenWithMode) {
                            listener.onPrepared(mFile, INFO_DISMISS, 0);
                            FileUtils.openWith(context, mFile.getURL(), "audio/mpeg");
                        } else {
                            listener.onPrepared(mFile, INFO_AUDIO, 0);
                        }
                        break;
                    case FileItem.TYPE_TEXT:
                        if (mOpenWithMode) {
                            listener.onPrepared(mFile, INFO_DISMISS, 0);
                            FileUtils.openWith(context, mFile.getURL());
                        } else {
                            listener.onPrepared(mFile, INFO_TEXT, 0);
                        }
                        break;
                    // Unknown types with a real URL are reported as INFO_OPEN; a missing URL or
                    // one starting with "#" becomes a connection error.
                    default:
                        if (null != mFile.getURL() && !mFile.getURL().startsWith("#")) {
                            listener.onPrepared(mFile, INFO_OPEN, 0);
                        } else {
                            listener.onPrepared(mFile, INFO_ERROR, R.string.error_connection);
                        }
                        break;
                }
        }
    }

    /**
     * Held weakly, so the caller must keep its own reference to the listener for as long as
     * results are wanted.
     */
    public void setOnPrepareListener(OnPreparedListener listener) {
        mListener = new WeakReference<>(listener);
    }

    public void setOpenWithMode(boolean openMode) {
        this.mOpenWithMode = openMode;
    }

    /**
     * There is no matching call to turn silence mode off, so it lasts for the life of this loader.
     */
    public void setSilenceMode() {
        mSilenceMode = true;
    }

}
