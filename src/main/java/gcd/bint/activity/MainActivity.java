/*
 * Runs the app's start screen. It first reads the Play Store page to check for a newer listed
 * version, and if one is found it asks the user to update. Otherwise it resumes a stored session
 * by loading the user's profile, or goes to login when no session is stored. After the profile,
 * and any stored platinum key, are accepted, initUI inflates the layout. It then fires three
 * independent requests and binds a socket service that reports online player counts. Network
 * callbacks reach the UI either through runOnUiThread or as Bundles posted to the main-looper
 * handler under the HM_ codes. The Call fields keep requests so onDestroy can cancel any that are
 * still set.
 */
package gcd.bint.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.ContentFrameLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;

import gcd.bint.App;
import gcd.bint.R;
import gcd.bint.StaticVars;
import gcd.bint.model.ChatMessage;
import gcd.bint.model.Game;
import gcd.bint.model.ModsLogModel;
import gcd.bint.model.ModsSection;
import gcd.bint.model.User;
import gcd.bint.service.ISocketService;
import gcd.bint.service.ISocketServiceCallback;
import gcd.bint.service.SocketService;
import gcd.bint.util.Common;
import gcd.bint.util.Converter;
import gcd.bint.util.DB;
import gcd.bint.util.OkHttp;
import gcd.bint.util.OkHttpResponse;
import gcd.bint.util.ServiceConnector;
import gcd.bint.util.ServiceTools;
import gcd.bint.util.io.GZip;
import gcd.bint.view.Dialog;
import gcd.bint.view.Loading;
import gcd.bint.view.adapter.ModsLogAdapter;
import gcd.bint.widget.AppButton;
import gcd.bint.widget.AppTextView;
import gcd.bint.widget.AppToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MainActivity extends AppActivity implements View.OnClickListener, View.OnLongClickListener {

	private final int REQUEST_CODE_READ_WRITE_PERMISSION = 1;

	// Messages to the Handler
	private final int HM_LOADING_MESSAGE = 1;
	/**
	 * Each HM_ code selects one case in handler. HM_ONLINE_USERS is posted by the socket
	 * "online-users" listener, and the two mods codes are posted by loadModsLog and loadModsStats.
	 */
	private final int HM_ONLINE_USERS = 2;
	private final int HM_SET_MODS_LOG = 3;
	private final int HM_SET_MODS_STATS = 4;

	// Okhttp
	private final OkHttpClient okHttp = OkHttp.instance().builder().build();
	/**
	 * Holds a pending request for onDestroy to cancel. The version, user data and mods sections
	 * callbacks set their own field back to null when they finish; the other three keep their
	 * reference.
	 */
	private Call mCallCheckAppVersion;
	private Call mCallLoadUserData;
	private Call mCallLoadModsSections;
	private Call mCallLoadModsLog;
	private Call mCallLoadModsStats;
	private Call mCallLoadAppStats;

	/**
	 * The window's content frame. It gets the background in onCreate, while only the loading
	 * overlay is shown, and initUI later inflates the layout into it.
	 */
	private ContentFrameLayout content;

	// Views
	private Loading mLoading;
	/**
	 * The update prompt from checkAppVersion; onBackPressed hides it while it is shown and
	 * cancelable on back.
	 */
	private Dialog mDialog;

	// Ad-block views
	private FrameLayout mAdBlock;

	// Views
	private AppButton mPlatinumKeyButton;
	/**
	 * These views stay null until initUI binds them, so handler cases and runOnUiThread blocks
	 * that touch them work only because their data comes from requests and a service that initUI
	 * itself starts.
	 */
	private AppTextView mOnlinePlayersRu, mOnlinePlayersEu, mOnlinePlayersNa, mOnlinePlayersAsia;
	private ProgressBar mOnlineRuLoading, mOnlineEuLoading, mOnlineNaLoading, mOnlineAsiaLoading;
	private AppTextView mAppStats;
	private ConstraintLayout mAccountButton, mChatsButton, mShopButton;
	private RecyclerView mModsLogList;
	private AppTextView mTotalMods, mTotalViews, mTotalInstalls;
	private ConstraintLayout mModsButton, mBlitzOverlayButton, mVideoRecord, mTanksButton, mToolsButton;

	// Adapters
	private ModsLogAdapter mModsLogAdapter;

	// Other
	private HashMap<Integer, String> mods_sections;
	/**
	 * Time in milliseconds when back last showed the exit toast; it stays 0 until then, so the
	 * first press never exits.
	 */
	private long BACK_PRESSED;

	/**
	 * Sets no layout here; the version and session checks run first behind a loading overlay, and
	 * initUI sets the layout only once user data has loaded.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Timber.i("----- onCreate -----");

		// Set Full Screen mode. No title
		Common.fullScreenNoTitle(this);

		// Set background
		content = findViewById(android.R.id.content);
		content.setBackgroundResource(R.drawable.bg_image);

		// Init ads
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		// Ads are initialised before initUI may place a banner into mAdBlock.
		MobileAds.setAppMuted(true);

		// Check app version
		checkAppVersion();
	}

	/**
	 * Creates the loading overlay that later steps update and hide. It then requests the store
	 * details page for this package in English with a desktop User-Agent, and html() reads the
	 * listed version out of the returned markup.
	 */
	private void checkAppVersion() {
		mLoading = new Loading(this);
		mLoading.setText(getString(R.string.loading_check_app_version));
		mLoading.show();

		// Request
		mCallCheckAppVersion = okHttp.newCall(new Request.Builder()
			.addHeader("User-Agent", "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
			.url(new HttpUrl.Builder()
				.scheme("https")
				.host("play.google.com")
				.addPathSegments("store/apps/details")
				.addQueryParameter("id", getPackageName())
				.addQueryParameter("hl", "en")
				.build())
			.build());
		mCallCheckAppVersion.enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {
			@Override
			public void html(String html) throws Exception {
				mCallCheckAppVersion = null;

				// Get app version
				String versionString = version("<div[^>]*?>Current\\sVersion</div><span[^>]*?>(.*?)><div[^>]*?>(.*?)><span[^>]*?>(.*?)</span>", html);
				// A page without a readable version is taken as one of the current version, so
				// startup goes on to the session check.
				if (versionString == null) {
					Timber.e("versionString == null");
					versionString = "";
				}
				// The second pattern takes group 1 from the first run of non-'<' characters after
				// the htlgb"> marker that is followed by "</s". For example, htlgb">2.1.0</span>
				// yields "2.1.0".
				String version = version("htlgb\">([^<]*)</s", versionString);
				if (version == null) {
					Timber.e("version == null");
					// Falling back to the installed versionName makes both sides equal, so the
					// comparison below cannot report an update.
					version = App.getInstance().INFO.versionName;
				}

				// Check app version
				String versionCurrent = App.getInstance().INFO.versionName.replace("-", ".");
				String versionGoogle = version.replace("-", ".");
				Timber.i("App version: GooglePlay[%s] > Current[%s]", versionGoogle, versionCurrent);
				// A result of 1 is taken as the store version being newer. The overlay is hidden
				// and the flow stops at the dialog, with no session check.
				if (Common.compareVersions(versionGoogle, versionCurrent, 4) == 1) {
					mLoading.hide();

					// Show message
					mDialog = new Dialog(MainActivity.this)
						.canceledOnTouchOutside(false)
						.title(getString(R.string.dialog_update_app_title))
						.message(String.format(getString(R.string.dialog_update_app_message), version))
						.negative(getString(R.string.exit), dialog -> finish())
						.positive(getString(R.string.yes), dialog -> {
							Common.launchGooglePlay(MainActivity.this, getPackageName());
							finish();
						});
					mDialog.show();
				} else {
					Timber.i("App version is valid!");

					// Check session id
					if (DB.user().containsKey("session_id")) {
						String sessionId = DB.user().getString("session_id", null);
						if (sessionId == null) {
							DB.user().clearAll();
							startActivity(LoginActivity.class);
							finish();
						} else {
							DB.user().encode("session_id", sessionId);
							User.instance().setSessionId(sessionId);
							loadUserData(false);
						}
					} else {
						startActivity(LoginActivity.class);
						finish();
					}
				}
			}

			@Override
			public void error(Call call, IOException e) {
				// A failed page fetch only hides the overlay and logs; no session check or login
				// follows, so the screen stays without a layout.
				mCallCheckAppVersion = null;
				mLoading.hide();
				Timber.e(e);
			}

			// Returns group 1 of the first match, or null when the pattern does not occur; html()
			// relies on that null for its fallbacks.
			private String version(String regex, String html) {
				String match = null;
				Matcher matcher = Pattern.compile(regex).matcher(html);
				if (matcher.find()) {
					match = matcher.group(1);
				}
				return match;
			}
		}));
	}

	/**
	 * Shows the user's profile before the main UI. The loading text is changed through handler, so
	 * it is updated on the main thread. withApiData is true only when no api_data is cached, e.g.
	 * on a first login, so the server sends the larger apiData block only then. The update flag is
	 * passed through unchanged as a query parameter.
	 */
	private void loadUserData(boolean update) {
		// Loading data
		Bundle loadingMessageBundle = new Bundle();
		loadingMessageBundle.putString("message", getString(R.string.loading_user_data));
		Common.sendMessage(handler, HM_LOADING_MESSAGE, loadingMessageBundle);

		// Url builder
		HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
			.scheme("https")
			.host("app.example")
			.addPathSegments("api/v3/user/data")
			.addQueryParameter("game", Game.WOTB.name().toLowerCase())
			.addQueryParameter("update", String.valueOf(update))
			.addQueryParameter("withApiData", String.valueOf(!DB.user().containsKey("api_data")));

		// Request
		mCallLoadUserData = okHttp.newCall(new Request.Builder()
			.addHeader("Session-Id", User.instance().getSessionId())
			.url(urlBuilder.build())
			.build());
		mCallLoadUserData.enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {
			@Override
			public void ok(JSONObject response) throws Exception {
				mCallLoadUserData = null;
				mLoading.hide();
				String status = response.getString("status");
				switch (status) {
					case "ok":
						Timber.i("Success load user data");
						JSONObject data = response.getJSONObject("data");
						JSONObject apiData = data.optJSONObject("apiData");
						// When the server omits apiData, the cached gzip bytes are decompressed
						// instead. When it sends apiData, the block is compressed into storage for
						// the next launch, where withApiData will be false.
						if (apiData == null) {
							apiData = new JSONObject(GZip.decompress(DB.user().decodeBytes("api_data")));
						} else {
							DB.user().encode("api_data", GZip.compress(apiData.toString()));
						}
						// A missing or wrong-typed field in data throws JSONException. That
						// removes session_id and api_data, so the next launch goes to login, and
						// initUI is not called.
						try {
							JSONArray rolesJSON = data.getJSONArray("roles");
							String[] roles = new String[rolesJSON.length()];
							for (int i = 0; i < rolesJSON.length(); i++) {
								roles[i] = rolesJSON.getString(i);
							}

							// Set user data
							User.instance().setRegion(data.getString("region"));
							User.instance().setRoles(roles);
							User.instance().setAccountId(data.getInt("accountId"));
							User.instance().setNickName(data.getString("nickname"));
							// The platinum key comes from local storage, not from the server
							// response.
							User.instance().setPlatinumKey(DB.user().getString("platinum_key", null));
							User.instance().setPremium(data.getLong("premium"));
							User.instance().setLastUpdated(data.getLong("lastUpdated"));

							// Is user in clan?
							if (apiData.has("clans") && apiData.optJSONObject("clans") != null && apiData.getJSONObject("clans").optJSONObject("accountinfo") != null && !apiData.getJSONObject("clans").getJSONObject("accountinfo").isNull("clan")) {
								JSONObject clanData = apiData.getJSONObject("clans").getJSONObject("accountinfo").getJSONObject("clan");
								User.instance().setClan(clanData.getString("tag"), clanData.getString("name"));
							}

							// Check platinum key
							if (User.instance().getPlatinumKey() == null) {
								runOnUiThread(() -> initUI());
							} else {
								okHttp.newCall(new Request.Builder()
									.url(new HttpUrl.Builder()
										.scheme("https")
										.host("app.example")
										.addPathSegments("api/v3/app/checkPlatinumKey")
										.build())
									.post(new FormBody.Builder()
										.add("platinumKey", User.instance().getPlatinumKey())
										.build())
									.build())
									.enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {
										@Override
										public void ok(JSONObject response) throws Exception {
											// optInt yields 0 when status is missing as well, so
											// both a missing status and a 0 drop the key from
											// memory and storage before the UI is built.
											if (response.optInt("status") == 0) {
												User.instance().setPlatinumKey(null);
												DB.user().remove("platinum_key");
											}
											runOnUiThread(() -> initUI());
										}

										@Override
										public void error(Call call, IOException e) {
											Timber.e(e);
										}
									})
										.responseLog()
									);
							}
						} catch (JSONException e) {
							DB.user().remove("session_id");
							DB.user().remove("api_data");
							Timber.e(e);
						}
						break;

					// An "error" status removes the session and the cached API data, then lets
					// serverError decide on logout from the message. Any other status only hides
					// the overlay.
					case "error":
						Timber.i("Error load user data");
						DB.user().remove("session_id");
						DB.user().remove("api_data");
						serverError(response);
						break;
				}
			}

			@Override
			public void error(Call call, IOException e) {
				mCallLoadUserData = null;
				// The overlay is checked for null here, unlike in ok().
				if (mLoading != null) {
					mLoading.hide();
				}
				Timber.e(e);
			}
		})
		.responseLog()
		);
	}

	/**
	 * Must run on the main thread; both callers reach it through runOnUiThread. It replaces the
	 * loading-only screen with the main layout, binds every view and listener, and only then
	 * starts the requests and the service whose results write into those views.
	 */
	private void initUI() {
		setContentView(R.layout.main_activity);

		// Init views
		mAdBlock = findViewById(R.id.adBlock);
		mPlatinumKeyButton = findViewById(R.id.platinum_key_button);
		mOnlinePlayersRu = findViewById(R.id.online_players_ru);
		mOnlinePlayersEu = findViewById(R.id.online_players_eu);
		mOnlinePlayersNa = findViewById(R.id.online_players_na);
		mOnlinePlayersAsia = findViewById(R.id.online_players_asia);
		mOnlineRuLoading = findViewById(R.id._online_ru_loading);
		mOnlineEuLoading = findViewById(R.id._online_eu_loading);
		mOnlineNaLoading = findViewById(R.id._online_na_loading);
		mOnlineAsiaLoading = findViewById(R.id._online_asia_loading);
		mAppStats = findViewById(R.id.app_stats);
		mAccountButton = findViewById(R.id.account);
		mChatsButton = findViewById(R.id.chats);
		mShopButton = findViewById(R.id.shop);
		mModsLogList = findViewById(R.id.mods_log_list);
		mTotalMods = findViewById(R.id.total_mods);
		mTotalViews = findViewById(R.id.total_views);
		mTotalInstalls = findViewById(R.id.total_installs);
		mModsButton = findViewById(R.id.mods);
		mBlitzOverlayButton = findViewById(R.id.blitz_overlay);
		mVideoRecord = findViewById(R.id.video_record);
		mTanksButton = findViewById(R.id.tanks);
		mToolsButton = findViewById(R.id.tools);

		// Listeners
		mPlatinumKeyButton.setOnClickListener(this);
		mAccountButton.setOnClickListener(this);
		mChatsButton.setOnClickListener(this);
		mShopButton.setOnClickListener(this);
		mModsButton.setOnClickListener(this);
		mBlitzOverlayButton.setOnClickListener(this);
		mVideoRecord.setOnClickListener(this);
		mTanksButton.setOnClickListener(this);
		mToolsButton.setOnClickListener(this);

		// Init mods log list
		mModsLogList.setLayoutManager(new LinearLayoutManager(this));
		mModsLogAdapter = new ModsLogAdapter(this, new ModsLogAdapter.Listener() {
			@Override
			public void click(ModsLogModel model) {
				// Only entries with a positive item id open a mod. The sections map is fetched
				// once and reused for later clicks; after a failed fetch the next click fetches it.
				if (model.getItemId() > 0L) {
					// The map is assigned before the request, so it is non-null while the fetch is
					// in flight.
					if (MainActivity.this.mods_sections == null) {
						MainActivity.this.mods_sections = new HashMap<>();

						// Load data
						MainActivity.this.mLoading = new Loading(MainActivity.this);
						MainActivity.this.mLoading.setText(MainActivity.this.getString(R.string.loading_default));
						MainActivity.this.mLoading.show();

						// Request
						MainActivity.this.mCallLoadModsSections = OkHttp.instance().builder().build().newCall(new Request.Builder()
							.url(new HttpUrl.Builder()
								.scheme("https")
								.host("app.example")
								.addPathSegments("api/v3/mods/sections")
								.addQueryParameter("game", Game.WOTB.name().toLowerCase())
								.build())
							.build());
						MainActivity.this.mCallLoadModsSections.enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {
							@Override
							public void ok(JSONArray body) throws Exception {
								MainActivity.this.mCallLoadModsSections = null;
								MainActivity.this.mLoading.hide();
								for (int i = 0; i < body.length(); i++) {
									// Each array element is parsed into a ModsSection and stored
									// by its id as the string form of its data, so the map can
									// travel in an Intent.
									ModsSection section = new ModsSection(body.getJSONObject(i).toString());
									MainActivity.this.mods_sections.put(section.getId(), section.getData().toString());
								}
								open(model);
							}

							@Override
							public void error(Call call, IOException e) {
								MainActivity.this.mCallLoadModsSections = null;
								MainActivity.this.mLoading.hide();
								MainActivity.this.mods_sections = null;
							}
						}));
					} else {
						open(model);
					}
				}
			}

			// Passes the HashMap as a Serializable extra together with the clicked entry's item
			// id.
			private void open(ModsLogModel model) {
				MainActivity.this.startActivity(new Intent(MainActivity.this, ModActivity.class).putExtra("sections", mods_sections).putExtra("mod_id", model.getItemId()));
			}
		});
		mModsLogList.setAdapter(mModsLogAdapter);

		// Init ads
		if (User.instance().getPlatinumKey() == null && User.instance().ads()) {
			Common.ads(this, AdSize.BANNER, mAdBlock);
		}

		// Send request
		loadAppStats();
		loadModsLog();
		loadModsStats();

		// Bind socket service
		mSocketServiceConnector.bind(null);
	}

	/**
	 * Asks for counts over 30 days; the same "30" is later put in place of {days} in the text.
	 */
	private void loadAppStats() {
		mCallLoadAppStats = okHttp.newCall(new Request.Builder()
			.url(new HttpUrl.Builder()
				.scheme("https")
				.host("app.example")
				.addPathSegments("api/v3/app/stats")
				.addQueryParameter("days", "30")
				.build())
			.get()
			.build()
		);
		mCallLoadAppStats.enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {
			@Override
			public void ok(JSONObject response) throws Exception {
				Timber.i(response.toString(4));
				// Users
				final long total_users = response.getLong("total_users");
				final long new_users = response.getLong("new_users");
				final long last_auth_users = response.getLong("last_auth_users");
				final long last_active_users = response.getLong("last_active_users");
				// Mods
				final long total_mods_comments = response.getLong("total_mods_comments");
				final long last_mods_comments = response.getLong("last_mods_comments");
				final long total_mods_installs = response.getLong("total_mods_installs");
				final long last_mods_installs = response.getLong("last_mods_installs");
				final long total_mods_views = response.getLong("total_mods_views");
				final long last_mods_views = response.getLong("last_mods_views");
				// Other
				final long total_players = response.getLong("total_players");
				final long last_players = response.getLong("last_players");
				final long total_chat_messages = response.getLong("total_chat_messages");
				final long last_chat_messages = response.getLong("last_chat_messages");
				final String days = "30";
				// The format string takes fourteen numbers in this exact order: users, players,
				// mods views, installs, chat messages and comments, each as a total followed by
				// its last-period value. Reordering these arguments changes what each label shows.
				runOnUiThread(() -> mAppStats.setText(Converter.fromHtml(String.format(getString(R.string.main_activity_app_stats),
					Converter.numberFormat(total_users),
					Converter.numberFormat(new_users),
					Converter.numberFormat(last_auth_users),
					Converter.numberFormat(last_active_users),
					Converter.numberFormat(total_players),
					Converter.numberFormat(last_players),
					Converter.numberFormat(total_mods_views),
					Converter.numberFormat(last_mods_views),
					Converter.numberFormat(total_mods_installs),
					Converter.numberFormat(last_mods_installs),
					Converter.numberFormat(total_chat_messages),
					Converter.numberFormat(last_chat_messages),
					Converter.numberFormat(total_mods_comments),
					Converter.numberFormat(last_mods_comments)
				).replace("{days}", days))));
			}

			@Override
			public void error(Call call, IOException e) {
				Timber.e(e);
			}
		}));
	}

	/**
	 * On "ok" the data array is handed to handler as a string, because a Bundle cannot hold a
	 * JSONArray. An "error" status is only logged, and other statuses are ignored.
	 */
	private void loadModsLog() {
		mCallLoadModsLog = okHttp.newCall(new Request.Builder()
			.url(new HttpUrl.Builder()
				.scheme("https")
				.host("app.example")
				.addPathSegments("api/v3/mods/logs")
				.addQueryParameter("game", Game.WOTB.name().toLowerCase())
				.build())
			.get()
			.build()
		);
		mCallLoadModsLog.enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {
			@Override
			public void ok(JSONObject response) throws Exception {
				String status = response.getString("status");
				switch (status) {
					case "ok":
						Bundle modsLogMessageBundle = new Bundle();
						modsLogMessageBundle.putString("data", response.getJSONArray("data").toString());
						Common.sendMessage(handler, HM_SET_MODS_LOG, modsLogMessageBundle);
						break;
					case "error":
						Timber.i("Error");
						break;
				}
			}

			@Override
			public void error(Call call, IOException e) {
				Timber.e(e);
			}
		}));
	}

	/**
	 * Forwards the whole response to handler without checking any status field.
	 */
	private void loadModsStats() {
		mCallLoadModsStats = okHttp.newCall(new Request.Builder()
			.url(new HttpUrl.Builder()
				.scheme("https")
				.host("app.example")
				.addPathSegments("api/v3/mods/stats")
				.addQueryParameter("game", Game.WOTB.name().toLowerCase())
				.build())
			.get()
			.build()
		);
		mCallLoadModsStats.enqueue(new OkHttpResponse(new OkHttpResponse.AbstractEvent() {
			@Override
			public void ok(JSONObject response) throws Exception {
				Bundle modsStatsMessageBundle = new Bundle();
				modsStatsMessageBundle.putString("data", response.toString());
				Common.sendMessage(handler, HM_SET_MODS_STATS, modsStatsMessageBundle);
			}

			@Override
			public void error(Call call, IOException e) {
				Timber.e(e);
			}
		}));
	}

	/**
	 * Bound to the main looper, so the cases update views on the UI thread. Every case sits inside
	 * a catch of Throwable, so malformed JSON, a missing key or a null from requireNonNull is only
	 * logged.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {
				String data;
				switch (msg.what) {
					case HM_LOADING_MESSAGE:
						if (mLoading != null) {
							mLoading.setText(msg.getData().getString("message"));
						}
						break;

					case HM_ONLINE_USERS:
						data = msg.getData().getString("data");
						Objects.requireNonNull(data);
						JSONObject onlineData = new JSONObject(data);
						onlinePlayers(onlineData.getInt("ru"), onlineData.getInt("eu"), onlineData.getInt("na"), onlineData.getInt("asia"));
						break;

					case HM_SET_MODS_LOG:
						JSONArray modsLogArray = new JSONArray(msg.getData().getString("data"));
						// Entries are added after whatever the adapter already holds, and
						// notifyDataSetChanged runs once after the loop rather than per item.
						for(int i = 0; i < modsLogArray.length(); i++) {
							mModsLogAdapter.add(new ModsLogModel(modsLogArray.getJSONObject(i)));
						}
						mModsLogAdapter.notifyDataSetChanged();
						break;

					case HM_SET_MODS_STATS:
						data = msg.getData().getString("data");
						Objects.requireNonNull(data);
						JSONObject modsStatsData = new JSONObject(data);
						long modsCount = modsStatsData.getLong("modsCount");
						long modsViews = modsStatsData.getLong("modsViews");
						long modsInstalls = modsStatsData.getLong("modsInstalls");
						mTotalMods.setText(Converter.numberFormat(modsCount));
						mTotalViews.setText(Converter.numberFormat(modsViews));
						mTotalInstalls.setText(Converter.numberFormat(modsInstalls));
						break;

					default:
						super.handleMessage(msg);
						break;
				}
			} catch (Throwable t) {
				Timber.e(t);
			}
		}
	};

	/**
	 * On connection it records whether the service is running and registers a callback. Event
	 * listeners are attached only when the service reports onStartCommand, so they are set up for
	 * a start triggered by this binding or by an earlier one.
	 */
	private final ServiceConnector mSocketServiceConnector = new ServiceConnector(SocketService.class, new ServiceConnector.Listener() {

		@Override
		public void connected(IBinder service, Object... params) {
			final ISocketService iService = ISocketService.Stub.asInterface(service);

			try {
				StaticVars.SOCKET_SERVICE_IS_RUNNING = iService.isRunning();
				iService.setCallback(new ISocketServiceCallback.Stub() {
					@Override
					public void onStartCommand() throws RemoteException {
						StaticVars.SOCKET_SERVICE_IS_RUNNING = true;
						SocketService.Control.instance().init(iService);
						// "server_error" events go through the same serverError logic as failed
						// HTTP responses, so a session error from the socket also logs the user
						// out.
						iService.on("server_error", new SocketService.EmitterListener() {
							@Override
							public void call(JSONObject data) {
								serverError(data);
							}
						});
						iService.on("online-users", new SocketService.EmitterListener() {
							@Override
							public void call(JSONObject data) {
								Timber.i("[ONLINE_USERS]: %s", data.toString());
								final Bundle onlineData = new Bundle();
								onlineData.putString("data", data.toString());
								Common.sendMessage(handler, HM_ONLINE_USERS, onlineData);
							}
						});
					}

					@Override
					public void onConnect() throws RemoteException {
						Timber.i("[CONNECTED]");
					}

					@Override
					public void onDisconnect() throws RemoteException {
						Timber.i("[DISCONNECTED]");
					}

					@Override
					public void onDestroy() {
						// Clears the shared running flag so other screens see the service as
						// stopped.
						StaticVars.SOCKET_SERVICE_IS_RUNNING = false;
					}
				});

				// Start service
				if (!iService.isRunning()) {
					final Bundle data = new Bundle();
					data.putParcelable("user", User.instance());
					ServiceTools.start(MainActivity.this, SocketService.class, data, false);
				}
			} catch (RemoteException e) {
			}
		}

		@Override
		public void disconnected() {

		}
	});

	@Override
	public void onClick(View view) {
		// Each bound button opens one screen; the account, platinum key and tool screens use the
		// Class overload below.
		switch (view.getId()) {
			case R.id.platinum_key_button:
				startActivity(PlatinumKeyActivity.class);
				break;

			case R.id.chats:
				startActivity(new Intent(this, ChatsActivity.class).putExtra("channel", ChatMessage.Channel.GENERAL));
				break;

			case R.id.tools:
				startActivity(ToolsActivity.class);
				break;

			case R.id.account:
				startActivity(AccountActivity.class);
				break;

			case R.id.shop:
				startActivity(ShopActivity.class);
				break;

			case R.id.mods:
				startActivity(ModsActivity.class);
				break;

			case R.id.video_record:
				startActivity(VideoRecordActivity.class);
				break;

			case R.id.blitz_overlay:
				startActivity(XVMActivity.class);
				break;

			case R.id.tanks:
				// When the package lookup returns null, a toast is shown and TanksActivity is not
				// started.
				if (App.getInstance().getPackageInfo("net.wargaming.wot.blitz") == null) {
					new AppToast(this, getString(R.string.toast_game_not_installed));
					return;
				}
				startActivity(TanksActivity.class);
				break;
		}
	}

	@Override
	public boolean onLongClick(View view) {
		switch (view.getId()) {
			default:
				break;
		}
		return false;
	}

	// Custom methods
	private void onlinePlayers(int ru, int eu, int na, int asia) {
		// Update views
		mOnlineRuLoading.setVisibility(View.GONE);
		// The loading spinners hide on the first count and stay hidden on later updates.
		mOnlineEuLoading.setVisibility(View.GONE);
		mOnlineNaLoading.setVisibility(View.GONE);
		mOnlineAsiaLoading.setVisibility(View.GONE);
		// Each label is wrapped in a grey font tag and followed by the count from %d, e.g. ru=1523
		// shows "RU: 1523" with a grey "RU:".
		mOnlinePlayersRu.setText(Converter.fromHtml(String.format("<font color='#cecece'>RU:</font> %d", ru)));
		mOnlinePlayersEu.setText(Converter.fromHtml(String.format("<font color='#cecece'>EU:</font> %d", eu)));
		mOnlinePlayersNa.setText(Converter.fromHtml(String.format("<font color='#cecece'>NA:</font> %d", na)));
		mOnlinePlayersAsia.setText(Converter.fromHtml(String.format("<font color='#cecece'>ASIA:</font> %d", asia)));
	}

	/**
	 * Обработчик ошибок сервера
	 * @param data Данные ошибки.
	 */
	private void serverError(JSONObject data) {
		// optString yields an empty string for a missing message, and that matches no case, so
		// unknown or absent messages cause no logout.
		String message = data.optString("message");
		switch (message) {
			case "SESSION_NOT_EXISTS":
				logout(getString(R.string.base_session_not_exists));
				break;

			case "SESSION_HAS_EXPIRED":
				logout(getString(R.string.base_session_has_expired));
				break;

			case "SESSION_PROLONGATE_FAILED":
				logout(getString(R.string.base_session_prolongate_failed));
				break;
		}
	}

	/**
	 * Shorthand for starting a screen that needs no extras.
	 */
	private void startActivity(Class<? extends Activity> clazz) {
		startActivity(new Intent(this, clazz));
	}

	// Activity methods
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Timber.i("----- onNewIntent -----");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Timber.i("----- onResume -----");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Timber.i("----- onPause -----");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Timber.i("----- onStop -----");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Timber.i("----- onActivityResult -----\nrequestCode=%d, resultCode=%d, data=%s", requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Exit happens only when this press comes within 1000 ms of the one that showed the toast.
		// For example, a toast at t=5000 and a press at t=5800 give 6000 > 5800, so the activity
		// exits. A cancelable visible dialog is hidden first and the timer is not reset.
		if (BACK_PRESSED + 1000 > System.currentTimeMillis()) {
			super.onBackPressed();
		} else {
			if (mDialog != null && mDialog.isShown() && mDialog.getCanceledOnBackPressed()) {
				mDialog.hide();
			} else {
				BACK_PRESSED = System.currentTimeMillis();
				new AppToast(this, getString(R.string.toast_double_tap_to_exit));
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Queued handler messages are dropped first, so results already posted cannot touch views
		// of a destroyed activity. The service is then unbound.
		handler.removeCallbacksAndMessages(null);
		mSocketServiceConnector.unbind(true);
		if (mLoading != null) {
			mLoading.hide();
			mLoading = null;
		}
		if (mDialog != null) {
			mDialog.hide();
			mDialog = null;
		}
		if (mCallCheckAppVersion != null) {
			mCallCheckAppVersion.cancel();
			mCallCheckAppVersion = null;
		}
		if (mCallLoadModsLog != null) {
			mCallLoadModsLog.cancel();
			mCallLoadModsLog = null;
		}
		if (mCallLoadUserData != null) {
			mCallLoadUserData.cancel();
			mCallLoadUserData = null;
		}
		if (mCallLoadModsSections != null) {
			mCallLoadModsSections.cancel();
			mCallLoadModsSections = null;
			// The sections map is cleared only when its fetch was interrupted, since it may still
			// be partly filled.
			mods_sections = null;
		}
		if (mCallLoadModsStats != null) {
			mCallLoadModsStats.cancel();
			mCallLoadModsStats = null;
		}
		if (mCallLoadAppStats != null) {
			mCallLoadAppStats.cancel();
			mCallLoadAppStats = null;
		}
		super.onDestroy();
	}
}
