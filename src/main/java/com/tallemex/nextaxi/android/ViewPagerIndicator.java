/*
 * Lays out an arrow, a bold single-line title and a second arrow in one horizontal row, and keeps
 * them in step with a pager's position. init has to run before the first page change, because
 * update reads the page count and the title provider that init sets. Both init and onPageSelected
 * store the position and then go through update, which sets the title and shows each arrow only
 * when a page exists on its side. Scroll-state changes only recolour the title, and taps on the
 * three child views all go to one listener object.
 */
package com.tallemex.nextaxi.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Title bar for a ViewPager: a previous arrow, the title of the current page and a next arrow.
 *
 * Register it as the pager's page-change listener (or pass onPageSelected on to it) so that it
 * follows the selected page; getCurrentPosition then tells which page is shown. An arrow is
 * hidden when there is no page on its side. The title takes the focused colour while the pager is
 * at rest and its normal colour while a page is being dragged.
 */
public class ViewPagerIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

	/**
	 * Gives the title shown for each page.
	 */
	public interface PageInfoProvider {
		String getTitle(int pos);
	}

	/**
	 * Taps on the three parts of the indicator. Moving the pager is left to the listener.
	 */
	public interface OnClickListener {
		void onPreviousClicked(View v);

		void onCurrentClicked(View v);

		void onNextClicked(View v);
	}

	private ImageView prevArrow;
	private TextView currentTitle;
	private ImageView nextArrow;
	/**
	 * The title's colours as first created, kept so that a drag can restore them after
	 * setTextColor(int) has replaced them.
	 */
	private ColorStateList normalTextColor;
	/**
	 * Starts as the default colour of normalTextColor, so until setFocusedTextColor is called the
	 * idle title and the dragging title look alike.
	 */
	private int focusedTextColor;
	private PageInfoProvider pageInfoProvider;
	private int count;
	/**
	 * The page whose title is shown. Only init and onPageSelected change it, so a tap handler that
	 * moves the pager still sees the old value until the pager reports the new page.
	 */
	private int currentPosition;

	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		// 8 dp turned into pixels for this screen's density, for example 16 px at density 2.0; the
		// same padding goes on every side of all three children.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
				getResources().getDisplayMetrics());

		prevArrow = new ImageView(context);
		prevArrow.setPadding(padding, padding, padding, padding);

		currentTitle = new TextView(context);
		currentTitle.setGravity(Gravity.CENTER);
		currentTitle.setSingleLine(true);
		currentTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		currentTitle.setTypeface(Typeface.DEFAULT_BOLD);
		currentTitle.setPadding(padding, padding, padding, padding);
		// Read before any colour is set, so it holds the TextView's default colours from the
		// theme.
		normalTextColor = currentTitle.getTextColors();
		focusedTextColor = normalTextColor.getDefaultColor();

		nextArrow = new ImageView(context);
		nextArrow.setPadding(padding, padding, padding, padding);

		addView(prevArrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Width 0 with weight 1 gives the title all the width the arrows leave, which holds the
		// arrows at the two ends.
		addView(currentTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(nextArrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * @param startPos the page shown first
	 * @param count the number of pages
	 * @param pageInfoProvider gives the page titles
	 */
	public void init(int startPos, int count, PageInfoProvider pageInfoProvider) {
		// All three fields are set before update, since update reads each of them.
		this.count = count;
		this.pageInfoProvider = pageInfoProvider;
		this.currentPosition = startPos;
		update();
	}

	/**
	 * @param rgb red, green and blue, each 0-255
	 */
	public void setFocusedTextColor(int[] rgb) {
		// rgb needs at least three entries; Color.rgb makes the colour fully opaque.
		focusedTextColor = Color.rgb(rgb[0], rgb[1], rgb[2]);
		// Applied at once whatever the scroll state, and it lasts until the next
		// onPageScrollStateChanged recolours the title.
		currentTitle.setTextColor(focusedTextColor);
	}

	public void setArrows(Drawable prev, Drawable next) {
		prevArrow.setImageDrawable(prev);
		nextArrow.setImageDrawable(next);
	}

	/**
	 * An overload of View's setOnClickListener that takes this class's interface, so a listener on
	 * the row itself is left as it is. Each child passes its own view to the matching method.
	 */
	public void setOnClickListener(final OnClickListener listener) {
		prevArrow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onPreviousClicked(v);
			}
		});
		currentTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onCurrentClicked(v);
			}
		});
		nextArrow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onNextClicked(v);
			}
		});
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		currentPosition = position;
		update();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Only SCROLL_STATE_IDLE gets the focused colour; both dragging and settling use the
		// normal colours.
		if (state == ViewPager.SCROLL_STATE_IDLE)
			currentTitle.setTextColor(focusedTextColor);
		else
			currentTitle.setTextColor(normalTextColor);
	}

	private void update() {
		currentTitle.setText(pageInfoProvider.getTitle(currentPosition));
		// INVISIBLE rather than GONE keeps the arrow's space, so the title's width does not jump.
		// With count 3, position 0 hides only the previous arrow and position 2 only the next one;
		// with count 1 both are hidden.
		prevArrow.setVisibility(currentPosition > 0 ? VISIBLE : INVISIBLE);
		nextArrow.setVisibility(currentPosition < count - 1 ? VISIBLE : INVISIBLE);
	}
}
