/*
 * A breadcrumb entry for a section path that inflates a name label and a trailing arrow. init
 * fills them in and isSearchValue restyles the entry; both return this, so calls can be chained.
 */
package gcd.bint.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import gcd.bint.R;
import gcd.bint.util.Converter;
import gcd.bint.widget.AppResizableImageView;
import gcd.bint.widget.AppTextView;

public class SectionPathItem extends LinearLayout
{
    public SectionPathItem(Context context)
    {
        this(context, null);
    }

    public SectionPathItem(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SectionPathItem(Context context, AttributeSet attrs, int defStyle)
    {
        // The four-argument LinearLayout constructor is used, with 0 as the default style
        // resource.
        super(context, attrs, defStyle, 0);

        LayoutInflater.from(this.getContext()).inflate(R.layout.sections_path_item, this, true);

        this.NAME  = findViewById(R.id.name);
        this.ARROW = findViewById(R.id.arrow);
    }

    private AppTextView NAME;
    private AppResizableImageView ARROW;

    public SectionPathItem init(String name, boolean dontShowArrow)
    {
        // The name is parsed as HTML, so any markup in it is rendered rather than shown as text.
        // Passing true hides the arrow.
        this.NAME.setText(Converter.fromHtml(name));
        this.ARROW.setVisibility(dontShowArrow ? GONE : VISIBLE);

        return this;
    }

    public SectionPathItem isSearchValue()
    {
        this.setBackgroundResource(R.drawable.sections_path_item_textview_search_value);
        this.NAME.setTextColor(Color.WHITE);

        return this;
    }
}
