/*
 * A stand-in for Baidu map's MapView (com.baidu.mapapi.map), which no package registry serves.
 * No map is rendered: the view is a plain light ground on which the "my location" point is drawn
 * as a dot and the info window's view is placed above its point. getMap() gives its BaiduMap,
 * which keeps the status and listeners. Touch works as on a map: a tap (down and up without
 * moving past the touch slop) is handed to the BaiduMap's OnMapClickListener (see BaiduMap), and
 * a drag moves the map's centre.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

public class MapView extends FrameLayout {

	private final BaiduMap map;
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int touchSlop;
	private final float poiRadius;
	private View infoView;
	private int infoYOffset;
	private LatLng infoPosition;

	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new BaiduMap(this);
		setWillNotDraw(false);
		setBackgroundColor(Color.parseColor("#EDEAE2"));
		dotPaint.setColor(Color.parseColor("#3385FF"));
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		poiRadius = 20 * context.getResources().getDisplayMetrics().density;
		setClickable(true);
	}

	public BaiduMap getMap() {
		return map;
	}

	void mapChanged() {
		requestLayout();
		invalidate();
	}

	void showInfoWindowView(InfoWindow window) {
		if (infoView != null) {
			removeView(infoView);
			infoView = null;
		}
		if (window == null || window.getView() == null) {
			infoPosition = null;
			return;
		}
		View v = window.getView();
		if (v.getParent() instanceof ViewGroup) {
			((ViewGroup) v.getParent()).removeView(v);
		}
		infoView = v;
		infoPosition = window.getPosition();
		infoYOffset = window.getYOffset();
		addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (infoView != null && infoPosition != null) {
			// The window stands centred above its point, lifted by its y offset.
			Point p = map.getProjection().toScreenLocation(infoPosition);
			int w = infoView.getMeasuredWidth();
			int h = infoView.getMeasuredHeight();
			int l = p.x - w / 2;
			int t = p.y - h - infoYOffset;
			infoView.layout(l, t, l + w, t + h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		MyLocationData data = map.getLocationData();
		if (data != null) {
			Point p = map.getProjection().toScreenLocation(new LatLng(data.latitude, data.longitude));
			canvas.drawCircle(p.x, p.y, poiRadius / 2, dotPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				map.panBy(event.getX() - lastX, event.getY() - lastY);
				lastX = event.getX();
				lastY = event.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) <= touchSlop) {
				performClick();
				map.tap(event.getX(), event.getY(), poiRadius);
			} else if (dragging) {
				map.panBy(event.getX() - lastX, event.getY() - lastY);
			}
			dragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return true;
		default:
			return true;
		}
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}
}
