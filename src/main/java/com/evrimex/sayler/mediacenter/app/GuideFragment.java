/*
 * Shows a channel's programme guide: a logo, the channel title, an aspect label supplied by the
 * host, and a list of programmes with details of the selected one. The caller passes the channel
 * with setFileItem, and optionally a reference time with setNow, before the view is created.
 * onCreateView then starts LogoLoader and ListLoader, which query LibIMC with the item's meta
 * string and report back through weak references. The list arrives in setList, which selects the
 * current programme; row selection updates the detail text, and clicks go to a host activity
 * implementing OnItemClickListener. The item, list and selection are saved in the instance state.
 */
package com.evrimex.sayler.mediacenter.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.adapter.ProgramAdapter;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.util.AsyncTask;
import com.evrimex.sayler.mediacenter.util.BitmapCache;
import com.evrimex.sayler.mediacenter.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GuideFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Loads the logo in the background. With no icon URL but a meta string, it asks LibIMC for the
     * annotation item and uses that item's icon. The bitmap comes from BitmapCache, keyed by URL
     * and size; otherwise it is loaded through LibIMC, scaled to width by height and cached.
     */
    static class LogoLoader extends AsyncTask {
        private WeakReference<ImageView> _reference;
        private volatile String _url;
        private volatile String _meta;

        private Bitmap _bitmap;
        private int _width;
        private int _height;

        LogoLoader(ImageView logo, String url, String meta, int width, int height) {
            _reference = new WeakReference<>(logo);
            _url = url;
            _meta = meta;
            _width = width;
            _height = height;
        }

        @Override
        public boolean doInBackground() {
            if (_url == null && _meta != null) {
                Object object = LibIMC.meta(_meta + "&type=annotation");
                if (object != null && object instanceof FileItem) {
                    FileItem fileItem = (FileItem) object;
                    if (fileItem.getIcon() != null) {
                        _url = fileItem.getIcon();
                    }
                }
            }
            if (_url != null) {
                _bitmap = BitmapCache.get(_url, _width, _height);
                // A cache hit returns early and skips loading and scaling.
                if (_bitmap != null) return true;
                _bitmap = (Bitmap) LibIMC.loadBitmap(_url, false);
                if (_bitmap != null) {
                    _bitmap = Util.scaleBitmap(_bitmap, _width, _height);
                }
                if (_bitmap != null) {
                    BitmapCache.put(_url, _bitmap, _width, _height);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onPostExecute() {
            ImageView view = _reference.get();
            if (view != null) {
                // A null bitmap here clears the image view.
                view.setImageBitmap(_bitmap);
            }
        }
    }

    /**
     * Fetches the programme list for the meta string. A result that is not an ArrayList leaves
     * _items null, so onPostExecute does nothing and the list stays hidden. The elements are cast
     * to FileItem unchecked.
     */
    static class ListLoader extends AsyncTask {
        private WeakReference<GuideFragment> _reference;
        private volatile String _meta;

        private ArrayList<FileItem> _items;

        ListLoader(GuideFragment fragment, String meta) {
            _reference = new WeakReference<>(fragment);
            _meta = meta;
        }

        @Override
        public boolean doInBackground() {
            Object object = LibIMC.meta(_meta + "&type=EPG");
            if (object != null && object instanceof ArrayList) {
                _items = (ArrayList<FileItem>) object;
            }
            return true;
        }

        @Override
        public void onPostExecute() {
            GuideFragment instance = _reference.get();
            if (instance != null && _items != null) {
                instance.setList(_items);
            }
        }
    }

    /**
     * Implemented by the host activity. getVideoAspect fills the aspect label; a null return hides
     * it.
     */
    public interface OnItemClickListener {
        void onItemClick(ArrayList<FileItem> items, int position);
        boolean onItemLongClick(ArrayList<FileItem> items, int position);
        String getVideoAspect();
    }

    private FileItem mItem;
    private OnItemClickListener mOnItemClickListener;
    private ProgramAdapter mListAdapter;
    private TextView mSummaryView;
    private TextView mCategoryView;
    private TextView mDescView;
    private ListView mListView;
    /**
     * This same list object is handed to ProgramAdapter, so setList changes it in place instead of
     * replacing it.
     */
    private ArrayList<FileItem> mList = new ArrayList<FileItem>();
    /**
     * -1 means nothing is selected yet. setList picks a programme only in that case, so a restored
     * index is kept.
     */
    private int mSelection = -1;
    /**
     * Reference time in seconds, compared with programme start and end times; 0 means the system
     * clock is used.
     */
    private int mNow = 0;

    /**
     * Out-of-range positions, such as the initial -1, are ignored.
     */
    private void setPosition(int position) {
        if (position >= 0 && position < mList.size()) {
            FileItem fileItem = mList.get(position);
            mSummaryView.setText(fileItem.getTitle());
            mCategoryView.setText(fileItem.getAlbum());
            if (fileItem.getAnnotation() != null) {
                mDescView.setText(fileItem.getAnnotation());
            } else {
                mDescView.setText(R.string.type_none);
            }
        }
    }

    /**
     * Does nothing once the view is destroyed, because the adapter and list view are then null. An
     * empty list leaves the list view hidden.
     */
    private void setList(ArrayList<FileItem> items) {
        for (FileItem item : items) {
            Log.d("Guide", "SetItem " + item.getPath());
        }
        if (mListAdapter != null && mListView != null) {
            mList.clear();
            mList.addAll(items);
            if (mList.size() > 0) {
                // select current program at first
                if (mSelection < 0) {
                    mSelection = 0;
                    // Picks the first programme running at now, or failing that the first one
                    // starting later. For example, with now=1000 and programmes [0,900),
                    // [900,1800) and [1800,2700), the loop stops at index 1. If every programme
                    // has already ended, the loop runs out and the last one stays selected.
                    int now = mNow > 0 ? mNow : (int) (System.currentTimeMillis() / 1000);
                    for (int i = 0; i < mList.size(); i++) {
                        FileItem fileItem = mList.get(i);
                        mSelection = i;
                        if (now >= fileItem.getTimeStart() && now < fileItem.getTimeEnd() ||
                                fileItem.getTimeStart() > now) {
                            break;
                        }
                    }
                }
                // The list view was made invisible in onCreateView while loading, and is shown
                // only once items exist.
                mListView.setVisibility(View.VISIBLE);
                mListView.setFocusable(true);
                mListView.requestFocus();
                mListView.setSelection(mSelection);
                mListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnItemClickListener) {
            mOnItemClickListener = (OnItemClickListener) activity;
        }
    }

    /**
     * Both overloads assign the listener; when both run, they assign the same host object.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnItemClickListener) {
            mOnItemClickListener = (OnItemClickListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mItem = savedInstanceState.getParcelable("ITEM");
            mList = savedInstanceState.getParcelableArrayList("LIST");
            mSelection = savedInstanceState.getInt("POSITION");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide, container, false);
        ImageView logoView = (ImageView) view.findViewById(R.id.fragment_guide_logo);
        TextView titleView = (TextView) view.findViewById(R.id.fragment_guide_title);
        mSummaryView = (TextView) view.findViewById(R.id.fragment_guide_summary);
        TextView aspectView = (TextView) view.findViewById(R.id.fragment_guide_aspect);
        mCategoryView = (TextView) view.findViewById(R.id.fragment_guide_category);
        mDescView = (TextView) view.findViewById(R.id.fragment_guide_desc);
        mListView = (ListView) view.findViewById(R.id.fragment_guide_list);
        // Without an item, no loader runs and only the list setup below happens.
        if (mItem != null) {
            titleView.setText(mItem.getTitle());
            String aspect = mOnItemClickListener != null ? mOnItemClickListener.getVideoAspect() : null;
            aspectView.setText(aspect);
            aspectView.setVisibility(aspect != null ? View.VISIBLE : View.GONE);
            // A restored list is dropped and fetched again, but the restored mSelection index
            // survives and is reused by setList.
            mList.clear();
            mListView.setVisibility(View.INVISIBLE);
            mSummaryView.setText(mItem.getAnnotation() != null ? mItem.getAnnotation() : getString(R.string.type_none));
            if (mItem.getIcon() != null || mItem.getMeta() != null) {
                Resources res = getResources();
                int width = res.getDimensionPixelSize(R.dimen.guide_logo_width);
                int height = res.getDimensionPixelSize(R.dimen.guide_logo_height);
                LogoLoader logoLoader = new LogoLoader(logoView, mItem.getIcon(), mItem.getMeta(), width, height);
                logoLoader.execute();
            }
            if (mItem.getMeta() != null) {
                ListLoader listLoader = new ListLoader(this, mItem.getMeta());
                listLoader.execute();
            }
        }
        int selection = mSelection; // save for later
        mListAdapter = new ProgramAdapter(getActivity(), mList);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setPosition(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mSelection = selection;
        // The list is non-empty here only when mItem is null, since otherwise it was just cleared
        // and setList will apply the selection.
        if (mList.size() > 0) {
            mListView.setFocusable(true);
            mListView.requestFocus();
            mListView.setSelection(mSelection);
            setPosition(mSelection);
        }
        return view;
    }

    /**
     * Nulling the views and the adapter makes a late ListLoader result fall through setList's null
     * check.
     */
    @Override
    public void onDestroyView() {
        mSummaryView = null;
        mCategoryView = null;
        mDescView = null;
        mListView = null;
        mList.clear();
        mListAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOnItemClickListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(mList, position);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return mOnItemClickListener != null && mOnItemClickListener.onItemLongClick(mList, position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the keys that onCreate reads back.
        outState.putParcelable("ITEM", mItem);
        outState.putParcelableArrayList("LIST", mList);
        outState.putInt("POSITION", mSelection);
    }

    /**
     * Takes effect only if called before onCreateView, which reads mItem.
     */
    public GuideFragment setFileItem(FileItem item) {
        mItem = item;
        return this;
    }

    /**
     * Seconds since the epoch, matched against programme times; passing 0 returns to the system
     * clock.
     */
    public GuideFragment setNow(int now) {
        mNow = now;
        return this;
    }
}
