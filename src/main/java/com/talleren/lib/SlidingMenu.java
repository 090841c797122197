package com.talleren.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Side menu of the menu screens. It holds the menu ("behind") under the screen content ("above").
 * Showing the menu slides the content to the right until only the behind offset of it stays in
 * view; the menu fills the rest of the width. A tap on that strip of content closes the menu. With
 * TOUCHMODE_MARGIN a drag to the right from the left edge opens it, with TOUCHMODE_FULLSCREEN a drag
 * from anywhere, with TOUCHMODE_NONE only showMenu/toggle do. A disabled menu never opens.
 */
public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private View behind, above;
	private int behindOffset, shadowWidth, touchModeAbove = TOUCHMODE_MARGIN;
	private Drawable shadowDrawable;
	private float behindScrollScale, fadeDegree;
	private boolean fadeEnabled, slidingEnabled = true;
	/** 0 when the content covers the screen, 1 when the menu is fully shown. */
	private float openPercent;
	private final Paint fadePaint = new Paint();
	private final int touchSlop, marginWidth;
	private float downX, downY;
	private boolean dragCandidate, dragging, closeOnUp;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		marginWidth = (int) (32 * context.getResources().getDisplayMetrics().density);
		fadePaint.setColor(Color.BLACK);
	}

	/** Sets the screen content, the view that slides away when the menu shows. */
	public void setContent(View view) {
		if (above != null)
			removeView(above);
		above = view;
		addView(above, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		applyOpenPercent();
	}

	/** Sets the menu view, kept under the content. */
	public void setMenu(View view) {
		if (behind != null)
			removeView(behind);
		behind = view;
		addView(behind, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		applyOpenPercent();
	}

	public void setBehindOffset(int offset) {
		behindOffset = offset;
		requestLayout();
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	/** How far the menu moves along with the content: 0 keeps it still, 1 moves it as far. */
	public void setBehindScrollScale(float scale) {
		behindScrollScale = scale;
		applyOpenPercent();
	}

	/** How dark the menu starts while it opens, 0 to 1; used while fading is enabled. */
	public void setFadeDegree(float degree) {
		fadeDegree = degree;
		invalidate();
	}

	public void setFadeEnabled(boolean enabled) {
		fadeEnabled = enabled;
		invalidate();
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public boolean isMenuShowing() {
		return openPercent > 0;
	}

	public void showMenu() {
		if (slidingEnabled && behind != null)
			setOpenPercent(1);
	}

	public void showContent() {
		setOpenPercent(0);
	}

	public void toggle() {
		if (isMenuShowing())
			showContent();
		else
			showMenu();
	}

	private int getMenuWidth() {
		return Math.max(0, getWidth() - behindOffset);
	}

	private void setOpenPercent(float percent) {
		openPercent = Math.max(0, Math.min(1, percent));
		applyOpenPercent();
	}

	private void applyOpenPercent() {
		int menuWidth = getMenuWidth();
		if (above != null)
			above.setTranslationX(openPercent * menuWidth);
		if (behind != null) {
			behind.setTranslationX(-(1 - openPercent) * menuWidth * behindScrollScale);
			behind.setVisibility(openPercent > 0 ? View.VISIBLE : View.INVISIBLE);
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (behind != null) {
			int width = Math.max(0, getMeasuredWidth() - behindOffset);
			behind.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyOpenPercent();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		int aboveLeft = (int) (openPercent * getMenuWidth());
		if (child == above && openPercent > 0 && shadowDrawable != null && shadowWidth > 0) {
			shadowDrawable.setBounds(aboveLeft - shadowWidth, 0, aboveLeft, getHeight());
			shadowDrawable.draw(canvas);
		}
		boolean result = super.drawChild(canvas, child, drawingTime);
		if (child == behind && fadeEnabled && openPercent > 0 && openPercent < 1) {
			fadePaint.setAlpha((int) (255 * fadeDegree * (1 - openPercent)));
			canvas.drawRect(0, 0, aboveLeft, getHeight(), fadePaint);
		}
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			// An open menu takes every touch on the content strip, which closes it.
			closeOnUp = isMenuShowing() && downX >= openPercent * getMenuWidth();
			dragCandidate = !isMenuShowing() && slidingEnabled && behind != null
					&& (touchModeAbove == TOUCHMODE_FULLSCREEN
					|| (touchModeAbove == TOUCHMODE_MARGIN && downX <= marginWidth));
			return closeOnUp;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			if (dragCandidate && dx > touchSlop && dx > Math.abs(ev.getY() - downY))
				dragging = true;
			return dragging;
		default:
			return closeOnUp || dragging;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE && dragCandidate && !dragging)
			dragging = ev.getX() - downX > touchSlop;
		if (!dragCandidate && !closeOnUp)
			return super.onTouchEvent(ev);
		if (dragging && action == MotionEvent.ACTION_MOVE && getMenuWidth() > 0) {
			setOpenPercent((ev.getX() - downX) / getMenuWidth());
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (dragging && openPercent > 0.5f)
				setOpenPercent(1);
			else if (dragging || closeOnUp)
				showContent();
			dragging = dragCandidate = closeOnUp = false;
		}
		return true;
	}
}
