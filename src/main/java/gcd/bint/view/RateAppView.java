/*
 * A rating prompt laid over the activity's content frame. While the view is attached, a background
 * thread lights a growing run of one to five stars through a main-thread handler. A ten-second
 * countdown shows the seconds left and then unlocks the dismiss buttons. Tapping any star opens
 * the app's store page, and the dismiss buttons either store a never-show-again flag or just
 * remove the view. Detaching stops the star loop and finishes the timer.
 */
package gcd.bint.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.ContentFrameLayout;

import gcd.bint.R;
import gcd.bint.util.AppTimer;
import gcd.bint.util.Common;
import gcd.bint.util.DB;
import gcd.bint.widget.AppButton;
import gcd.bint.widget.AppTextView;

public class RateAppView extends RelativeLayout implements View.OnClickListener
{
    public RateAppView(Context context)
    {
        this(context, null);
    }

    public RateAppView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public RateAppView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(this.getContext()).inflate(R.layout.rate_app, this, true);

        // The context must be an Activity. The content frame taken from it is the parent that
        // onClick removes this view from.
        this.content = ((Activity) context).findViewById(android.R.id.content);

        this.mStar1 = this.findViewById(R.id.star1);
        this.mStar2 = this.findViewById(R.id.star2);
        this.mStar3 = this.findViewById(R.id.star3);
        this.mStar4 = this.findViewById(R.id.star4);
        this.mStar5 = this.findViewById(R.id.star5);
        this.mTimer = this.findViewById(R.id.timer);
        this.mDontShowAgain = this.findViewById(R.id.dont_show_again);
        this.mLater = this.findViewById(R.id.later);

        this.mStar1.setOnClickListener(this);
        this.mStar2.setOnClickListener(this);
        this.mStar3.setOnClickListener(this);
        this.mStar4.setOnClickListener(this);
        this.mStar5.setOnClickListener(this);
        this.mTimer.setOnClickListener(this);

        // The duration is ten seconds, in milliseconds. Until finish runs, the dismiss buttons
        // have no click listener, and tapping the countdown matches no case in onClick, so only
        // the stars respond.
        this.timer = new AppTimer(10000L, new AppTimer.Listener()
        {
            @Override
            public void process(long lefTimeMillis, long lefTimeSeconds, long elapsedTimeMillis, long elapsedTimeSeconds)
            {
                RateAppView.this.mTimer.setText(String.valueOf(lefTimeSeconds));
            }

            @Override
            public void finish()
            {
                // Listeners are attached only here, and the buttons are raised to full opacity, so
                // dismissing becomes possible once the countdown ends.
                RateAppView.this.mDontShowAgain.setOnClickListener(RateAppView.this);
                RateAppView.this.mLater.setOnClickListener(RateAppView.this);

                RateAppView.this.mDontShowAgain.setAlpha(1f);
                RateAppView.this.mLater.setAlpha(1f);
                RateAppView.this.mTimer.setVisibility(INVISIBLE);
            }
        });

        // Cycles the highlighted stars while the view is attached
        this.thread = new Thread(() ->
        {
            // Counts 1, 2, 3, 4, 5, 1 and so on with a 250 ms pause, so a full cycle takes about
            // 1.25 seconds. Views are changed only through the handler because this runs off the
            // main thread.
            int star = 1;

            while (this.isAttachedToWindow())
            {
                final Bundle bundle = new Bundle();
                bundle.putInt("star", star);
                Common.sendMessage(this.handler, 1, bundle);

                if (star == 5)
                    star = 1;
                else
                    star++;

                Common.sleep(250);
            }
        });
    }

    /**
     * Field initializers run before the constructor body, so the handler is already set when the
     * thread is created.
     */
    private final Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(final Message msg)
        {
            if (msg.what != 1)
            {
                super.handleMessage(msg);
            }
            else
            {
                // Every star is reset first, and then the switch falls through from the received
                // number down to case 1. For example, star 3 paints stars 3, 2 and 1 orange and
                // leaves 4 and 5 plain.
                RateAppView.this.mStar5.setImageResource(R.drawable.ic_star);
                RateAppView.this.mStar4.setImageResource(R.drawable.ic_star);
                RateAppView.this.mStar3.setImageResource(R.drawable.ic_star);
                RateAppView.this.mStar2.setImageResource(R.drawable.ic_star);
                RateAppView.this.mStar1.setImageResource(R.drawable.ic_star);

                final int star = msg.getData().getInt("star");

                switch (star)
                {
                    case 5:
                        RateAppView.this.mStar5.setImageResource(R.drawable.ic_star_orange);
                    case 4:
                        RateAppView.this.mStar4.setImageResource(R.drawable.ic_star_orange);
                    case 3:
                        RateAppView.this.mStar3.setImageResource(R.drawable.ic_star_orange);
                    case 2:
                        RateAppView.this.mStar2.setImageResource(R.drawable.ic_star_orange);
                    case 1:
                        RateAppView.this.mStar1.setImageResource(R.drawable.ic_star_orange);
                        break;
                }
            }
        }
    };

    private final ContentFrameLayout content;
    private final AppCompatImageView mStar1, mStar2, mStar3, mStar4, mStar5;
    private final AppTextView mTimer;
    private final AppButton mDontShowAgain, mLater;

    private final Thread thread;

    private final AppTimer timer;

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Starting the loop here ties it to attachment. A Thread can be started only once, so an
        // instance supports a single attach.
        this.thread.start();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Falls through into the later case, so both buttons remove the view. Only this one
            // first stores the never-show-again flag in the main store.
            case R.id.dont_show_again:
                DB.main().encode("rate_app_dont_show_again", true);
            case R.id.later:
                this.content.removeView(this);
                break;

            case R.id.star1:
                this.go(1);
                break;

            case R.id.star2:
                this.go(2);
                break;

            case R.id.star3:
                this.go(3);
                break;

            case R.id.star4:
                this.go(4);
                break;

            case R.id.star5:
                this.go(5);
                break;
        }
    }

    private void go(int star)
    {
        // Every star opens the store listing for this app's own package name.
        Common.launchGooglePlay(this.getContext(), this.getContext().getPackageName());
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Apart from the interrupt, the star loop also exits on its next isAttachedToWindow check.
        this.thread.interrupt();
        this.timer.finish();
    }
}
