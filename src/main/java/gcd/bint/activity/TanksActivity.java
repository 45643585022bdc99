/*
 * Shows a list of tanks read from the installed game package, either as a plain catalogue or, when
 * started with a "select_tanks" extra, as a picker that returns the chosen tanks. onCreate looks
 * up the game package and reuses the gzipped JSON cached in DB.tanks() when the stored version
 * matches the installed versionName; otherwise it rescans the package assets through initTanks.
 * Both paths end in tanksToList, which sorts the tanks, numbers them and fills TankRowAdapter.
 * TankRow draws each row and toggles selection in picker mode. Results from the asset scan reach
 * the UI as messages to a main-looper handler.
 */
package gcd.bint.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.constraintlayout.widget.ConstraintLayout;

import gcd.bint.App;
import gcd.bint.R;
import gcd.bint.model.AssetsModels;
import gcd.bint.util.Bitmaps;
import gcd.bint.util.Common;
import gcd.bint.util.Converter;
import gcd.bint.util.DB;
import gcd.bint.util.io.Assets;
import gcd.bint.util.io.GZip;
import gcd.bint.view.RateAppView;
import gcd.bint.widget.AppButton;
import gcd.bint.widget.AppTextView;
import gcd.bint.widget.AppToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java9.util.Comparators;
import java9.util.Lists;

import org.apache.commons.collections4.ComparatorUtils;
import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

public class TanksActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * True when the launching intent carries a "select_tanks" extra. TankRow.bind and its click
	 * handler read it to choose between dimming and toggling rows or forwarding clicks.
	 */
	private boolean isSelectTanks;

	/**
	 * Most recently parsed or freshly built tank array; initTanks and tanksToList rebuild it, and
	 * onDestroy clears it.
	 */
	private JSONArray tanks_array;
	private TankRowAdapter mTankRowAdapter;
	/**
	 * Bitmap helpers created lazily by the first TankRow.bind call and then shared by every row.
	 */
	private Bitmaps.TankNationFlag mTankNationFlag;
	private Bitmaps.TankType mTankType;

	private ContentFrameLayout content;
	private AppTextView mTitle;
	private ListView mListView;
	private RelativeLayout mLoading;
	private AppButton mSelectAll, mUnselectAll, mDone;

	private final int HANDLER_MESSAGE_SHOW_LOADING = 1;
	private final int HANDLER_MESSAGE_ADD_ALL_TANKS = 2;
	/**
	 * Runs on the main looper, so results posted from the asset-scan callback touch views on the
	 * UI thread. Message 1 reads an int "visibility" for the loading overlay, and message 2 reads
	 * the tanks JSON string under "data".
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLER_MESSAGE_SHOW_LOADING:
					loading(msg.getData().getInt("visibility"));
					break;
				case HANDLER_MESSAGE_ADD_ALL_TANKS:
					String data = msg.getData().getString("data");
					tanksToList(data);
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Common.fullScreenNoTitle(this);
		content = findViewById(android.R.id.content);
		content.setBackgroundResource(R.drawable.bg_image);
		setContentView(R.layout.tanks_activity);
		mTitle = findViewById(R.id.title);
		mListView = findViewById(R.id.listview);
		mLoading = findViewById(R.id.loading);
		mSelectAll = findViewById(R.id.select_all);
		mUnselectAll = findViewById(R.id.unselect_all);
		mDone = findViewById(R.id.done);

		// Only the presence of the extra matters, not its value.
		isSelectTanks = getIntent().hasExtra("select_tanks");
		if (isSelectTanks) {
			selectButtonsVisibility(View.VISIBLE);
			mTitle.setText(R.string.mod_view_tab_installation_manager_main_install_options_select_tanks_dialog_title);
			mSelectAll.setOnClickListener(this);
			mUnselectAll.setOnClickListener(this);
			mDone.setOnClickListener(this);
		} else {
			selectButtonsVisibility(View.GONE);
		}
		// Outside picker mode, row clicks go to this listener, which does nothing.
		mTankRowAdapter = new TankRowAdapter((pos, tank) -> { });
		mListView.setAdapter(mTankRowAdapter);

		// With no game package installed the method stops here, leaving an empty list and no
		// loading overlay.
		PackageInfo packageInfo = App.getInstance().getPackageInfo("net.wargaming.wot.blitz");
		// current game isn't installed on the device
		if (packageInfo == null) return;
		// check else major update
		if (DB.tanks().containsKey("tanks_game_version") && DB.tanks().containsKey("tanks_from_apk")) {
			String tanks_game_version = DB.tanks().getString("tanks_game_version", null);
			String tanks_from_apk = GZip.decompress(DB.tanks().decodeBytes("tanks_from_apk"));
			// The cache is used only when both keys exist and the stored version string equals the
			// installed versionName exactly; any other versionName triggers a full rescan.
			if (packageInfo.versionName.equals(tanks_game_version)) tanksToList(tanks_from_apk);
			else initTanks(packageInfo);
		} else {
			initTanks(packageInfo);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.select_all:
				selectAll(true);
				break;
			case R.id.unselect_all:
				selectAll(false);
				break;
			case R.id.done:
				// Collects every selected tank from the adapter as JSON, in displayed order.
				JSONArray selected_tanks = new JSONArray();
				for (AssetsModels.Tank tank : mTankRowAdapter.getItems()) {
					if (tank.isSelected()) selected_tanks.put(tank.toJSONObject());
				}
				// An empty selection keeps the activity open, calls Common.vibrate(50) and shows a
				// toast instead of returning a result.
				if (selected_tanks.length() > 0) {
					// The caller receives the selection as a JSON array string under
					// "selected_tanks".
					setResult(RESULT_OK, new Intent().putExtra("selected_tanks", selected_tanks.toString()));
					finish();
				} else {
					Common.vibrate(50);
					new AppToast(this, getString(R.string.toast_install_options_select_tanks_size_0));
				}
		}
	}

	private void selectButtonsVisibility(final int visibility) {
		mTitle.setVisibility(visibility);
		findViewById(R.id._line1).setVisibility(visibility);
		findViewById(R.id._line2).setVisibility(visibility);
		mSelectAll.setVisibility(visibility);
		mUnselectAll.setVisibility(visibility);
		mDone.setVisibility(visibility);
	}

	/**
	 * Sets the flag on every tank the adapter holds, then redraws so the rows pick up the new
	 * colours.
	 */
	private void selectAll(boolean selected) {
		mTankRowAdapter.selectAll(selected);
		mTankRowAdapter.notifyDataSetChanged();
	}

	/**
	 * All entries are parsed before any is added, so a JSONException on any entry leaves the
	 * adapter untouched and is only logged. Tanks are appended to existing items rather than
	 * replacing them.
	 */
	private void tanksToList(String data_json_array) {
		try {
			tanks_array = new JSONArray(data_json_array);
			ArrayList<AssetsModels.Tank> tanks = new ArrayList<>();
			for (int index = 0; index < tanks_array.length(); index++) {
				tanks.add(new AssetsModels.Tank(tanks_array.getJSONObject(index)));
			}
			// sort
			sort(tanks);
			// add
			for (int index = 0; index < tanks.size(); index++) {
				AssetsModels.Tank tank = tanks.get(index);
				// Display numbers are 1-based positions after sorting, so the third sorted tank
				// shows "3".
				tank.setNumber(index + 1);
				mTankRowAdapter.add(tank);
				Timber.d("Tank: [%s] %s", tank.getFileName(), tank.getUserString());
			}
			mTankRowAdapter.notifyDataSetChanged();

			// Unless the user opted out, a RateAppView is added over the content 3000 ms later.
			// removeCallbacksAndMessages in onDestroy cancels it if the activity closes first.
			if (!DB.main().getBoolean("rate_app_dont_show_again", false)) {
				handler.postDelayed(() -> content.addView(new RateAppView(this)), 3000);
			}
		} catch (JSONException e) {
			Timber.e(e);
		}
	}

	private void initTanks(PackageInfo packageInfo) {
		// Drops the stored cache before rescanning; the version and data keys are written again
		// only when the scan delivers its result.
		DB.tanks().clearAll();
		// Called directly because onCreate runs on the UI thread; the callback below hides the
		// overlay through the handler instead.
		loading(View.VISIBLE);
		new Assets("net.wargaming.wot.blitz").listFiles("Data/XML/item_defs/vehicles", new Assets.ListFilesListener() {
			@Override
			public void process(AssetsModels.Tank tank) { }

			@Override
			public void result(ArrayList<AssetsModels.Tank> result) {
				// Hides the overlay with a handler message rather than touching the view from the
				// callback.
				loadingVisibility(View.GONE);
				tanks_array = new JSONArray();
				for (AssetsModels.Tank tank : result) {
					tanks_array.put(tank.toJSONObject());
				}
				// Storing the installed versionName next to the gzipped JSON lets the next
				// onCreate with the same version skip the scan.
				DB.tanks().encode("tanks_game_version", packageInfo.versionName);
				DB.tanks().encode("tanks_from_apk", GZip.compress(tanks_array.toString()));
				Bundle b = new Bundle();
				b.putString("data", tanks_array.toString());
				// The JSON travels as a string and is parsed again in tanksToList on the main
				// thread.
				Common.sendMessage(handler, HANDLER_MESSAGE_ADD_ALL_TANKS, b);
			}
		});
	}

	private void sort(ArrayList<AssetsModels.Tank> tanks) {
		// Orders tanks by nation number, then tier, then type number. The tier string goes through
		// Integer.valueOf, so ordering is numeric: tiers "9" and "10" sort as 9 then 10, whereas
		// string order would put "10" first.
		Lists.sort(tanks, ComparatorUtils.chainedComparator(
				Comparators.comparing(AssetsModels.Tank::getNationNumber),
				Comparators.comparing(tank -> Integer.valueOf(tank.getLevel())),
				Comparators.comparing(AssetsModels.Tank::getTypeNumber)
		));
	}
	/**
	 * Given a single key other than "all", it sorts by the value getTankValue returns for that
	 * key. Given one or more keys otherwise, it sorts by nation name when "all" or "nation" is
	 * among them, and by a constant empty string for every tank when neither is. With no keys
	 * nothing happens.
	 */
	private void sortTanks(ArrayList<AssetsModels.Tank> tanks, String... sort_by) {
		int length = sort_by.length;
		boolean sort_by_all = length >= 1 && sort_by[0].equalsIgnoreCase("all");

		if (length == 1 && !sort_by_all) {
			String sort_to = sort_by[0];
			Lists.sort(tanks, Comparators.comparing(tank -> (Comparable) getTankValue(tank, sort_to)));
		} else {
			if (length >= 1) {
				List<String> sort_list = Arrays.asList(sort_by);
				Lists.sort(tanks, Comparators.comparing(tank -> sort_by_all || sort_list.contains("nation") ? tank.getNation() : ""));
			}
		}
	}

	/**
	 * Maps "type", "tier", "nation" and "name" to the matching tank getter, cast to the caller's
	 * type; any other key yields null.
	 */
	private <T> T getTankValue(AssetsModels.Tank tank, String key) {
		switch (key) {
			case "type": return Common.cast(tank.getType());
			case "tier": return Common.cast(tank.getLevel());
			case "nation": return Common.cast(tank.getNation());
			case "name": return Common.cast(tank.getUserString());
		}
		return null;
	}

	private void loading(int visibility) {
		mLoading.setVisibility(visibility);
	}

	/**
	 * Handler-posting counterpart of loading, used from the scan callback; the value travels as
	 * the "visibility" int.
	 */
	private void loadingVisibility(int visibility) {
		Bundle b = new Bundle();
		b.putInt("visibility", visibility);
		Common.sendMessage(handler, HANDLER_MESSAGE_SHOW_LOADING, b);
	}

	/**
	 * Holds tanks in insertion order. Adding does not notify, so callers must call
	 * notifyDataSetChanged afterwards, as tanksToList and selectAll do.
	 */
	private class TankRowAdapter extends BaseAdapter {

		private final TankRowListener listener;
		private final ArrayList<AssetsModels.Tank> items = new ArrayList<>();

		public TankRowAdapter(TankRowListener listener) {
			this.listener = listener;
		}

		public ArrayList<AssetsModels.Tank> getItems() {
			return items;
		}

		public void add(AssetsModels.Tank object) {
			items.add(object);
		}

		public void add(int index, AssetsModels.Tank object) {
			items.add(index, object);
		}

		public void addAll(ArrayList<AssetsModels.Tank> items) {
			this.items.addAll(items);
		}

		public void selectAll(boolean selected) {
			for (AssetsModels.Tank tank : items)
				tank.setSelected(selected);
		}

		@Override
		public AssetsModels.Tank getItem(int position) {
			// Returns null for positions past the end instead of throwing.
			return items.size() > position ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		public void clear() {
			items.clear();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// The cast holds because this adapter creates only TankRow views, so any recycled view
			// is a TankRow.
			TankRow tankRow = (TankRow) view;
			if (tankRow == null) tankRow = new TankRow(parent.getContext());
			tankRow.bind(position, getItem(position), listener);
			return tankRow;
		}
	}

	public interface TankRowListener {
		void onClick(int position, AssetsModels.Tank tank);
	}

	/**
	 * Inner, non-static class, so bind can reach the activity's shared bitmap helpers, the picker
	 * flag and the adapter.
	 */
	@SuppressLint("ViewConstructor") private class TankRow extends ConstraintLayout {

		private final AppTextView
				number,
				level,
				name;
		private final AppCompatImageView
				nation,
				type;

		private int position;
		private TankRowListener listener;
		private AssetsModels.Tank tank;

		public TankRow(@NonNull Context context) {
			this(context, null);
		}

		public TankRow(@NonNull Context context, @Nullable AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public TankRow(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			LayoutInflater.from(getContext()).inflate(R.layout.tanks_activity_tank_row, this, true);
			this.number = findViewById(R.id.number);
			this.nation = findViewById(R.id.nation);
			this.level = findViewById(R.id.level);
			this.type = findViewById(R.id.type);
			this.name = findViewById(R.id.name);
		}

		public void bind(int position, AssetsModels.Tank tank, TankRowListener listener) {
			this.position = position;
			this.tank = tank;
			this.listener = listener;
			number.setText(String.valueOf(tank.getNumber()));
			if (mTankNationFlag == null) mTankNationFlag = new Bitmaps.TankNationFlag(getContext());
			nation.setImageBitmap(mTankNationFlag.getFlag(tank.getNation()));
			// Tier is stored as a string and shown as a Latin numeral; a non-numeric tier makes
			// Integer.parseInt throw NumberFormatException here.
			level.setText(Converter.getLatinNumber(Integer.parseInt(tank.getLevel())));
			if (mTankType == null) mTankType = new Bitmaps.TankType(getContext());
			type.setImageBitmap(mTankType.getType(tank.getTypeNumber(), tank.isPremium()));
			name.setText(tank.getUserString());
			// In picker mode, unselected rows are dimmed to grey text and 0.7 image alpha.
			// Selected rows, and every row outside picker mode, use white text and full alpha.
			if (isSelectTanks && !tank.isSelected()) {
				setBackgroundColor(Color.TRANSPARENT);
				int color = Color.parseColor("#CECECE");
				number.setTextColor(color);
				nation.setImageAlpha(Converter.imageAlpha(0.7f));
				level.setTextColor(color);
				type.setImageAlpha(Converter.imageAlpha(0.7f));
				name.setTextColor(color);
			} else {
				// Only selected rows get the translucent highlight; the transparent reset happens
				// only in the picker branch above.
				if (tank.isSelected()) setBackgroundColor(Color.parseColor("#9948647C"));
				number.setTextColor(Color.WHITE);
				nation.setImageAlpha(Converter.imageAlpha(1f));
				level.setTextColor(Color.WHITE);
				type.setImageAlpha(Converter.imageAlpha(1f));
				name.setTextColor(Color.WHITE);
			}
			// The listener is rebuilt on each bind, so a recycled row captures its current
			// position and tank. In picker mode a click flips the selection and redraws the whole
			// list.
			setOnClickListener(view -> {
				if (isSelectTanks) {
					if (tank.isSelected()) {
						tank.setSelected(false);
					} else {
						tank.setSelected(true);
					}
					mTankRowAdapter.notifyDataSetChanged();
				} else {
					listener.onClick(position, tank);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Removes pending handler messages and the delayed RateAppView runnable so neither runs
		// against a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		tanks_array = null;
		mTankNationFlag = null;
		mTankType = null;
		super.onDestroy();
		Timber.i("-----[ onDestroy ]-----");
	}
}
