package at.obrerix.soundcontrol.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * A number picker that knows the quick select button and the value slot it edits.
 */
public class QuickSelectNumberPicker extends NumberPicker {

	private QuickSelectButton quickSelectButton;
	private int buttonIndex;

	public QuickSelectNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QuickSelectButton getQuickSelectButton() {
		return quickSelectButton;
	}

	public void setQuickSelectButton(QuickSelectButton quickSelectButton) {
		this.quickSelectButton = quickSelectButton;
	}

	public int getButtonIndex() {
		return buttonIndex;
	}

	public void setButtonIndex(int buttonIndex) {
		this.buttonIndex = buttonIndex;
	}
}
