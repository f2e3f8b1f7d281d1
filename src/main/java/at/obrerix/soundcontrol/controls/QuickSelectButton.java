package at.obrerix.soundcontrol.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A quick select button showing its flap value. Its number (1 grey, 2 green, 3 yellow, 4 red)
 * is the tag given in the layout.
 */
public class QuickSelectButton extends TextView {

	private int circleValue;

	public QuickSelectButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setActiveButton(boolean active) {
		setActivated(active);
	}

	public void setCircleValue(int value) {
		circleValue = value;
		setText(String.valueOf(value));
	}

	public int getCircleValue() {
		return circleValue;
	}

	public int getButtonNumber() {
		return Integer.parseInt(getTag().toString());
	}
}
