/*
 * Inflates the battle log layout and attaches it as this view's children; the constructors do
 * nothing else.
 */
package gcd.bint.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import gcd.bint.R;

public class BattleLog extends RelativeLayout implements View.OnClickListener
{
    public BattleLog(Context context) {
        this(context, null);
    }
    
    public BattleLog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The two shorter constructors chain here, so the layout is inflated once per instance.
     */
    public BattleLog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        LayoutInflater.from(getContext()).inflate(R.layout.main_battle_log, this, true);

    }
    
    @Override
    public void onClick(View view) {

    }
}
