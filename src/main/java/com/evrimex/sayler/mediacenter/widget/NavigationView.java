/*
 * A side navigation panel built from a menu resource. The constructors call init, which stacks an
 * inflated header over a scroll view holding a ListView with one Button per menu item. Gray
 * section labels are inserted into that list wherever the group id changes. Clicking a button
 * passes its item id to the OnNavigationListener, and the public setters forward to the ListView
 * to recolor, show or hide items and groups. The panel starts INVISIBLE, paints a radial-gradient
 * background that is cached in a bitmap until the size changes, and moves focus to the first
 * visible button when it gains focus.
 */
package com.evrimex.sayler.mediacenter.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.view.MenuBuilder;

public class NavigationView extends ViewGroup
{
    /**
     * Built once in init and reached by every public setter, so init must run before any of them.
     */
    private ListView    mListView;
    /**
     * Background bitmap at the current size; null means onDraw must rebuild it before drawing.
     */
    private Bitmap      mDrawingCache;

    /**
     * Receives the menu item id of the button that was clicked, which is also the Button's view
     * id.
     */
    public interface OnNavigationListener
    {
        public void onNavigationSelected(final int id);
    }

    /**
     * Wraps the ListView so the list can scroll vertically when it is taller than the space below
     * the header.
     */
    static class CustomScrollView extends ScrollView
    {
        public CustomScrollView(Context context)
        {
            super(context);
        }

        public CustomScrollView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            final int widthSpec  = MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
            final int heightSpec = MeasureSpec.makeMeasureSpec(heightMeasureSpec, MeasureSpec.AT_MOST);

            // Assumes exactly one child is already attached, as init guarantees; with no child
            // getChildAt returns null and measure would throw.
            final View child = getChildAt(0);
            child.measure(widthSpec, heightSpec);
            // The scroll view takes its width from its single child.
            setMeasuredDimension(child.getMeasuredWidth(), heightSpec);
        }
    }

    /**
     * A vertical list of Buttons and group labels whose view ids are the menu item ids and group
     * ids, so every lookup below works by matching ids.
     */
    static class ListView extends ViewGroup implements OnFocusChangeListener, OnClickListener
    {
        private Menu                _menu;
        private OnNavigationListener _listener;

        public ListView(Context context)
        {
            super(context);
        }

        public ListView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public ListView(Context context, AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public ListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
        {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        /**
         * The menu is kept in _menu because isGroup, setGroupChecked and setGroupVisible scan it
         * later; label and button sizes come from dimension resources.
         */
        private void setMenu(Menu menu)
        {
            _menu = menu;

            final Resources res   = getResources();
            final int       pad   = res.getDimensionPixelSize(R.dimen.long_padding);
            final float     itemTextSize = res.getDimension(R.dimen.normal_text_size);
            final float     groupTextSize = res.getDimension(R.dimen.small_text_size);

            // Starting at 0 means items with group id 0 get no label. A label is added at each
            // change of id, so groups that are split up in the menu are labelled again: group
            // order A, A, B, A gives labels A, B, A.
            int group = 0;
            for (int i=0; i < menu.size(); i++)
            {
                final MenuItem item = menu.getItem(i);

                if (group != item.getGroupId())
                {
                    group = item.getGroupId();
                    addGroup(group, pad, groupTextSize);
                }

                add(item, pad, itemTextSize);
            }
        }

        /**
         * The button id equals the item id, which is how onClick reports the item and how
         * setVisible and setGroupChecked find the button. The icon sits at the start, with half
         * the side padding as the gap to the text.
         */
        public void add(MenuItem item, int pad, float textSize)
        {
            final Button view = new Button(getContext());

            view.setId(item.getItemId());
            view.setOnFocusChangeListener(this);
            view.setOnClickListener(this);
            view.setBackgroundResource(R.drawable.navigation_selector);
            view.setPadding(pad, 0, pad, 0);
            view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            // With long_padding of 32 px the icon-to-text gap is 16 px.
            view.setCompoundDrawablePadding(pad / 2);
            view.setText(item.getTitle());
            view.setTextColor(Color.WHITE);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            view.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
            view.setSingleLine();

            addView(view);
        }

        /**
         * Only the three known groups get a label, with its view id set to the group id; for any
         * other group the method returns and adds nothing.
         */
        public void addGroup(int group, int pad, float textSize)
        {
            int resid;

            switch (group)
            {
                case R.id.nav_group_main:   resid = R.string.miscellaneous;  break;
                case R.id.nav_group_filter: resid = R.string.filter;         break;
                case R.id.nav_group_view:   resid = R.string.view_title;     break;
                default:                    return;
            }

            final TextView view = new TextView(getContext());

            view.setId(group);
            view.setPadding(pad / 2, 0, 0, 0);
            view.setText(resid);
            view.setTextColor(Color.GRAY);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            view.setTypeface(Typeface.MONOSPACE);
            view.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
            view.setSingleLine();

            addView(view);
        }

        /**
         * Linear scan of the menu: true if at least one item belongs to the given group. Throws if
         * called before setMenu, because _menu is still null.
         */
        public boolean isGroup(int group)
        {
            for (int i=0; i < _menu.size(); i++)
            {
                if (_menu.getItem(i).getGroupId() == group)
                {
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onClick(View v)
        {
            final int id = v.getId();

            // Views with id 0 are ignored, and so are clicks made before a listener is set.
            if (id != 0 && _listener != null)
            {
                _listener.onNavigationSelected(id);
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
        }

        /**
         * Stacks the visible children from the top, each at its measured height and width; GONE
         * children take no space, so hiding a group closes the gap.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b)
        {
            int y     = 0;
            int count = getChildCount();

            for (int i=0; i < count; i++)
            {
                final View child = getChildAt(i);
                if (child.getVisibility() != GONE)
                {
                    final int height = child.getMeasuredHeight();
                    child.layout(0, y, child.getMeasuredWidth() - 1, y + height);
                    y += height;
                }
            }
        }

        /**
         * The first pass measures the visible children to find the widest one and the total
         * height. The second pass gives every child that width as its minimum, so all rows line
         * up: widths 120, 200 and 150 make the list 200 wide.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            final int widthSpec  = MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
            final int heightSpec = MeasureSpec.makeMeasureSpec(heightMeasureSpec, MeasureSpec.AT_MOST);

            int w = 0;
            int h = 0;
            int count = getChildCount();

            for (int i=0; i < count; i++)
            {
                final View child = getChildAt(i);
                if (child.getVisibility() != GONE)
                {
                    child.measure(widthSpec, heightSpec);
                    if (child.getMeasuredWidth() > w)
                    {
                        w = child.getMeasuredWidth();
                    }
                    h += child.getMeasuredHeight();
                }
            }

            for (int i=0; i < count; i++)
            {
                final View child = getChildAt(i);
                child.setMinimumWidth(w);
                child.measure(w, child.getMeasuredHeight());
            }

            setMeasuredDimension(w, h);
        }

        /**
         * Labels are plain TextViews, so the instanceof check skips them and focus lands on the
         * first visible Button. If none is visible, nothing is focused.
         */
        public void requestSelection()
        {
            final int count = getChildCount();
            if (count > 0)
            {
                int index = -1;
                for (int i=0; i < count; i++)
                {
                    final View child = getChildAt(i);
                    if (child instanceof Button && child.getVisibility() != GONE)
                    {
                        index = i;
                        break;
                    }
                }

                // Focusable is set first because requestFocus does nothing on a view that cannot
                // take focus.
                if (index >= 0)
                {
                    final View child = getChildAt(index);
                    child.setFocusable(true);
                    child.requestFocus();
                }
            }
        }

        /**
         * Within the group, the button whose id equals id turns yellow and the others turn white;
         * buttons in other groups keep their color. It does nothing before setMenu, and with an id
         * not in the group every button of the group turns white.
         */
        public void setGroupChecked(final int group, int id)
        {
            if (_menu != null)
            {
                final int count = getChildCount();
                for (int i=0; i < _menu.size(); i++)
                {
                    final MenuItem item = _menu.getItem(i);
                    if (item.getGroupId() == group)
                    {
                        for (int n=0; n < count; n++)
                        {
                            final View child = getChildAt(n);
                            if (child instanceof Button && child.getId() == item.getItemId())
                            {
                                ((Button) child).setTextColor(child.getId() == id ? Color.YELLOW : Color.WHITE);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Switches the group's label and each of its item buttons between VISIBLE and GONE, then
         * works out again whether the main group's label should show.
         */
        public void setGroupVisible(final int group, boolean visible)
        {
            if (_menu != null)
            {
                setVisible(group, visible);

                for (int i=0; i < _menu.size(); i++)
                {
                    final MenuItem item = _menu.getItem(i);
                    if (item.getGroupId() == group)
                    {
                        setVisible(item.getItemId(), visible);
                    }
                }

                // The main label stays shown only while some other visible child has an id used as
                // a group id, which visible labels of the other groups do. Hiding both the filter
                // and view groups therefore also hides the main label, while the main items stay
                // visible.
                boolean found = false;
                final int count = getChildCount();
                for (int i=0; i < count; i++)
                {
                    final View child = getChildAt(i);

                    if (child.getVisibility() != GONE && isGroup(child.getId()) && child.getId() != R.id.nav_group_main)
                    {
                        found = true;
                        break;
                    }
                }

                setVisible(R.id.nav_group_main, found);
            }
        }

        public void setOnNavigationListener(OnNavigationListener listener)
        {
            _listener = listener;
        }

        /**
         * Changes only the first child with a matching id; if setMenu added a second label with
         * the same group id, that label is left untouched.
         */
        public void setVisible(int id, boolean visibility)
        {
            final int count      = getChildCount();
            final int visibility_ = visibility ? VISIBLE : GONE;
            for (int i=0; i < count; i++)
            {
                final View child = getChildAt(i);
                if (child.getId() == id)
                {
                    if (child.getVisibility() != visibility_)
                    {
                        child.setVisibility(visibility_);
                    }

                    break;
                }
            }
        }
    }

    public NavigationView(Context context)
    {
        super(context);

        init(context);
    }

    public NavigationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init(context);
    }

    public NavigationView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NavigationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);

        init(context);
    }

    /**
     * setWillNotDraw(false) is needed because a ViewGroup skips onDraw by default, and the
     * gradient background is drawn there.
     */
    private void init(Context context)
    {
        setWillNotDraw(false);
        setVisibility(INVISIBLE);

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View           header   = inflater.inflate(R.layout.drawer_navigation_header, this, false);

        // The header must be added before the scroll view: onLayout sizes every child but the last
        // by its measured height and lets the last fill the rest.
        addView(header);

        CustomScrollView scroll = new CustomScrollView(context);
        mListView = new ListView(context);
        scroll.addView(mListView);
        addView(scroll);

        // The menu resource is inflated into a MenuBuilder, and setMenu then turns its items into
        // buttons and labels.
        final Menu menu = new MenuBuilder();
        final MenuInflater menuInflater = new MenuInflater(context);
        menuInflater.inflate(R.menu.main, menu);
        mListView.setMenu(menu);
    }

    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        final int w = getWidth();
        final int h = getHeight();

        if (w > 0 && h > 0)
        {
            // Built once per size: the gradient is centred at the left edge, three quarters of the
            // way down, with a radius equal to the height. For h = 800 the centre is (0, 600) and
            // the radius 800, clamped to the outer color beyond that.
            if (mDrawingCache == null)
            {
                mDrawingCache = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                final Canvas tmp = new Canvas(mDrawingCache);

                final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setShader(new RadialGradient(0, h * 3/4, h, 0xff2e2d2f, 0xff000000, Shader.TileMode.CLAMP));

                tmp.drawRect(0, 0, w - 1, h - 1, paint);
            }

            canvas.drawBitmap(mDrawingCache, 0, 0, null);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        // Passes focus on to the first visible button so that key navigation starts inside the
        // list.
        if (gainFocus)
        {
            mListView.requestSelection();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int y     = 0;
        int x     = getWidth() - 1;
        int count = getChildCount();

        // Every child but the last takes its measured height; the last runs to the bottom edge.
        // With height 1000 and a header measured at 200, the header spans 0 to 200 and the scroll
        // view 200 to 999.
        for (int i=0; i < count; i++)
        {
            final View child = getChildAt(i);
            if (i < count - 1)
            {
                final int height = child.getMeasuredHeight();
                child.layout(0, y, x, y + height);
                y += height;
            }
            else
            {
                child.layout(0, y, x, getHeight() - 1);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int widthSpec  = MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
        final int heightSpec = MeasureSpec.makeMeasureSpec(heightMeasureSpec, MeasureSpec.AT_MOST);

        int w     = 0;
        int count = getChildCount();

        // The panel's width is that of its widest child, the header or the list.
        for (int i=0; i < count; i++)
        {
            final View child = getChildAt(i);
            child.measure(widthSpec, heightSpec);
            if (child.getMeasuredWidth() > w)
            {
                w = child.getMeasuredWidth();
            }
        }

        setMeasuredDimension(w, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        // Dropping the cache makes the next onDraw rebuild the gradient at the new size;
        // invalidate asks for that redraw.
        mDrawingCache = null;
        invalidate();
    }

    public void setGroupChecked(final int group, int id)
    {
        mListView.setGroupChecked(group, id);
    }

    public void setGroupVisible(final int group, boolean visible)
    {
        mListView.setGroupVisible(group, visible);
    }

    public void setOnNavigationListener(OnNavigationListener listener)
    {
        mListView.setOnNavigationListener(listener);
    }

    public void setVisible(int id, boolean visible)
    {
        mListView.setVisible(id, visible);
    }
}
