/*
 * An ImageView adds one of two custom drawable states, activeTab or notActiveTab, so a state-list
 * drawable can show it differently. The flag starts from the XML attribute activeTab (default
 * false); setActiveTab changes it and refreshDrawableState makes the framework call
 * onCreateDrawableState again.
 */
package at.obrerix.soundcontrol.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import at.obrerix.soundcontrol.R;

public class TabCircle extends ImageView{

	private boolean activeTab;
	private static int[] STATE_ACTIVE_TAB = { R.attr.activeTab };
	private static int[] NOT_STATE_ACTIVE_TAB = { R.attr.notActiveTab };
	
	/**
	 * Without attributes activeTab stays false.
	 */
	public TabCircle(Context context) {
		super(context);
	}
	
	public TabCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		getAttrs(context, attrs);
	}

	public TabCircle(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		getAttrs(context, attrs);
	}
	
	public void setActiveTab(boolean b){
		this.activeTab = b;
		this.refreshDrawableState();
	}
	
	private void getAttrs(Context context, AttributeSet attrs){
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				R.styleable.TabCircle,
				0, 0);
		
		try
		{
			this.activeTab = a.getBoolean(R.styleable.TabCircle_activeTab, false);
		}
		finally{
			a.recycle();
		}
	}
	
	@Override
	public int[] onCreateDrawableState(int extraSpace){
		// One extra slot is requested because exactly one of the two custom states is merged in.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if(this.activeTab)
			mergeDrawableStates(drawableState, STATE_ACTIVE_TAB);
		else
			mergeDrawableStates(drawableState, NOT_STATE_ACTIVE_TAB);
		return drawableState;
	}
}
