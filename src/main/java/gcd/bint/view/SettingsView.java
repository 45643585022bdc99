/*
 * A grid base for settings panels whose content comes from a layout chosen at runtime. Its
 * constructors are protected, so only subclasses or this package can create one.
 */
package gcd.bint.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.gridlayout.widget.GridLayout;

public class SettingsView extends GridLayout
{
    protected SettingsView(Context context)
    {
        this(context, null);
    }

    protected SettingsView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    protected SettingsView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void bind(int layoutId)
    {
        // Each call appends the layout's views to the grid, so a second call duplicates them.
        LayoutInflater.from(this.getContext()).inflate(layoutId, this, true);
    }
}
