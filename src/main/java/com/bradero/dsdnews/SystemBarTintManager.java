/*
 * Adds one full-width view to the top of the window's decor view, sized once in the constructor.
 * Both setters only change that view's visibility or background, so they can be called in any
 * order after construction.
 */
package com.bradero.dsdnews;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

// 透明状态栏下面放一个与状态栏等高的视图，给状态栏着色
public class SystemBarTintManager {
	private View statusBarTintView;

	public SystemBarTintManager(Activity activity) {
		Window win = activity.getWindow();
		// getIdentifier returns 0 when the system has no such dimension.
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		boolean translucent = (win.getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
		// The height is nonzero only if the window already has FLAG_TRANSLUCENT_STATUS when this
		// runs. Setting the flag later, or a missing dimension, leaves a 0-pixel view that shows
		// nothing even when enabled.
		int height = translucent && id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
		statusBarTintView = new View(activity);
		statusBarTintView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
		// The view starts hidden, so a caller must call setStatusBarTintEnabled(true) to show it.
		statusBarTintView.setVisibility(View.GONE);
		((ViewGroup) win.getDecorView()).addView(statusBarTintView);
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		statusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setStatusBarTintResource(int res) {
		statusBarTintView.setBackgroundResource(res);
	}
}
