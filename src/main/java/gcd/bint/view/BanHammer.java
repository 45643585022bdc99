/*
 * Collects a ban entry for one player as text typed in the form section;item;days;comment and
 * shows a formatted preview of it. bind takes the player's account id and nickname. Each edit
 * re-checks the text, updates the preview, colours the input red when invalid and keeps the latest
 * text. getParams then parses that text into a Params.
 */
package gcd.bint.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import gcd.bint.R;
import gcd.bint.util.Common;
import gcd.bint.util.Converter;
import gcd.bint.util.Keyboard;
import gcd.bint.widget.AppEditText;
import gcd.bint.widget.AppTextView;

public class BanHammer extends LinearLayout
{
	/**
	 * Parsed form of the typed entry; the first three fields must be numbers.
	 */
	public static final class Params {
		
		public int rule_section;
		public int rule_item;
		public long time;
		
		public String comment;

		public Params(String text) {
			String[] array = text.split(";");
			this.rule_section = Integer.valueOf(array[0]);
			this.rule_item = Integer.valueOf(array[1]);
			// Days become milliseconds, e.g. 3 days gives 3 * 86,400,000 = 259,200,000; the long
			// from valueOf keeps the product in long arithmetic.
			this.time = Long.valueOf(array[2]) * 24 * 60 * 60 * 1000;
			// The comment is kept only with exactly four fields; with three, or five and more, it
			// is empty.
			this.comment = array.length == 4 ? array[3] : "";
		}
	}
	
	private final AppTextView mText;
	
	private final AppEditText mEditText;
	
	private String nickname;
	
	private long account_id;
	
	private String text;
	
	/**
	 * True when the latest edit had at least three fields whose first three parse as ints.
	 */
	public boolean isValid;
	
	public long getAccountId() {
		return account_id;
	}
	
	public String getNickname() {
		return nickname;
	}
	
	public BanHammer(Context context) {
		this(context, null);
		
	}
	
	public BanHammer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public BanHammer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		LayoutInflater.from(getContext()).inflate(R.layout.ban_hammer_activity, this, true);

		mText = findViewById(R.id.text);
		mEditText = findViewById(R.id.edittext);

		mEditText.setHint("Example: section;item;days;comment(not required)");
		
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				Editable editable = mEditText.getText();
				if (editable == null) return;
				
				// Checking also refreshes the preview as a side effect.
				isValid = isValid(editable.toString());
				
				mEditText.setTextColor(isValid ? Color.WHITE : Color.RED);

				text = editable.toString();
			}
			
			private boolean isValid(String s) {
				// Empty text is invalid and leaves the previous preview in place.
				if (s != null && s.length() > 0) {
					String[] array = s.split(";");

					// A field counts as numeric only if it reads as an int, as Params reads it.
					// Missing fields are previewed as "--".
					boolean res = array.length >= 3 &&
							isNumber(array[0]) &&
							isNumber(array[1]) &&
							isNumber(array[2]);
					
					String section = array.length > 0 ? array[0] : "--";
					String item = array.length > 1 ? array[1] : "--";
					String days = array.length > 2 ? array[2] : "--";
					String comment = array.length > 3 ? array[3] : "--";

					setText(nickname, section, item, days, comment);
					
					return res;
				}
				
				return false;
			}
			
			private boolean isNumber(String s) {
				try {
					Integer.parseInt(s);
					return true;
				} catch (NumberFormatException e) {
					return false;
				}
			}
			
		});

		// For done, next, send, search, go or an unspecified action, empty input keeps focus in
		// the field and any other input hides the keyboard; both cases consume the event.
		mEditText.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
			if ((actionId == EditorInfo.IME_ACTION_DONE ||
					actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
					actionId == EditorInfo.IME_ACTION_NEXT ||
					actionId == EditorInfo.IME_ACTION_SEND ||
					actionId == EditorInfo.IME_ACTION_SEARCH) ||
					actionId == EditorInfo.IME_ACTION_GO) {
				if (Common.isEmpty(mEditText)) {
					v.setFocusable(true);
					v.requestFocus();
					return true;
				} else {
					Keyboard.hide(mEditText);
					return true;
				}
			} else {
				return false;
			}
		});
		
	}
	
	private void setText(String nickname, String section, String item, String days, String comment) {
		String text = String.format(
				getResources().getString(R.string.banhummer_text)
				, nickname
				, section
				, item
				, days
				, comment
		);
		mText.setText(Converter.fromHtml(text));
	}
	
	/**
	 * Expects account_id,nickname; a non-numeric id throws NumberFormatException, and the preview
	 * resets to "--" for every ban field.
	 */
	public void bind(String text) {
		String[] array = text.split(",");
		account_id = Long.valueOf(array[0]);
		nickname = array[1];

		String section = "--";
		String item    = "--";
		String days    = "--";
		String comment = "--";

		setText(nickname, section, item, days, comment);
	}

	/**
	 * Parses the last stored text; call only when isValid is true, since missing or non-numeric
	 * fields make Params throw, and with nothing typed yet text is null and the split throws.
	 */
	public Params getParams() {
		return new Params(text);
	}
	
}
