/*
 * Builds fresh view animations from a duration in milliseconds; the caller starts and owns them,
 * and nothing is shared between calls. The two slides differ only in easing: leaving panels speed
 * up, arriving ones slow down.
 */
package app.anim;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Panel animations. Slides move a view vertically, from and to in multiples of its own height
 * (0 is its place, 1 one height below).
 */
public abstract class AnimationUtil {
    public static Animation slideOut(int duration, float from, float to) {
        Animation animation = slide(from, to);
        // Accelerating, so the panel starts slowly and leaves at full speed; slideOut(300, 0, 1)
        // drops it one own height down.
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(duration);
        return animation;
    }

    public static Animation slideIn(int duration, float from, float to) {
        Animation animation = slide(from, to);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(duration);
        return animation;
    }

    public static Animation fadeIn(int duration) {
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(duration);
        return animation;
    }

    public static Animation fadeOut(int duration) {
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(duration);
        return animation;
    }

    private static Animation slide(float from, float to) {
        // X stays at 0 both ways; only the y offsets, as fractions of the view's own height,
        // change.
        return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to);
    }
}
