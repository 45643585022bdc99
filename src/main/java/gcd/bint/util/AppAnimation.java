/*
 * Builds Android view animations: two translate animations slide a view one parent width off to
 * the left or right while accelerating, a fade hides a chat message after a delay, and animateView
 * moves a window-level view between two screen points. Unlike the first three, which return an
 * Animation for the caller to start, animateView starts its animator itself and applies each frame
 * by rewriting the view's WindowManager layout params.
 */
package gcd.bint.util;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import gcd.bint.App;

public class AppAnimation {

  public static Animation outToLeftAnimation(int time) {
    // Offsets are fractions of the parent size, so toX -1.0 moves the view exactly one parent
    // width left while Y stays 0.
    Animation outToLeft = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
    );
    outToLeft.setDuration(time);
    outToLeft.setInterpolator(new AccelerateInterpolator());
    return outToLeft;
  }

  public static Animation outToRightAnimation(int time) {
    Animation outToRight = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
    outToRight.setDuration(time);
    outToRight.setInterpolator(new AccelerateInterpolator());
    return outToRight;
  }

  public static Animation chatMessageInvisibility(int time, int offset) {
    AlphaAnimation alpha = new AlphaAnimation(1.0F, 0.0F);
    alpha.setDuration(time);
    // The offset delays the start in milliseconds; with time 500 and offset 3000 the fade begins
    // at 3 s and ends at 3.5 s.
    alpha.setStartOffset(offset);
    // Without fill-after the view would jump back to full opacity once the fade ends.
    alpha.setFillAfter(true);
    return alpha;
  }

  public static void animateView(final View view, final Handler handler,
                                 final int mStartX, final int mFinalX,
                                 final int mStartY, final int mFinalY,
                                 final int mDuration,
                                 Animator.AnimatorListener animatorListener) {

    PropertyValuesHolder valuesHolderX = PropertyValuesHolder.ofInt("x", mStartX, mFinalX);
    PropertyValuesHolder valuesHolderY = PropertyValuesHolder.ofInt("y", mStartY, mFinalY);
    ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(valuesHolderX, valuesHolderY);

    animator.setInterpolator(new AccelerateInterpolator());

    // The cast needs the view to have been added through a WindowManager with
    // WindowManager.LayoutParams; any other params type throws ClassCastException.
    final WindowManager.LayoutParams mParams = (WindowManager.LayoutParams) view.getLayoutParams();

    animator.addUpdateListener(
        valueAnimator -> {
          // The names "x" and "y" must match the holders above; the same params object is changed
          // on every frame.
          mParams.x = (Integer) valueAnimator.getAnimatedValue("x");
          mParams.y = (Integer) valueAnimator.getAnimatedValue("y");
          // The layout update runs on whatever thread the given handler belongs to, not
          // necessarily the animator's thread.
          handler.post(() -> App.getInstance().WINDOW_MANAGER.updateViewLayout(view, mParams));
        }
    );
    animator.addListener(animatorListener);
    animator.setDuration(mDuration);
    animator.start();
  }
}
