/*
 * Displays a play list in a ListView filtered by group, with a count label and image buttons for
 * group arrows, scaling, audio and subtitles. Its settings (group, selection, scaling icon, audio
 * and subtitle visibility) live in fields. Setters update them at any time; they reach the views
 * at once when the views exist, and otherwise on the next onCreateView. The adapter converts
 * between visible row positions and indexes into the full play list. Row clicks are forwarded,
 * with the full-list item, to the attached context if it implements OnItemClickListener. Views and
 * adapter exist only between onCreateView and onDestroyView.
 */
package com.evrimex.sayler.mediacenter.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.adapter.ListAdapter;
import com.evrimex.sayler.mediacenter.file.FileItem;

import java.util.ArrayList;

public class ChannelsFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private ImageButton mAudioView;
    private String mGroup;
    private TextView mLabelView;
    private ImageButton mLeftView;
    private ListAdapter mListAdapter;
    private ListView mListView;
    /**
     * The host: set in onAttach only when it implements the interface, and cleared in onDetach.
     */
    private OnItemClickListener mOnItemClickListener;
    /**
     * The full, unfiltered list; click handlers index it with absolute positions from the adapter.
     */
    private ArrayList<FileItem> mPlayList;
    private ImageButton mRightView;
    private ImageButton mScallingView;
    private ImageButton mSubView;
    /**
     * Absolute index into mPlayList; the adapter converts it to a row position within the current
     * group.
     */
    private int mSelection = 0;
    private int mScalling = R.drawable.ic_action_stretch;
    private int mAudioVisibility = View.GONE;
    private int mSubVisibility = View.GONE;

    public ChannelsFragment() {
    }

    @SuppressLint({"SetTextI18n"})
    private void applyLabel() {
        // A null group shows the R.string.all text. With group "News" and 12 rows in the adapter,
        // the label reads "News (12)". Call this only once mListAdapter exists.
        String label = this.mGroup != null ? this.mGroup : Mediacenter.getInstance().getString(R.string.all);
        mLabelView.setText(label + " (" + mListAdapter.getCount() + ")");
    }

    public String getGroup() {
        return this.mGroup;
    }

    @Override
    public void onAttach(Activity activity) {
        // Both onAttach overloads record the listener, so it is set whichever one the running
        // platform calls.
        super.onAttach(activity);
        if (activity instanceof OnItemClickListener) {
            this.mOnItemClickListener = (OnItemClickListener)activity;
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnItemClickListener) {
            this.mOnItemClickListener = (OnItemClickListener)context;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channels, container, false);
        mLabelView = (TextView)view.findViewById(R.id.fragment_channels_label);
        mLeftView = (ImageButton)view.findViewById(R.id.fragment_channels_left);
        mRightView = (ImageButton)view.findViewById(R.id.fragment_channels_right);
        mListView = (ListView)view.findViewById(R.id.fragment_channels_list);
        mScallingView = (ImageButton)view.findViewById(R.id.fragment_channels_scaling);
        mAudioView = (ImageButton)view.findViewById(R.id.fragment_channels_audio);
        mSubView = (ImageButton)view.findViewById(R.id.fragment_channels_subtitles);
        // Stored settings are pushed into the fresh views, so values set while no view existed
        // take effect here.
        mScallingView.setImageResource(this.mScalling);
        mAudioView.setVisibility(this.mAudioVisibility);
        mSubView.setVisibility(this.mSubVisibility);
        int selection = this.mSelection;
        // A new adapter is made for each view. It starts from mPlayList and the stored group, and
        // the arrow buttons show only when it reports groups.
        this.mListAdapter = new ListAdapter(this.getActivity(), this.mPlayList, true);
        this.mListView.setAdapter(this.mListAdapter);
        this.mListView.setOnItemClickListener(this);
        this.mListView.setOnItemLongClickListener(this);
        this.mListAdapter.setView(this.mListView);
        this.mListAdapter.setGroup(this.mGroup);
        this.mLeftView.setVisibility(this.mListAdapter.hasGroups() ? View.VISIBLE : View.GONE);
        this.mRightView.setVisibility(this.mListAdapter.hasGroups() ? View.VISIBLE : View.GONE);
        this.mSelection = selection;
        this.mListView.setFocusable(true);
        this.mListView.requestFocus();
        // Focus and selection use the stored absolute selection, mapped to a row of the current
        // group.
        this.mListView.setSelection(this.mListAdapter.getRelativePosition(this.mSelection));
        this.applyLabel();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Views are dropped and the adapter is released, so setters called after this only store
        // values. mListView and mListAdapter are set and cleared together.
        this.mLabelView = null;
        this.mLeftView = null;
        this.mRightView = null;
        this.mListView = null;
        this.mScallingView = null;
        this.mAudioView = null;
        this.mSubView = null;
        if (this.mListAdapter != null) {
            this.mListAdapter.release();
            this.mListAdapter = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mOnItemClickListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (this.mOnItemClickListener != null && this.mListAdapter != null) {
            // Row positions count within the shown group, so each is converted to an absolute
            // index before indexing mPlayList and before being reported to the host.
            position = this.mListAdapter.getAbsolutePosition(position);
            this.mOnItemClickListener.onItemClick(this.mPlayList.get(position), position);
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean handled = false;
        if (this.mOnItemClickListener != null && this.mListAdapter != null) {
            position = this.mListAdapter.getAbsolutePosition(position);
            handled = this.mOnItemClickListener.onItemLongClick(this.mPlayList.get(position));
        }

        // Stays false when there is no host or no view, leaving the long press unhandled.
        return handled;
    }

    public void setAudioVisibility(int visibility) {
        this.mAudioVisibility = visibility;
        if (this.mAudioView != null) {
            this.mAudioView.setVisibility(this.mAudioVisibility);
        }

    }

    public void setGroup(String group) {
        // Only stored here; the adapter receives the group on the next onCreateView.
        this.mGroup = group;
    }

    public void setNextGroup() {
        if (this.mListAdapter != null) {
            // The adapter supplies the next group. The stored absolute selection is then mapped
            // into that group, and a negative row position is clamped to 0, which selects the
            // first row.
            this.mGroup = this.mListAdapter.getNextGroup();
            this.applyLabel();
            int relativePosition = this.mListAdapter.getRelativePosition(this.mSelection);
            this.mListView.setSelection(relativePosition < 0 ? 0 : relativePosition);
            this.mListAdapter.notifySummaryChanged();
        }

    }

    public void setPlayList(ArrayList<FileItem> playList) {
        this.mPlayList = playList;
        // With a live view, the adapter gets the new list, and the arrows and label are refreshed
        // because the groups and count may have changed.
        if (this.mListAdapter != null) {
            this.mListAdapter.setItems(playList);
            this.mLeftView.setVisibility(this.mListAdapter.hasGroups() ? View.VISIBLE : View.GONE);
            this.mRightView.setVisibility(this.mListAdapter.hasGroups() ? View.VISIBLE : View.GONE);
            this.applyLabel();
            this.mListAdapter.notifySummaryChanged();
        }

    }

    public void setPreviousGroup() {
        if (this.mListAdapter != null) {
            this.mGroup = this.mListAdapter.getPreviousGroup();
            this.applyLabel();
            int relativePosition = this.mListAdapter.getRelativePosition(this.mSelection);
            this.mListView.setSelection(relativePosition < 0 ? 0 : relativePosition);
            this.mListAdapter.notifySummaryChanged();
        }

    }

    public void setScallingId(int scalling) {
        this.mScalling = scalling;
        if (this.mScallingView != null) {
            this.mScallingView.setImageResource(this.mScalling);
        }

    }

    public void setSelection(int selection) {
        this.mSelection = selection;
        // Checking mListView is enough before using mListAdapter, since both are set in
        // onCreateView and cleared in onDestroyView.
        if (this.mListView != null) {
            this.mListView.setFocusable(true);
            this.mListView.requestFocus();
            this.mListView.setSelection(this.mListAdapter.getRelativePosition(selection));
            this.mListAdapter.notifySummaryChanged();
        }

    }

    public void setSubVisibility(int visibility) {
        this.mSubVisibility = visibility;
        if (this.mSubView != null) {
            this.mSubView.setVisibility(this.mSubVisibility);
        }

    }

    /**
     * Implemented by the host context; item is the play list entry and position is its absolute
     * index.
     */
    public interface OnItemClickListener {
        void onItemClick(FileItem item, int position);

        boolean onItemLongClick(FileItem item);
    }
}
