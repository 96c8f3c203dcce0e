/*
 * Shows an action icon with a count beside it. setState picks the icon for the action and service,
 * tints it and colors the count, while setNumber shows the count only when it is positive. Both
 * rely on onFinishInflate having found the icon and count views.
 */
package flipboard.gui.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLStaticTextView;
import flipboard.model.ConfigService;

import app.startup.IconUtils;

import res.ColorIds;
import res.ViewIds;

public class AttributionButtonWithText extends LinearLayout {
	public enum Action {
		comment,
		like,
		share,
		flip
	}

	private FLChameleonImageView icon;
	private FLStaticTextView countView;

	public AttributionButtonWithText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setState(ConfigService service, Action type, boolean invert, boolean pressed) {
		switch (type) {
		case comment:
			icon.setImageResource(IconUtils.commentIcon(service));
			break;
		case like:
			icon.setImageResource(IconUtils.likeIcon(service));
			break;
		case share:
			icon.setImageResource(IconUtils.shareIcon(service));
			break;
		case flip:
			icon.setImageResource(IconUtils.flipIcon());
			break;
		}
		IconUtils.tintIcon(icon, pressed, invert);

		// Inverted wins over pressed: an inverted button always gets the inverted count color, and
		// only a non-inverted button switches to the accent color when pressed.
		if (invert) {
			countView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.attribution_count_inverted));
		} else {
			if (pressed) {
				countView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.accent_text));
			} else {
				countView.setTextColor(ContextCompat.getColor(getContext(), ColorIds.attribution_count));
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		icon = (FLChameleonImageView) findViewById(ViewIds.attribution_button_icon);
		countView = (FLStaticTextView) findViewById(ViewIds.attribution_button_count);
	}

	public void setNumber(int num) {
		// Zero and negative counts hide the count view instead of showing a number.
		if (num > 0) {
			countView.setVisibility(View.VISIBLE);
			countView.setText(String.valueOf(num));
		} else {
			countView.setVisibility(View.GONE);
		}
	}

}
