/*
 * Maps animation progress from 0 to 1 onto a curve that starts and ends slowly, built from two
 * cubic halves that meet at 0.5.
 */
package interpolation;

import android.view.animation.Interpolator;

/**
 * Cubic ease-in-out. It returns exactly 1 at 1, which the matrix animation of SquareImageView
 * needs to reach its last frame.
 */
public class EaseInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        if (input < 0.5f) {
            return 4 * input * input * input;
        }
        // Mirrors the first half: input 0.5 gives rest 1 and 0.5, input 0.75 gives rest 0.5 and
        // 0.9375, input 1 gives rest 0 and 1.
        float rest = 2 - 2 * input;
        return 1 - rest * rest * rest / 2;
    }
}
