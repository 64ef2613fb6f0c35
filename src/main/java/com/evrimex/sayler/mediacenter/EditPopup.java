/*
 * Shows a title-less popup list of actions for one media item whose fields arrive as Intent
 * extras. On creation it looks up the item's mrl in the database. The list offers open, then
 * either add (no row) or edit and remove (row found), plus settings when the type extra is 7. A
 * tap posts message 101 or 100 to MainActivity's handler, starts EditActivity or PreferencesPlg,
 * or deletes the playlist row, and then closes the popup.
 */
package com.evrimex.sayler.mediacenter;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

public class EditPopup extends Activity {
  private String mMrl = null;
  private String mTitle = null;
  private String mImage = null;
  private String mAnnotation = null;
  private int mType = 0;
  /**
   * Row id of the item in the database, or -1 for no row; -1 is also used without any lookup when
   * mrl is null or empty.
   */
  private int mID = -1;

  private ArrayList<String> mItems = null;

  private ListView   mListView   = null;
  private PopupAdapter mAdapter  = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before setContentView, so this call has to stay first.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.popup);
    mListView = (ListView)findViewById(R.id.listPopup);

    mMrl        = getIntent().getStringExtra("mrl");
    mTitle      = getIntent().getStringExtra("title");
    mImage      = getIntent().getStringExtra("image");
    mAnnotation = getIntent().getStringExtra("annotation");
    mType       = getIntent().getIntExtra("TYPE", 0);

    mID = (mMrl != null && mMrl.length() > 0) ? Util.findMrlInDB(this, mMrl) : -1;

    // The order of items fixes their positions in the click handler: with no row it is 0 open, 1
    // add, 2 settings; with a row it is 0 open, 1 edit, 2 remove, 3 settings.
    mItems = new ArrayList<String>();

    mItems.add(getString(R.string.open));

    if (mID == -1) {
      mItems.add(getString(R.string.addlink));
    } else {
      mItems.add(getString(R.string.editlink));
      mItems.add(getString(R.string.remlink));
    }

    if (mType == 7) {
      mItems.add(getString(R.string.settings));
    }

    mAdapter = new PopupAdapter(this, mItems);
    mListView.setAdapter(mAdapter);
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        if (position == 0) {
          Message msg = new Message();
          msg.what = 101;
          MainActivity.handler.sendMessage(msg);
        } else if (mID == -1 && position == 1) {
          Intent edit = new Intent(EditPopup.this, EditActivity.class);
          edit.putExtra("mrl", mMrl);
          edit.putExtra("title", mTitle);
          edit.putExtra("image", mImage);
          edit.putExtra("annotation", mAnnotation);
          startActivity(edit);
        } else if ((mID == -1 && position == 2) || (mID != -1 && position == 3)) {
          LibIMC.doPlgFile(mMrl);
          Intent pref = new Intent(EditPopup.this, PreferencesPlg.class);
          startActivity(pref);
        } else if (mID != -1) {
          switch (position) {
          case 1: 
            { 
              // An existing row is edited by id alone, so EditActivity gets only _id here, not the
              // item fields.
              Intent edit = new Intent(EditPopup.this.getBaseContext(), EditActivity.class);
              edit.putExtra("_id", mID);
              startActivity(edit);
              break; 
            }
          case 2: 
            {
              dbSQLiteOpenHelper dbOpenHelper = new dbSQLiteOpenHelper(EditPopup.this);
              SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
              // Removes the row whose _id equals mID, then message 100 tells MainActivity's
              // handler a row was deleted.
              db.delete("playlist", "_id==" + String.valueOf(mID), null);
              db.close();
              Message msg = new Message();
              msg.what = 100;
              MainActivity.handler.sendMessage(msg);
              break;
            }
          default: break;
          }
        }
        // Every tap, including a position no branch matches, ends by closing the popup.
        finish();
      }
    });
  }
}
