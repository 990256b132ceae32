package com.tc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.tc.TCUtil;

/**
 * 开关按钮：点击切换开/关并通知监听器
 */
public class TCToggleButton extends View {
	private static final int COLOR_ON = 0xff4cd964;
	private static final int COLOR_OFF = 0xffcccccc;

	private boolean isToggle;
	private TCToggleChangedListner onTCToggleChangedListner;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rectF = new RectF();

	public interface TCToggleChangedListner {
		void onCheckedChanged(boolean isChecked, boolean isByTouch);
	}

	public TCToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	/**
	 * 代码设置状态，不回调监听器
	 */
	public void setToggle(boolean isToggle) {
		this.isToggle = isToggle;
		invalidate();
	}

	public void setOnTCToggleChangedListner(TCToggleChangedListner onTCToggleChangedListner) {
		this.onTCToggleChangedListner = onTCToggleChangedListner;
	}

	@Override
	public boolean performClick() {
		setToggle(!isToggle);
		if (onTCToggleChangedListner != null) {
			onTCToggleChangedListner.onCheckedChanged(isToggle, true);
		}
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(TCUtil.dp2px(getContext(), 51), widthMeasureSpec),
				resolveSize(TCUtil.dp2px(getContext(), 31), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		rectF.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getPaddingTop() + height);
		paint.setColor(isToggle ? COLOR_ON : COLOR_OFF);
		canvas.drawRoundRect(rectF, height / 2, height / 2, paint);
		float radius = height / 2 - TCUtil.dp2px(getContext(), 2);
		paint.setColor(0xffffffff);
		canvas.drawCircle(isToggle ? rectF.right - height / 2 : rectF.left + height / 2, rectF.centerY(), radius, paint);
	}
}
