package com.evrimex.exfav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ExFavTest {

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private static File favorites() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir().getParent(), "favorites");
    }

    private static String started(Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void buttonsOpenImportAndExport() {
        exFav activity = Robolectric.setupActivity(exFav.class);
        activity.findViewById(R.id.btn_im).performClick();
        assertEquals(importFav.class.getName(), started(activity));
        activity.findViewById(R.id.btn_ex).performClick();
        assertEquals(exportFav.class.getName(), started(activity));
    }

    @Test
    public void importCopiesCheckedPlaylistsIntoFavorites() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        write(new File(root, "a.xspf"), "<playlist>a</playlist>");
        write(new File(root, "b.xspf"), "<playlist>b</playlist>");
        write(new File(root, "notes.txt"), "not listed");
        importFav activity = Robolectric.setupActivity(importFav.class);
        ListView list = activity.findViewById(R.id.lvMain);
        assertEquals(2, list.getCount());
        int b = activity.fileList.indexOf(new File(root, "b.xspf").getAbsolutePath());
        list.setItemChecked(b, true);
        activity.findViewById(R.id.btnChecked).performClick();
        assertArrayEquals("<playlist>b</playlist>".getBytes(), Files.readAllBytes(new File(favorites(), "b.xspf").toPath()));
        assertFalse(new File(favorites(), "a.xspf").exists());
    }

    @Test
    public void exportCopiesCheckedFavoritesToStorage() throws Exception {
        write(new File(favorites(), "fav.xspf"), "<playlist>fav</playlist>");
        exportFav activity = Robolectric.setupActivity(exportFav.class);
        ListView list = activity.findViewById(R.id.lvMain);
        assertEquals(1, list.getCount());
        list.setItemChecked(0, true);
        activity.findViewById(R.id.btnChecked).performClick();
        File out = new File(Environment.getExternalStorageDirectory(), "fav.xspf");
        assertArrayEquals("<playlist>fav</playlist>".getBytes(), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void nothingCheckedCopiesNothing() throws Exception {
        write(new File(Environment.getExternalStorageDirectory(), "a.xspf"), "x");
        importFav activity = Robolectric.setupActivity(importFav.class);
        activity.findViewById(R.id.btnChecked).performClick();
        assertFalse(activity.isFinishing());
        ListView list = activity.findViewById(R.id.lvMain);
        list.setItemChecked(0, true);
        list.setItemChecked(0, false);
        activity.findViewById(R.id.btnChecked).performClick();
        assertFalse(new File(favorites(), "a.xspf").exists());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedCopyShowsAnErrorAndStaysOpen() throws Exception {
        write(new File(Environment.getExternalStorageDirectory(), "a.xspf"), "x");
        new File(favorites(), "a.xspf").mkdirs();
        importFav in = Robolectric.setupActivity(importFav.class);
        ((ListView) in.findViewById(R.id.lvMain)).setItemChecked(0, true);
        in.findViewById(R.id.btnChecked).performClick();
        assertFalse(in.isFinishing());
        assertEquals(in.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        write(new File(favorites(), "b.xspf"), "y");
        new File(Environment.getExternalStorageDirectory(), "b.xspf").mkdirs();
        exportFav out = Robolectric.setupActivity(exportFav.class);
        ListView list = out.findViewById(R.id.lvMain);
        list.setItemChecked(out.fileList.indexOf("b.xspf"), true);
        out.findViewById(R.id.btnChecked).performClick();
        assertFalse(out.isFinishing());
    }
}
