package com.evrimex.sayler.mediacenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;

public class ManageActivity extends Activity {
  private ArrayList<Item> mArray = new ArrayList<Item>();
  private ListView        mListView;
  private ListAdapter     mAdapter;
  private ProgressBar     mProgressView;
  private Media           mMedia;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.manage);

    Button button = (Button) findViewById(R.id.manage_reset);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The local list is emptied before the refetch, so the reloaded services are not appended
        // after stale rows when onComplete runs.
        LibIMC.reset();
        mArray.clear();
        mAdapter.notifyDataSetChanged();

        mMedia.execute("services://all", null, 0, false, -1);
        setResult(RESULT_OK);
      }
    });

    mProgressView = (ProgressBar) findViewById(R.id.manage_progress);
    mListView = (ListView) findViewById(R.id.manage_list);
    mAdapter = new ListAdapter(this, mArray, null, true, true);
    mAdapter.setCheckable(true);
    mListView.setAdapter(mAdapter);

    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
        Item item = mArray.get(pos);
        item.checked = !item.checked;
        mAdapter.notifyDataSetChanged();

        HashMap<String, String> opts = new HashMap<String, String>();
        // A checked box means visible, so a checked item is stored with hidden false and an
        // unchecked one with hidden true.
        opts.put("hidden", item.checked ? "false" : "true");
        LibIMC.set("services://", item.id, opts);
        setResult(RESULT_OK);
      }
    });

    mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> adapter, View view, int pos, long id) {
        // Moves the long-pressed row up by one; the guard rejects the first row.
        int     idx = pos;
        if (idx > 0 && idx < mArray.size()) {
          Item item1 = mArray.get(idx);
          Item item2 = mArray.get(idx - 1);
          // Both the local swap and LibIMC.exchange are needed to keep the screen order and the
          // stored order in step. For pos 3, the items at 3 and 2 trade places and the selection
          // moves to 2.
          mArray.set(idx - 1, item1);
          mArray.set(idx,     item2);
          mListView.setSelection(idx - 1);
          mAdapter.notifyDataSetChanged();

          LibIMC.exchange(item1.id, item2.id);
          setResult(RESULT_OK);
        }
        return (true);
      }
    });

    mMedia = new Media(this, new Media.OnCallback() {
      @Override
      public void onPreferences(String argv) {
        finish();
      }

      @Override
      public void onError(String error) {
        finish();
      }

      @Override
      public void onExecute(Opaque data) {
        mProgressView.setVisibility(View.VISIBLE);
      }

      @Override
      public void onComplete(Opaque data) {
        mProgressView.setVisibility(View.GONE);
        // A null or empty result closes the screen, since with no services there is nothing to
        // manage.
        if (data.items == null || data.items.size() == 0) {
          finish();
          return;
        }
        mArray.addAll(data.items);
        mAdapter.notifyDataSetChanged();
      }

      @Override
      public void onCanceled() {
        finish();
      }

      @Override
      public void onRefresh(int what) {
        finish();
      }

      @Override
      public void onVideo(Opaque data) {
        finish();
      }

      @Override
      public void onAudio(Opaque data) {
        finish();
      }

      @Override
      public void onStream(Opaque data) {
        finish();
      }
    });

    mMedia.execute("services://all", null, 0, false, -1);
  }

  // Moves the selected service up or down in the list
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_1:
      case KeyEvent.KEYCODE_MENU:
      case KeyEvent.KEYCODE_MOVE_HOME:
        // getSelectedItemPosition returns a negative value when nothing is selected, and the idx >
        // 0 test rejects that case as well as the top row.
        int     idx = mListView.getSelectedItemPosition();
        if (idx > 0 && idx < mArray.size()) {
          Item item1 = mArray.get(idx);
          Item item2 = mArray.get(idx - 1);
          mArray.set(idx - 1, item1);
          mArray.set(idx,     item2);
          mListView.setSelection(idx - 1);
          mAdapter.notifyDataSetChanged();

          LibIMC.exchange(item1.id, item2.id);
          setResult(RESULT_OK);
        }
        return (true);

      case KeyEvent.KEYCODE_2:
        idx = mListView.getSelectedItemPosition();
        // Moving down needs a row below, so the upper bound is size minus one. With 5 items, idx 3
        // swaps with 4, while idx 4 is left in place.
        if (idx >= 0 && idx < mArray.size() - 1) {
          Item item1 = mArray.get(idx);
          Item item2 = mArray.get(idx + 1);
          mArray.set(idx + 1, item1);
          mArray.set(idx,     item2);
          mListView.setSelection(idx + 1);
          mAdapter.notifyDataSetChanged();

          LibIMC.exchange(item1.id, item2.id);
          setResult(RESULT_OK);
        }
        return (true);
    }
    return (super.onKeyDown(keyCode, event));
  }
}
