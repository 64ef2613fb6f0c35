package com.evrimex.sayler.mediacenter.view;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.evrimex.sayler.mediacenter.Mediacenter;

import java.util.ArrayList;

/**
 * A plain list of menu items that a MenuInflater can fill, for views that draw the menu
 * themselves (NavigationView). Items are kept sorted by order, items of equal order in the order
 * they were added. It shows nothing itself: no sub-menus, shortcuts, action views or intents.
 * String and drawable ids are resolved with the application's resources.
 */
public class MenuBuilder implements Menu {

    private final ArrayList<Item> mItems = new ArrayList<>();

    public MenuBuilder() {
    }

    @Override
    public MenuItem add(CharSequence title) {
        return add(NONE, NONE, NONE, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        return add(NONE, NONE, NONE, titleRes);
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return add(groupId, itemId, order, Mediacenter.getInstance().getText(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        final Item item = new Item(groupId, itemId, order, title);
        int index = mItems.size();
        while (index > 0 && mItems.get(index - 1).mOrder > order) {
            index--;
        }
        mItems.add(index, item);
        return item;
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        throw new UnsupportedOperationException("MenuBuilder has no sub-menus");
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        throw new UnsupportedOperationException("MenuBuilder has no sub-menus");
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        throw new UnsupportedOperationException("MenuBuilder has no sub-menus");
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        throw new UnsupportedOperationException("MenuBuilder has no sub-menus");
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
        return 0;
    }

    @Override
    public void removeItem(int id) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).mItemId == id) {
                mItems.remove(i);
                return;
            }
        }
    }

    @Override
    public void removeGroup(int groupId) {
        for (int i = mItems.size() - 1; i >= 0; i--) {
            if (mItems.get(i).mGroupId == groupId) {
                mItems.remove(i);
            }
        }
    }

    @Override
    public void clear() {
        mItems.clear();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        for (Item item : mItems) {
            if (item.mGroupId == group) {
                item.mCheckable = checkable;
            }
        }
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        for (Item item : mItems) {
            if (item.mGroupId == group) {
                item.mVisible = visible;
            }
        }
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        for (Item item : mItems) {
            if (item.mGroupId == group) {
                item.mEnabled = enabled;
            }
        }
    }

    @Override
    public boolean hasVisibleItems() {
        for (Item item : mItems) {
            if (item.mVisible) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first item with this id, or null.
     */
    @Override
    public MenuItem findItem(int id) {
        for (Item item : mItems) {
            if (item.mItemId == id) {
                return item;
            }
        }
        return null;
    }

    @Override
    public int size() {
        return mItems.size();
    }

    @Override
    public MenuItem getItem(int index) {
        return mItems.get(index);
    }

    @Override
    public void close() {
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        return false;
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Runs the click listener of the item with this id, if it is enabled; true when the listener
     * consumed the click.
     */
    @Override
    public boolean performIdentifierAction(int id, int flags) {
        final Item item = (Item) findItem(id);
        return item != null && item.mEnabled && item.mListener != null && item.mListener.onMenuItemClick(item);
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
    }

    /**
     * One entry: ids, title, icon and the checkable/checked/visible/enabled flags. The icon is
     * kept as a drawable id until getIcon first asks for it.
     */
    static class Item implements MenuItem {
        private final int mGroupId;
        private final int mItemId;
        private final int mOrder;
        private CharSequence mTitle;
        private CharSequence mTitleCondensed;
        private Drawable mIcon;
        private int mIconRes;
        private Intent mIntent;
        private char mNumericShortcut;
        private char mAlphabeticShortcut;
        private boolean mCheckable;
        private boolean mChecked;
        private boolean mVisible = true;
        private boolean mEnabled = true;
        private OnMenuItemClickListener mListener;

        Item(int groupId, int itemId, int order, CharSequence title) {
            mGroupId = groupId;
            mItemId = itemId;
            mOrder = order;
            mTitle = title;
        }

        @Override
        public int getItemId() {
            return mItemId;
        }

        @Override
        public int getGroupId() {
            return mGroupId;
        }

        @Override
        public int getOrder() {
            return mOrder;
        }

        @Override
        public MenuItem setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        @Override
        public MenuItem setTitle(int title) {
            return setTitle(Mediacenter.getInstance().getText(title));
        }

        @Override
        public CharSequence getTitle() {
            return mTitle;
        }

        @Override
        public MenuItem setTitleCondensed(CharSequence title) {
            mTitleCondensed = title;
            return this;
        }

        /**
         * Falls back to the title when no condensed title is set.
         */
        @Override
        public CharSequence getTitleCondensed() {
            return mTitleCondensed != null ? mTitleCondensed : mTitle;
        }

        @Override
        public MenuItem setIcon(Drawable icon) {
            mIcon = icon;
            mIconRes = 0;
            return this;
        }

        @Override
        public MenuItem setIcon(int iconRes) {
            mIcon = null;
            mIconRes = iconRes;
            return this;
        }

        @Override
        public Drawable getIcon() {
            if (mIcon == null && mIconRes != 0) {
                mIcon = Mediacenter.getInstance().getDrawable(mIconRes);
            }
            return mIcon;
        }

        @Override
        public MenuItem setIntent(Intent intent) {
            mIntent = intent;
            return this;
        }

        @Override
        public Intent getIntent() {
            return mIntent;
        }

        @Override
        public MenuItem setShortcut(char numericChar, char alphaChar) {
            mNumericShortcut = numericChar;
            mAlphabeticShortcut = alphaChar;
            return this;
        }

        @Override
        public MenuItem setNumericShortcut(char numericChar) {
            mNumericShortcut = numericChar;
            return this;
        }

        @Override
        public char getNumericShortcut() {
            return mNumericShortcut;
        }

        @Override
        public MenuItem setAlphabeticShortcut(char alphaChar) {
            mAlphabeticShortcut = alphaChar;
            return this;
        }

        @Override
        public char getAlphabeticShortcut() {
            return mAlphabeticShortcut;
        }

        @Override
        public MenuItem setCheckable(boolean checkable) {
            mCheckable = checkable;
            return this;
        }

        @Override
        public boolean isCheckable() {
            return mCheckable;
        }

        @Override
        public MenuItem setChecked(boolean checked) {
            mChecked = checked;
            return this;
        }

        @Override
        public boolean isChecked() {
            return mChecked;
        }

        @Override
        public MenuItem setVisible(boolean visible) {
            mVisible = visible;
            return this;
        }

        @Override
        public boolean isVisible() {
            return mVisible;
        }

        @Override
        public MenuItem setEnabled(boolean enabled) {
            mEnabled = enabled;
            return this;
        }

        @Override
        public boolean isEnabled() {
            return mEnabled;
        }

        @Override
        public boolean hasSubMenu() {
            return false;
        }

        @Override
        public SubMenu getSubMenu() {
            return null;
        }

        @Override
        public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) {
            mListener = listener;
            return this;
        }

        @Override
        public ContextMenu.ContextMenuInfo getMenuInfo() {
            return null;
        }

        @Override
        public void setShowAsAction(int actionEnum) {
        }

        @Override
        public MenuItem setShowAsActionFlags(int actionEnum) {
            return this;
        }

        @Override
        public MenuItem setActionView(View view) {
            return this;
        }

        @Override
        public MenuItem setActionView(int resId) {
            return this;
        }

        @Override
        public View getActionView() {
            return null;
        }

        @Override
        public MenuItem setActionProvider(ActionProvider actionProvider) {
            return this;
        }

        @Override
        public ActionProvider getActionProvider() {
            return null;
        }

        @Override
        public boolean expandActionView() {
            return false;
        }

        @Override
        public boolean collapseActionView() {
            return false;
        }

        @Override
        public boolean isActionViewExpanded() {
            return false;
        }

        @Override
        public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
            return this;
        }
    }
}
