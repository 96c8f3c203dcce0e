/*
 * Wraps the platform Toast in an inflated layout that holds an optional icon and a message. It
 * also offers static helpers that post work to the main thread and hand it to an activity's toast
 * helper. Both public constructors funnel into the private one, which inflates the layout into a
 * fresh FrameLayout, finds the icon and message views, then applies the icon, the text and
 * vertical centering. showPrimary and showSecondary each pick a fixed icon and go through
 * showWithIcon, which sets the icon and text before show(). hide blanks the container, the icon
 * and the text.
 */
package flipboard.gui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import dk.StringUtils;

import flipboard.activities.FlipboardActivity;
import flipboard.service.FlipboardManager;

import res.DrawableIds;
import res.LayoutIds;
import res.ViewIds;

/**
 * A restyled version of the system Toast showing the message text and optionally an icon.
 *
 * Each instance has its own container view.
 */
public class CustomToast extends Toast {

	/**
	 * Root view passed to setView. show() makes it visible and hide() sets it to GONE, so a hidden
	 * instance reappears only through show().
	 */
	private final ViewGroup container;
	private final ImageView iconView;
	private final TextView messageView;

	public static void showToastOnActivity(final FlipboardActivity activity, final String text) {
		if (activity != null) {
			FlipboardManager.getInstance().runOnMainThreadNow(new Runnable() {
				@Override
				public void run() {
					activity.getToastHelper().showPrimary(text);
				}
			});
		}
	}

	/**
	 * Passes icon id 0, which setIconResource treats as no icon and hides the icon view.
	 */
	public static void showToastWithIconOnActivity(final FlipboardActivity activity, final String text) {
		if (activity != null) {
			FlipboardManager.getInstance().runOnMainThreadNow(new Runnable() {
				@Override
				public void run() {
					activity.getToastHelper().showWithIcon(0, text);
				}
			});
		}
	}

	public static void showErrorToastOnActivity(final FlipboardActivity activity, final String text) {
		if (activity != null) {
			FlipboardManager.getInstance().runOnMainThreadNow(new Runnable() {
				@Override
				public void run() {
					activity.getToastHelper().showSecondary(text);
				}
			});
		}
	}

	public CustomToast(Context context) {
		this(context, (String) null);
	}

	public CustomToast(Context context, String text) {
		this(context, 0, text);
	}

	/**
	 * Order matters here. The views are looked up after inflation and before setIconResource and
	 * setText, which do nothing while those fields are null.
	 */
	private CustomToast(Context context, int drawableId, String text) {
		super(context);
		container = new FrameLayout(context);
		View.inflate(context, LayoutIds.custom_toast, container);
		setView(container);
		iconView = (ImageView) container.findViewById(ViewIds.toast_icon);
		messageView = (TextView) container.findViewById(ViewIds.toast_message);
		setIconResource(drawableId);
		setText(text);
		setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	}

	/**
	 * A resource id of 0 means no icon: the view becomes GONE so it takes no space. A null icon
	 * view makes this a no-op.
	 */
	private void setIconResource(int resourceId) {
		if (iconView != null) {
			if (resourceId != 0) {
				iconView.setVisibility(View.VISIBLE);
				iconView.setImageResource(resourceId);
			} else {
				iconView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void setText(CharSequence s) {
		if (messageView != null) {
			StringUtils.setText(messageView, s);
		}
	}

	@Override
	public void setText(int resId) {
		if (messageView != null) {
			StringUtils.setTextResource(messageView, resId);
		}
	}

	/**
	 * Does not cancel the Toast. It only hides the container and clears the icon and text, so a
	 * later show() needs fresh content to display anything.
	 */
	public void hide() {
		container.setVisibility(View.GONE);
		setIconResource(0);
		setText((String) null);
	}

	@Override
	public void show() {
		super.show();
		container.setVisibility(View.VISIBLE);
	}

	public void showWithIcon(int iconResource, String text) {
		setIconResource(iconResource);
		setText(text);
		show();
	}

	public void showPrimary(String text) {
		showWithIcon(DrawableIds.toast_icon_primary, text);
	}

	public void showSecondary(String text) {
		showWithIcon(DrawableIds.toast_icon_secondary, text);
	}
}
