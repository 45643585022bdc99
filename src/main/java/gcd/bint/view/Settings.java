/*
 * A settings screen container that inflates its layout into itself and keeps the host activity and
 * the scroll view holding its content. It handles no clicks.
 */
package gcd.bint.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import gcd.bint.R;
import gcd.bint.activity.Base;
import gcd.bint.widget.AppScrollView;

public final class Settings extends RelativeLayout implements View.OnClickListener
{
    public Settings(Context context)
    {
        this(context, null);
    }

    public Settings(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public Settings(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // The context must be a Base activity, or this cast throws ClassCastException.
        this.base = (Base) context;

        LayoutInflater.from(this.getContext()).inflate(R.layout.settings_activity, this, true);

        this.content = findViewById(R.id.content);
    }

    private final Base base;
    private final AppScrollView content;

    @Override
    public void onClick(View v)
    {

    }
}
