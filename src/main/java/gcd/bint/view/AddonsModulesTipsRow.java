/*
 * Displays one tip, an icon and a text, filled by bind from an AddonsModulesTipsModel after the
 * constructor inflates the row layout.
 */
package gcd.bint.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import gcd.bint.R;
import gcd.bint.model.AddonsModulesTipsModel;
import gcd.bint.util.Converter;
import gcd.bint.widget.AppTextView;

public class AddonsModulesTipsRow extends LinearLayout {
    
    private final AppCompatImageView image;
    
    private final AppTextView text;
    
    public AddonsModulesTipsRow(Context context) {
        this(context, null);
    }
    
    public AddonsModulesTipsRow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AddonsModulesTipsRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        
        LayoutInflater.from(getContext()).inflate(R.layout.addons_modules_tips_row, this, true);
        
        image = findViewById(R.id.image);
        text = findViewById(R.id.text);
    }
    
    public void bind(AddonsModulesTipsModel model) {
        image.setImageResource(model.getImageResId());
        // The string resource is parsed as HTML, so markup in it renders as formatting rather than
        // showing as tags.
        text.setText(Converter.fromHtml(getResources().getString(model.getTextResId())));
    }
    
}
