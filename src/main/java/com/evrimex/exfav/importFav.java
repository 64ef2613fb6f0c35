/*
 * Copies chosen files from the root of external storage into the app's private favorites
 * directory, a sibling of the files directory. onCreate lists that root once. ListDir shows the
 * matching files as a multiple-choice list and keeps their absolute paths in names. onClick copies
 * each checked row through copy, which reads its source from the shared selectedFile field. Once a
 * tap has checked rows and all of them copy without error, a toast is shown and the screen closes.
 */
package com.evrimex.exfav;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class importFav extends Activity implements View.OnClickListener {

    /**
     * Holds absolute paths, so the rows show full paths and copy can open the source directly.
     */
    public List<String> fileList = new ArrayList<String>();

    ListView lvMain;
    String[] names;

    private String selectedFile;

    void ListDir (File f) {
        File[] files = f.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.contains("xspf");
                    }
                }        );
        // Cleared first so that a second listing would not append to stale entries.
        fileList.clear();
        if (files != null) {
            for (File file : files) {
                fileList.add(file.getAbsolutePath());
            }
        }

        lvMain = (ListView) findViewById(R.id.lvMain);
        lvMain.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
        android.R.layout.simple_list_item_multiple_choice,
                fileList.toArray(new String[]{})
                );
        lvMain.setAdapter(adapter);
        Button btn = (Button) findViewById(R.id.btnChecked);
        btn.setOnClickListener(this);

        names = fileList.toArray(new String[]{});

    }

    // Copies the currently selected file (absolute path held in the field) into the favorites directory.
    public void copy(Object scr, File destDir) throws IOException {
        InputStream is = new FileInputStream(selectedFile);
        try {
            // getName strips the directory part, so a source ending in /list.xspf lands as
            // list.xspf in favorites; an existing file of that name is overwritten.
            java.io.OutputStream os = new FileOutputStream(getFilesDir().getParent() + "/favorites" + File.separator + new File(selectedFile).getName());
            try{
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
            }
            finally {
                os.close();
            }
        } finally {
            is.close();
        }
    }

    @Override
    public void onClick (View v) {
        SparseBooleanArray checked = lvMain.getCheckedItemPositions();
        for (int i=0; i< checked.size(); i++) {
            // An unchecked row stays in the array with false once it has been checked.
            if (!checked.valueAt(i)) {
                continue;
            }
            int key = checked.keyAt(i);
            selectedFile = names[key];

            getFilesDir();
            String path = getFilesDir().getParent() + File.separator + "favorites";
            File dir = new File(path);
            // FileOutputStream fails when the favorites directory is absent, so the directory is
            // created before the copy.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            try {
            copy(selectedFile, new File(getFilesDir().getAbsolutePath()));
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_SHORT).show();
                // Returning here leaves later checked rows uncopied, while earlier ones stay
                // copied.
                return;
            }

        }
        if (checked.indexOfValue(true) >= 0) {

            Toast.makeText(getApplicationContext(), R.string.import_btn, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.evrimex.exfav.R.layout.activity_import_fav);

        ListDir(new File (Environment.getExternalStorageDirectory().getAbsolutePath()));

    }

}
