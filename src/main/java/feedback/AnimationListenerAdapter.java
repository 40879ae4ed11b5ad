/*
 * Lets subclasses handle only the animation start: onAnimationStart stays abstract, while repeat
 * and end events are accepted and ignored.
 */
package feedback;

import android.view.animation.Animation;

public abstract class AnimationListenerAdapter implements Animation.AnimationListener {

    @Override
    public abstract void onAnimationStart(final Animation animation);

    @Override
    public void onAnimationRepeat(final Animation animation) {}

    @Override
    public void onAnimationEnd(final Animation animation) {}
}
