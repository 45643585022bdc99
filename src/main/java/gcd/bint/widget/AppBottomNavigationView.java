/*
 * Lays out a horizontal row of MenuItem children of equal width and tracks which one is selected
 * by index. add appends an item whose position is its child index and then binds its icon, label
 * and attention dot. A click on an item, setSelectedItem and attaching to a window repaint the
 * backgrounds so only the item at the index is highlighted; clicks and attaching also pass the
 * index to the listener. Each MenuItem owns a counter badge and an attention dot, sized from the
 * item's height once it is laid out.
 */
package gcd.bint.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import gcd.bint.R;

import java.util.ArrayList;

import timber.log.Timber;

public class AppBottomNavigationView extends LinearLayout {
	private NavigationItemSelectedListener mNavigationItemSelectedListener;

	/**
	 * index starts at 0, so the first item is selected until setSelectedItem runs; mMaxItemCount
	 * stays 0 when the view is built without attributes.
	 */
	private int index, mMaxItemCount;

	/**
	 * Builds a new list on every call, in child order, and casts each child, so any child that is
	 * not a MenuItem throws ClassCastException.
	 */
	@NonNull public ArrayList<MenuItem> getItems() {
		final ArrayList<MenuItem> items = new ArrayList<>();
		for (int i = 0; i < getChildCount(); i++) {
			items.add(i, (MenuItem) getChildAt(i));
		}
		return items;
	}

	public AppBottomNavigationView(Context context) { this(context, null); }

	public AppBottomNavigationView(@NonNull Context context, @Nullable AttributeSet attrs) { this(context, attrs, 0); }

	public AppBottomNavigationView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr, 0);

		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AppBottomNavigationView);
			try {
				// 5 is used when the attribute is absent; if reading fails the exception is only
				// logged.
				mMaxItemCount = a.getInt(R.styleable.AppBottomNavigationView_navMaxItemCount, 5);
			} catch (Exception e) {
				Timber.e(e);
			} finally {
				a.recycle();
			}
		}

		setOrientation(HORIZONTAL);
	}

	public void add(int imageId, String labelText, boolean isAttentionIndicatorVisible) {
		// The child count before adding, so items added only through this method get positions 0,
		// 1, 2 and so on.
		int position = getChildCount();
		MenuItem item = new MenuItem(getContext());

		// Set menu item position
		item.bind(position);
		addView(item);

		// This bind sizes the badges from getHeight()/getWidth() once the item has been laid out.
		item.bind(imageId, labelText, isAttentionIndicatorVisible);
	}

	public void setSelectedItem(int position) {
		// An index outside 0..count-1 highlights nothing.
		index = position;
		// Repaints only; the listener is not called here.
		changeButtonColor();
	}

	public int getCurrentSelectedItemPosition() {
		return index;
	}

	private void changeButtonColor() {
		for (int i = 0; i < getChildCount(); i++) {
			MenuItem item = (MenuItem) getChildAt(i);
			// Exactly one item is highlighted when index is in range; all others get a transparent
			// background.
			item.setBackgroundColor(getResources().getColor(i == index ? R.color.dark_blue_transparent : android.R.color.transparent));
		}
	}

	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Notify the listener of the current selection
		if (mNavigationItemSelectedListener != null)
			mNavigationItemSelectedListener.selected(index);

		// Highlight the selected item
		changeButtonColor();
	}

	public void setOnNavigationItemSelectedListener(NavigationItemSelectedListener mNavigationItemSelectedListener) {
		this.mNavigationItemSelectedListener = mNavigationItemSelectedListener;
	}

	public void setMaxItemCount(int mMaxItemCount) {
		this.mMaxItemCount = mMaxItemCount;
	}

	public int getMaxItemCount() { return mMaxItemCount; }

	public interface NavigationItemSelectedListener {
		void selected(int position);
	}

	/**
	 * An inner class, not static, so its click handler can reach the outer setSelectedItem and
	 * listener; each item belongs to the bar that created it.
	 */
	final public class MenuItem extends RelativeLayout {
		private int position;
		private int count;

		private final AppCompatImageView image;
		private final AppTextView label;
		private final FrameLayout counter_layout, attention_indicator;
		private final AppTextView counter;

		public AppCompatImageView getImage() {
			return image;
		}

		public AppTextView getLabel() {
			return label;
		}

		public MenuItem(Context context) {
			this(context, null);
		}

		public MenuItem(@NonNull Context context, @Nullable AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public MenuItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);

			LayoutInflater.from(getContext()).inflate(R.layout.bottom_navigation_menu_item, this, true);

			image = findViewById(R.id.image);
			label = findViewById(R.id.label);
			counter_layout = findViewById(R.id.counter_layout);
			counter = findViewById(R.id.counter);
			attention_indicator = findViewById(R.id.attention_indicator);

			// Width 0 with weight 1 splits the row equally; four items each get a quarter.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
			params.weight = 1;
			setLayoutParams(params);

			setOnClickListener(v -> {
				// The highlight is updated before the listener runs, so the listener sees the new
				// position from getCurrentSelectedItemPosition.
				setSelectedItem(position);
				if (mNavigationItemSelectedListener != null)
					mNavigationItemSelectedListener.selected(position);
			});
		}

		@Override protected void onAttachedToWindow() {
			super.onAttachedToWindow();
		}

		public void bind(int p) {
			position = p;
		}

		public void bind(int imageId, String labelText, boolean isAttentionIndicatorVisible) {
			image.setImageResource(imageId);
			label.setText(labelText);
			// The counter starts hidden and appears on the first countPlus.
			counter_layout.setVisibility(GONE);
			attention_indicator.setVisibility(isAttentionIndicatorVisible ? VISIBLE : GONE);

			// Example: height 90 gives a 30x30 counter, a 15x15 attention dot, margins of 10 and a
			// left margin of width/2 + 15. Posted, so the sizes are read after the layout pass.
			post(() -> {
				int size = getHeight() / 3;
				RelativeLayout.LayoutParams counterParams = (RelativeLayout.LayoutParams) counter_layout.getLayoutParams();
				RelativeLayout.LayoutParams attentionParams = (RelativeLayout.LayoutParams) attention_indicator.getLayoutParams();
				{
					counterParams.height = size;
					counterParams.width = size;

					int height = counterParams.height / 2;
					attentionParams.height = height;
					attentionParams.width = height;

					int margin = size / 3;
					int marginLeft = getWidth() / 2 + counterParams.width / 2;
					counterParams.setMargins(marginLeft, margin, margin, margin);
					attentionParams.setMargins(marginLeft, margin, margin, margin);
				}
				// The changed badge params only apply after a new layout pass.
				requestLayout();
			});
		}

		public void countPlus() {
			// Pre-increment: from 98 the label reads "99", from 99 it reads "99+", and so on for
			// every later call.
			String text = String.valueOf(++count);
			if (count >= 100)
				text = "99+";
			counter.setText(text);
			counter_layout.setVisibility(VISIBLE);
		}

		/**
		 * Resets to zero and hides the badge, so the next countPlus shows "1".
		 */
		public void countReset() {
			count = 0;
			counter_layout.setVisibility(GONE);
		}

		public int getPosition() {
			return position;
		}

		/**
		 * Only bind can show the dot again.
		 */
		public void hideAttentionIndicator() {
			attention_indicator.setVisibility(GONE);
		}
	}
}
