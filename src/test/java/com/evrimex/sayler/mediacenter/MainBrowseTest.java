package com.evrimex.sayler.mediacenter;

import static com.evrimex.sayler.mediacenter.Screens.find;
import static com.evrimex.sayler.mediacenter.Screens.shown;
import static com.evrimex.sayler.mediacenter.Screens.texts;
import static com.evrimex.sayler.mediacenter.Screens.titles;
import static com.evrimex.sayler.mediacenter.Screens.top;
import static com.evrimex.sayler.mediacenter.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.evrimex.sayler.mediacenter.app.BaseFragment;
import com.evrimex.sayler.mediacenter.file.FileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainBrowseTest {

    static void click(BaseFragment fragment, String title) {
        AbsListView list = find(fragment.getView(), AbsListView.class);
        int position = titles(fragment).indexOf(title);
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    static File folder() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "Media");
        new File(root, "Sub").mkdirs();
        for (String name : new String[] {"movie.mp4", "song.mp3", "photo.jpg", "notes.txt", "Sub/inner.mp3"}) {
            new File(root, name).createNewFile();
        }
        return root;
    }

    static MainActivity open(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void startShowsTheHomeEntries() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<String> titles = titles(shown(activity, "services://"));
        assertTrue(titles.toString(), titles.contains("File manager"));
        assertTrue(titles.toString(), titles.contains(activity.getString(R.string.favorites)));
    }

    @Test
    public void fileManagerAliasStartsAtTheFileManager() {
        Intent intent = new Intent().setClassName("com.evrimex.sayler.mediacenter", MainActivity.FILEMANAGER);
        shown(Robolectric.buildActivity(MainActivity.class, intent).setup().get(), "device://");
    }

    @Test
    public void folderListsItsFilesWithTypes() throws Exception {
        String url = "file://" + folder().getAbsolutePath();
        BaseFragment fragment = shown(open(url), url);
        ArrayList<String> titles = titles(fragment);
        assertEquals(FileItem.TYPE_FOLDER, fragment.getItem(titles.indexOf("Sub")).getType());
        assertEquals(FileItem.TYPE_VIDEO, fragment.getItem(titles.indexOf("movie.mp4")).getType());
        assertEquals(FileItem.TYPE_AUDIO, fragment.getItem(titles.indexOf("song.mp3")).getType());
        assertEquals(FileItem.TYPE_PHOTO, fragment.getItem(titles.indexOf("photo.jpg")).getType());
        assertEquals(5, fragment.getAllItems().size());
    }

    @Test
    public void subfolderAndBackByKeyAndBreadcrumb() throws Exception {
        File root = folder();
        String url = "file://" + root.getAbsolutePath();
        MainActivity activity = open(url);
        click(shown(activity, url), "Sub");
        String sub = "file://" + new File(root, "Sub").getAbsolutePath();
        waitFor(() -> top(activity) != null && top(activity).getURL() != null && top(activity).getURL().startsWith(sub));
        assertEquals("[inner.mp3]", titles(top(activity)).toString());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shown(activity, url);

        click(top(activity), "Sub");
        waitFor(() -> top(activity).getURL().startsWith(sub));
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.main_top)).getChildAt(0);
        strip.getChildAt(0).performClick();
        shown(activity, url);
    }

    @Test
    public void unreadableFolderShowsItsError() {
        open("file:///no/such/folder");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        String texts = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(texts, texts.contains("Not found: /no/such/folder"));
    }

    @Test
    public void listAndGridKeepTheItems() throws Exception {
        String url = "file://" + folder().getAbsolutePath();
        MainActivity activity = open(url);
        BaseFragment fragment = shown(activity, url);
        ArrayList<String> before = titles(fragment);
        activity.onNavigationSelected(R.id.nav_view_grid);
        waitFor(() -> find(top(activity).getView(), GridView.class) != null);
        assertEquals(before, titles(top(activity)));
        activity.onNavigationSelected(R.id.nav_view_list);
        waitFor(() -> find(top(activity).getView(), ListView.class) != null);
        assertEquals(before, titles(top(activity)));
    }
}
