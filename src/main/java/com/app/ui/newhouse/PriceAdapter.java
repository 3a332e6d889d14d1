package com.app.ui.newhouse;

import android.content.Context;

/**
 * 价格（均价）筛选列表适配器
 * Rows of the price-per-square-metre filter popup. The array holds "不限" first, then bands
 * such as "2000", "2000-3000" ... "8000": the first band is an upper bound and the last a
 * lower bound, as the list screen's click handler reads them. "2000" at position 1 reads
 * "2000元/㎡以下", the last band "8000元/㎡以上", the others "2000-3000元/㎡".
 */
public class PriceAdapter extends com.app.ui.house.PriceAdapter {

	public PriceAdapter(Context context) {
		super(context, "元/㎡");
	}
}
