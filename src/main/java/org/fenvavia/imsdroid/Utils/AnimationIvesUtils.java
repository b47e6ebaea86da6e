package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;

import fr.drasatra.engine.Engine;

/**
 * Slide animations of the in-call panels, built in code. Each panel helper gives an opener that
 * slides the panel in and a closer that slides it out. The inner classes are not static: they are
 * created as new AnimationIvesUtils().new X(...).
 */
public class AnimationIvesUtils {

    /**
     * Slides from (fromX, fromY) to (toX, toY), in fractions of the view's own size.
     */
    private static Animation slide(Context context, float fromX, float toX, float fromY, float toY) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(context.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        return animation;
    }

    /**
     * Side the tablet panels come from: the right in left-to-right layouts, the left otherwise.
     */
    private static float sideOffset() {
        return Engine.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? -1.0f : 1.0f;
    }

    public abstract class SliderAnimation {
        protected Animation mOpener;
        protected Animation mCloser;

        public Animation getOpener() {
            return mOpener;
        }

        public Animation getCloser() {
            return mCloser;
        }
    }

    /**
     * In-call keypad: up from the bottom on phones, in from the side on tablets.
     */
    public class KeypadSliderAnimation extends SliderAnimation {
        public KeypadSliderAnimation(Context context, boolean isTablet) {
            if (isTablet) {
                mOpener = slide(context, sideOffset(), 0.0f, 0.0f, 0.0f);
                mCloser = slide(context, 0.0f, sideOffset(), 0.0f, 0.0f);
            } else {
                mOpener = slide(context, 0.0f, 0.0f, 1.0f, 0.0f);
                mCloser = slide(context, 0.0f, 0.0f, 0.0f, 1.0f);
            }
        }
    }

    /**
     * Chat side panel: slides like the keypad.
     */
    public class ChatSliderAnimationTablet extends KeypadSliderAnimation {
        public ChatSliderAnimationTablet(Context context, boolean isTablet) {
            super(context, isTablet);
        }
    }

    /**
     * Row of mute buttons: up from the bottom.
     */
    public class MuterSliderAnimation extends SliderAnimation {
        public MuterSliderAnimation(Context context, boolean isTablet) {
            mOpener = slide(context, 0.0f, 0.0f, 1.0f, 0.0f);
            mCloser = slide(context, 0.0f, 0.0f, 0.0f, 1.0f);
        }
    }

    /**
     * Default footer buttons at the bottom: the closer slides them down out of sight.
     */
    public class DefaultButtonsBottomLeftAnimation extends SliderAnimation {
        public DefaultButtonsBottomLeftAnimation(Context context, boolean isTablet) {
            mOpener = slide(context, 0.0f, 0.0f, 1.0f, 0.0f);
            mCloser = slide(context, 0.0f, 0.0f, 0.0f, 1.0f);
        }
    }

    /**
     * Moves a progress bar from one level to another over the animation's duration.
     */
    public class ProgressBarAnimation extends Animation {
        private final ProgressBar mProgressBar;
        private final long mFrom;
        private final long mTo;

        public ProgressBarAnimation(ProgressBar progressBar, long from, long to) {
            super();
            mProgressBar = progressBar;
            mFrom = from;
            mTo = to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            mProgressBar.setProgress((int) (mFrom + (mTo - mFrom) * interpolatedTime));
        }
    }
}
