/*
 * Animates a view's translationX from its value when the animation is initialized to a fixed x,
 * writing the property directly on each frame.
 */
package at.obrerix.soundcontrol.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view's translationX from where it is when the animation starts to the given x.
 */
public class TranslationAnimation extends Animation {
    private final View view;
    private final float toX;
    private float fromX;

    public TranslationAnimation(View view, float toX) {
        this.view = view;
        this.toX = toX;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Read here rather than in the constructor, so the animation starts from wherever the view
        // sits when it begins.
        fromX = view.getTranslationX();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear in the interpolated time: going from 0 to 200, a time of 0.5 gives 100.
        view.setTranslationX(fromX + (toX - fromX) * interpolatedTime);
    }
}
