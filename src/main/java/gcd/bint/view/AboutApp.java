/*
 * Inflates the about screen layout into this view, casts its context to the Base activity, and
 * registers the view as click listener for its back control.
 */
package gcd.bint.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import gcd.bint.R;
import gcd.bint.activity.Base;

public class AboutApp extends RelativeLayout implements View.OnClickListener {
    
    public static final int ID = R.layout.about_app;
    
    /**
     * Guards init, which every constructor calls; chained constructors reach it up to three times,
     * so without this flag the layout would be inflated more than once.
     */
    private boolean initialized;
    
    private Base BASE;
    
    private RelativeLayout BACK;
    
    public AboutApp(Context context) {
        this(context, null);
        init();
    }
    
    public AboutApp(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
        init();
    }

    public AboutApp(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init();
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
    
    private void init() {
        if (initialized) return;
        initialized = true;
        
        // Throws ClassCastException unless the view is created from a Base activity.
        BASE = (Base) getContext();
        
        LayoutInflater.from(getContext()).inflate(R.layout.about_app, this, true);
        
        BACK = findViewById(R.id.back);
        BACK.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            
        }
    }
    
}
