/*
 * A SeekBar that, while the user drags, draws a tip drawable above the thumb showing the progress
 * multiplied by a factor, rounded to a step size and followed by an optional unit. Each
 * constructor reads the styled attributes and then calls init, which registers the view as its own
 * change listener. Start and stop of tracking toggle showThumbTip, which onDraw checks before
 * painting the tip. Progress changes reach the outside OnObrerixSeekbarProgressChanged listener
 * only when the stepped value differs from valueOfLastChange.
 */
package at.obrerix.soundcontrol.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import at.obrerix.soundcontrol.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ObrerixSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Receives the forwarded events; it may be null, and every forward checks for that.
	 */
	private OnObrerixSeekbarProgressChanged listener;
	
	private boolean showThumbTip;
	private Drawable thumbTip;
	private int thumbTipSize;
	private int thumbTipTextSize;
	/**
	 * Multiplies the raw progress into the displayed value; getAttrs defaults it to 1.0.
	 */
	private float thumbTipProgressValueFactor;
	private String thumbTipProgressValueUnit;
	/**
	 * Values 0 and 1 both mean no rounding to steps in getSteppedProgress.
	 */
	private int thumbTipStepSize;
	
	/**
	 * The thumb offset from the theme, saved in init before the view's own offset is set to 0;
	 * onDraw uses it for the track width and the vertical position.
	 */
	private int thumbOffset;
	/**
	 * The last stepped value reported, so onProgressChanged can drop moves that do not change it.
	 */
	private float valueOfLastChange;
	
	public ObrerixSeekBar(Context context){
		super(context);
		// Without attributes the defaults apply: factor 1, step 1 and the default tip sizes.
		getAttrs(context, null);
		init();
	}

	public ObrerixSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		getAttrs(context, attrs);
		init();
	}
	
	public ObrerixSeekBar(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		getAttrs(context, attrs);
		init();
	}
	
	private void init(){
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		// The offset must be read before it is zeroed on the next line, or onDraw would only ever
		// see 0.
		thumbOffset = getThumbOffset();
		setThumbOffset(0);
		showThumbTip = false;
		// The single SeekBar listener slot is taken by the view itself; outside code attaches
		// through setListener.
		this.setOnSeekBarChangeListener(this);
		// Prints up to three decimals without trailing zeros, e.g. 12.5 as "12.5" and 40 as "40".
		formatter = new DecimalFormat("##.###");
		valueOfLastChange = getProgress();
	}

	/**
	 * Example: progress 37, factor 2, step 5 gives 74, then 74 / 5 = 14.8 rounds to 15, times 5 =
	 * 75. With step 0 or 1 the scaled value is truncated, so 74.9 becomes 74.
	 */
	public int getSteppedProgress(){
		float value = getProgress() * (this.thumbTipProgressValueFactor);
		
		if(this.thumbTipStepSize == 0 || this.thumbTipStepSize == 1)
			return (int)value;
		else
			return (int) (Math.round(value / this.thumbTipStepSize) * this.thumbTipStepSize);
	}
	
	/**
	 * Example: factor 2 and progress 75 call setProgress(38), since 37.5 rounds up. Nothing is set
	 * when the current position already maps to this value.
	 */
	public void updateSteppedProgress(int progress){
		if(getSteppedProgress() != progress){
			// The stepped value is scaled by the factor; the raw progress is that value divided by it.
			setProgress(Math.round(progress / this.thumbTipProgressValueFactor));
		}
	}
	
	public void setListener(OnObrerixSeekbarProgressChanged listener){
		this.listener = listener;
		// Progress set before the listener counts as the last change, so moving back to 0 is reported.
		valueOfLastChange = getSteppedProgress();
	}
	
	/**
	 * Missing attributes fall back to a 40 px tip, 15 px text, factor 1.0 and step 1; the unit
	 * stays null. The TypedArray is recycled even if a read throws.
	 */
	private void getAttrs(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				R.styleable.ObrerixSeekBar,
				0, 0);
		try
		{
			thumbTip = a.getDrawable(R.styleable.ObrerixSeekBar_thumbTip);
			thumbTipSize = a.getDimensionPixelSize(R.styleable.ObrerixSeekBar_thumbTipSize, 40);
			thumbTipTextSize = a.getDimensionPixelSize(R.styleable.ObrerixSeekBar_thumbTipTextSize, 15);
			thumbTipProgressValueFactor = a.getFloat(R.styleable.ObrerixSeekBar_thumbTipProgressValueFactor, 1.0f);
			thumbTipProgressValueUnit = a.getString(R.styleable.ObrerixSeekBar_thumbTipProgressValueUnit);
			thumbTipStepSize = a.getInteger(R.styleable.ObrerixSeekBar_thumbTipStepSize, 1);
		}
		finally{
			a.recycle();
		}
	}
	
	private Paint textPaint;
	private Rect textBounds = new Rect();
	private NumberFormat formatter;
	
	@Override
	synchronized protected void onDraw(Canvas canvas) {
		if(!showThumbTip)
		{
			super.onDraw(canvas);
			return;
		}
		
		float progressValue = getSteppedProgress();
		String currentThumbText = formatter.format(progressValue);
		if(thumbTipProgressValueUnit != null)
			currentThumbText += thumbTipProgressValueUnit;
		
		float seekbarWidth = this.getMeasuredWidth();

		// The text must fit in 75% of the tip, e.g. 30 px for a 40 px tip. The loop shrinks the
		// size one step at a time from thumbTipTextSize; if nothing fits, size 2 is used.
		float resizedThumbTextSize = (float) (thumbTipSize * 0.75);
		float textWidth = 0;
		for(int i=thumbTipTextSize; i > 1; i--){
			textPaint.setTextSize(i);
			textPaint.getTextBounds(currentThumbText, 0, currentThumbText.length(), textBounds);
			textWidth = textBounds.width();
			if(textWidth <= resizedThumbTextSize)
				break;
		}
		
		float availableSeekbarSpace = seekbarWidth - this.getPaddingLeft() - this.getPaddingRight() - thumbOffset;			
		// Example: progress 50 of max 100 places x at half the usable width, plus the left padding
		// and half the saved offset.
		float scale = (float) (getProgress())/ (float)(getMax());			
		float x = (availableSeekbarSpace * scale) + this.getPaddingLeft() + thumbOffset / 2;

		// Keeps the whole tip inside the view horizontally.
		if(x - (thumbTipSize / 2) < 0)
			x = thumbTipSize/2;
			
		if((x + (thumbTipSize/2)) > seekbarWidth)
			x = seekbarWidth - (thumbTipSize/2);
		
		// The text starts half its bounds' width left of x and is moved back if that would cross
		// either edge.
		float xRelativeToBackground = x - textBounds.exactCenterX();
		float xEndRelativeToBackground = x + textBounds.exactCenterX();
		
		if(xRelativeToBackground < 0)
			xRelativeToBackground = 0;
		
		if(xEndRelativeToBackground > seekbarWidth)
			xRelativeToBackground -= xEndRelativeToBackground - seekbarWidth;
		
		// y is the tip's centre: the bottom of the view less the tip size and half the offset.
		float y = this.getHeight() - this.thumbTipSize - (this.thumbOffset / 2);
		
		//draw thumbtip
		if(showThumbTip && thumbTip != null){
			int l = (int) x - (thumbTipSize / 2);
			int r = (int) x + (thumbTipSize / 2);
			int t = (int) y - (thumbTipSize / 2);
			int b = (int) y + (thumbTipSize / 2);
			this.thumbTip.setBounds(l, t, r, b);
			this.thumbTip.draw(canvas);
		}
		float textX = xRelativeToBackground;		
		// Subtracting exactCenterY, which is negative for text above the baseline, centres the
		// text on y; it is then raised by 10% of the tip size.
		float textY = y - textBounds.exactCenterY() - (float)(thumbTipSize * 0.1);
		canvas.drawText(currentThumbText, textX, textY, textPaint);
		// The bar is drawn last, so it lies over the tip and text where they overlap.
		super.onDraw(canvas);
	}
	
	synchronized public void setTextColor(int color){
		super.drawableStateChanged();
		textPaint.setColor(color);
		this.drawableStateChanged();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Stepped values are compared, so raw moves within one step are swallowed.
		// valueOfLastChange changes only when a listener exists.
		if(valueOfLastChange == getSteppedProgress())
			return;
		
		if(listener != null)
		{
			listener.onProgressChanged(this, progress, fromUser);
			valueOfLastChange = getSteppedProgress(); 
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		showThumbTip = true;
		if(listener != null)
			listener.onStartTrackingTouch(this);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		showThumbTip = false;
		
		if(listener != null)
		{	
			listener.onStopTrackingTouch(this);
		}
	}
	
	/**
	 * progress is the raw SeekBar value; callers wanting the scaled value call getSteppedProgress.
	 */
	public interface OnObrerixSeekbarProgressChanged{
		public void onProgressChanged(final ObrerixSeekBar obrerixSeekbar, int progress, boolean fromUser);
		
		public void onStartTrackingTouch(final ObrerixSeekBar seekBar);
		
		public void onStopTrackingTouch(final ObrerixSeekBar seekBar);
	}
}
