/*
 * Runs the screen that controls the game overlay service. It also downloads and installs a
 * modified game APK matched to the store's current version, and swaps the game's external data
 * directory with a "-BACKUP" copy. Turning the switch on fetches tank data and then map data, asks
 * for the overlay permission and then the screen-capture permission, and finally binds to and
 * starts BINTService with everything it needs. Each onResume scrapes the store page for the
 * current version, sets modApk and enables or disables the download, install and rename buttons.
 * Network and binder callbacks reach the views through the main-looper handler or runOnUiThread,
 * and StaticVars.BINT_SERVICE_IS_RUNNING is the running flag shared with the service callbacks.
 */
package gcd.bint.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.core.widget.ContentLoadingProgressBar;

import gcd.bint.App;
import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.model.Game;
import gcd.bint.model.ModModel;
import gcd.bint.model.ModsSection;
import gcd.bint.model.Singleton;
import gcd.bint.model.User;
import gcd.bint.service.BINTService;
import gcd.bint.service.IBINTService;
import gcd.bint.service.IBINTServiceCallback;
import gcd.bint.util.Common;
import gcd.bint.util.Converter;
import gcd.bint.util.DB;
import gcd.bint.util.LoadMod;
import gcd.bint.util.ModManager;
import gcd.bint.util.OkHttp;
import gcd.bint.util.OkHttpDownloader;
import gcd.bint.util.OkHttpResponse;
import gcd.bint.util.Screen;
import gcd.bint.util.ServiceConnector;
import gcd.bint.util.ServiceTools;
import gcd.bint.util.io.GZip;
import gcd.bint.util.io.IO;
import gcd.bint.view.Dialog;
import gcd.bint.view.Loading;
import gcd.bint.view.RateAppView;
import gcd.bint.widget.AppButton;
import gcd.bint.widget.AppTextView;
import gcd.bint.widget.AppToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

@SuppressLint("SetTextI18n")
public class BlitzOverlayActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {
	/**
	 * Request codes that onActivityResult switches on: 1 is the screen-capture grant started
	 * through Screen.init, 2 is the overlay grant, and 3 and 4 are the directory rename and
	 * rename-back flows.
	 */
	private final int REQUEST_PERMISSION_MEDIA_PROJECTION = 1;
	private final int REQUEST_PERMISSION_OVERLAY = 2;
	private final int REQUEST_CODE_RENAME_CACHE_DIR = 3;
	private final int REQUEST_CODE_RENAME_CACHE_DIR_BACK = 4;
	/**
	 * Values for Message.what, read by the handler below: one replaces the loading dialog text,
	 * the other updates the download progress bar and its HTML info line.
	 */
	private final int HM_LOADING_MESSAGE = 1;
	private final int HM_PROGRESS_BAR = 2;
	/**
	 * App-specific Downloads folder on the first external files volume; it receives the APK and is
	 * cleared of old .apk files before each download.
	 */
	private File mDownloadsDir;
	private OkHttpDownloader mOkHttpDownloader;
	/**
	 * Shared client for the tank, map and version requests; the mods-sections request builds its
	 * own client instead.
	 */
	final OkHttpClient okHttp = OkHttp.instance().builder().build();
	/**
	 * Mod JSON delivered by the LoadMod callback; it stays null until that callback has fired.
	 */
	private JSONObject mModData;
	/**
	 * Section id to section JSON. Null means not loaded. It becomes an empty map as soon as the
	 * request starts and goes back to null on error, so a later tap retries.
	 */
	private HashMap<Integer, String> mModsSections;
	/**
	 * Kept so onDestroy can cancel the store-page request still in flight.
	 */
	private Call mCallGameVersion;
	private Call mCallLoadModsSections;
	/**
	 * Tree Uri returned by the directory picker or permission screen under the "tree" extra and
	 * passed to every IO call.
	 */
	private Uri tree;
	/**
	 * Kept so the op-change listener can be unregistered, either by itself or in onDestroy.
	 */
	private AppOpsManager.OnOpChangedListener mOverlayPermissionsListener;
	/**
	 * Binder proxy for the service; it is null until connected and is reset to null when a call
	 * hits a dead binder.
	 */
	private IBINTService mIBINTService;
	private ConstraintLayout mPremiumRequired;
	private AppButton mBuyPremiumButton;
	private AppButton mBuyPlatinumKeyButton;
	private AppCompatButton mDownloadModApkButton;
	private AppCompatButton mRenameCacheDirButton;
	private AppCompatButton mInstallModApkButton;
	private AppTextView mInstalledModApkVersion;
	private AppTextView mRequiredModApkVersion;
	private AppTextView mNotInstalledModApk;
	private AppTextView mInstallModApkTips;
	private AppTextView mModNotInstalled;
	private AppButton mScanTestButton;
	private AppButton mOpenModButton;
	private SwitchCompat mServiceToggle;
	private AppCompatSeekBar mPlayerListSize;
	private AppTextView mPlayerListSizeProgressValue;
	private int player_list_size_progress;
	private Dialog mDialog;
	/**
	 * Target file named "<store version>.apk", set only by the version check; the download and
	 * install clicks do nothing while it is null.
	 */
	private File modApk;
	private LoadMod mLoadMod;
	private ContentLoadingProgressBar mDownloadProgressbar;
	private AppTextView mDownloadProgressbarInfo;
	private AppButton mCancelDownloadModApk;
	/**
	 * One loading dialog shared by the switch flow and the open-mod flow; the handler updates its
	 * text.
	 */
	Loading mLoading;
	/**
	 * Tank and map JSON strings kept so they can be handed to the service in the start bundle.
	 */
	String mTanksData;
	String mMapsData;
	private boolean AUTO_SCAN;
	/**
	 * Returned by the list-size bar's touch listener; true consumes touches before the seek bar
	 * sees them, and false lets dragging work.
	 */
	private boolean isSeekable;
	/**
	 * Root content frame: it gets the background image and, on request from the service, a
	 * RateAppView overlay.
	 */
	private ContentFrameLayout content;

	/**
	 * Builds the screen. The saved list size is applied before the seek bar listener is attached,
	 * so restoring it never calls resizePlayerList.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Timber.i("----- onCreate -----");
		Common.fullScreenNoTitle(this);
		
		// The background goes on the system content frame rather than the inflated layout, so the
		// image sits behind the whole layout.
		content = findViewById(android.R.id.content);
		content.setBackgroundResource(R.drawable.bg_image);
		setContentView(R.layout.blitz_overlay_activity);

		// Index 0 of getExternalFilesDirs is the primary volume; a failed mkdirs is not logged.
		mDownloadsDir = getExternalFilesDirs("Downloads")[0];
		if (!mDownloadsDir.exists()) {
			if (mDownloadsDir.mkdirs()) {
				Timber.i("Create dir: %s", mDownloadsDir.getAbsolutePath());
			}
		}
		mPremiumRequired = findViewById(R.id.premium_required);
		mBuyPremiumButton = findViewById(R.id.buy_premium);
		mBuyPlatinumKeyButton = findViewById(R.id.buy_platinum_key);
		mDownloadModApkButton = findViewById(R.id.download_mod_apk);
		mRenameCacheDirButton = findViewById(R.id.rename_cache_dir);
		mInstallModApkButton = findViewById(R.id.install_mod_apk);
		mInstalledModApkVersion = findViewById(R.id.installed_mod_apk_version);
		mRequiredModApkVersion = findViewById(R.id.required_mod_apk_version);
		mNotInstalledModApk = findViewById(R.id.not_installed_mod_apk);
		mInstallModApkTips = findViewById(R.id.install_mod_apk_tips);
		mScanTestButton = findViewById(R.id.scan_test);
		mServiceToggle = findViewById(R.id.service_toggle);
		mPlayerListSize = findViewById(R.id.player_list_size);
		mPlayerListSizeProgressValue = findViewById(R.id.player_list_size_progress_value);
		mDownloadProgressbar = findViewById(R.id.download_progressbar);
		mDownloadProgressbarInfo = findViewById(R.id.download_progressbar_info);
		mCancelDownloadModApk = findViewById(R.id.cancel_download_mod_apk);
		mModNotInstalled = findViewById(R.id.mod_not_installed);
		mOpenModButton = findViewById(R.id.open_mod);
		
		// The premium notice is shown, and the purchase buttons get a listener, only when the user
		// has neither a platinum key nor premium.
		if (User.instance().getPlatinumKey() == null && !User.instance().isPremium()) {
			mPremiumRequired.setVisibility(View.VISIBLE);
			mBuyPremiumButton.setOnClickListener(this);
			mBuyPlatinumKeyButton.setOnClickListener(this);
		}
		mScanTestButton.setOnClickListener(this);
		mCancelDownloadModApk.setOnClickListener(this);
		mOpenModButton.setOnClickListener(this);

		/* Toggle service */
		mServiceToggle.setChecked(StaticVars.BINT_SERVICE_IS_RUNNING);
		mServiceToggle.setTrackResource(StaticVars.BINT_SERVICE_IS_RUNNING
				? R.drawable.switch_track_on : R.drawable.switch_track_off);
		// Switching on chains two requests: maps are fetched only after tanks succeed, and
		// startService runs only after maps succeed. Switching off unbinds and then stops the
		// service.
		mServiceToggle.setOnCheckedChangeListener((compoundButton, toggle) -> {
			if (toggle) {
				mServiceToggle.setTrackResource(R.drawable.switch_track_on);

				mLoading = new Loading(this);
				mLoading.setText(getString(R.string.loading_get_tanks_data));
				mLoading.show();

				okHttp.newCall(new Request.Builder()
						.url("https://service.example/tanks/tanks.json")
				.build()).enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {

					@Override
					public void ok(JSONObject response) throws Exception {
						// The "data" object is kept as a string for the service bundle, and a
						// GZip-compressed copy is passed to DB under "tanks_data".
						mTanksData = response.getJSONObject("data").toString();
						DB.main().encode("tanks_data", GZip.compress(mTanksData));
						Bundle bundle = new Bundle();
						bundle.putString("message", getString(R.string.loading_get_maps_data));
						// The loading text is changed through the main-looper handler, not
						// directly from this callback.
						Common.sendMessage(handler, HM_LOADING_MESSAGE, bundle);
						okHttp.newCall(new Request.Builder()
								.url("https://service.example/maps/maps.json")
						.build()).enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {

							@Override
							public void ok(JSONObject response) throws Exception {
								// Hides the loading dialog before the permission chain started by
								// startService shows its own dialogs.
								mLoading.hide();
								mMapsData = response.getJSONObject("data").toString();
								DB.main().encode("maps_data", GZip.compress(mMapsData));
								startService();
							}
						}));
					}
				}));
				} else {
					mServiceToggle.setTrackResource(R.drawable.switch_track_off);
					mBINTServiceConnector.unbind(true);
					ServiceTools.stop(this, BINTService.class);
				}
			});
			
			/* Touches on the list size bar are consumed while isSeekable is set */
			mPlayerListSize.setOnTouchListener((v, event) -> isSeekable);
		
			/* Resize list */
			player_list_size_progress = DB.main().getInt("player_list_size", 100);
			mPlayerListSize.setProgress(player_list_size_progress);
			mPlayerListSizeProgressValue.setText(String.valueOf(player_list_size_progress));
			mPlayerListSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				// Holds -1 until a change is recorded while the service runs, so
				// onStopTrackingTouch saves a value only if this drag actually resized the list.
				private int progress = -1;
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Changes update the label and reach the service only while it runs; otherwise
					// the bar moves but nothing is displayed or stored.
					if (StaticVars.BINT_SERVICE_IS_RUNNING) {
						this.progress = progress;
					Timber.d("progress: %d", progress);
					mPlayerListSizeProgressValue.setText(String.valueOf(progress));
					// Goes through the BINTService helper, which does nothing while no proxy is
					// bound.
					BINTService((iBINTService -> iBINTService.resizePlayerList(progress)));
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// While the thumb is held, the service shows a demo player list and hides it again
				// on release, so the new size can be previewed.
				visibility(View.VISIBLE);
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				visibility(View.GONE);
				// Saves only the last value from onProgressChanged, not each step of the drag.
				if (progress != -1) {
					DB.main().encode("player_list_size", progress);
				}
			}
			// When the service is not running, a toast explaining the setting appears once per
			// drag, at touch start.
			private void visibility(int visibility) {
				if (StaticVars.BINT_SERVICE_IS_RUNNING) {
					BINTService((iBINTService -> iBINTService.demoPlayerList(visibility)));
				} else if (visibility == View.VISIBLE) {
					new AppToast(BlitzOverlayActivity.this, getString(R.string.addons_activity_players_stats_list_size_toast));
				}
			}
		});
		
		/* Bind if the service is already running */
		if (StaticVars.BINT_SERVICE_IS_RUNNING) {
			// Reconnects to a service that was started in an earlier session, with no extra
			// arguments.
			mBINTServiceConnector.bind(null);
		}
		
		
		if (!(mDownloadsDir = getExternalFilesDirs("Downloads")[0]).exists()
				&& mDownloadsDir.mkdirs()) {
			Timber.i("Create dir: %s", mDownloadsDir.getAbsolutePath());
		}

		// The LoadMod callback works out the installed state on its own thread and then changes
		// the views on the UI thread. The "not installed" notice and the open button are shown
		// only when ModManager.Check reports not installed.
		mLoadMod = new LoadMod(this, 1L, (modData) -> {
			this.mModData = modData;
			int visibility = new ModManager.Check(new ModModel(modData))
					.installed() ? View.GONE : View.VISIBLE;
			runOnUiThread(() -> {
				mModNotInstalled.setVisibility(visibility);
				mOpenModButton.setVisibility(visibility);
			});
		});
	}

	/**
	 * Dispatches every button that was given this activity as its listener; some buttons get it
	 * only after the version check enables them.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buy_premium: {
				startActivity(new Intent(this, ShopActivity.class));
				break;
			}
			case R.id.buy_platinum_key: {
				startActivity(new Intent(this, PlatinumKeyActivity.class));
				break;
			}
			case R.id.download_mod_apk: {
				// Ignored until the version check has chosen a target file.
				if (modApk == null) return;
				mDownloadProgressbar.setVisibility(View.VISIBLE);
				mDownloadProgressbarInfo.setVisibility(View.VISIBLE);
				mCancelDownloadModApk.setText(getString(R.string.cancel));
				mCancelDownloadModApk.setVisibility(View.VISIBLE);
				mDownloadModApkButton.setVisibility(View.GONE);

				// Delete old apk's
				File[] apks = mDownloadsDir.listFiles((file-> IO.getFileExtension(file).equalsIgnoreCase("apk")));
				if (apks != null) {
					for (File file: apks) {
						if (file.delete()) Timber.i("Deleted old game apk: %s", file.getName());
					}
				}

				// The remote name matches the local one, so a store version "X" downloads "X.apk"
				// into a file also named "X.apk".
				mOkHttpDownloader = new OkHttpDownloader(
						"https://service.example/wotb/" + modApk.getName(),
						modApk, new OkHttpDownloader.Listener() {

					@Override
					public void progress(long totalLength, long downloadedBytes, int progress, double downloadedBytesPerSecond,
										 long etaInMilliSeconds) {
						Timber.d("Downloader progress: progress=%d, etaInMilliSeconds=%s, downloadedBytesPerSecond=%s",
								progress, etaInMilliSeconds, (downloadedBytes / 1000));
						// Bytes become kilobytes by dividing by 1000; for example, 2,500,000
						// downloaded bytes show as 2500.
						_progress(progress, etaInMilliSeconds,
								(long)(downloadedBytesPerSecond / 1000), (downloadedBytes / 1000), (totalLength / 1000));
					}

					@Override
					public void done() {
						// When the download finishes, the cancel button is relabelled Delete (its
						// click handler also removes the file) and the install button is enabled.
						runOnUiThread(() -> {
							mCancelDownloadModApk.setText(getString(R.string.delete));
							mInstallModApkButton.setAlpha(1f);
							mInstallModApkButton.setBackgroundResource(R.drawable.bg_button_green);
							mInstallModApkButton.setOnClickListener(BlitzOverlayActivity.this);
						});
					}

					private void _progress(int progress, long eta, long downloadedBytesPerSecond,
										   long downloadedBytes, long totalLength) {
						// "%%" prints a literal percent sign. An eta of -1 shows as "--",
						// otherwise as whole seconds, so 45,000 ms shows as 45.
						progressBar(progress, String.format("<b><font color='#F4C153'>%s</font>" +
										"</b><small><font color='#CECECE'>%%</font></small> " +
										"<b><font color='#F4C153'>%s</font></b>" +
										" <small><font color='#CECECE'>sec</font></small> " +
										"<b><font color='#F4C153'>%s</font></b>" +
										" <small><font color='#CECECE'>kb/sec</font></small> " +
										"<b><font color='#F4C153'>%s</font></b>" +
										" / " +
										"<b><font color='#F4C153'>%s</font></b>",
						progress, ((eta == -1) ? "--" : (eta / 1000)), downloadedBytesPerSecond,
						downloadedBytes, totalLength));
					}

					// Progress is sent through the main-looper handler so the bar and text are
					// only touched on the UI thread.
					private void progressBar(int progress, String info) {
						Bundle data = new Bundle();
						data.putInt("progress", progress);
						data.putString("info", info);
						Common.sendMessage(handler, HM_PROGRESS_BAR, data);
					}
				});
				break;
			}
			case R.id.cancel_download_mod_apk: {
				// Handles both cancel and delete: it stops any transfer, removes the file and
				// restores the download button.
				mOkHttpDownloader.cancel();
				modApk.delete();
				mDownloadProgressbar.setVisibility(View.GONE);
				mDownloadProgressbarInfo.setVisibility(View.GONE);
				mCancelDownloadModApk.setVisibility(View.GONE);
				mDownloadModApkButton.setVisibility(View.VISIBLE);
				break;
			}
			case R.id.rename_cache_dir: {
				// If a backup directory exists, this click restores it; otherwise the user picks
				// the game directory to back up.
				if (getGameCacheDir(true).exists()) {
					renameBackGameCacheDir();
				} else {
					startActivityForResult(new Intent(BlitzOverlayActivity.this,
							GetExternalFilesDirActivity.class), REQUEST_CODE_RENAME_CACHE_DIR);
				}
				break;
			}
			case R.id.install_mod_apk: {
				if (modApk == null) return;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// From Android N onward the file is shared through FileProvider with the package
				// name as authority; the read-grant flag lets the installer open it.
				intent.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
						? FileProvider.getUriForFile(this, getPackageName(), modApk) : Uri.fromFile(modApk), "application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(intent);
				break;
			}
			case R.id.scan_test: {
				startActivity(new Intent(this, ScanTestActivity.class));
				break;
			}
			case R.id.open_mod: {
				// Sections are loaded once; later taps reuse the map and go straight to openMod.
				if (mModsSections == null) {
					mModsSections = new HashMap<>();

					mLoading = new Loading(this);
					mLoading.setText(getString(R.string.loading_default));
					mLoading.show();

					mCallLoadModsSections = OkHttp.instance().builder().build().newCall(new Request.Builder()
							.url(new HttpUrl.Builder()
									.scheme("https")
									.host("service.example")
									.addPathSegments("api/v3/mods/sections")
									.addQueryParameter("game", Game.WOTB.name().toLowerCase())
									.build()
							).build());
					mCallLoadModsSections.enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {
						@Override
						public void ok(JSONArray response) throws Exception {
							mCallLoadModsSections = null;

							mLoading.hide();

							for (int i = 0; i < response.length(); i++) {
								ModsSection section = new ModsSection(response.getJSONObject(i).toString());
								// Maps each section id to its data JSON string; a repeated id
								// keeps the last entry.
								mModsSections.put(section.getId(), section.getData().toString());
							}

							openMod(mModData);
						}

						@Override
						public void error(Call call, IOException e) {
							mCallLoadModsSections = null;

							mLoading.hide();
							// Resetting to null makes the next tap fetch again instead of opening
							// with an empty map.
							mModsSections = null;
						}
					}));
					// The early return means openMod runs only from the success callback on this
					// first tap.
					return;
				}
				openMod(mModData);
				break;
			}
		}
	}

	/**
	 * The sections HashMap travels as a Serializable extra and the mod data as a JSON string.
	 */
	private void openMod(JSONObject data) {
		startActivity(new Intent(this, ModActivity.class)
				.putExtra("sections", mModsSections)
				.putExtra("data", data.toString()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recomputed on every resume, which also runs after onActivityResult, so the button always
		// matches whether a backup directory exists.
		final boolean GAME_CACHE_DIR_HAS_BACKED_UP = getGameCacheDir(true).exists();
		mRenameCacheDirButton.setBackgroundResource(GAME_CACHE_DIR_HAS_BACKED_UP
				? R.drawable.bg_button_red : R.drawable.bg_button_blue);
		mRenameCacheDirButton.setText(getString(GAME_CACHE_DIR_HAS_BACKED_UP
				? R.string.blitz_overlay_activity_rename_cache_dir_back
				: R.string.blitz_overlay_activity_rename_cache_dir));
		// Re-queries the store on every resume, so modApk and the button states follow the latest
		// version.
		checkGameVersion();
	}

	private void checkGameVersion() {
		String url = new HttpUrl.Builder()
				.scheme("https")
				.host("play.google.com")
				.addPathSegments("store/apps/details")
				.addQueryParameter("id", "net.wargaming.wot.blitz")
				.addQueryParameter("hl", "en")
				.build().toString();
		// Sends a fixed desktop-browser User-Agent with the store-page request.
		okhttp3.Request request = new okhttp3.Request.Builder()
				.addHeader("User-Agent", "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
				.url(url).build();
		mCallGameVersion = okHttp.newCall(request);
		mCallGameVersion.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Two regex passes: the first captures the block after the "Current Version"
				// label, and the second pulls the text between htlgb"> and the next "</s". Either
				// miss is logged and stops the check, leaving the buttons unchanged.
				String versionString = version("<div[^>]*?>Current\\sVersion</div><span[^>]*?>(.*?)><div[^>]*?>(.*?)><span[^>]*?>(.*?)</span>",
						Objects.requireNonNull(response.body()).string());

				if (versionString == null) {
					Timber.e("versionString == null");
					return;
				}

				String version = version("htlgb\">([^<]*)</s", versionString);

				if (version == null) {
					Timber.w("version == null");
					return;
				}

				modApk = new File(mDownloadsDir, version + ".apk");

				// A null package info is treated as the game not being installed.
				PackageInfo installedGamePackageInfo = App.getInstance().getPackageInfo("net.wargaming.wot.blitz");

				// Game not installed
				if (installedGamePackageInfo == null) {
					// Game absent: the installed version shows "---", download is enabled, and
					// renaming is disabled by half alpha and no listener.
					runOnUiThread(() -> {
						mInstalledModApkVersion.setText("---");
						mRequiredModApkVersion.setText(version);
						mDownloadModApkButton.setAlpha(1f);
						mDownloadModApkButton.setOnClickListener(BlitzOverlayActivity.this);
						mRenameCacheDirButton.setAlpha(0.5f);
						mRenameCacheDirButton.setOnClickListener(null);
					});
					return;
				}

				// Game installed
				Timber.i("Game version: GP=%s, Installed=%s", version, installedGamePackageInfo.versionName);

				runOnUiThread(()->mRequiredModApkVersion.setText(version));
				// A stream for Data/Fonts/BINT.ttf opening in the game's assets marks the
				// installed build as the modified one. FileNotFoundException marks the stock game.
				// try-with-resources closes the stream.
				try (InputStream is = Objects.requireNonNull(App.getInstance().getPackageContext("net.wargaming.wot.blitz")).getAssets().open("Data/Fonts/BINT.ttf")) {
					Timber.i("Mod apk installed");
					runOnUiThread(()->mInstalledModApkVersion.setText(installedGamePackageInfo.versionName));
					// When Common.compareVersions(store, installed) returns 1, download is offered
					// again; any other result disables download and install and enables renaming.
					if (Common.compareVersions(version, installedGamePackageInfo.versionName) == 1) {
						Timber.i("Download new version mod-apk");
						runOnUiThread(() -> {
							mDownloadModApkButton.setAlpha(1f);
							mDownloadModApkButton.setOnClickListener(BlitzOverlayActivity.this);
						});
					} else {
						Timber.i("Installed game is mod!");
						runOnUiThread(() -> {
							mNotInstalledModApk.setVisibility(View.GONE);
							mDownloadModApkButton.setAlpha(0.5f);
							mDownloadModApkButton.setOnClickListener(null);
							mInstallModApkButton.setAlpha(0.5f);
							mInstallModApkButton.setOnClickListener(null);
							mRenameCacheDirButton.setAlpha(1f);
							mRenameCacheDirButton.setOnClickListener(BlitzOverlayActivity.this);
						});
					}
				} catch (IOException e) {
					// Only a missing marker asset changes the UI; any other IOException leaves the
					// buttons as they are.
					if (e instanceof FileNotFoundException) {
						Timber.i("Installed game not mod > Download mod-apk");
						runOnUiThread(() -> {
							mInstalledModApkVersion.setText("---");
							mNotInstalledModApk.setVisibility(View.VISIBLE);
							mDownloadModApkButton.setAlpha(1f);
							mDownloadModApkButton.setOnClickListener(BlitzOverlayActivity.this);
							mInstallModApkButton.setAlpha(1f);
							mInstallModApkButton.setOnClickListener(BlitzOverlayActivity.this);
							mRenameCacheDirButton.setAlpha(1f);
							mRenameCacheDirButton.setOnClickListener(BlitzOverlayActivity.this);
						});
					}
				}
			}
			// Returns capture group 1 of the first match, or null when the pattern never matches.
			private String version(String regex, String string) {
				Matcher matcher = Pattern.compile(regex).matcher(string);
				if (matcher.find()) return matcher.group(1);
				return null;
			}
		});
	}

	/**
	 * Builds "<primary storage>/Android/data/<game package>" with "-BACKUP" appended when backup
	 * is true. It falls back to the same path under IO.PATH_EXTERNAL_STORAGE only when the primary
	 * one does not exist and that root is non-null.
	 */
	private File getGameCacheDir(boolean backup) {
		String BACKUP_STRING = backup ? "-BACKUP" : "";
		File externalCacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/" + "net.wargaming.wot.blitz" + BACKUP_STRING);
		return (externalCacheDir.exists() || IO.PATH_EXTERNAL_STORAGE == null) ? externalCacheDir
				: new File(IO.PATH_EXTERNAL_STORAGE + "/Android/data/" + "net.wargaming.wot.blitz"
				+ BACKUP_STRING);
	}

	/**
	 * Chooses which storage root PermissionActivity is asked to open, depending on where the
	 * backup lives. If neither root matches or the backup is gone, nothing is started.
	 */
	private void renameBackGameCacheDir() {
		final File GAME_DIR = getGameCacheDir(true);
		if (GAME_DIR.getAbsolutePath().startsWith(Environment
				.getExternalStorageDirectory().getAbsolutePath()) && GAME_DIR.exists()) {
			startActivityForResult(new Intent(BlitzOverlayActivity.this,
					PermissionActivity.class)
					.putExtra("path", IO.PATH_INTERNAL_STORAGE), REQUEST_CODE_RENAME_CACHE_DIR_BACK);
		} else if (IO.PATH_EXTERNAL_STORAGE != null && GAME_DIR.getAbsolutePath()
				.startsWith(IO.PATH_EXTERNAL_STORAGE)) {
			startActivityForResult(new Intent(BlitzOverlayActivity.this,
					PermissionActivity.class)
					.putExtra("path", IO.PATH_EXTERNAL_STORAGE), REQUEST_CODE_RENAME_CACHE_DIR_BACK);
		}
	}

	/**
	 * Bound to the main looper so callbacks from other threads can update views; onDestroy clears
	 * anything still queued.
	 */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message message) {
			switch (message.what) {
				case HM_LOADING_MESSAGE: {
					// The loading dialog may already be gone by the time the message arrives.
					if (mLoading != null) {
						mLoading.setText(message.getData().getString("message"));
					}
					break;
				}
				case HM_PROGRESS_BAR: {
					mDownloadProgressbar.setProgress(message.getData().getInt("progress"));
					final String info = message.getData().getString("info");
					if (info != null) mDownloadProgressbarInfo.setText(Converter.fromHtml(info));
					break;
				}
				default: super.handleMessage(message);
			}
		}
	};

	/**
	 * On Marshmallow and later, the overlay permission is requested first; the screen-capture
	 * request follows only once it is granted.
	 */
	final void startService() {
		if (StaticVars.SDK_IS_MARSHMALLOW_AND_HIGHER && !Common.canDrawOverlays(this)) {
			dialogOverlayPermissions();
		} else {
			requestScreenPermissionAndStartService();
		}
	}

	/**
	 * Starts the screen-capture request with request code 1, which onActivityResult turns into the
	 * service start.
	 */
	private void requestScreenPermissionAndStartService() {
		Bundle bundle = new Bundle();
		bundle.putInt("test", 1);
		Screen.getInstance().init(this, REQUEST_PERMISSION_MEDIA_PROJECTION, bundle);
	}

	public void dialogOverlayPermissions() {
		mDialog = new Dialog(this);
		mDialog
				.canceledOnTouchOutside(true)
				.title(getString(R.string.dialog_overlay_permission_title))
				.message(getString(R.string.dialog_overlay_permission_message))
				.negative(getString(R.string.cancel), dialog -> {
					dialog.hide();
					mDialog = null;
				})
				.positive(getString(R.string.grant), dialog -> {
					dialog.hide();
					mDialog = null;
					// The op-change listener unregisters itself on its first call. Only a change
					// to this package's SYSTEM_ALERT_WINDOW op brings this activity back to the
					// front and requests screen capture 500 ms later.
					Common.grantOverlayPermissions(this, REQUEST_PERMISSION_OVERLAY, (mOverlayPermissionsListener = (op, packageName) -> {
						App.getInstance().APP_OPS_MANAGER.stopWatchingMode(mOverlayPermissionsListener);
						if (getPackageName().equals(packageName)
								&& AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW.equals(op)) {
							startActivity(new Intent(this, BlitzOverlayActivity.class)
									.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
							handler.postDelayed(this::requestScreenPermissionAndStartService, 500L);
						}
					}));
				})
				.show();
	}

	@Override
	public boolean onLongClick(View v) {
		v.getId();
		return false;
	}

	private interface BINTServiceAction {
		void action(IBINTService iBINTService) throws Exception;
	}

	/**
	 * Runs one call on the bound proxy. A DeadObjectException or NullPointerException clears the
	 * proxy, so later calls do nothing; any other exception is only logged.
	 */
	private void BINTService(BINTServiceAction action) {
		if (mIBINTService == null)
			return;
		try {
			action.action(mIBINTService);
		} catch (Exception e) {
			if (e instanceof DeadObjectException
					|| e instanceof NullPointerException) {
				mIBINTService = null;
			} else {
				Timber.e(e);
			}
		}
	}

	/**
	 * On connect, copies isRunning into the shared flag and registers a callback that keeps the
	 * flag in sync with the service's start and destroy.
	 */
	private final ServiceConnector mBINTServiceConnector = new ServiceConnector(
			BINTService.class, new ServiceConnector.Listener() {
		@Override
		public void connected(IBinder service, Object... args) {
			mIBINTService = IBINTService.Stub.asInterface(service);
			try {
				StaticVars.BINT_SERVICE_IS_RUNNING = mIBINTService.isRunning();
				mIBINTService.setCallback(new IBINTServiceCallback.Stub() {
					@Override
					public void onStartCommand() {
						StaticVars.BINT_SERVICE_IS_RUNNING = true;
					}

					@Override
					public void systemInfo() {
						// Not used
					}

					@Override
					public void rateApp() {
						if (!DB.main().getBoolean("rate_app_dont_show_again", false)) {
							// Binder callbacks arrive off the main thread, so the rating view is
							// added through the handler; it is skipped once
							// "rate_app_dont_show_again" is stored.
							handler.post(() -> content.addView(new RateAppView(
									BlitzOverlayActivity.this)));
						}
					}

					@Override
					public void onDestroy() {
						StaticVars.BINT_SERVICE_IS_RUNNING = false;
					}
				});
			} catch (Exception e) {
				if (e instanceof DeadObjectException) {
					mIBINTService = null;
				} else {
					Timber.e(e);
				}
			}
		}

		@Override
		public void disconnected() {

		}
	});

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_CODE_RENAME_CACHE_DIR_BACK: {
				Timber.i("REQUEST_CODE_RENAME_CACHE_DIR_BACK");
				if (resultCode != Activity.RESULT_OK) {
					Timber.w("resultCode[%d] != Activity.RESULT_OK[%d]", resultCode, Activity.RESULT_OK);
					break;
				}
				// The tree comes from PermissionActivity; a null result intent throws here.
				tree = Objects.requireNonNull(data).getParcelableExtra("tree");
				// If the game has recreated a plain directory, it is handed to IO.delete first,
				// and the backup is then renamed back to the package name.
				final File GAME_DIR = getGameCacheDir(false);
				if (GAME_DIR.exists()) {
					IO.delete(this, tree, GAME_DIR, true, new IO.DeleteListener() {
						@Override
						public void progress(File file, int total, int dirs, int files, int index) {
							Timber.i("Delete file: %s\nTotal=%d, Dirs=%d, Files=%d", file.getAbsolutePath(), total, dirs, files);
						}

						@Override
						public void error(IO.Error error) {

						}

						@Override
						public void warning(IO.Warning warning) {

						}
					});
				}
				IO.rename(this, tree, getGameCacheDir(true), "net.wargaming.wot.blitz");
				// Only the text is reset here; the following onResume recomputes the colour from
				// the file system.
				mRenameCacheDirButton.setText(getString(R.string.blitz_overlay_activity_rename_cache_dir));
				break;
			}
			case REQUEST_CODE_RENAME_CACHE_DIR: {
				if (data == null) break;
				if (resultCode == Activity.RESULT_OK) {
					GetExternalFilesDirActivity.Status status = (GetExternalFilesDirActivity.Status) Objects.requireNonNull(data.getSerializableExtra("status"));
					switch (status) {
						case OK: {
							final File dir = Objects.requireNonNull((File)data.getSerializableExtra("dir"));
							tree = data.getParcelableExtra("tree");
							Timber.i("Game files found in: %s", dir.getAbsolutePath());
							// The chosen dir sits two levels below the game's directory, so
							// "<root>/<pkg>/a/b" gives "<root>/<pkg>", renamed to "<pkg>-BACKUP",
							// the name getGameCacheDir(true) looks for.
							final File cacheDir = Objects.requireNonNull(Objects.requireNonNull(dir.getParentFile()).getParentFile());
							IO.rename(this, tree, cacheDir, cacheDir.getName() + "-BACKUP");
							mRenameCacheDirButton.setBackgroundResource(R.drawable.bg_button_red);
							mRenameCacheDirButton.setText(getString(R.string.blitz_overlay_activity_rename_cache_dir_back));
							break;
						}
						case GAME_NOT_INSTALLED: {
							Timber.w("Game NOT INSTALLED!");
							break;
						}
						case NOT_FOUND: {
							Timber.w("Game files dir NOT FOUND!");
							break;
						}
					}
					break;
				}
				Timber.w("resultCode[%d] != Activity.RESULT_OK[%d]", resultCode, Activity.RESULT_OK);
				break;
			}
			case REQUEST_PERMISSION_MEDIA_PROJECTION: {
				if (resultCode != RESULT_OK) {
					Timber.i("resultCode: %d", resultCode);
					break;
				}
				if (data == null) {
					Timber.i("permission == null");
					break;
				}
				Singleton.instance.setNickname("JHVDAYVYAVCXYVB");
				// Binds before starting. The start bundle carries the capture grant intent as
				// "permission", together with the user, the tank and map JSON, and the auto-scan
				// flag.
				mBINTServiceConnector.bind(null);
				Bundle bundle = new Bundle();
				bundle.putParcelable("user", User.instance());
				bundle.putParcelable("permission", data);
				bundle.putString("tanks_data", mTanksData);
				bundle.putString("maps_data", mMapsData);
				bundle.putBoolean("auto_scan", AUTO_SCAN);
				ServiceTools.start(this, BINTService.class, bundle, true);
				break;
			}
			// The overlay result is ignored here; the op-change listener continues the flow
			// instead.
			case REQUEST_PERMISSION_OVERLAY: {
				break;
			}
			default: super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		// Drops queued handler work, including the delayed screen-capture request. It then
		// unbinds, stops watching the app op, and cancels the download and version call so their
		// callbacks stop reaching this activity.
		handler.removeCallbacksAndMessages(null);
		mBINTServiceConnector.unbind(false);
		if (mLoading != null) {
			mLoading.hide();
			mLoading = null;
		}
		if (mDialog != null) {
			mDialog.hide();
			mDialog = null;
		}
		if (mOverlayPermissionsListener != null) {
			App.getInstance().APP_OPS_MANAGER.stopWatchingMode(mOverlayPermissionsListener);
		}
		if (mOkHttpDownloader != null) {
			mOkHttpDownloader.cancel();
			mOkHttpDownloader = null;
		}
		if (mCallGameVersion != null) {
			mCallGameVersion.cancel();
			mCallGameVersion = null;
		}
		super.onDestroy();
	}
}
