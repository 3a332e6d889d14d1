/*
 * Draws its image as a circle: onDraw turns the drawable into a bitmap with toBitmap, centre-crops
 * it through a shader matrix into the largest circle inside the padding, then strokes an optional
 * border set by setBorder.
 */
package com.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形图片：图片按中心裁剪填满圆形，可加一圈边框。
 */
public class CircleImageView extends ImageView {

	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix shaderMatrix = new Matrix();
	private int borderWidth = 0;
	private int borderColor = Color.WHITE;

	public CircleImageView(Context context) {
		super(context);
		init();
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	protected void setBorder(int width, int color) {
		borderWidth = width;
		borderColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Nothing is drawn when there is no drawable or no room inside the padding.
		if (drawable == null || width <= 0 || height <= 0) {
			return;
		}
		Bitmap bitmap = toBitmap(drawable, width, height);
		if (bitmap == null) {
			// If no bitmap can be made, the ordinary rectangular drawing is used instead.
			super.onDraw(canvas);
			return;
		}
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		float radius = Math.min(width, height) / 2f;

		// Centre-crop the bitmap onto the circle's bounding square.
		float size = radius * 2;
		// The larger ratio covers the square; e.g. a 400x300 bitmap in a 100x100 view scales by
		// max(0.25, 0.33) = 1/3 to about 133x100, and dx = 50 - 66.7 = -16.7 centres it.
		float scale = Math.max(size / bitmap.getWidth(), size / bitmap.getHeight());
		float dx = cx - bitmap.getWidth() * scale / 2f;
		float dy = cy - bitmap.getHeight() * scale / 2f;
		shaderMatrix.reset();
		shaderMatrix.setScale(scale, scale);
		shaderMatrix.postTranslate(dx, dy);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(shaderMatrix);
		bitmapPaint.setShader(shader);
		// Both circles use the radius minus half the border, so the stroke's outer edge meets the
		// radius and its inner half covers the image's edge.
		canvas.drawCircle(cx, cy, radius - borderWidth / 2f, bitmapPaint);

		if (borderWidth > 0) {
			borderPaint.setColor(borderColor);
			borderPaint.setStrokeWidth(borderWidth);
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
		}
	}

	private static Bitmap toBitmap(Drawable drawable, int width, int height) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		try {
			// ColorDrawable has no intrinsic size, so it and any drawable without one are rendered
			// at the view's size.
			int w = drawable instanceof ColorDrawable ? width : drawable.getIntrinsicWidth();
			int h = drawable instanceof ColorDrawable ? height : drawable.getIntrinsicHeight();
			if (w <= 0 || h <= 0) {
				w = width;
				h = height;
			}
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bitmap);
			drawable.setBounds(0, 0, w, h);
			drawable.draw(c);
			return bitmap;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

}
