/*
 * Fills itself with the main_news layout when constructed and adds no state or behavior of its
 * own.
 */
package gcd.bint.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import gcd.bint.R;

public class News extends RelativeLayout implements View.OnClickListener {

    public News(final Context context) {

        this(context, null);

    }

    public News(final Context context, final AttributeSet attrs) {

        this(context, attrs, 0);

    }

    public News(final Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        LayoutInflater.from(getContext()).inflate(R.layout.main_news, this, true);

    }

    /**
     * Clicks reaching this handler change nothing.
     */
    @Override
    public void onClick(final View v) {

    }

}
