package com.talsafen.drawermenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip over a ViewPager: one tab per page titled with the adapter's page title, a click on a
 * tab selects its page, and an indicator under the tabs follows the pager while it scrolls.
 * Colours of the indicator and of the dividers between tabs come from a TabColorizer.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	public interface TabColorizer {
		int getIndicatorColor(int position);

		int getDividerColor(int position);
	}

	private static final int TITLE_OFFSET_DIPS = 24;
	private static final int TAB_PADDING_DIPS = 16;

	private final int mTitleOffset;
	private int mTabViewLayoutId;
	private int mTabViewTextViewId;

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
	private final InternalViewPagerListener mInternalPageListener = new InternalViewPagerListener();
	private final TabStrip mTabStrip;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		mTitleOffset = dip(TITLE_OFFSET_DIPS);
		mTabStrip = new TabStrip(context);
		addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		mTabStrip.mColorizer = tabColorizer;
		mTabStrip.invalidate();
	}

	/** Each tab is inflated from layoutResId and titled in its TextView textViewId. */
	public void setCustomTabView(int layoutResId, int textViewId) {
		mTabViewLayoutId = layoutResId;
		mTabViewTextViewId = textViewId;
	}

	/** Gets the pager's events after the tab strip has followed them. */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mViewPagerPageChangeListener = listener;
	}

	public void setViewPager(ViewPager viewPager) {
		mTabStrip.removeAllViews();
		if (mViewPager != null)
			mViewPager.removeOnPageChangeListener(mInternalPageListener);
		mViewPager = viewPager;
		if (viewPager != null) {
			viewPager.addOnPageChangeListener(mInternalPageListener);
			populateTabStrip();
		}
	}

	private void populateTabStrip() {
		final PagerAdapter adapter = mViewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView;
			TextView tabTitleView;
			if (mTabViewLayoutId != 0) {
				tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
				tabTitleView = (TextView) tabView.findViewById(mTabViewTextViewId);
			} else {
				tabTitleView = new TextView(getContext());
				tabTitleView.setGravity(Gravity.CENTER);
				int padding = dip(TAB_PADDING_DIPS);
				tabTitleView.setPadding(padding, padding, padding, padding);
				tabView = tabTitleView;
			}
			if (tabTitleView != null)
				tabTitleView.setText(adapter.getPageTitle(i));

			final int position = i;
			tabView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(position);
				}
			});
			tabView.setSelected(i == mViewPager.getCurrentItem());
			mTabStrip.addView(tabView);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mViewPager != null)
			scrollToTab(mViewPager.getCurrentItem(), 0);
	}

	private void scrollToTab(int tabIndex, int positionOffset) {
		View selectedChild = mTabStrip.getChildAt(tabIndex);
		if (selectedChild == null)
			return;
		int targetScrollX = selectedChild.getLeft() + positionOffset;
		// Keeps a bit of the previous tab in view.
		if (tabIndex > 0 || positionOffset > 0)
			targetScrollX -= mTitleOffset;
		scrollTo(targetScrollX, 0);
	}

	private int dip(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
		private int mScrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (position < mTabStrip.getChildCount()) {
				mTabStrip.onViewPagerPageChanged(position, positionOffset);
				View selectedTitle = mTabStrip.getChildAt(position);
				int extraOffset = selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
				scrollToTab(position, extraOffset);
			}
			if (mViewPagerPageChangeListener != null)
				mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			mScrollState = state;
			if (mViewPagerPageChangeListener != null)
				mViewPagerPageChangeListener.onPageScrollStateChanged(state);
		}

		@Override
		public void onPageSelected(int position) {
			if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
				mTabStrip.onViewPagerPageChanged(position, 0f);
				scrollToTab(position, 0);
			}
			for (int i = 0; i < mTabStrip.getChildCount(); i++)
				mTabStrip.getChildAt(i).setSelected(i == position);
			if (mViewPagerPageChangeListener != null)
				mViewPagerPageChangeListener.onPageSelected(position);
		}
	}

	/** The row of tabs; draws the dividers between tabs and the indicator under the selected one. */
	private class TabStrip extends LinearLayout {
		private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
		private static final int DEFAULT_DIVIDER_COLOR = 0x20000000;

		private final int mIndicatorThickness;
		private final Paint mPaint = new Paint();
		private TabColorizer mColorizer;
		private int mSelectedPosition;
		private float mSelectionOffset;

		TabStrip(Context context) {
			super(context);
			setWillNotDraw(false);
			mIndicatorThickness = dip(3);
			mPaint.setStrokeWidth(dip(1));
		}

		void onViewPagerPageChanged(int position, float positionOffset) {
			mSelectedPosition = position;
			mSelectionOffset = positionOffset;
			invalidate();
		}

		private int indicatorColor(int position) {
			return mColorizer != null ? mColorizer.getIndicatorColor(position) : DEFAULT_INDICATOR_COLOR;
		}

		private int dividerColor(int position) {
			return mColorizer != null ? mColorizer.getDividerColor(position) : DEFAULT_DIVIDER_COLOR;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			final int height = getHeight();
			final int childCount = getChildCount();

			if (childCount > 0 && mSelectedPosition < childCount) {
				View selectedTitle = getChildAt(mSelectedPosition);
				int left = selectedTitle.getLeft();
				int right = selectedTitle.getRight();
				int color = indicatorColor(mSelectedPosition);

				// While the pager scrolls, the indicator slides towards the next tab and takes its
				// colour past half way.
				if (mSelectionOffset > 0f && mSelectedPosition < childCount - 1) {
					if (mSelectionOffset > 0.5f)
						color = indicatorColor(mSelectedPosition + 1);
					View nextTitle = getChildAt(mSelectedPosition + 1);
					left = (int) (mSelectionOffset * nextTitle.getLeft() + (1.0f - mSelectionOffset) * left);
					right = (int) (mSelectionOffset * nextTitle.getRight() + (1.0f - mSelectionOffset) * right);
				}

				mPaint.setColor(color);
				canvas.drawRect(left, height - mIndicatorThickness, right, height, mPaint);
			}

			// Dividers take the middle half of the strip's height.
			int dividerTop = height / 4;
			for (int i = 0; i < childCount - 1; i++) {
				View child = getChildAt(i);
				mPaint.setColor(dividerColor(i));
				canvas.drawLine(child.getRight(), dividerTop, child.getRight(), height - dividerTop, mPaint);
			}
		}
	}
}
