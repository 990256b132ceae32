/*
 * Abstract base for main-screen fragments that report the widths of their action bar's left and
 * right buttons.
 */
package com.tc.cm.fragment;

import com.tc.TCFragment;

/**
 * @ClassName: CMBaseMainFragment
 * @Description: 主界面Fragment基类，提供action bar左右按钮宽度
 */
public abstract class CMBaseMainFragment extends TCFragment {
	public abstract int getLeftBtnWidth();

	public abstract int getRightBtnWidth();
}
