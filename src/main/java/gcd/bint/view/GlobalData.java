/*
 * Inflates the global_data layout into itself and becomes the click handler for its back view. The
 * context must be a Base activity. The constructors chain into each other, and each one calls
 * init, so a flag limits the setup to the first call.
 */
package gcd.bint.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import gcd.bint.R;
import gcd.bint.activity.Base;

public class GlobalData extends RelativeLayout
        implements View.OnClickListener
{
    /**
     * Also the layout resource inflated in init.
     */
    public static final int ID = R.layout.global_data;

    /**
     * GlobalData(context) reaches init three times: through the three-argument constructor, then
     * in the two-argument one, then in its own body. This flag makes the later calls return at
     * once, so the layout is inflated only once.
     */
    private boolean IS_INITIALIZED;
    private Base BASE;
    private RelativeLayout BACK;

    public GlobalData(Context context)
    {
        this(context, null);
        init(null);
    }

    public GlobalData(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
        init(attrs);
    }

    public GlobalData(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    private void init(AttributeSet attrs)
    {
        if (IS_INITIALIZED) return;
        IS_INITIALIZED = true;

        // The cast fails with a ClassCastException unless the view is created from a Base
        // activity.
        BASE = (Base)getContext();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(ID, this, true);

        // Assign objects
        BACK = findViewById(R.id.back);

        // Inits
        BACK.setOnClickListener(this);
    }

    /**
     * Called for the back view registered in init.
     */
    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {

        }
    }
}
