/*
 * Shows a tools menu whose only wired entry, the DVPL converter tile, opens DVPLConverterActivity.
 * onCreate sets full-screen mode and the background, then inflates the layout and attaches the
 * click listener.
 */
package gcd.bint.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.constraintlayout.widget.ConstraintLayout;

import gcd.bint.R;
import gcd.bint.util.Common;

import timber.log.Timber;

public class ToolsActivity extends AppCompatActivity implements View.OnClickListener {

	private ContentFrameLayout content;
	private ConstraintLayout mDVPLConverter;

	/**
	 * The switch has no cases, so every message is ignored; any exception during handling is only
	 * logged.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				}
			} catch (Exception e) {
				Timber.e(e);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Common.fullScreenNoTitle(this);
		// The background goes on the window's content frame before setContentView, so it shows
		// behind the inflated layout.
		content = findViewById(android.R.id.content);
		content.setBackgroundResource(R.drawable.bg_image);
		setContentView(R.layout.tools_activity);
		mDVPLConverter = findViewById(R.id.dvpl_converter);
		mDVPLConverter.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.dvpl_converter) {
			startActivity(DVPLConverterActivity.class);
		}
	}

	/**
	 * Overload that builds an explicit intent for the given activity class and starts it.
	 */
	private void startActivity(Class<? extends Activity> activity) {
		Intent intent = new Intent(this, activity);
		startActivity(intent);
	}
}
