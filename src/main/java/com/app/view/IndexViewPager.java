/*
 * Turns a ViewPager's swiping on or off: while isCanScroll is false, both touch hooks return false
 * without calling ViewPager, so drags neither turn pages nor get taken from child views, and
 * setCurrentItem still switches pages.
 */
package com.app.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 首页的 ViewPager：setScanScroll(false) 时不能左右滑动，只能用 setCurrentItem 切换。
 */
public class IndexViewPager extends ViewPager {

	private boolean isCanScroll = true;

	public IndexViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 是否允许滑动切换页面
	 */
	public void setScanScroll(boolean isCanScroll) {
		this.isCanScroll = isCanScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isCanScroll && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return isCanScroll && super.onTouchEvent(ev);
	}

}
