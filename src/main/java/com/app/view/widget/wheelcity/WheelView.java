/*
 * Draws a vertical picker: items come from an ArrayWheelAdapter, and the current item sits in a
 * shaded center band, moved by scrollOffset pixels. Finger drags go from the GestureDetector
 * straight to doScroll. Flings and the snap-back animation run on a Scroller that computeScroll
 * polls each frame, passing the change since the last frame to the same doScroll. doScroll moves
 * currentItem whenever the offset passes half an item and notifies the listeners. justify animates
 * any leftover offset back to zero after a drag, or when a fling hits an end.
 */
package com.app.view.widget.wheelcity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：上下拖动或快速滑动选择，停下后对齐到最近的一项，中间一项为当前项。
 * 当前项改变时（包括 setCurrentItem）通知所有 OnWheelChangedListener。
 */
public class WheelView extends View {

	private static final int DEFAULT_VISIBLE_ITEMS = 5;
	/**
	 * Length in milliseconds of the snap-back animation passed to startScroll.
	 */
	private static final int JUSTIFY_DURATION = 300;

	private ArrayWheelAdapter<?> adapter;
	private int currentItem = 0;
	private int visibleItems = DEFAULT_VISIBLE_ITEMS;
	/** 相对当前项的位移（像素），正数表示向后面的项移动 **/
	private float scrollOffset = 0;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bandPaint = new Paint();
	private int itemHeight;

	private GestureDetector gestureDetector;
	private Scroller scroller;
	/**
	 * The scroller's Y at the previous frame. Both flings and snaps start the scroller at 0, so it
	 * is reset to 0 before each.
	 */
	private int lastScrollY;
	/**
	 * True while the scroller runs a snap-back, so that computeScroll neither starts another snap
	 * when the snap reaches an end nor misses the cleanup when it finishes.
	 */
	private boolean justifying;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(0xFFCCCCCC);
		linePaint.setStrokeWidth(Math.max(1, dp(1)));
		bandPaint.setColor(0x11000000);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down is what makes the detector go on to report scrolls and
				// flings.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceY is the previous Y minus the current Y, so moving the finger up gives a
				// positive delta, toward later items.
				doScroll(distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				lastScrollY = 0;
				justifying = false;
				// The velocity is negated so that an upward fling also grows Y toward later items.
				// The bounds are wide so that doScroll's end clamp, not the scroller, stops the
				// motion.
				scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -0x7FFFFFF, 0x7FFFFFF);
				postInvalidate();
				return true;
			}
		});
		updateItemHeight();
	}

	private float dp(float dp) {
		return dp * getResources().getDisplayMetrics().density;
	}

	private void updateItemHeight() {
		int sp = adapter == null ? ArrayWheelAdapter.DEFAULT_TEXT_SIZE : adapter.getTextSize();
		float textPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
				getResources().getDisplayMetrics());
		textPaint.setTextSize(textPx);
		// For example, 18 sp at density 2 gives 36 px of text, and 36 × 1.4 + 32 = 82.4, truncated
		// to 82 px.
		itemHeight = (int) (textPx * 1.4f + dp(16));
	}

	/**
	 * 设置数据。当前项不变，通常随后调用 setCurrentItem。
	 */
	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		if (adapter != null) {
			adapter.attach(this);
		}
		// Stops any running motion so that it cannot carry into the new data. currentItem is kept
		// even past the new count, and onDraw skips indexes out of range.
		scroller.forceFinished(true);
		scrollOffset = 0;
		onAdapterChanged();
	}

	public ArrayWheelAdapter<?> getViewAdapter() {
		return adapter;
	}

	void onAdapterChanged() {
		updateItemHeight();
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * 设置当前项；与原来不同时通知监听。越界的位置被忽略。
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		// An empty adapter or an index out of range returns before touching any running motion or
		// the offset.
		if (count == 0 || index < 0 || index >= count) {
			return;
		}
		scroller.forceFinished(true);
		scrollOffset = 0;
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			notifyChangingListeners(old, currentItem);
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	protected void notifyChangingListeners(int oldValue, int newValue) {
		// A listener may add listeners to this wheel, so iterate over a copy.
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	/**
	 * 滚动 delta 像素：越过半项时当前项跟着变，首尾最多越出半项。
	 * 返回 false 表示已到头。
	 */
	private boolean doScroll(float delta) {
		int count = getItemsCount();
		if (count == 0 || itemHeight == 0) {
			return false;
		}
		scrollOffset += delta;
		// Example with itemHeight 80, five items, currentItem 2 and offset 30: a delta of 20 makes
		// 50, round(0.625) is 1, the target is 3 and the offset becomes -30. On the last item, the
		// same 50 cannot move, so the offset is clamped to 40 and false is returned.
		int steps = Math.round(scrollOffset / itemHeight);
		int target = Math.max(0, Math.min(count - 1, currentItem + steps));
		int moved = target - currentItem;
		scrollOffset -= moved * itemHeight;
		boolean inside = true;
		float limit = itemHeight / 2f;
		if (target == 0 && scrollOffset < -limit) {
			scrollOffset = -limit;
			inside = false;
		}
		if (target == count - 1 && scrollOffset > limit) {
			scrollOffset = limit;
			inside = false;
		}
		// Listeners hear one change per call with the net move, even when a big delta passes
		// several items.
		if (moved != 0) {
			int old = currentItem;
			currentItem = target;
			notifyChangingListeners(old, currentItem);
		}
		invalidate();
		return inside;
	}

	private void justify() {
		// Offsets under a pixel are zeroed at once instead of animated.
		if (Math.abs(scrollOffset) < 1) {
			scrollOffset = 0;
			invalidate();
			return;
		}
		lastScrollY = 0;
		justifying = true;
		// The scroller runs from 0 to minus the offset, so the deltas computeScroll passes to
		// doScroll add up to cancelling it: an offset of 30 runs 0 to -30.
		scroller.startScroll(0, 0, 0, Math.round(-scrollOffset), JUSTIFY_DURATION);
		postInvalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			boolean inside = doScroll(y - lastScrollY);
			lastScrollY = y;
			// A fling that reached an end is stopped and snapped back. A snap that reaches an end
			// just keeps running.
			if (!inside && !justifying) {
				scroller.forceFinished(true);
				justify();
			} else {
				postInvalidate();
			}
		} else if (justifying) {
			justifying = false;
			// Rounding in startScroll can leave a fraction of a pixel, which is cleared here.
			scrollOffset = Math.abs(scrollOffset) < 1 ? 0 : scrollOffset;
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Still consumes the touch, so parents do not get it while the wheel is disabled or empty.
		if (!isEnabled() || getItemsCount() == 0) {
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A new touch halts any fling or snap so that the finger takes over from the current
			// offset.
			scroller.forceFinished(true);
			justifying = false;
			if (getParent() != null) {
				// Keeps a scrolling parent from taking the vertical drag away from the wheel.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		boolean handled = gestureDetector.onTouchEvent(event);
		int action = event.getAction();
		// An up that starts a fling leaves the scroller running, so no snap starts here.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				&& scroller.isFinished()) {
			justify();
		}
		return handled || super.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxText = 0;
		int count = getItemsCount();
		for (int i = 0; i < count; i++) {
			CharSequence text = adapter.getItemText(i);
			if (text != null) {
				maxText = Math.max(maxText, (int) textPaint.measureText(text.toString()));
			}
		}
		// The width is the widest item text plus 20 dp plus padding. The height is visibleItems
		// rows plus padding (82 × 5 = 410 px for the example height), and resolveSize keeps both
		// within the parent's limits.
		int desiredWidth = maxText + (int) dp(20) + getPaddingLeft() + getPaddingRight();
		int desiredHeight = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
				resolveSize(desiredHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float bandTop = centerY - itemHeight / 2f;
		float bandBottom = centerY + itemHeight / 2f;
		canvas.drawRect(0, bandTop, width, bandBottom, bandPaint);
		canvas.drawLine(0, bandTop, width, bandTop, linePaint);
		canvas.drawLine(0, bandBottom, width, bandBottom, linePaint);

		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		// With 5 visible rows, half is 3, so one row past each edge is drawn and rows sliding in
		// during a scroll are not blank.
		int half = visibleItems / 2 + 1;
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// ascent is negative, so this shift puts the text's vertical middle on y.
		float baselineShift = -(fm.ascent + fm.descent) / 2f;
		float cx = getPaddingLeft() + (width - getPaddingLeft() - getPaddingRight()) / 2f;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= count) {
				continue;
			}
			CharSequence text = adapter.getItemText(index);
			if (text == null) {
				continue;
			}
			// A positive offset moves every row up as later items come toward the center.
			float y = centerY + i * itemHeight - scrollOffset;
			float distance = Math.abs(y - centerY) / itemHeight;
			// Opacity drops 70 per item of distance, with 60 as the minimum: about 185 at one
			// item, 115 at two, and 60 at three.
			int alpha = (int) Math.max(60, 255 - distance * 70);
			// Only the center row, and only while it is within half an item of the center, is
			// drawn black.
			textPaint.setColor(i == 0 && Math.abs(scrollOffset) < itemHeight / 2f ? Color.BLACK : 0xFF666666);
			textPaint.setAlpha(alpha);
			canvas.drawText(text.toString(), cx, y + baselineShift, textPaint);
		}
	}

}
