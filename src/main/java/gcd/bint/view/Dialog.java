/*
 * A modal overlay view that fills the activity's content frame and shows a dialog block with a
 * title, a message, optional custom content and up to three buttons. Setters return this so calls
 * can be chained, and each setter has a second name that does the same work. show() adds the view
 * to the content frame. Attaching starts a background thread that waits until the content has a
 * height, then animates the block in on the UI thread and sizes the scroll area. hide() reverses
 * the animation and removes the view, which also ends the polling loop.
 */
package gcd.bint.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.ContentFrameLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import gcd.bint.R;
import gcd.bint.util.Common;
import gcd.bint.util.Converter;
import gcd.bint.widget.AppButton;
import gcd.bint.widget.AppTextView;

public class Dialog extends RelativeLayout {
    private final AppTextView mTitle;
    private final AppTextView mMessage;
    private final NestedScrollView mScrollView;
    private final LinearLayout mScrollViewContent;
    private final AppButton mNegative;
    private final AppButton mNeutral;
    private final AppButton mPositive;

    /**
     * The cast needs the view to be built with an Activity context, or construction fails with a
     * ClassCastException; runOnUiThread and the content frame lookup both depend on it.
     */
    private final Activity activity = (Activity) getContext();
    final ContentFrameLayout root;
    final ConstraintLayout mBlock;
    private boolean closeOnBackPressed;
    /**
     * The animation end listener reads this field to interrupt the poller, so it must hold the
     * thread started in onAttachedToWindow.
     */
    Thread scrollPollThread;

    public Dialog(Context context) {
        this(context, null);
    }

    public Dialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Dialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflating with attachToRoot true makes the layout's views children of this view, so the
        // findViewById calls below search them.
        inflater.inflate(R.layout.dialog, this, true);

        root = activity.findViewById(android.R.id.content);
        mBlock = findViewById(R.id.block);
        mTitle = findViewById(R.id.title);
        mMessage = findViewById(R.id.message);
        mScrollView = findViewById(R.id.scrollview);
        mScrollViewContent = findViewById(R.id.scrollview_content);
        mNegative = findViewById(R.id.negative);
        mNeutral = findViewById(R.id.neutral);
        mPositive = findViewById(R.id.positive);

        // Being clickable and focusable lets the full-screen overlay take touches that would
        // otherwise reach views behind it.
        setFocusable(true);
        setClickable(true);

        // Invisible at half scale and half alpha is the start state that the show animation grows
        // from and that hide() returns to. The width is two thirds of the display, e.g. 1080 / 1.5
        // = 720 px.
        mBlock.setVisibility(View.INVISIBLE);
        mBlock.getLayoutParams().width = (int) (Common.getDisplaySize(false).x / 1.5);
        mBlock.setScaleX(0.5F);
        mBlock.setScaleY(0.5F);
        mBlock.setAlpha(0.5F);

        // The scroll area stays zero high until the content is measured; stretchContentScrollView
        // then sets its real height.
        mScrollView.getLayoutParams().height = 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Children report zero height until layout has run. This thread polls until their sum is
        // positive, then hands that height to the UI thread; it ends too once the dialog is
        // detached.
        scrollPollThread = new Thread(() -> {
            while (isAttachedToWindow()) {
                final int height = getScrollViewContentHeight();
                if (height > 0) {
                    // height is captured as final so the UI-thread runnable sizes the scroll area
                    // with the value this poll found.
                    activity.runOnUiThread(() -> {
                        mBlock.animate()
                                .alphaBy(.5F)
                                .alpha(1F)
                                .scaleX(1F)
                                .scaleY(1F)
                                .setDuration(150)
                                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    // The update listener fires on every frame; this flag limits
                                    // showing the block and sizing the scroll area to the first
                                    // frame.
                                    private boolean updated;

                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        if (updated)
                                            return;
                                        updated = true;
                                        mBlock.setVisibility(VISIBLE);
                                        // The scroll area is capped at a third of the display
                                        // height, e.g. with a 1800 px display the cap is 600, so
                                        // 900 px of content scrolls inside 600 px.
                                        stretchContentScrollView(Common.getDisplaySize(false).y / 3, height);
                                    }
                                })
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        // The view's animator is reused by later animate() calls,
                                        // so its listeners are cleared here; otherwise hide()'s
                                        // animation would run these callbacks again.
                                        mBlock.animate().setUpdateListener(null);
                                        mBlock.animate().setListener(null);
                                        scrollPollThread.interrupt();
                                    }
                                });
                    });
                    // Returning ends the thread after one show animation has been posted.
                    return;
                }
            }
        });
        scrollPollThread.start();
    }

    /**
     * Only stores the flag; this class does not act on it, and getCanceledOnBackPressed exposes it
     * to whatever handles the back key.
     */
    public Dialog canceledOnBackPressed(boolean canceled) {
        this.closeOnBackPressed = canceled;
        return this;
    }

    public Dialog setCanceledOnBackPressed(boolean canceled) {
        this.closeOnBackPressed = canceled;
        return this;
    }

    public boolean getCanceledOnBackPressed() {
        return closeOnBackPressed;
    }

    /**
     * When true, a click on the overlay calls hide(). When false, the click listener is removed
     * and the overlay goes back to taking touches without acting on them.
     */
    public Dialog canceledOnTouchOutside(boolean canceled) {
        if (canceled) {
            setFocusable(false);
            setClickable(false);
            setOnClickListener(v -> hide());
        } else {
            setFocusable(true);
            setClickable(true);
            setOnClickListener(null);
        }
        return this;
    }

    public Dialog setCanceledOnTouchOutside(boolean canceled) {
        if (canceled) {
            setFocusable(false);
            setClickable(false);
            setOnClickListener(v -> hide());
        } else {
            setFocusable(true);
            setClickable(true);
            setOnClickListener(null);
        }
        return this;
    }

    /**
     * Only the title background changes; a null value throws a NullPointerException at the switch.
     */
    public Dialog type(Type value) {
        switch (value) {
            case WARNING:
                mTitle.setBackgroundResource(R.drawable.dialog_title_warning);
                break;
            case ERROR:
                mTitle.setBackgroundResource(R.drawable.dialog_title_error);
                break;
        }
        return this;
    }

    public Dialog setType(Type value) {
        switch (value) {
            case WARNING:
                mTitle.setBackgroundResource(R.drawable.dialog_title_warning);
                break;
            case ERROR:
                mTitle.setBackgroundResource(R.drawable.dialog_title_error);
                break;
        }
        return this;
    }

    public Dialog title(String value) {
        mTitle.setText(Converter.fromHtml(value));
        return this;
    }

    public Dialog setTitle(String value) {
        mTitle.setText(Converter.fromHtml(value));
        return this;
    }

    /**
     * The text is set from the HTML-converted value first. The raw value is then passed with the
     * view to Converter.fromHtmlWithLinks.
     */
    public Dialog message(String value) {
        mMessage.setText(Converter.fromHtml(value));
        Converter.fromHtmlWithLinks(activity, mMessage, 0, value);
        return this;
    }

    public Dialog setMessage(String value) {
        mMessage.setText(Converter.fromHtml(value));
        Converter.fromHtmlWithLinks(activity, mMessage, 0, value);
        return this;
    }

    /**
     * Replaces any earlier content. Only direct children of this container count toward the height
     * the poller waits for.
     */
    public Dialog setContent(View value) {
        mScrollViewContent.removeAllViews();
        mScrollViewContent.addView(value);
        return this;
    }

    public Dialog negative(String text, ButtonListener listener) {
        initButton(mNegative, text, listener);
        return this;
    }

    public Dialog setButtonNegative(String text, OnClickListener listener) {
        initButton(mNegative, text, listener);
        return this;
    }

    public Dialog neutral(String text, ButtonListener listener) {
        initButton(mNeutral, text, listener);
        return this;
    }

    public Dialog setButtonNeutral(String text, OnClickListener listener) {
        initButton(mNeutral, text, listener);
        return this;
    }

    public Dialog positive(String text, ButtonListener listener) {
        initButton(mPositive, text, listener);
        return this;
    }

    public Dialog setButtonPositive(String text, OnClickListener listener) {
        initButton(mPositive, text, listener);
        return this;
    }

    /**
     * Wraps the listener so it receives this dialog on click; a null listener only fails when the
     * button is clicked.
     */
    private void initButton(AppButton source, String text, ButtonListener listener) {
        source.setVisibility(VISIBLE);
        source.setText(Converter.fromHtml(text));
        source.setOnClickListener(v -> listener.event(this));
    }

    private void initButton(AppButton source, String text, OnClickListener listener) {
        source.setVisibility(VISIBLE);
        source.setText(Converter.fromHtml(text));
        source.setOnClickListener(listener);
    }

    /**
     * Sums the heights of direct children, which stay zero until layout has run. Called from the
     * polling thread, not the UI thread.
     */
    private int getScrollViewContentHeight() {
        int result = 0;
        for (int i = 0; i < mScrollViewContent.getChildCount(); i++) {
            View child = mScrollViewContent.getChildAt(i);
            if (child != null)
                result += child.getHeight();
        }
        return result;
    }

    /**
     * Takes the smaller of content height and cap, e.g. min(400, 600) = 400, so short content gets
     * no empty space.
     */
    private void stretchContentScrollView(int max, int height) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mScrollView.getLayoutParams();
        params.height = Math.min(height, max);
        mScrollView.setLayoutParams(params);
    }

    /**
     * Posting to the UI thread lets callers show the dialog from any thread; attaching then
     * triggers onAttachedToWindow and the show animation.
     */
    public void show() {
        if (!isAttachedToWindow())
            activity.runOnUiThread(() -> root.addView(Dialog.this));
    }

    /**
     * Animates back to the half-scale, transparent start state before removing the view, and does
     * nothing if the view is not attached.
     */
    public void hide() {
        if (isAttachedToWindow())
            activity.runOnUiThread(() -> {
                mBlock.animate()
                        .alpha(0F)
                        .scaleX(0.5F)
                        .scaleY(0.5F)
                        .setDuration(150)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // The listener is cleared before removal so a later animation on
                                // this block does not remove the view again.
                                mBlock.animate().setListener(null);
                                root.removeView(Dialog.this);
                            }
                        });
            });
    }

    /**
     * Selects the title background in type and setType.
     */
    public enum Type {
        WARNING,
        ERROR
    }

    /**
     * Lets button handlers receive the dialog, e.g. to call hide().
     */
    public interface ButtonListener {
        void event(Dialog dialog);
    }
}
