/*
 * Provides a text input for one moderation parameter, optionally split into RU and EN locale tabs
 * that share one edit field. XML attributes decide whether the locale strip is shown, set the
 * hint, and set how many lines tall the field is. Every edit is stored under the current locale,
 * which also shows or hides that locale's "required" marker and is forwarded to an optional
 * TextChangedListener. Switching tabs reloads the stored text into the field. isRequired and
 * getValues let a form check and collect both locales.
 */
package gcd.bint.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.HorizontalScrollView;

import androidx.constraintlayout.widget.ConstraintLayout;

import gcd.bint.R;
import gcd.bint.util.Common;
import gcd.bint.util.Converter;
import gcd.bint.util.Keyboard;
import gcd.bint.widget.AppButton;
import gcd.bint.widget.AppEditText;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ModModerationParamInput extends ConstraintLayout implements View.OnClickListener, View.OnTouchListener {

    /**
     * Optional; afterTextChanged checks it for null before forwarding edits.
     */
    private TextChangedListener             mTextChangedListener;

    /**
     * Starts on RU to match the button selected in the constructor.
     */
    private JsonKey                         current        = JsonKey.RU;
    /**
     * Seeded with "" for both locales. This is also what lets isRequired report a locale as
     * missing before anything has been typed for it.
     */
    private final HashMap<String, String>   values         = new HashMap<String, String>() {
                                                               {
                                                                   put(JsonKey.RU.getJsonKey(), "");
                                                                   put(JsonKey.EN.getJsonKey(), "");
                                                               }
                                                           };

    private final HorizontalScrollView      mScrollView;
    private final AppButton                 mRu;
    private final AppButton                 mEn;
    /**
     * Markers for each locale that are shown while that locale's text is blank.
     */
    private final View                      mRequiredRu;
    private final View                      mRequiredEn;
    private final AppEditText               mInput;

    public ModModerationParamInput(final Context context) {

        this(context, null);

    }

    public ModModerationParamInput(final Context context, final AttributeSet attrs) {

        this(context, attrs, 0);

    }

    public ModModerationParamInput(final Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.mod_moderation_param_input, this, true);

        mScrollView = this.findViewById(R.id.scrollview);
        mRu = this.findViewById(R.id.ru);
        mEn = this.findViewById(R.id.en);
        mRequiredRu = this.findViewById(R.id.required_ru);
        mRequiredEn = this.findViewById(R.id.required_en);
        mInput = this.findViewById(R.id.input);

        mRu.setSelected(true);

        mRu.setOnClickListener(this);
        mEn.setOnClickListener(this);

        // the locale strip takes 80% of the action bar height
        final int actionBarHeight = (int) (Common.getAttrPixelSize(context, android.R.attr.actionBarSize) * 0.8);
        // The locale strip uses 80% of the action bar height. For example, 168 px becomes 134 px.
        Timber.d("_locales height: %f", Converter.pxToDp(context, actionBarHeight));
        mScrollView.getLayoutParams().height = actionBarHeight;

        // Hidden by default, so the locale tabs appear only when paramLocales is true in XML.
        mScrollView.setVisibility(GONE);

        if (attrs != null) {

            final TypedArray tArray = context.obtainStyledAttributes(attrs,
                    R.styleable.ModModerationParamInput);

            try {

                mScrollView.setVisibility(tArray.getBoolean(R.styleable.ModModerationParamInput_paramLocales,
                        false) ? VISIBLE : GONE);
                mInput.setHint(tArray.getString(R.styleable.ModModerationParamInput_paramHint));

                // A multi-line field is sized in action-bar heights. With paramLines 3 and a 134
                // px base, the container becomes 402 px tall.
                final int linesCount = tArray.getInt(R.styleable.ModModerationParamInput_paramLines, 1);

                if (linesCount > 1) {

                    this.findViewById(R.id._input).getLayoutParams().height = actionBarHeight * linesCount;

                    final int padding = Converter.dpToPx(context, 15);

                    mInput.setPadding(padding, padding, padding, padding);
                    mInput.setHorizontallyScrolling(false);
                    mInput.setGravity(Gravity.TOP | Gravity.START);
                    mInput.setSingleLine(false);
                    mInput.setVerticalScrollBarEnabled(true);
                    // Only multi-line fields get the touch handling, because only they scroll
                    // vertically inside a scrolling parent.
                    setOnTouchListener(mInput);

                }

            } catch (final Exception e) {

                Timber.e(e);

            } finally {

                tArray.recycle();

            }

        }

        mInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Stores the raw text, spaces included, under the current locale; setValue also
                // updates the required marker.
                setValue(editable.toString());

                if (mTextChangedListener != null) {

                    mTextChangedListener.afterTextChanged(editable);

                }

            }

        });

        // Handles the same six editor actions with the same rule: blank text keeps focus,
        // non-blank text hides the keyboard.
        mInput.setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {

                final Editable input = mInput.getText();

                if (input != null && input.toString()
                        .trim()
                        .equals("")) {

                    v.setFocusable(true);
                    v.requestFocus();

                    return true;

                }

                v.clearFocus();
                Keyboard.hide(v);

                return true;

            }

            return false;

        });

        mInput.setFocusChangeListener((v, hasFocus) -> {

        });

    }

    @Override
    public void onClick(final View v) {

        switch (v.getId()) {

        // Any ID other than the two locale buttons is ignored.
        case R.id.ru:
            click(JsonKey.RU);
            break;
        case R.id.en:
            click(JsonKey.EN);
            break;

        }

    }

    private void setOnTouchListener(final View view) {

        view.setOnTouchListener(this);

    }

    // keeps the parent from stealing touches while the multi-line input scrolls
    @Override
    public boolean onTouch(final View view, final MotionEvent event) {

        // The touch is never consumed; returning false lets the EditText still handle scrolling
        // and cursor placement.
        if (view.getId() == R.id.input) {

            view.clearFocus();

            view.getParent()
                    .requestDisallowInterceptTouchEvent(true);

            // The parent is released on ACTION_UP, so it can intercept touches again after the
            // finger lifts.
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {

                view.getParent()
                        .requestDisallowInterceptTouchEvent(false);

            }

        }

        return false;

    }

    public void setTextChangedListener(final TextChangedListener textChangedListener) {

        mTextChangedListener = textChangedListener;

    }

    public void setValue(final String value) {

        setValue(current, value);

    }

    /**
     * The marker toggled is the one for current, not for key. So setValue(EN, "") while RU is
     * current changes RU's marker. The value must be non-null because trim is called on it.
     */
    public void setValue(final JsonKey key, final String value) {

        values.put(key.getJsonKey(), value);
        required(value.trim()
                .equals(""));

    }

    /**
     * Reflects the last edit, or the last setAll, for the selected locale.
     */
    public String getCurrentValue() {

        return values.get(current.getJsonKey());

    }

    public HashMap<String, String> getValues() {

        return values;

    }

    /**
     * The setText below runs the TextWatcher. That refreshes the new locale's required marker and
     * notifies mTextChangedListener with the loaded text.
     */
    private void click(final JsonKey current) {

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

        final String value = Objects.requireNonNull(values.get(this.current.getJsonKey()));

        mInput.setText(value);
        mInput.setSelection(value.length());
        mInput.requestFocus();

        Keyboard.show(mInput, 350);

    }

    private void required(final boolean required) {

        switch (current) {

        case RU:
            mRequiredRu.setVisibility(required ? VISIBLE : GONE);
            break;
        case EN:
            mRequiredEn.setVisibility(required ? VISIBLE : GONE);
            break;

        }

    }

    /**
     * Returns the first locale whose text is blank, or null when both are filled. valueOf on the
     * upper-cased key turns "ru" into RU. When both are blank, which one is returned depends on
     * HashMap iteration order.
     */
    public JsonKey isRequired() {

        for (final Map.Entry<String, String> entry : values.entrySet()) {

            if (entry.getValue()
                    .trim()
                    .equals("")) {

                return JsonKey.valueOf(entry.getKey()
                        .toUpperCase());

            }

        }

        return null;
    }

    public AppEditText getInput() {

        return mInput;
    }

    public enum JsonKey {

        RU("ru"),
        EN("en");

        private final String jsonKey;

        JsonKey(String jsonKey) {

            this.jsonKey = jsonKey;
        }

        public String getJsonKey() {

            return jsonKey;
        }

    }

    public interface TextChangedListener {

        void afterTextChanged(Editable input);

    }

    /**
     * Pushes the stored text for the current locale back into the field, which runs the
     * TextWatcher again.
     */
    public void toInput() {

        mInput.setText(values.get(current.getJsonKey()));

    }

    /**
     * Reads both locales from the JSON. If a key is missing, the exception is logged and any entry
     * already read stays overwritten.
     */
    public void setAll(JSONObject json) {

        try {

            for (final JsonKey key : JsonKey.values()) {

                values.put(key.getJsonKey(), json.getString(key.getJsonKey()));

            }

            mInput.setText(values.get(current.getJsonKey()));

        } catch (final JSONException e) {

            Timber.e(e);

        }

    }

}
