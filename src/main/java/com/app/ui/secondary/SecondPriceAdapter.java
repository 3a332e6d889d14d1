package com.app.ui.secondary;

import android.content.Context;

import com.app.ui.house.PriceAdapter;

/**
 * 总价筛选列表适配器
 * Rows of the total-price filter popup, in 万元 (the list screen sends yuan). The array holds
 * "不限" first, then bands such as "10", "10-20" ... "100": the first band is an upper bound
 * and the last a lower bound, as the list screen's click handler reads them. "10" at position 1
 * reads "10万元以下", the last band "100万元以上", the others "10-20万元".
 */
public class SecondPriceAdapter extends PriceAdapter {

	public SecondPriceAdapter(Context context) {
		super(context, "万元");
	}
}
