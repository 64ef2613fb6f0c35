/*
 * Shows a horizontally scrolling row of buttons, one for each fragment on a FragmentManager back
 * stack, with each button tagged with its BaseFragment. requestBackStack keeps the row in step
 * with the stack and looks fragments up by the tags "0", "1" and so on, matching stack positions.
 * It appends buttons for new entries, removes trailing buttons when the stack shrinks, and retags
 * the last button when the counts match. A click passes the tagged fragment to the registered
 * listener, while getLast and setLastPosition act on the fragment behind the final button.
 */
package com.evrimex.sayler.mediacenter.widget;

import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.app.BaseFragment;
import com.evrimex.sayler.mediacenter.loader.CompoundLoader;
import com.evrimex.sayler.mediacenter.util.BitmapCache;
import com.evrimex.sayler.mediacenter.util.Util;

public class FragmentListView extends HorizontalScrollView implements View.OnClickListener {
	/**
	 * This listener receives the clicked button's fragment rather than the view.
	 */
	public static interface OnClickListener {
		public void onClick(BaseFragment fragment);
	}

	/**
	 * mLayout is the inner row that holds the buttons in the order they were added.
	 */
	private LinearLayout mLayout;
	/**
	 * These params are shared by every button: wrap width, a fixed top height, and a short left
	 * margin as the gap between buttons.
	 */
	private LinearLayout.LayoutParams mLayoutParams;
	private int mNormalPadding;
	private Context mContext;
	private Resources mResources;
	private OnClickListener mOnClickListener;
	private int mShortPadding;
	private int mIconWidth;
	private int mIconHeight;
	private int mColor;

	public FragmentListView(Context context) {
		super(context);
		init(context);
	}

	public FragmentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FragmentListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public FragmentListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context);
	}

	private void init(Context context) {
		mLayout = new LinearLayout(context);
		mLayout.setOrientation(LinearLayout.HORIZONTAL);
		// A HorizontalScrollView takes a single direct child, so every button goes into this inner
		// row.
		addView(mLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mContext = getContext();
		mResources = getResources();
		mColor = mResources.getColor(R.color.text);
		mIconWidth = mResources.getDimensionPixelSize(R.dimen.top_icon_width);
		mIconHeight = mResources.getDimensionPixelSize(R.dimen.top_icon_height);
		mNormalPadding = mResources.getDimensionPixelSize(R.dimen.normal_padding);
		mShortPadding = mResources.getDimensionPixelSize(R.dimen.short_padding);

		mLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mResources.getDimensionPixelSize(R.dimen.top_height));
		mLayoutParams.setMargins(mShortPadding, 0, 0, 0);
	}

	public void clear() {
		mLayout.removeAllViews();
	}

	public BaseFragment getLast() {
		BaseFragment fragment = null;

		int count = mLayout.getChildCount();
		if (count > 0) {
			// The tag is the fragment set in requestBackStack; an empty row returns null.
			fragment = (BaseFragment) mLayout.getChildAt(count - 1).getTag();
		}

		return fragment;
	}

	@Override
	public void onClick(View view) {
		// A view without a fragment tag yields null and is ignored.
		BaseFragment fragment = (BaseFragment) view.getTag();

		if (mOnClickListener != null && fragment != null) {
			mOnClickListener.onClick(fragment);
		}
	}

	public void requestBackStack(FragmentManager fm) {
		final int count_fragments = fm.getBackStackEntryCount();
		final int count_buttons = mLayout.getChildCount();

		// Only the counts are compared, not which fragments the buttons hold.
		if (count_fragments > count_buttons) {
			// The loop starts at the first stack index without a button, e.g. 3 buttons and 5
			// entries look up tags "3" and "4". A fragment that is not found adds no button, so
			// later buttons no longer match their stack positions.
			for (int index = count_buttons; index < count_fragments; index++) {
				BaseFragment fragment = (BaseFragment) fm.findFragmentByTag(Integer.toString(index));
				if (fragment != null) {
					// There are three button styles: icon id 0 gives a text button with an
					// optional loaded icon; an icon id with a title gives text with a resource
					// icon; an icon id without a title gives an image-only button.
					if (fragment.getIconId() == 0) {
						Button button = new Button(mContext);
						button.setBackgroundResource(R.drawable.button_selector);
						button.setText(fragment.getTitle());
						button.setTextColor(mColor);

						String icon = fragment.getIcon();
						if (icon != null) {
							// On a cache hit the icon is set at once; on a miss CompoundLoader
							// receives the button and loads the icon asynchronously.
							Bitmap bitmap = BitmapCache.get(icon, mIconWidth, mIconHeight);
							if (bitmap != null) {
								button.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(mResources, bitmap), null, null, null);
								button.setCompoundDrawablePadding(8);
							} else {
								new CompoundLoader(icon, button, mIconWidth, mIconHeight).execute();
							}
						}

						// The size is given in pixels because getDimension has already converted
						// the dimension.
						button.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.normal_text_size));
						button.setSingleLine();
						button.setOnClickListener(this);
						button.setPadding(mNormalPadding, mShortPadding, mNormalPadding, mShortPadding);
						button.setTag(fragment);

						mLayout.addView(button, mLayoutParams);
					} else if (fragment.getTitle() != null) {
						Button button = new Button(mContext);
						button.setBackgroundResource(R.drawable.button_selector);
						button.setText(fragment.getTitle());
						button.setTextColor(mColor);
						button.setCompoundDrawablesWithIntrinsicBounds(fragment.getIconId(), 0, 0, 0);
						button.setCompoundDrawablePadding(8);
						button.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.normal_text_size));
						button.setSingleLine();
						button.setOnClickListener(this);
						button.setPadding(mNormalPadding, mShortPadding, mNormalPadding, mShortPadding);
						button.setTag(fragment);

						mLayout.addView(button, mLayoutParams);
					} else {
						ImageButton button = new ImageButton(mContext);
						button.setBackgroundResource(R.drawable.button_selector);
						// The resource bitmap is scaled to the icon size before it is shown.
						button.setImageBitmap(Util.scaleBitmap(BitmapFactory.decodeResource(mResources, fragment.getIconId()), mIconWidth, mIconHeight));
						button.setOnClickListener(this);
						button.setPadding(mNormalPadding, mShortPadding, mNormalPadding, mShortPadding);
						button.setTag(fragment);

						mLayout.addView(button, mLayoutParams);
					}
				}
			}

			// The newest button is scrolled into view. Its position is read only when the runnable
			// runs 500 ms later, after the row has had time to lay out the new buttons.
			final View button = mLayout.getChildAt(mLayout.getChildCount() - 1);
			postDelayed(new Runnable() {
				@Override
				public void run() {
					FragmentListView.this.smoothScrollTo(button.getLeft(), button.getTop());
				}
			}, 500);
		} else if (count_fragments < count_buttons) {
			// Buttons are removed from the end, e.g. 5 buttons and 3 entries remove the children
			// at positions 4 and then 3.
			for (int index = count_buttons; index > count_fragments; index--) {
				mLayout.removeViewAt(index - 1);
			}
		} else {
			// When the counts match, the top entry's fragment is fetched again and tagged on the
			// last button, so clicks and getLast reach the current object; that button's title and
			// icon stay as they were.
			BaseFragment fragment = (BaseFragment) fm.findFragmentByTag(Integer.toString(count_fragments - 1));
			if (fragment != null) {
				mLayout.getChildAt(count_fragments - 1).setTag(fragment);
			}
		}
	}

	public void setLastPosition(int pos) {
		int count = mLayout.getChildCount();
		// The position goes to the fragment behind the last button through setSelection; an empty
		// row does nothing.
		if (count > 0) {
			((BaseFragment) mLayout.getChildAt(count - 1).getTag()).setSelection(pos);
		}
	}

	public void setOnClickListener(OnClickListener l) {
		mOnClickListener = l;
	}

	public int size() {
		return mLayout.getChildCount();
	}
}
