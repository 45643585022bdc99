/*
 * A relative-layout panel that inflates the player stats layout into itself, keeps the hosting
 * Base activity, listens for taps on its back view, and stores a JSON object passed in through
 * setData, which returns the panel so calls can be chained.
 */
package gcd.bint.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import gcd.bint.R;
import gcd.bint.activity.Base;

import org.json.JSONObject;

public class PlayerStats extends RelativeLayout implements View.OnClickListener
{
    public static final int ID = R.layout.player_stats;

    public PlayerStats(Context context)
    {
        this(context, null);

        this.initLayout(null);
    }

    public PlayerStats(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);

        this.initLayout(attrs);
    }

    public PlayerStats(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        this.initLayout(attrs);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    private Base BASE;
    private RelativeLayout BACK;

    private JSONObject DATA;

    private boolean IS_INITIALIZED;

    /**
     * Every constructor chains to the three-argument one and then calls this again, so one
     * construction reaches it up to three times. The flag lets only the first call inflate the
     * layout and wire the back view.
     */
    private void initLayout(AttributeSet attrs)
    {
        if (this.IS_INITIALIZED)
        {
            return;
        }

        this.IS_INITIALIZED = true;

        this.BASE = (Base) this.getContext();

        LayoutInflater.from(this.getContext()).inflate(R.layout.player_stats, this, true);

        this.BACK = findViewById(R.id.back);

        this.BACK.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.back:
                break;
        }
    }

    public PlayerStats setData(JSONObject DATA)
    {
        this.DATA = DATA;

        return this;
    }
}
