/*
 * Provides a horizontal strip with RU and EN buttons that keeps one stored string per locale.
 * Tapping a button selects it and passes that locale's stored string to the registered
 * ClickListener. Callers can then show the string elsewhere and write edits back through set.
 * isRequired reports a locale whose string is still blank.
 */
package gcd.bint.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;

import gcd.bint.R;
import gcd.bint.widget.AppButton;

import java.util.HashMap;
import java.util.Map;

public class ModModerationParamLocales extends HorizontalScrollView implements View.OnClickListener {

    /**
     * Must be set before any button is tapped, because click calls it without a null check.
     */
    private ClickListener                    mClickListener;

    public enum Locale {

        RU("ru"),
        EN("en");

        private final String jsonKey;

        Locale(String jsonKey) {

            this.jsonKey = jsonKey;
        }

        public String getJsonKey() {

            return jsonKey;
        }

    }

    /**
     * Starts on RU, matching the button highlighted in the constructor.
     */
    private Locale                           current = Locale.RU;
    /**
     * Keyed by the enum itself, unlike the input views, which key by JSON strings. Both locales
     * start as "".
     */
    private final HashMap<Locale, String>    values  = new HashMap<Locale, String>() {
                                                         {
                                                             put(Locale.RU, "");
                                                             put(Locale.EN, "");
                                                         }
                                                     };

    private final AppButton                  mRu;
    private final AppButton                  mEn;

    public ModModerationParamLocales(final Context context) {

        this(context, null);

    }

    public ModModerationParamLocales(final Context context, final AttributeSet attrs) {

        this(context, attrs, 0);

    }

    public ModModerationParamLocales(final Context context, final AttributeSet attrs, final int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.mod_moderation_param_locales, this, true);

        mRu = this.findViewById(R.id.ru);
        mEn = this.findViewById(R.id.en);

        mRu.setSelected(true);

        mRu.setOnClickListener(this);
        mEn.setOnClickListener(this);

    }

    @Override
    public void onClick(final View v) {

        switch (v.getId()) {

        case R.id.ru:
            click(Locale.RU);
            break;
        case R.id.en:
            click(Locale.EN);
            break;

        }

    }

    /**
     * Stores text for any locale without changing the selection or notifying the listener.
     */
    public void set(final Locale key, final String value) {

        values.put(key, value);

    }

    /**
     * Stores the text under whichever locale is currently selected.
     */
    public void set(final String value) {

        set(current, value);

    }

    public void setClickListener(final ClickListener clickListener) {

        mClickListener = clickListener;

    }

    /**
     * Highlights only the chosen button, then sends that locale's stored text, never null here, to
     * the listener.
     */
    private void click(final Locale current) {

        mRu.setSelected(false);
        mEn.setSelected(false);

        this.current = current;

        switch (current) {

        case RU:
            mRu.setSelected(true);
            break;
        case EN:
            mEn.setSelected(true);
            break;

        }

        mClickListener.event(values.get(this.current));

    }

    /**
     * Returns a locale with blank text, or null when both are filled. When both are blank, the one
     * returned follows HashMap iteration order.
     */
    public Locale isRequired() {

        for (final Map.Entry<Locale, String> entry : values.entrySet()) {

            if (entry.getValue()
                    .trim()
                    .equals("")) {

                return entry.getKey();
            }

        }

        return null;
    }

    public interface ClickListener {

        void event(String value);

    }

}
