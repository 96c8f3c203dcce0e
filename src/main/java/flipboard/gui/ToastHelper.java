package flipboard.gui;

import android.content.Context;

import res.DrawableIds;

/**
 * The activity's own toast: one CustomToast reused for every message the activity shows.
 */
public class ToastHelper extends CustomToast {

	public ToastHelper(Context context) {
		super(context);
	}

	public void show(String text) {
		showWithIcon(0, text);
	}

	public void show(int iconResource, String text) {
		showWithIcon(iconResource, text);
	}

	public void showToast(String text) {
		showWithIcon(0, text);
	}

	public void showMessage(String text) {
		showWithIcon(0, text);
	}

	public void showInfo(String text) {
		showPrimary(text);
	}

	public void showSuccess(String text) {
		showPrimary(text);
	}

	public void showError(String text) {
		showSecondary(text);
	}

	/**
	 * Called once the item with this id was shared; the share itself confirms with its own toast,
	 * so nothing shows here.
	 */
	public void onShared(String itemId) {
	}
}
