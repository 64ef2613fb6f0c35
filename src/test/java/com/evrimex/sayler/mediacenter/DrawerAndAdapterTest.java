package com.evrimex.sayler.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.adapter.ListAdapter;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.widget.DrawerLayout;
import com.evrimex.sayler.mediacenter.widget.NavigationView;
import com.evrimex.sayler.mediacenter.widget.PacView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DrawerAndAdapterTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void drawerShowsTheMenuGroupsAndItems() {
        NavigationView drawer = new NavigationView(app);
        TextView header = drawer.findViewById(R.id.nav_group_filter);
        assertEquals(app.getString(R.string.filter), header.getText().toString());
        Button video = drawer.findViewById(R.id.nav_filter_video);
        assertEquals(app.getString(R.string.filter_video), video.getText().toString());
        assertEquals(app.getString(R.string.quit), ((Button) drawer.findViewById(R.id.nav_quit)).getText().toString());

        drawer.setGroupVisible(R.id.nav_group_filter, false);
        assertEquals(View.GONE, header.getVisibility());
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.nav_quit).getVisibility());
    }

    private static FileItem channel(String title, String group) {
        FileItem item = new FileItem();
        item.setTitle(title);
        item.setAlbum(group);
        item.setType(FileItem.TYPE_STREAM);
        return item;
    }

    @Test
    public void listAdapterGroupsAndPositions() {
        ArrayList<FileItem> items = new ArrayList<>();
        items.add(channel("One", "News"));
        items.add(channel("Two", "Sport"));
        items.add(channel("Three", "News"));
        ListAdapter adapter = new ListAdapter(app, items);

        assertEquals("News", adapter.getNextGroup());
        assertEquals(2, adapter.getCount());
        assertEquals(2, adapter.getAbsolutePosition(1));
        assertEquals(1, adapter.getRelativePosition(2));
        assertEquals(-1, adapter.getRelativePosition(1));
        assertEquals("Sport", adapter.getNextGroup());
        assertNull(adapter.getNextGroup());
        assertEquals(3, adapter.getCount());
        assertEquals("Sport", adapter.getPreviousGroup());
    }

    @Test
    public void drawerAndPieKeepToTheirOwnBounds() {
        DrawerLayout layout = new DrawerLayout(app);
        View content = new View(app);
        View drawer = new View(app);
        layout.addView(content);
        layout.addView(drawer);
        layout.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        assertEquals(800, layout.getMeasuredWidth());
        assertEquals(600, layout.getMeasuredHeight());
        assertEquals(800, drawer.getMeasuredWidth());
        layout.layout(0, 100, 800, 700);
        assertEquals(0, content.getTop());
        assertEquals(600, content.getHeight());
        assertEquals(600, drawer.getHeight());

        PacView pie = new PacView(app);
        pie.setPadding(10, 10, 10, 10);
        pie.layout(0, 0, 100, 100);
        pie.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(new RectF(10, 10, 89, 89), ReflectionHelpers.getField(pie, "mRect"));
    }
}
