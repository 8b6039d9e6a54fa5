/* Stand-in for the SlidingMenu library's SlidingMenu, for running this app without that library:
 * a layer put over the activity's content (below the action bar) that holds the inflated menu on the left and is shown or
 * hidden by toggle(). Nothing slides; the menu simply appears over the content. */
package com.slidingmenu.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_NONE = 2;
	public static final int SLIDING_WINDOW = 0;

	private int mode = LEFT;
	private int touchModeAbove;
	private float fadeDegree;
	private int slideStyle;
	private int behindOffset;
	private View menu;
	private boolean showing;

	public SlidingMenu(Activity activity) {
		super(activity);
		// Hidden until toggle() shows the menu.
		setVisibility(View.GONE);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchMode) {
		this.touchModeAbove = touchMode;
	}

	public void setFadeDegree(float degree) {
		this.fadeDegree = degree;
	}

	/** The offset is the width of content left visible to the right of the open menu. */
	public void setBehindOffsetRes(int dimenRes) {
		behindOffset = getResources().getDimensionPixelSize(dimenRes);
		updateMenuWidth();
	}

	/**
	 * Puts this layer over the content set with setContentView, below the action bar, so the action
	 * bar's menu button stays reachable while the menu shows.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		this.slideStyle = slideStyle;
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.addView(this, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		if (menu != null) {
			removeView(menu);
		}
		menu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
		// The menu panel takes the touches that land on it instead of passing them to the content.
		menu.setClickable(true);
		addView(menu, new FrameLayout.LayoutParams(menuWidth(),
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
	}

	public void toggle(boolean animate) {
		showing = !showing;
		setVisibility(showing ? View.VISIBLE : View.GONE);
	}

	public boolean isMenuShowing() {
		return showing;
	}

	private int menuWidth() {
		return Math.max(0, getResources().getDisplayMetrics().widthPixels - behindOffset);
	}

	private void updateMenuWidth() {
		if (menu != null) {
			ViewGroup.LayoutParams params = menu.getLayoutParams();
			params.width = menuWidth();
			menu.setLayoutParams(params);
		}
	}
}
