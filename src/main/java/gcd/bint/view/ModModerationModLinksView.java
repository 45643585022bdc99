/*
 * Provides a tabbed editor for six mod links, one per site, that share one text field. Tapping a
 * tab button goes through onClick to click(), which moves the selection highlight, sets current
 * and loads that site's stored link into the input. Each edit in the input is written back through
 * the TextWatcher into values under whichever tab is current. So values always holds the latest
 * text for every site. setAll fills all six entries from a JSON object, and getValues hands the
 * same map out for reading.
 */
package gcd.bint.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.HorizontalScrollView;

import androidx.constraintlayout.widget.ConstraintLayout;

import gcd.bint.R;
import gcd.bint.util.Converter;
import gcd.bint.util.Keyboard;
import gcd.bint.widget.AppButton;
import gcd.bint.widget.AppEditText;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ModModerationModLinksView extends ConstraintLayout implements View.OnClickListener {

    /**
     * Picks which values entry the input is editing. It starts on BINT_FORUM to match the button
     * selected in the constructor.
     */
    private JsonKey                         current              = JsonKey.BINT_FORUM;
    /**
     * Seeded with an empty string for each of the six keys, so a lookup by any JsonKey finds a
     * non-null value unless a caller stores null through setValue.
     */
    private final HashMap<String, String>   values               = new HashMap<String, String>() {
                                                                     {
                                                                         put(JsonKey.BINT_FORUM.getJsonKey(), "");
                                                                         put(JsonKey.WOTB_FORUM.getJsonKey(), "");
                                                                         put(JsonKey.VK.getJsonKey(), "");
                                                                         put(JsonKey.FORPDA.getJsonKey(), "");
                                                                         put(JsonKey.FACEBOOK.getJsonKey(), "");
                                                                         put(JsonKey.REDDIT.getJsonKey(), "");
                                                                     }
                                                                 };

    private final HorizontalScrollView      mScrollView;
    private final AppButton                 mBintForum;
    private final AppButton                 mWoTBForum;
    private final AppButton                 mVk;
    private final AppButton                 m4PDA;
    private final AppButton                 mFaceBook;
    private final AppButton                 mReddit;
    private final AppEditText               mInput;

    public ModModerationModLinksView(final Context context) {

        this(context, null);

    }

    public ModModerationModLinksView(final Context context, final AttributeSet attrs) {

        this(context, attrs, 0);

    }

    public ModModerationModLinksView(final Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.mod_moderation_mod_links_view, this, true);

        mScrollView = this.findViewById(R.id.scrollview);
        mBintForum = this.findViewById(R.id.bint_forum);
        mWoTBForum = this.findViewById(R.id.wotb_forum);
        mVk = this.findViewById(R.id.vk);
        m4PDA = this.findViewById(R.id.forpda);
        mFaceBook = this.findViewById(R.id.facebook);
        mReddit = this.findViewById(R.id.reddit);
        mInput = this.findViewById(R.id.input);

        // Matches the highlight to the initial value of current. Otherwise no tab would look
        // selected until the first tap.
        mBintForum.setSelected(true);

        mBintForum.setOnClickListener(this);
        mWoTBForum.setOnClickListener(this);
        mVk.setOnClickListener(this);
        mFaceBook.setOnClickListener(this);
        mReddit.setOnClickListener(this);
        m4PDA.setOnClickListener(this);

        // the tab strip takes 80% of the action bar height
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        // For example, an actionBarSize of 168 px gives 168 * 0.8 = 134.4, which the cast
        // truncates to 134 px.
        final int actionBarHeight = (int) (getResources().getDimensionPixelSize(tv.resourceId) * 0.8);
        Timber.d("_locales height: %f", Converter.pxToDp(context, actionBarHeight));
        mScrollView.getLayoutParams().height = actionBarHeight;

        mInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Reads the field itself rather than the editable argument; both refer to the same
                // text here.
                final Editable input = mInput.getText();

                // Blank or whitespace-only text is stored as "", so a deleted link is cleared for
                // the current tab.
                if (input != null && input.toString()
                        .trim()
                        .length() != 0) {

                    setValue(input.toString());

                } else {

                    setValue("");

                }

            }

        });

        // Treats next, done, go, search, send and unspecified the same way. Other action IDs
        // return false, so the default handling still runs for them.
        mInput.setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {

                final Editable input = mInput.getText();

                if (input != null && input.toString()
                        .trim()
                        .equals("")) {

                    // A blank field keeps focus and consumes the action, so the keyboard stays up
                    // until something is typed.
                    v.setFocusable(true);
                    v.requestFocus();

                    return true;

                }

                // Non-blank text ends editing: focus is dropped, the keyboard is hidden and the
                // action is consumed.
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

        // Maps each button ID to its JsonKey. A view with any other ID does nothing.
        switch (v.getId()) {

        case R.id.wotb_forum:
            click(JsonKey.WOTB_FORUM);
            break;
        case R.id.forpda:
            click(JsonKey.FORPDA);
            break;
        case R.id.vk:
            click(JsonKey.VK);
            break;
        case R.id.facebook:
            click(JsonKey.FACEBOOK);
            break;
        case R.id.reddit:
            click(JsonKey.REDDIT);
            break;
        case R.id.bint_forum:
            click(JsonKey.BINT_FORUM);
            break;

        }

    }

    /**
     * Stores the text under the tab that is current right now. This is the path the TextWatcher
     * uses.
     */
    public void setValue(final String value) {

        setValue(current, value);

    }

    public void setValue(final JsonKey key, final String value) {

        values.put(key.getJsonKey(), value);

    }

    /**
     * Clears all six highlights first, then sets only the chosen one, so exactly one button stays
     * selected.
     */
    private void click(final JsonKey current) {

        mBintForum.setSelected(false);
        mWoTBForum.setSelected(false);
        mVk.setSelected(false);
        m4PDA.setSelected(false);
        mFaceBook.setSelected(false);
        mReddit.setSelected(false);

        this.current = current;

        switch (current) {

        case BINT_FORUM:
            mBintForum.setSelected(true);
            break;
        case WOTB_FORUM:
            mWoTBForum.setSelected(true);
            break;
        case VK:
            mVk.setSelected(true);
            break;
        case FORPDA:
            m4PDA.setSelected(true);
            break;
        case FACEBOOK:
            mFaceBook.setSelected(true);
            break;
        case REDDIT:
            mReddit.setSelected(true);
            break;

        }

        // Reads from this.current, which was just reassigned, so the text loaded is the new tab's.
        // It throws if the entry was set to null.
        final String value = Objects.requireNonNull(values.get(this.current.getJsonKey()));

        // setText fires the TextWatcher, which writes the same text back under the new current. A
        // blank link is normalised to "".
        mInput.setText(value);
        // Puts the cursor after the last character, so typing appends to the existing link.
        mInput.setSelection(value.length());
        mInput.requestFocus();

        Keyboard.show(mInput, 350);

    }

    public AppEditText getInput() {

        return mInput;
    }

    /**
     * Ties each tab to its key in the values map and in the JSON that setAll reads. FORPDA uses
     * the key "4pda".
     */
    public enum JsonKey {

        BINT_FORUM("bint_forum"),
        WOTB_FORUM("wotb_forum"),
        VK("vk"),
        FACEBOOK("facebook"),
        REDDIT("reddit"),
        FORPDA("4pda");

        private final String jsonKey;

        JsonKey(String jsonKey) {

            this.jsonKey = jsonKey;
        }

        public String getJsonKey() {

            return jsonKey;
        }

    }

    /**
     * Returns the live map, not a copy, so a caller's changes affect what the tabs show on their
     * next selection.
     */
    public HashMap<String, String> getValues() {

        return values;

    }

    /**
     * The JSON object must contain a string for every key. A missing key makes getString throw
     * partway through the loop: entries already read stay overwritten, the input is not refreshed,
     * and the error is only logged.
     */
    public void setAll(JSONObject json) {

        try {

            for (final JsonKey key : JsonKey.values()) {

                values.put(key.getJsonKey(), json.getString(key.getJsonKey()));

            }

            // setText fires the TextWatcher, which stores the value again under current, a blank
            // one as "".
            mInput.setText(values.get(current.getJsonKey()));

        } catch (final JSONException e) {

            Timber.e(e);

        }

    }

}
