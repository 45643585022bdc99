/*
 * Holds one instruction page: bind inflates the given layout resource into this view, and each
 * call appends another copy, so callers use a fresh instance per page.
 */
package gcd.bint.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class InstructionItemView extends LinearLayout {

    public InstructionItemView(Context Context) {
        this(Context, null);
    }

    public InstructionItemView(Context Context, AttributeSet AttributeSet) {
        this(Context, AttributeSet, 0);
    }

    public InstructionItemView(Context Context, AttributeSet AttributeSet, int DefStyle) {
        super(Context, AttributeSet, DefStyle);
    }

    public void bind(int Layout) {
        LayoutInflater.from(getContext()).inflate(Layout, this, true);
    }
}
