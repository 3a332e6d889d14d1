/*
 * Gives a WheelView the item count, item texts and text size from an array, and after attach tells
 * that wheel through onAdapterChanged when the text size changes. A null array counts as empty,
 * and a null element shows as empty text.
 */
package com.app.view.widget.wheelcity;

import android.content.Context;

/**
 * 数组数据的滚轮适配器，每项显示 toString()。
 */
public class ArrayWheelAdapter<T> {

	/** 默认字号（sp） **/
	public static final int DEFAULT_TEXT_SIZE = 18;

	private final T[] items;
	private int textSize = DEFAULT_TEXT_SIZE;
	private WheelView wheel;

	/**
	 * @param context 界面（文字由滚轮自己绘制，不需要保留）
	 */
	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	/**
	 * 第 index 项的文字，越界时返回 null
	 */
	public CharSequence getItemText(int index) {
		// A null result here makes the wheel skip that row when it measures and draws.
		if (items == null || index < 0 || index >= items.length) {
			return null;
		}
		T item = items[index];
		return item == null ? "" : item.toString();
	}

	/**
	 * 设置字号（sp）
	 */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
		if (wheel != null) {
			wheel.onAdapterChanged();
		}
	}

	int getTextSize() {
		return textSize;
	}

	void attach(WheelView wheel) {
		this.wheel = wheel;
	}

}
