/*
 * Draws a grey ring, a coloured arc that starts at the top and sweeps clockwise in proportion to
 * progress over max, and the progress number in the middle. Each setter changes a paint or a value
 * and calls invalidate, so onDraw repaints with the new state.
 */
package com.talleren.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Countdown wheel: a ring whose coloured arc shows the remaining share of the maximum, with the
 * remaining number (seconds) written in its centre. setMax starts the wheel full.
 */
public class CustomProgressBar extends View {

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcBounds = new RectF();
	/**
	 * Both start at 100, so the wheel shows a full ring until setMax or setProgress is called.
	 */
	private int max = 100, progress = 100;

	public CustomProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(6 * density);
		trackPaint.setColor(Color.LTGRAY);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(6 * density);
		arcPaint.setColor(Color.RED);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(20 * density);
		textPaint.setColor(Color.BLACK);
	}

	public void setTextColor(int color) {
		textPaint.setColor(color);
		invalidate();
	}

	public void setColor(int color) {
		arcPaint.setColor(color);
		invalidate();
	}

	public void setMax(int max) {
		this.max = max;
		this.progress = max;
		invalidate();
	}

	public void setProgress(int progress) {
		// Values are clamped to 0..max; with max 100, setProgress(130) stores 100 and
		// setProgress(-5) stores 0.
		this.progress = Math.max(0, Math.min(progress, max));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The ring is inset by half the stroke width so the stroke stays inside the largest
		// centred square; on a 200 by 100 view at density 1 the bounds are 53,3 to 147,97.
		float inset = arcPaint.getStrokeWidth() / 2;
		float size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2 + inset, top = (getHeight() - size) / 2 + inset;
		arcBounds.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
		canvas.drawOval(arcBounds, trackPaint);
		// The max check avoids dividing by zero; with progress 30 and max 60 the sweep is 180
		// degrees, from the top down to the bottom.
		if (max > 0)
			canvas.drawArc(arcBounds, -90, 360f * progress / max, false, arcPaint);
		// Half of ascent plus descent is subtracted so the digits sit centred vertically rather
		// than on the middle line.
		float textY = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(String.valueOf(progress), getWidth() / 2f, textY, textPaint);
	}
}
