/*
 * Per-row helper for list adapters. It inflates a row layout once and tags the row view with
 * itself, so a recycled row returns the same holder. It caches child views by id. Setters return
 * the holder so calls can be chained. Text can be colored with highlighted keywords, and pictures
 * go through the Universal Image Loader singleton with one shared set of display options.
 */
package com.app.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ymlinyi360.android.R;

/**
 * 通用列表项的 ViewHolder：缓存行内控件，提供可链式调用的赋值方法。
 */
public class ViewHolder {

	/**
	 * Built on the first picture that has a real address, then shared by all holders. Loading,
	 * empty and failed states all show the default picture.
	 */
	private static DisplayImageOptions imageOptions;

	/**
	 * Each id is looked up in the row once. An id not found is stored as null and looked up again
	 * on the next call.
	 */
	private final SparseArray<View> mViews;
	private final View mConvertView;
	private final Context mContext;

	private ViewHolder(Context context, ViewGroup parent, int layoutId) {
		this.mContext = context;
		this.mViews = new SparseArray<View>();
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// This tag is what get checks when deciding whether to reuse the row.
		mConvertView.setTag(this);
	}

	/**
	 * 取得行的 ViewHolder：convertView 可复用时复用，否则按 layoutId 新建。
	 */
	public static ViewHolder get(Context context, View convertView, ViewGroup parent,
			int layoutId) {
		// A convertView tagged with anything other than a ViewHolder gets a fresh row, instead of
		// causing a failing cast.
		if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
			return new ViewHolder(context, parent, layoutId);
		}
		return (ViewHolder) convertView.getTag();
	}

	public View getConvertView() {
		return mConvertView;
	}

	/**
	 * 按 id 取行内控件
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId) {
		View view = mViews.get(viewId);
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		// Unchecked cast: the caller's target type must match the view with that id, or a
		// ClassCastException is thrown at the assignment.
		return (T) view;
	}

	public ViewHolder setText(int viewId, String text) {
		TextView view = getView(viewId);
		view.setText(text);
		return this;
	}

	/**
	 * 文字用 colorRes 的颜色，其中的 keyword 用 keywordColorRes 的颜色
	 */
	public ViewHolder setTextWithColor(int viewId, String text, int colorRes, String keyword,
			int keywordColorRes) {
		TextView view = getView(viewId);
		Resources res = mContext.getResources();
		// Null text shows as empty.
		String value = text == null ? "" : text;
		// The base color applies to the whole view; the spans below override it only on keyword
		// ranges.
		view.setTextColor(res.getColor(colorRes));
		SpannableString span = new SpannableString(value);
		if (!TextUtils.isEmpty(keyword)) {
			int keywordColor = res.getColor(keywordColorRes);
			// Each search resumes after the previous match. For example, "abcab" with keyword "ab"
			// colors 0..2 and 3..5, while "aaa" with keyword "aa" colors only 0..2, because
			// overlapping matches are skipped.
			int index = value.indexOf(keyword);
			while (index >= 0) {
				span.setSpan(new ForegroundColorSpan(keywordColor), index, index + keyword.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				index = value.indexOf(keyword, index + keyword.length());
			}
		}
		view.setText(span);
		return this;
	}

	public ViewHolder setImageRes(int viewId, int drawableId) {
		ImageView view = getView(viewId);
		view.setImageResource(drawableId);
		return this;
	}

	/**
	 * 加载网络图片；地址为空时显示默认图
	 */
	public ViewHolder setImage(int viewId, String url) {
		ImageView view = getView(viewId);
		displayImage(view, url);
		return this;
	}

	/**
	 * 加载网络图片到圆形图片控件
	 */
	public ViewHolder setCircleImageView(int viewId, String url) {
		ImageView view = getView(viewId);
		// Loads the same way as setImage; the round shape comes from the target view itself.
		displayImage(view, url);
		return this;
	}

	private static void displayImage(ImageView view, String url) {
		// An empty address or the string "null" counts as no picture. Cancelling any pending load
		// keeps an earlier request on a reused view from replacing the default picture.
		if (TextUtils.isEmpty(url) || "null".equals(url)) {
			ImageLoader.getInstance().cancelDisplayTask(view);
			view.setImageResource(R.drawable.default_img);
			return;
		}
		if (imageOptions == null) {
			imageOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.default_img)
					.showImageForEmptyUri(R.drawable.default_img)
					.showImageOnFail(R.drawable.default_img)
					.cacheInMemory(true).cacheOnDisk(true).build();
		}
		ImageLoader.getInstance().displayImage(url, view, imageOptions);
	}

}
