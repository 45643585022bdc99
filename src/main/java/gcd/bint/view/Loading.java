/*
 * Provides a loading overlay that adds itself to the Activity's content frame on show and removes
 * itself on hide. Each of the two does nothing if the view is already in the requested state, and
 * each posts the change through runOnUiThread. setText converts its argument with
 * Converter.fromHtml, so it may carry HTML markup.
 */
package gcd.bint.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.ContentFrameLayout;

import gcd.bint.R;
import gcd.bint.util.Converter;
import gcd.bint.widget.AppTextView;

public class Loading extends RelativeLayout {

    /**
     * Field initialisers run after super(), so getContext already returns the constructor's
     * context here; it must be an Activity or the cast throws.
     */
    private Activity activity = (Activity) getContext();

    private AppTextView mText;

    private final ContentFrameLayout root;

    public Loading(Context Context) {
        this(Context, null);
    }

    public Loading(Context Context, AttributeSet AttributeSet) {
        this(Context, AttributeSet, 0);
    }

    public Loading(Context Context, AttributeSet AttributeSet, int DefStyle) {
        super(Context, AttributeSet, DefStyle);
        LayoutInflater.from(getContext()).inflate(R.layout.loading, this, true);

        // android.R.id.content is the Activity's content root; show and hide add this view to it
        // and remove it again.
        root = activity.findViewById(android.R.id.content);

        mText = findViewById(R.id.text);
    }

    public void setText(String Text) {
        mText.setText(Converter.fromHtml(Text));
    }

    private void scaleAnimation(View View, final float scaleXBy, final float scaleX, final float scaleYBy, final float scaleY, final int Duration) {
        View.animate().scaleXBy(scaleXBy).scaleX(scaleX).scaleYBy(scaleYBy).scaleY(scaleY).setDuration(Duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator Animator) {
                super.onAnimationEnd(Animator);
                scaleAnimation(View, scaleXBy == 1F ? 1.3F : 1F, scaleX == 1.3F ? 1F : 1.3F, scaleYBy == 1F ? 1.3F : 1F, scaleY == 1.3F ? 1F : 1.3F, Duration);
            }
        });
    }

    public void show() {
        if (!isAttachedToWindow()) activity.runOnUiThread(() -> root.addView(Loading.this));
    }

    public void hide() {
        if (isAttachedToWindow()) activity.runOnUiThread(() -> root.removeView(Loading.this));
    }
}
