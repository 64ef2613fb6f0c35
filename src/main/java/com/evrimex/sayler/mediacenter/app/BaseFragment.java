/*
 * Shows the items of a File in a list or grid picked by mViewId, with optional menu buttons, a
 * search indicator, a position counter and either a one-line summary or a details panel with
 * poster and wrapped text. newFragment builds the fragment with setFile and setViewId; onCreate
 * restores the view id, selection and File from the saved bundle; onCreateView then inflates the
 * layout, adds menu buttons and calls createAdapterView, which creates both the adapter view and
 * mAdapter. Selection callbacks keep mSelection current and fill the counter, summary or details
 * panel. Clicks go to the host if it implements OnItemClickListener, and onDestroyView releases
 * the adapter and drops the view references.
 */
package com.evrimex.sayler.mediacenter.app;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.adapter.GridAdapter;
import com.evrimex.sayler.mediacenter.adapter.ListAdapter;
import com.evrimex.sayler.mediacenter.adapter.ParentAdapter;
import com.evrimex.sayler.mediacenter.adapter.PosterAdapter;
import com.evrimex.sayler.mediacenter.adapter.SimpleAdapter;
import com.evrimex.sayler.mediacenter.adapter.TubeAdapter;
import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileItemList;
import com.evrimex.sayler.mediacenter.file.MenuItem;
import com.evrimex.sayler.mediacenter.loader.CompoundLoader;
import com.evrimex.sayler.mediacenter.loader.ImageLoader;
import com.evrimex.sayler.mediacenter.util.BitmapCache;
import com.evrimex.sayler.mediacenter.widget.PosterView;

import java.util.ArrayList;
import java.util.Collections;

public class BaseFragment extends Fragment
        implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        AdapterView.OnItemSelectedListener
{
    /**
     * Callbacks the host Activity or Context can implement; onAttach stores it and onDetach clears
     * it. Row clicks and long clicks on the adapter view and clicks on menu buttons are passed on
     * through it.
     */
    public interface OnItemClickListener {
        void onFileItemClick(FileItem fileItem, int position);

        void onFileItemLongClick(FileItem fileItem, int position);

        void onMenuItemClick(MenuItem menuItem);
    }

    protected static final String TAG = BaseFragment.class.getSimpleName();

    /**
     * List or grid returned by createAdapterView; null before onCreateView, after onDestroyView,
     * and whenever mFile was null when the view was built.
     */
    protected AdapterView<?> mAdapterView;

    /**
     * Created together with mAdapterView by createAdapterView and released and nulled in
     * onDestroyView, so every public accessor checks it for null.
     */
    protected ParentAdapter mAdapter;
    protected File mFile;

    /**
     * One of the FileItemList.VIEW_* ids; it picks the layout and adapter in createAdapterView and
     * whether the summary line shows. Saved under the "VIEW" key.
     */
    protected int mViewId = 0;
    /**
     * Last known row, or -1 after onNothingSelected. Saved under "POSITION" and put back to 0 in
     * onCreateView when it falls outside the adapter's count.
     */
    protected int mSelection = 0;
    /**
     * Kept on the fragment so a filter set before the adapter exists can still be applied when
     * onCreateView builds one.
     */
    protected int mFilter = FileItem.FILTER_ALL;

    /**
     * Shows the current search text and is visible only while searching; clicking it clears the
     * search.
     */
    protected Button mFilterView;
    protected TextView mSummaryView;
    protected TextView mPositionView;

    /**
     * The details widgets are bound only when the File is detailed; onItemSelected fills them.
     */
    protected FrameLayout mDetailsLayout;
    protected LinearLayout mDetailsFrame;
    protected TextView mTitleView;
    protected PosterView mPosterView;
    protected TextView mTextView;

    /**
     * Slide-in animation of the details frame; cancelled and replaced on every new selection.
     */
    protected ObjectAnimator mAnimator;

    /**
     * Main-looper handler created only for detailed files; it carries the delayed details update
     * and lets a new selection drop a pending one.
     */
    protected Handler mHandler;

    protected int mLightColor;
    protected int mInfoColor;

    /**
     * Size the details poster is decoded and resized to.
     */
    protected int mPosterWidth;
    protected int mPosterHeight;

    /**
     * Poster size plus normal padding: the area beside the poster that the details text is
     * indented around.
     */
    protected int mLeftWidth;
    protected int mLeftHeight;

    /**
     * Null means no search is active; otherwise the adapter receives it and mFilterView shows it.
     */
    protected String mSearchText;
    /**
     * Selection remembered when a search starts and restored when the search text is cleared.
     */
    protected int mSearchSelected = 0;

    protected OnItemClickListener mOnItemClickListener;

    public ArrayList<FileItem> getAllItems() {
        return mAdapter != null ? mAdapter.getAllItems() : null;
    }

    public int getCount() {
        return mAdapter != null ? mAdapter.getCount() : 0;
    }

    /**
     * Creates an empty File on demand, so setIcon and setTitle work before setFile has been
     * called.
     */
    public File getExistingOrCreateFile() {
        if (mFile == null) {
            mFile = new File();
        }

        return mFile;
    }

    public File getFile() {
        return mFile;
    }

    public String getIcon() {
        return mFile != null ? mFile.getIcon() : null;
    }

    public int getIconId() {
        return mFile != null ? mFile.getIconId() : 0;
    }

    public FileItem getItem(int position) {
        return mAdapter != null ? (FileItem) mAdapter.getItem(position) : null;
    }

    public ArrayList<FileItem> getItems() {
        return mAdapter != null ? mAdapter.getItems() : null;
    }

    /**
     * Always 0 in this class; SetupFragment, which newFragment returns as a BaseFragment, can
     * supply its own.
     */
    public int getMenuId() {
        return 0;
    }

    public ArrayList<MenuItem> getMenuItems() {
        return mFile != null ? mFile.getMenuItems() : null;
    }

    public int getSelectedItemPosition() {
        return mSelection;
    }

    public String getTitle() {
        return mFile != null ? mFile.getTitle() : null;
    }

    public String getURL() {
        return mFile != null ? mFile.getURL() : null;
    }

    public int getViewId() {
        return mViewId;
    }

    public String getViewType() {
        return mFile != null ? mFile.getViewType() : null;
    }

    public boolean isEditing() {
        return mAdapter != null && mAdapter.isEditing();
    }

    public boolean isFilterable() {
        return mFile != null && mFile.isFilterable();
    }

    /**
     * False when nothing is selected (mSelection is -1). Before the adapter view exists, any
     * selection counts as focused.
     */
    public boolean isFocused() {
        return mSelection >= 0 && (mAdapterView == null || mAdapterView.isFocused());
    }

    public boolean isRemoveable() {
        return mFile != null && mFile.isRemoveable();
    }

    public boolean isSearching() {
        return mSearchText != null;
    }

    /**
     * isEditing implies mAdapter is non-null. index is a shown row: its entry moves just before the
     * one shown above it. The local list changes only after LibIMC.move
     * reports success, so the display never shows an order the backend rejected. Index 0 and
     * out-of-range indices do nothing.
     */
    public void moveUp(int index) {
        if (isEditing()) {
            // The full item list is changed in place below, so the adapter sees the new order
            // without being handed a new list.
            ArrayList<FileItem> items = mAdapter.getAllItems();
            if (index > 0 && index < mAdapter.getCount()) {
                FileItem fileItem = (FileItem) mAdapter.getItem(index);
                FileItem previous = (FileItem) mAdapter.getItem(index - 1);
                if (LibIMC.move(mFile.getURL(), fileItem.getId(), previous.getId())) {
                    items.remove(fileItem);
                    // previous is looked up again after the removal, so the item lands right
                    // before it. Example: [A, B, C] with index 2 moves C; after removal [A, B],
                    // indexOf(B) is 1, giving [A, C, B].
                    items.add(items.indexOf(previous), fileItem);
                    // Moves the highlight along with the item so it stays on the moved row.
                    setSelection(index - 1);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void notifySummaryChanged() {
        if (mAdapter != null) {
            mAdapter.notifySummaryChanged();
        }
    }

    /**
     * Both onAttach overloads store the same listener, so it does no harm when both run.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnItemClickListener) {
            mOnItemClickListener = (OnItemClickListener) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnItemClickListener) {
            mOnItemClickListener = (OnItemClickListener) context;
        }
    }

    /**
     * Reads back the three keys written by onSaveInstanceState; the key strings must match there.
     * Without a bundle, the values given by newFragment and the setters stay.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mViewId = savedInstanceState.getInt("VIEW");
            mSelection = savedInstanceState.getInt("POSITION");
            mFile = (File) savedInstanceState.getParcelable("FILE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is returned bare when mFile is null, leaving mAdapterView and the other views
        // null.
        View fragment = inflater.inflate(R.layout.fragment, container, false);

        if (mFile != null) {
            TextView messageView = (TextView) fragment.findViewById(R.id.message);
            messageView.setText(mFile.getMessage());
            messageView.setSelected(true);

            mFilterView = (Button) fragment.findViewById(R.id.filter);
            mFilterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSearchText(null);
                }
            });
            // The filter button is shown only while a search is active and displays its text.
            mFilterView.setVisibility(mSearchText != null ? View.VISIBLE : View.GONE);
            mFilterView.setText(mSearchText);

            mPositionView = (TextView) fragment.findViewById(R.id.position);
            mSummaryView = (TextView) fragment.findViewById(R.id.summary);

            Activity activity = getActivity();
            Resources res = getResources();

            // A detailed File gets the side details panel, with its colours, sizes and handler
            // prepared here for onItemSelected.
            if (mFile.isDetailed()) {
                mDetailsLayout = (FrameLayout) fragment.findViewById(R.id.details);
                mDetailsFrame = (LinearLayout) fragment.findViewById(R.id.details_frame);
                mTitleView = (TextView) fragment.findViewById(R.id.details_title);
                mPosterView = (PosterView) fragment.findViewById(R.id.details_poster);
                mTextView = (TextView) fragment.findViewById(R.id.details_text);

                mDetailsLayout.setVisibility(View.VISIBLE);

                mLightColor = res.getColor(R.color.text_light);
                mInfoColor = res.getColor(R.color.info);

                mPosterWidth = res.getDimensionPixelSize(R.dimen.detailed_poster_width);
                mPosterHeight = res.getDimensionPixelSize(R.dimen.detailed_poster_height);

                final int padding = res.getDimensionPixelSize(R.dimen.normal_padding);
                // Adds padding to the poster size so the text indent clears the poster by that
                // margin.
                mLeftWidth = mPosterWidth + padding;
                mLeftHeight = mPosterHeight + padding;

                mHandler = new Handler(Looper.getMainLooper());
            }

            ArrayList<MenuItem> menuItems = mFile.getMenuItems();
            if (menuItems != null && menuItems.size() > 0) {
                LinearLayout menuLayout = (LinearLayout) fragment.findViewById(R.id.menu);
                int textColor = res.getColor(R.color.info);
                float textSize = res.getDimension(R.dimen.huge_text_size);
                int padding = res.getDimensionPixelSize(R.dimen.normal_padding);
                int iconWidth = res.getDimensionPixelSize(R.dimen.shortcut_icon_width);
                int iconHeight = res.getDimensionPixelSize(R.dimen.shortcut_icon_height);
                // Decoded once and shared as the placeholder by every menu button that has no icon
                // or whose icon is not yet cached.
                Bitmap defaultIcon = BitmapFactory.decodeResource(res, R.drawable.im_item);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                for (MenuItem menuItem : menuItems) {
                    // Menu entries that are null or have no path get no button.
                    if (menuItem != null && !TextUtils.isEmpty(menuItem.getPath())) {
                        Button button = new Button(activity);
                        button.setBackgroundResource(R.drawable.focus_selector);
                        button.setText(menuItem.getTitle());
                        button.setTextColor(textColor);
                        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        button.setTypeface(Typeface.MONOSPACE);
                        button.setSingleLine();
                        // One shared listener serves all buttons; it reads the MenuItem back from
                        // the tag set just below.
                        button.setOnClickListener(mOnClickListener);
                        button.setPadding(padding, 0, padding, 0);
                        button.setTag(menuItem);

                        // A cached bitmap is used directly. On a cache miss the placeholder is
                        // shown and a CompoundLoader is started with the icon source, the button
                        // and the icon size.
                        if (menuItem.getIcon() != null) {
                            Bitmap bitmap = BitmapCache.get(menuItem.getIcon(), iconWidth, iconHeight);
                            if (bitmap != null) {
                                button.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(res, bitmap), null, null, null);
                                button.setCompoundDrawablePadding(8);
                            } else {
                                button.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(res, defaultIcon), null, null, null);
                                button.setCompoundDrawablePadding(8);
                                new CompoundLoader(menuItem.getIcon(), button, iconWidth, iconHeight)
                                        .execute();
                            }
                        } else {
                            button.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(res, defaultIcon), null, null, null);
                            button.setCompoundDrawablePadding(8);
                        }

                        menuLayout.addView(button, params);
                    }
                }
            }

            // The missing break is intended: grid, tube and poster views show the summary only for
            // non-detailed Files. A detailed File falls through to default and hides it, since
            // onItemSelected fills the details panel instead.
            switch (mViewId) {
                case FileItemList.VIEW_GRID:
                case FileItemList.VIEW_TUBE:
                case FileItemList.VIEW_POSTER:
                    if (!mFile.isDetailed()) {
                        mSummaryView.setVisibility(View.VISIBLE);
                        break;
                    }

                default:
                    mSummaryView.setVisibility(View.GONE);
                    break;
            }

            // createAdapterView also sets mAdapter and adds the view to the content container.
            mAdapterView = createAdapterView(inflater, (ViewGroup) fragment.findViewById(R.id.content));
            if (mAdapterView != null) {
                // File, filter and search text go to the adapter before it is attached, so the
                // first layout already reflects them.
                if (mAdapter != null) {
                    mAdapter.setFile(mFile);
                    mAdapter.setFilter(mFilter);
                    mAdapter.setSearchText(mSearchText);
                    mAdapter.setView(mAdapterView);

                    // A saved position can be past the end when the item count shrank; for
                    // example, a saved 12 with 5 items becomes 0.
                    if (mSelection < 0 || mSelection >= mAdapter.getCount()) {
                        mSelection = 0;
                    }
                }

                // The listeners are attached before setAdapter, so selection callbacks raised
                // while binding can overwrite mSelection. This copy lets the value be restored
                // afterwards.
                final int selection = mSelection;

                mAdapterView.setOnItemClickListener(this);
                mAdapterView.setOnItemLongClickListener(this);
                mAdapterView.setOnItemSelectedListener(this);

                if (mAdapterView instanceof GridView) {
                    ((GridView) mAdapterView).setAdapter(mAdapter);
                } else if (mAdapterView instanceof ListView) {
                    ((ListView) mAdapterView).setAdapter(mAdapter);
                }

                mSelection = selection;

                // The restored row is selected and the view takes focus so key navigation starts
                // there.
                mAdapterView.setFocusable(true);
                mAdapterView.setSelection(mSelection);
                mAdapterView.requestFocus();
            }
        }

        return fragment;
    }

    @Override
    public void onDestroyView() {
        // Releasing the adapter here pairs with its creation in onCreateView; a later onCreateView
        // builds a new one.
        if (mAdapter != null) {
            mAdapter.release();
            mAdapter = null;
        }

        mAdapterView = null;
        mPositionView = null;
        mSummaryView = null;

        // The posted details runnable checks mDetailsLayout for null, so clearing it turns any
        // pending update into a no-op once the view is gone.
        mDetailsLayout = null;
        mPosterView = null;
        mTextView = null;

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so clicks arriving after detach are not sent to the old host.
        mOnItemClickListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Recorded before the host is told, so the host can read getSelectedItemPosition during
        // its callback.
        mSelection = position;

        if (mOnItemClickListener != null) {
            mOnItemClickListener.onFileItemClick((FileItem) mAdapter.getItem(position), position);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        mSelection = position;

        if (mOnItemClickListener != null) {
            mOnItemClickListener.onFileItemLongClick((FileItem) mAdapter.getItem(position), position);
        }

        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        mSelection = position;

        if (mPositionView != null) {
            // Counter is one-based; for example, row 0 of 12 items reads "1 / 12". It is blank
            // when there is no adapter.
            String text = mAdapter != null ? Integer.toString(mSelection + 1) + " / " + mAdapter.getCount() : "";
            mPositionView.setText(text);
        }

        if (mAdapter != null) {
            final FileItem item = (FileItem) mAdapter.getItem(position);

            if (mFile != null && mFile.isDetailed()) {
                if (mDetailsLayout != null) {
                    // Drops any details update still pending from an earlier selection, so fast
                    // scrolling only renders the row that was settled on.
                    mHandler.removeCallbacksAndMessages(null);
                    // Old details are cleared at once, so stale text never shows while the new
                    // update waits.
                    mTitleView.setText(null);
                    mTextView.setText(null);
                    mPosterView.setImageBitmap(null);
                    mPosterView.setVisibility(View.INVISIBLE);

                    if (mAnimator != null) {
                        mAnimator.cancel();
                        mAnimator = null;
                    }

                    // Only detailed items get the delayed update; others leave the panel empty.
                    // The 100 ms delay lets rapid moves cancel it first.
                    if (item.isDetailed()) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The fragment's view may have been destroyed before this runs.
                                if (mDetailsLayout != null) {
                                    mPosterView.setVisibility(View.VISIBLE);
                                    if (!TextUtils.isEmpty(item.getIcon())) {
                                        Bitmap bitmap = BitmapCache.get(item.getIcon(), mPosterWidth, mPosterHeight);
                                        if (bitmap != null) {
                                            mPosterView.setImageBitmap(bitmap);
                                        } else {
                                            new ImageLoader(item.getIcon(), mPosterView)
                                                    .resize(mPosterWidth, mPosterHeight)
                                                    .execute();
                                        }
                                    }

                                    // Lines next to the poster are indented with spaces so the text wraps around it
                                    TextPaint paint = mTextView.getPaint();
                                    float spaceWidth = paint.measureText(" ");
                                    // One line's height is taken from the font metrics, bottom
                                    // minus top; height below advances by this per appended line.
                                    float lineHeight = paint.getFontMetrics().bottom - paint.getFontMetrics().top;

                                    float textIndent = 0f;
                                    StringBuilder spaces = new StringBuilder();
                                    // The indent grows until it is more than one space wider than
                                    // the left area. Example: space 10 px, mLeftWidth 95: the loop
                                    // stops at 110 px with 11 spaces.
                                    while (textIndent - spaceWidth <= mLeftWidth) {
                                        textIndent += spaceWidth;
                                        spaces.append(' ');
                                    }
                                    final String indent = spaces.toString();
                                    // Width left for text on lines that sit beside the poster.
                                    final float leftWidth = mTextView.getWidth() - textIndent;

                                    float height = -lineHeight;

                                    ArrayList<String> extended = new ArrayList<String>();

                                    // Description entries take precedence; otherwise the
                                    // annotation is split into one entry per line.
                                    if (item.getDescriptions() != null && item.getDescriptions().size() > 0) {
                                        extended.addAll(item.getDescriptions());
                                    } else if (!TextUtils.isEmpty(item.getAnnotation())) {
                                        Collections.addAll(extended, item.getAnnotation().split("\n"));
                                    }

                                    // Counts only non-empty entries, so the first non-empty one is
                                    // number 1.
                                    int index = 0;

                                    SpannableStringBuilder text = new SpannableStringBuilder();

                                    for (String main : extended) {
                                        if (!TextUtils.isEmpty(main)) {
                                            ++index;
                                            // The first non-empty entry becomes the title instead
                                            // of body text. When it contains '/' past index 1, the
                                            // part from the slash on is coloured mInfoColor.
                                            if (index == 1) {
                                                int pos = main.indexOf('/');
                                                if (pos > 1) {
                                                    SpannableString span = new SpannableString(main);
                                                    span.setSpan(new ForegroundColorSpan(mInfoColor), pos, main.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                    mTitleView.setText(span);
                                                } else {
                                                    mTitleView.setText(main);
                                                }
                                            } else {
                                                boolean person = true;
                                                if (index == extended.size()) {
                                                    while (height < mLeftHeight) {
                                                        height += lineHeight;
                                                        text.append('\n');
                                                    }
                                                }

                                                for (String paragraph : main.split("\n")) {
                                                    paragraph = paragraph.trim();
                                                    while (paragraph.length() > 0) {
                                                        // breakText returns how many characters fit in the
                                                        // width: the narrow width beside the poster, full
                                                        // width below it. A count of 0 stops the paragraph,
                                                        // which also prevents an endless loop.
                                                        int count = paint.breakText(paragraph, true, height < mLeftHeight ? leftWidth : mTextView.getWidth(), null);
                                                        if (count <= 0) {
                                                            break;
                                                        }

                                                        // Moves the break back to the last space so words
                                                        // are not split. If the fitted part has no space at
                                                        // all (end reaches 0), the hard break at count is
                                                        // kept.
                                                        if (count < paragraph.length()) {
                                                            if (!paragraph.substring(count, count + 1).equals(" ")) {
                                                                int end = count;
                                                                // Example: "Hello world" with count 8 ("Hello wo");
                                                                // the character at 8 is 'r', end walks back to 6
                                                                // just after the space, so the line is "Hello " and
                                                                // "world" goes on the next pass.
                                                                while (end > 0 && !paragraph.substring(end - 1, end).equals(" ")) {
                                                                    --end;
                                                                }

                                                                if (end != 0) {
                                                                    count = end;
                                                                }
                                                            }
                                                        }

                                                        // Only lines that still sit beside the poster get
                                                        // the space indent.
                                                        if (height < mLeftHeight) {
                                                            text.append(indent);
                                                        }

                                                        String string = count == paragraph.length() ? paragraph : paragraph.substring(0, count);
                                                        SpannableString span = new SpannableString(string);
                                                        int pos = 0;
                                                        // Person is reset once per description entry, not
                                                        // per paragraph. So only the first line of an entry
                                                        // gets the label treatment: text before its first
                                                        // colon in mLightColor, the rest in mInfoColor.
                                                        if (person) {
                                                            person = false;
                                                            // Example: "Director: Name" has its colon at 8;
                                                            // characters 0 to 7 get mLightColor, the colon
                                                            // itself gets no span, and characters from 9 on get
                                                            // mInfoColor.
                                                            int colon = string.indexOf(':', 0);
                                                            if (colon > 0) {
                                                                span.setSpan(new ForegroundColorSpan(mLightColor), 0, colon, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                                pos = colon + 1;
                                                            }
                                                        }

                                                        if (pos < string.length()) {
                                                            span.setSpan(new ForegroundColorSpan(mInfoColor), pos, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                        }

                                                        text.append(span);
                                                        text.append('\n');
                                                        // Each appended line, wrapped or not, advances
                                                        // height, which decides when indentation stops.
                                                        height += lineHeight;

                                                        if (count >= paragraph.length()) {
                                                            break;
                                                        } else {
                                                            // The rest of the paragraph is wrapped on the next
                                                            // pass of the loop.
                                                            paragraph = paragraph.substring(count);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    mTextView.setText(text);

                                    // Slides the frame in from one frame width to the right back
                                    // to its own left edge over 300 ms, slowing at the end. The
                                    // animator is kept so the next selection can cancel it.
                                    mAnimator = ObjectAnimator.ofFloat(mDetailsFrame, "x", mDetailsFrame.getLeft() + mDetailsFrame.getWidth(), mDetailsFrame.getLeft());
                                    mAnimator.setInterpolator(new DecelerateInterpolator());
                                    mAnimator.setDuration(300);
                                    mAnimator.start();
                                }
                            }
                        }, 100);
                    }
                }
            } else {
                // Without a details panel, the summary line shows the item's annotation, or its
                // title when the annotation is empty.
                if (mSummaryView != null && mSummaryView.getVisibility() == View.VISIBLE) {
                    mSummaryView.setText(!TextUtils.isEmpty(item.getAnnotation()) ? item.getAnnotation() : item.getTitle());
                    mSummaryView.setSelected(true);
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // -1 marks no selection; isFocused then reports false.
        mSelection = -1;

        if (mPositionView != null) {
            mPositionView.setText(null);
        }

        if (mSummaryView != null && mSummaryView.getVisibility() == View.VISIBLE) {
            mSummaryView.setText(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keys must match the ones onCreate reads back.
        savedInstanceState.putInt("VIEW", this.mViewId);
        savedInstanceState.putInt("POSITION", this.mSelection);
        savedInstanceState.putParcelable("FILE", this.mFile);
    }

    public void remove(int position) {
        if (mAdapter != null) {
            mAdapter.remove(position);
        }
    }

    public void requestFocus() {
        if (mAdapterView != null) {
            mAdapterView.setFocusable(true);
            mAdapterView.requestFocus();
        }
    }

    /**
     * Copies file, selection and filter from another fragment, but not the view id or search text.
     * Items reach an existing adapter; the filter reaches it only when onCreateView runs again.
     */
    public void setData(BaseFragment fragment) {
        mFile = fragment.mFile;
        mSelection = fragment.mSelection;
        mFilter = fragment.mFilter;

        if (mFile != null && mAdapter != null) {
            mAdapter.setItems(mFile.getItems());
        }
    }

    public void setEditing(boolean isEditing) {
        if (mAdapter != null) {
            mAdapter.setEditing(isEditing);
        }
    }

    /**
     * Returns this so calls can be chained, as newFragment does. Items reach an existing adapter
     * at once; otherwise createAdapterView reads them from the File later.
     */
    public BaseFragment setFile(File file) {
        mFile = file;

        if (mFile != null && mAdapter != null) {
            mAdapter.setItems(mFile.getItems());
        }

        return this;
    }

    public void setFilter(int filter) {
        if (mAdapter != null) {
            mAdapter.setFilter(filter);
        }
        // Stored even without an adapter, so onCreateView applies it when the adapter is created.
        mFilter = filter;
    }

    public BaseFragment setIcon(int iconId) {
        getExistingOrCreateFile().setIcon(iconId);
        return this;
    }

    public void setSearchText(String searchText) {
        mSearchText = searchText;

        if (searchText != null) {
            // The position at each non-null call is remembered. Example: starting a search on row
            // 7 moves the selection to row 0, and clearing returns to row 7. Changing the text
            // while already searching stores the search position instead.
            mSearchSelected = mSelection;
        }

        if (mAdapter != null) {
            mAdapter.setSearchText(searchText);
            mAdapter.notifyDataSetChanged();

            // Results are shown from the top; clearing the search returns to the remembered row.
            setSelection(searchText != null ? 0 : mSearchSelected);

            // mFilterView exists whenever mAdapter does, because both are set in onCreateView only
            // when mFile is non-null.
            mFilterView.setVisibility(mSearchText != null ? View.VISIBLE : View.GONE);
            mFilterView.setText(mSearchText);
        }
    }

    public void setSelection(int index) {
        if (mAdapterView != null) {
            mAdapterView.setFocusable(true);
            mAdapterView.requestFocus();
            mAdapterView.setSelection(index);
        }

        // Stored even without a view, so onCreateView selects this row once the view is built.
        mSelection = index;
    }

    /**
     * Finds the first shown item whose path equals url and selects it. onItemSelected is called
     * directly so the counter, summary and details update at once. With no match, or a null url or
     * adapter, nothing changes.
     */
    public void setSelection(String url) {
        if (url != null && mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); ++i) {
                FileItem item = (FileItem) mAdapter.getItem(i);
                if (item != null && url.equals(item.getPath())) {
                    if (mAdapterView != null) {
                        mAdapterView.setFocusable(true);
                        mAdapterView.requestFocus();
                        mAdapterView.setSelection(i);
                    }
                    onItemSelected(mAdapterView, null, i, 0);
                    break;
                }
            }
        }
    }

    public BaseFragment setTitle(int title) {
        getExistingOrCreateFile().setTitle(title);
        return this;
    }

    public BaseFragment setTitle(String title) {
        getExistingOrCreateFile().setTitle(title);
        return this;
    }

    public BaseFragment setViewId(int viewId) {
        mViewId = viewId;
        return this;
    }

    /**
     * Shared by every menu button; the MenuItem is read from the view's tag set in onCreateView.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onMenuItemClick((MenuItem) view.getTag());
            }
        }
    };

    /**
     * Builds the adapter view for mViewId, adds it to container and sets mAdapter to match. It
     * reads mFile without a null check; onCreateView only calls it when mFile is non-null.
     */
    private AdapterView<?> createAdapterView(LayoutInflater inflater, ViewGroup container) {
        AdapterView<?> adView = null;

        // A detailed File halves the grid column count so the grid shares the width with the
        // details panel. Example: grid_num 6 gives 3 columns; integer division turns 5 into 2.
        int multiplier = mFile != null && mFile.isDetailed() ? 2 : 1;

        switch (mViewId) {
            case FileItemList.VIEW_SIMPLE: {
                ListView listView = (ListView) inflater.inflate(R.layout.listview, container, false);
                container.addView(listView);
                adView = listView;
                mAdapter = new SimpleAdapter(getActivity(), mFile.getItems(), true);
                break;
            }
            case FileItemList.VIEW_GRID: {
                GridView gridView = (GridView) inflater.inflate(R.layout.gridview, container, false);
                container.addView(gridView);
                adView = gridView;
                gridView.setNumColumns(getResources().getInteger(R.integer.grid_num) / multiplier);
                mAdapter = new GridAdapter(getActivity(), mFile.getItems());
                break;
            }
            case FileItemList.VIEW_TUBE: {
                GridView gridView = (GridView) inflater.inflate(R.layout.gridview, container, false);
                container.addView(gridView);
                adView = gridView;
                gridView.setNumColumns(getResources().getInteger(R.integer.large_num) / multiplier);
                mAdapter = new TubeAdapter(getActivity(), mFile.getItems());
                break;
            }
            case FileItemList.VIEW_POSTER: {
                GridView gridView = (GridView) inflater.inflate(R.layout.gridview, container, false);
                container.addView(gridView);
                adView = gridView;
                gridView.setNumColumns(getResources().getInteger(R.integer.poster_num) / multiplier);
                mAdapter = new PosterAdapter(getActivity(), mFile.getItems());
                break;
            }
            case FileItemList.VIEW_ANNOTATION: {
                // The annotation view has its own layout with poster, title, summary and
                // description lines, and the list inside it serves as the adapter view.
                View fragment = inflater.inflate(R.layout.fragment_detailed, container, false);
                container.addView(fragment);

                PosterView poster = (PosterView) fragment.findViewById(R.id.detailed_fragment_poster);
                ListView listView = (ListView) fragment.findViewById(R.id.detailed_fragment_listview);
                adView = listView;

                TextView titleView = (TextView) fragment.findViewById(R.id.detailed_fragment_title);
                LinearLayout layoutView = (LinearLayout) fragment.findViewById(R.id.detailed_fragment_linear);
                TextView textView = (TextView) fragment.findViewById(R.id.detailed_fragment_summary);

                Resources res = getResources();

                titleView.setText(mFile.getDetailedTitle());

                String url = mFile.getDetailedPoster();
                // Same cache-then-load pattern as the menu icons, sized to the detailed poster.
                if (url != null) {
                    int width = res.getDimensionPixelSize(R.dimen.detailed_poster_width);
                    int height = res.getDimensionPixelSize(R.dimen.detailed_poster_height);
                    Bitmap bitmap = BitmapCache.get(url, width, height);
                    if (bitmap != null) {
                        poster.setImageBitmap(bitmap);
                    } else {
                        new ImageLoader(url, poster)
                                .resize(width, height)
                                .execute();
                    }
                }

                textView.setText(mFile.getDetailedAnnotation());

                ArrayList<String> info = mFile.getDetailedDescriptions();
                if (info != null) {
                    float textSize = res.getDimension(R.dimen.huge_text_size);
                    int infoColor = res.getColor(R.color.info);
                    int textColor = res.getColor(R.color.text);
                    int index = 0;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);

                    // Empty descriptions are skipped and do not advance index, so colours
                    // alternate over the lines actually shown: even lines use the info colour, odd
                    // lines the text colour.
                    for (String cur : info) {
                        if (!TextUtils.isEmpty(cur)) {
                            TextView textLeft = new TextView(getActivity());
                            textLeft.setText(cur.trim());
                            textLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                            textLeft.setTextColor(index % 2 == 0 ? infoColor : textColor);
                            // Each description line is limited to three lines of text.
                            textLeft.setMaxLines(3);
                            layoutView.addView(textLeft, params);
                            ++index;
                        }
                    }
                }

                mAdapter = new SimpleAdapter(getActivity(), mFile.getItems(), false);
                break;
            }
            // Any other id, including VIEW_LIST, gets a plain ListView with a ListAdapter.
            default: {
                ListView listView = (ListView) inflater.inflate(R.layout.listview, container, false);
                container.addView(listView);
                adView = listView;
                mAdapter = new ListAdapter(getActivity(), mFile.getItems());
                break;
            }
        }

        return adView;
    }

    /**
     * Ids for list, grid, tube, poster and annotation views give a BaseFragment with that view id.
     * VIEW_SETUP gives a SetupFragment that gets only the file from here, and any unknown id falls
     * back to VIEW_LIST.
     */
    public static BaseFragment newFragment(File file, int viewId) {
        BaseFragment fragment;

        switch (viewId) {
            case FileItemList.VIEW_SIMPLE:
            case FileItemList.VIEW_LIST:
            case FileItemList.VIEW_GRID:
            case FileItemList.VIEW_TUBE:
            case FileItemList.VIEW_POSTER:
            case FileItemList.VIEW_ANNOTATION:
                fragment = new BaseFragment()
                        .setFile(file)
                        .setViewId(viewId);
                break;
            case FileItemList.VIEW_SETUP:
                fragment = new SetupFragment()
                        .setFile(file);
                break;
            default:
                fragment = new BaseFragment()
                        .setFile(file)
                        .setViewId(FileItemList.VIEW_LIST);
                break;
        }

        return fragment;
    }
}
