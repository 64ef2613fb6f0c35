/*
 * Shows one FileItem's details: title, poster, a scrollable summary and a column of description
 * lines added in code. newFragment sets the item, onSaveInstanceState saves it under "ITEM", and
 * onCreate reads it back, so a recreated fragment still has it.
 */
package com.evrimex.sayler.mediacenter.app;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.loader.ImageLoader;
import com.evrimex.sayler.mediacenter.util.BitmapCache;
import com.evrimex.sayler.mediacenter.widget.PosterView;

import java.util.ArrayList;
import java.util.Iterator;

public class DetailedFragment extends Fragment {
    private FileItem mFileItem;

    public DetailedFragment() {
    }

    public static DetailedFragment newFragment(FileItem fileItem) {
        DetailedFragment fragment = new DetailedFragment();
        // The item goes into a field, not the arguments bundle, so onSaveInstanceState is what
        // carries it across recreation.
        fragment.mFileItem = fileItem;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a restored fragment has saved state; a fresh one keeps the item given to
        // newFragment.
        if (savedInstanceState != null) {
            this.mFileItem = (FileItem)savedInstanceState.getParcelable("ITEM");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detailed_video, container, false);
        PosterView posterView = (PosterView)view.findViewById(R.id.fragment_detailed_video_poster);
        TextView titleView = (TextView)view.findViewById(R.id.fragment_detailed_video_title);
        LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.fragment_detailed_video_linear);
        TextView summaryView = (TextView)view.findViewById(R.id.fragment_detailed_video_summary);
        // With no item, the inflated layout is returned unfilled.
        if (this.mFileItem != null) {
            Resources resources = this.getResources();
            titleView.setText(this.mFileItem.getTitle());
            String icon = this.mFileItem.getIcon();
            if (icon != null) {
                int width = resources.getDimensionPixelSize(R.dimen.detailed_poster_width);
                int height = resources.getDimensionPixelSize(R.dimen.detailed_poster_height);
                // The cache is keyed by icon and the poster's pixel size. On a miss, an
                // ImageLoader is given the same size and the poster view and runs in the
                // background.
                Bitmap bitmap = BitmapCache.get(icon, width, height);
                if (bitmap != null) {
                    posterView.setImageBitmap(bitmap);
                } else {
                    (new ImageLoader(icon, posterView)).resize(width, height).execute();
                }
            }

            summaryView.setMovementMethod(new ScrollingMovementMethod());
            summaryView.setText(this.mFileItem.getAnnotation());
            summaryView.setFocusable(true);
            // The summary takes focus so that key presses can scroll it through the movement
            // method.
            summaryView.requestFocus();
            ArrayList<String> descriptions = this.mFileItem.getDescriptions();
            if (descriptions != null) {
                float textSize = resources.getDimension(R.dimen.huge_text_size);
                int infoColor = resources.getColor(R.color.info);
                int textColor = resources.getColor(R.color.text);
                // One params object is shared by every added line: full width, with the height
                // wrapping the text.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int index = 0;
                Iterator<String> iterator = descriptions.iterator();

                // Alternate colors between consecutive description lines
                while(iterator.hasNext()) {
                    String description = iterator.next();
                    TextView descriptionView = new TextView(this.getActivity());
                    descriptionView.setText(description.trim());
                    descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    // With three descriptions, the colors run info, text, info. Each line is
                    // trimmed and capped at three lines of height.
                    descriptionView.setTextColor(index % 2 == 0 ? infoColor : textColor);
                    descriptionView.setMaxLines(3);
                    linearLayout.addView(descriptionView, params);
                    ++index;
                }
            }
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as a Parcelable, so FileItem must implement Parcelable; the key matches the one
        // onCreate reads.
        outState.putParcelable("ITEM", this.mFileItem);
    }
}
