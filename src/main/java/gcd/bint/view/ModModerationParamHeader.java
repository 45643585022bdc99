/*
 * Shows a title and a description for one moderation parameter, both taken from the paramTitle and
 * paramDesc XML attributes. It inflates its own layout into itself and then fills the two text
 * views once, in the constructor. Callers can read the title back as text or as its resource ID.
 */
package gcd.bint.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import gcd.bint.R;
import gcd.bint.widget.AppTextView;

import timber.log.Timber;

public class ModModerationParamHeader extends ConstraintLayout {

    private final AppTextView   mTitle;
    private final AppTextView   mDesc;

    /**
     * Stays 0 when the view is created from code or when paramTitle is not a resource reference.
     */
    private int                 titleResourceId;

    public ModModerationParamHeader(final Context context) {

        this(context, null);

    }

    public ModModerationParamHeader(final Context context, final AttributeSet attrs) {

        this(context, attrs, 0);

    }

    public ModModerationParamHeader(final Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.mod_moderation_param_header, this, true);

        mTitle = this.findViewById(R.id.title);
        mDesc = this.findViewById(R.id.desc);

        // A view built in code without attributes keeps the title and description from the
        // inflated layout.
        if (attrs != null) {

            final TypedArray tArray = context.obtainStyledAttributes(attrs, R.styleable.ModModerationParamHeader);

            try {

                mTitle.setText(tArray.getString(R.styleable.ModModerationParamHeader_paramTitle));
                mDesc.setText(tArray.getString(R.styleable.ModModerationParamHeader_paramDesc));

                // Keeps the resource ID as well as the resolved text, so callers can identify the
                // title independently of the current locale string.
                titleResourceId = tArray.getResourceId(R.styleable.ModModerationParamHeader_paramTitle, 0);

            } catch (final Exception e) {

                Timber.e(e);

            } finally {

                // Recycles the TypedArray in finally, so it is released even after a logged
                // failure.
                tArray.recycle();

            }

        }

    }

    public int getTitleResourceId() {

        return titleResourceId;

    }

    /**
     * Returns whatever the title view shows now, including the layout's own text when no attribute
     * was given.
     */
    public String getTitle() {

        return mTitle.getText().toString();
    }

}
