/*
 * Plays on-demand recordings for one category or search term. onCreate fetches a JSON feed for the
 * category or search term named by the "ch" extra and shows it in a list. Tapping an entry either
 * plays a Widevine DASH stream in the local ExoMedia VideoView through playStream, or sends the
 * HLS variant to a connected Cast session. playStream first requires Wi-Fi or the allow3g
 * preference, then checks the is_auth value in default SharedPreferences, and shows login,
 * web-page or AuthorizeTask dialogs when that value is 99 or below. AuthorizeTask writes is_auth
 * and cdntag back to those preferences and starts streamUrl when authorization succeeds. Portrait
 * and landscape each get their own player size and an auto-hiding top or bottom bar, and the Cast
 * session listener is added in onResume and removed in onPause and onStop.
 */
package com.quaroza.mojatv;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.mediarouter.app.MediaRouteButton;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.devbrackets.android.exomedia.core.video.scale.ScaleType;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.quaroza.mojatv.settings.login.MainLoginActivity;
import com.quaroza.mojatv.settings.login.WebViewFragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import app.resources.ChannelEntry;
import app.resources.AnalyticsTracker;
import app.resources.ImageFeedAdapter;
import app.resources.HttpLicenseCallback;

/**
 * The VideoView reports prepare and error events straight back to this activity through the two
 * listener interfaces it implements.
 */
public class PlayDetailActivity extends AppCompatActivity implements OnPreparedListener, OnErrorListener {

	private FragmentManager fragmentManager;
	/**
	 * Static, so it outlives the activity. onCreate sets it to the "ch" extra, and that value is
	 * appended to the category or search endpoint for the feed request.
	 */
	private static String currentTag = "";
	/**
	 * Holds the latest created activity so that other code can reach it through getInstance, for
	 * example to call showOtherDeviceDialog.
	 */
	static PlayDetailActivity instance;

	/**
	 * This is the app-wide Volley image loader from AppController, used for the poster and for
	 * both channel-logo views.
	 */
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	/**
	 * These four base URLs are only defaults. onCreate rebuilds all of them from the cdntag
	 * preference before any of them is used.
	 */
	private String logosUrl = "https://mob.webtvstream.tvoperator.example/client/logos_white/";
	private String hqLogoUrl = "https://mob.webtvstream.tvoperator.example/client/hq_logo/";
	private String thumbsUrl = "https://mob.webtvstream.tvoperator.example/client/svod/thumbs/";
	private String vodCatUrl = "https://mob.webtvstream.tvoperator.example/client/svod/vod_cat_";

	private ListView listView;
	private ImageFeedAdapter adapter;
	/**
	 * Filled only by loadFeed and read by position in the list click handler, so list positions
	 * and indexes in this list must stay aligned with the adapter.
	 */
	private List<ChannelEntry> items;
	private int screenWidth;
	/**
	 * Player height in pixels for the portrait layout: the screen width scaled to 16:9, or to 4:3
	 * when widescreenFlag is "0".
	 */
	private int videoHeight;
	/**
	 * Comes from the "169" extra. It must be present, because both onCreate and
	 * onConfigurationChanged call equals on it.
	 */
	private String widescreenFlag;

	private VideoView videoView;
	private String profilePic = "";
	/**
	 * The DASH URL of the last tapped entry. AuthorizeTask replays it after a successful
	 * authorization, and ExtPlayer hands it to an outside player.
	 */
	private String streamUrl = "";
	private String epgTitle;
	private String channelName;
	private String timeshift = "1";
	private String description;
	/**
	 * Saved in onSaveInstanceState and restored in onCreate. It is set true when a tap makes the
	 * player controls visible.
	 */
	private boolean controlsVisible = false;
	/**
	 * Toggle state for the auto-hiding bars. The touch handlers read it to decide whether a tap
	 * shows or hides a bar, and each delayed hide resets it to false.
	 */
	private boolean topBarShown = false;
	private boolean bottomBarShown = false;
	/**
	 * Content id of the tapped entry, taken from the feed's "cid". playStream puts it into the
	 * license request, so it has to be set before playStream runs.
	 */
	private String contentId = "1";

	@SuppressWarnings("FieldCanBeLocal")
	Boolean searchMode = false;
	private Handler handler = new Handler();
	/**
	 * The tapped entry's "vod_int" value, which loadFeed stores as the subtitle. playStream plays
	 * only "1", or "0" when auth is not 300 or 301.
	 */
	String accessType = "0";
	private CastSession castSession;
	private SessionManagerListener<CastSession> sessionListener;
	/**
	 * Updated by the session listener and by isRemoteConnected, but playback decisions check
	 * castSession directly.
	 */
	private CastMode castMode;
	/**
	 * Set by the requestStatus callback in castMedia once the receiver reports success. stopRemote
	 * needs this flag before it will stop remote playback.
	 */
	private boolean remoteLoaded;
	private boolean remoteActive;
	private RemoteMediaClient remoteClient = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A resource boolean that picks between the portrait layout, with a sized player and a top
		// bar, and the full-screen landscape layout.
		boolean isPortLayout = getResources().getBoolean(R.bool.isPortLayout);
		super.onCreate(savedInstanceState);
		// The launching Intent must carry extras. This method reads "search", "cat", "epgtitle",
		// "desc", "ch", "timeshift", "169", "profilepic" and "picture" from them.
		Bundle b = getIntent().getExtras();

		searchMode = b.getBoolean("search");
		instance = this;
		String cat = b.getString("cat");

		setContentView(R.layout.activity_play_detail);
		fragmentManager = getSupportFragmentManager();

		// Cast setup sits in a try block, so a device without Cast support only logs the failure.
		// In that case castContext can stay null, which is why every later castContext call is
		// wrapped in try as well.
		try {
			MediaRouteButton mediaRouteButton = findViewById(R.id.media_route_button);
			CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mediaRouteButton);
			createSessionListener();
			castContext = CastContext.getSharedInstance(this);
			castSession = castContext.getSessionManager().getCurrentCastSession();
			// The activity starts in REMOTE mode only if a session already exists and is
			// connected; otherwise it uses LOCAL.
			castMode = castSession == null || !castSession.isConnected() ? CastMode.LOCAL : CastMode.REMOTE;
		} catch (Exception e) {
			Log.d("PlayDetailActivity","Chromecast exception: "+e);
		}

		getSupportActionBar().hide();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		// finally change the color
		getWindow().setStatusBarColor(getResources().getColor(R.color.title_darker));

		// The default SharedPreferences hold this screen's login state (ntf_id, is_auth, cdntag,
		// username), and AuthorizeTask updates the same store.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		String cdntag = prefs.getString("cdntag", "mob.webtvstream");

		// The host prefix comes from the cdntag preference. AuthorizeTask overwrites that
		// preference with the server's "cdn" answer, so the new host takes effect the next time
		// this activity is created.
		logosUrl = "https://" + cdntag + ".tvoperator.example/client/logos_white/";
		hqLogoUrl = "https://" + cdntag + ".tvoperator.example/client/hq_logo/";
		thumbsUrl = "https://" + cdntag + ".tvoperator.example/client/svod/thumbs/";
		vodCatUrl = "https://" + cdntag + ".tvoperator.example/client/svod/vod_cat_";


		// ntf_id, is_auth and the CDN zone are read once here and captured by the click listener.
		// An is_auth change made later by AuthorizeTask does not change the cast check in that
		// listener until the activity is recreated.
		final String n = prefs.getString("ntf_id", "");
		final int isAuth = prefs.getInt("is_auth", 0);
		final String cdnZone = prefs.getString("cdntag", "mob.webtvstream");

		FrameLayout videoFrame = findViewById(R.id.video_frame);
		LinearLayout linearVideo = findViewById(R.id.linear_video);
		final FrameLayout topBarHolder = findViewById(R.id.topbar_holder);
		final FrameLayout bottomBarHolder = findViewById(R.id.bottombar_holder);
		final NetworkImageView imgPoster = findViewById(R.id.play_cat_logo);

		videoView = findViewById(R.id.video_play_activity_video_view);
		videoView.setOnPreparedListener(this);
		videoView.setOnErrorListener(this);
		epgTitle = b.getString("epgtitle");
		description = b.getString("desc");
		channelName = b.getString("ch");
		timeshift = b.getString("timeshift");
		widescreenFlag = b.getString("169");
		profilePic = b.getString("profilepic");

		screenWidth = getResources().getDisplayMetrics().widthPixels;
		// The multiplication and division are done in integers before Math.round sees the value.
		// For example, a width of 1080 gives 1080*9/16 = 607, or 810 with the 4:3 branch.
		videoHeight = Math.round((screenWidth * 9) / 16);
		if (widescreenFlag.equals("0"))
			videoHeight = Math.round((screenWidth * 3) / 4);

		videoView.setKeepScreenOn(true);


		// Portrait keeps the system bars and gives the video frame, the player and the poster a
		// fixed height of videoHeight.
		if (isPortLayout) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

			videoFrame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, videoHeight));
			videoView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, videoHeight));
			imgPoster.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, videoHeight));
			topBarHolder.setVisibility(View.VISIBLE);
			final FrameLayout topBar = findViewById(R.id.topbar);
			topBar.setVisibility(View.VISIBLE);
			// The top bar is shown on entry and hidden again 3.5 s later.
			topBar.postDelayed(new Runnable() {
				@Override
				public void run() {
					topBar.setVisibility(View.INVISIBLE);
					topBarShown = false;
				}
			}, 3500);
		} else {
			// Landscape goes immersive full screen. Each of the four views fills its parent, and
			// the bottom bar shows for 3.5 s.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

			linearVideo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			videoFrame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			videoView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			imgPoster.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			bottomBarHolder.setVisibility(View.VISIBLE);
			final FrameLayout bottomBar = findViewById(R.id.bottombar);
			bottomBar.setVisibility(View.VISIBLE);
			bottomBarShown = true;
			bottomBar.postDelayed(new Runnable() {
				@Override
				public void run() {
					bottomBar.setVisibility(View.INVISIBLE);
					bottomBarShown = false;
				}
			}, 3500);
		}


		// On recreation the player seeks to the saved position and the controls flag is restored.
		// The poster image is loaded only on a first start.
		if (savedInstanceState != null) {
			String url = savedInstanceState.getString("videoUrl");
			// The position is saved as a long but seekTo takes an int, so it is narrowed here.
			int pos = (int) savedInstanceState.getLong("videoPos");
			controlsVisible = savedInstanceState.getBoolean("videoControls");
			videoView.seekTo(pos);
		} else {
			try {
				imgPoster.setImageUrl(b.getString("picture"), imageLoader);
			} catch (Exception e) {
			}
		}

		TextView chName = findViewById(R.id.name);
		chName.setText(description);
		TextView epgName = findViewById(R.id.epgname);
		epgName.setText(epgTitle);

		ImageView fsBtn = findViewById(R.id.fullscreen_btn);
		fsBtn.setImageResource(R.drawable.fullscreen);
		ImageView extBtn = findViewById(R.id.extplayer_btn);
		extBtn.setImageResource(R.drawable.ext_player);
		ImageView ccBtn = findViewById(R.id.collapsescreen_btn);
		ccBtn.setImageResource(R.drawable.colapsescreen);

		NetworkImageView chLogo = findViewById(R.id.chboxlogo);
		// The same channel logo goes into both the portrait and the landscape logo views, and only
		// when the "profilepic" extra is present.
		if (b.getString("profilepic") != null) {
			chLogo.setImageUrl(b.getString("profilepic"), imageLoader);
		}
		chLogo = findViewById(R.id.chboxlogo_land);
		if (b.getString("profilepic") != null) {
			chLogo.setImageUrl(b.getString("profilepic"), imageLoader);
		}

		ImageView ppBtn = findViewById(R.id.playpause_btn);
		ppBtn.setImageResource(R.drawable.pause);
		ImageView ppBtnLand = findViewById(R.id.playpause_btn_land);
		ppBtnLand.setImageResource(R.drawable.pause_land);


		// Must be set before the feed request is built below, because the request URL ends with
		// currentTag.
		currentTag = channelName;

		listView = findViewById(R.id.list);
		items = new ArrayList<ChannelEntry>();
		adapter = new ImageFeedAdapter(this, items);
		listView.setAdapter(adapter);

		// Each tap resolves the entry at that position and builds two stream URLs for it. It then
		// casts or plays locally depending on whether a Cast session is connected.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String timeshiftPrefix = "vod_wv_dash";
				String tsUrl = items.get(position).getUrl();
				// contentId and accessType are assigned before playStream runs because playStream
				// reads both: one for the license URL, the other for its access branch.
				contentId = items.get(position).getCategory();
				accessType = items.get(position).getSubtitle();
				// The DASH manifest path is the vod_wv_dash prefix, the entry's file name plus
				// ".mp4/manifest.mpd", and the ntf_id value as "n". The HLS variant uses the
				// vod_aes_hls prefix and "master.m3u8" instead.
				String channelUrl = "https://" + cdnZone + ".tvoperator.example/" + timeshiftPrefix + "/" + tsUrl + ".mp4/manifest.mpd?n=" + n;
				String channelUrlHLS = "https://" + cdnZone + ".tvoperator.example/vod_aes_hls/" + tsUrl + ".mp4/master.m3u8?n=" + n;

				streamUrl = channelUrl;
				// loadFeed sets timeshift to "1" on every entry it builds, so every loaded entry
				// passes this check.
				if (items.get(position).getTimeshift().equals("1")) {
					// isRemoteConnected also stops local playback when it finds a connected
					// session, so only one player is active at a time.
					if (isRemoteConnected()) {
						// Casting needs the is_auth value captured at creation to be above 99.
						// Otherwise the tap does nothing while a session is connected.
						if (isAuth > 99) {
							castMedia(items.get(position).getTitle(), channelUrlHLS);
						}
					}
					else {
						TextView epgName = findViewById(R.id.epgname);
						epgName.setText(items.get(position).getName());
						imgPoster.setVisibility(View.INVISIBLE);
						// playStream decides whether the URL is actually set on the player. It may
						// show a network or authorization dialog instead.
						try {
							playStream(channelUrl);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						// Any failure to find or show the controls is ignored, and controlsVisible
						// stays unchanged in that case.
						try {
							//Video controls visible by default

							RelativeLayout controls = videoView.getVideoControls();
							Objects.requireNonNull(controls);
							controls.setVisibility(View.VISIBLE);
							controlsVisible = true;
						} catch (Exception e) {
						}

						AnalyticsTracker.logSelectItem("snimci", "SNIMAK USPJESNO POKRENUT", tsUrl);
						AnalyticsTracker.logScreenView(tsUrl, "Timeshift");
					}
				}
			}
		});

		// Clearing the Volley cache forces the feed below to come from the network rather than
		// from a cached response.
		Cache cache = AppController.getInstance().getRequestQueue().getCache();
		cache.clear();

		// In search mode the search endpoint replaces the category endpoint, and currentTag is
		// appended to it as the search term.
		if (searchMode) {
			vodCatUrl = "https://" + cdnZone + ".tvoperator.example/client/svod/search/";
		}

		// making fresh volley request and getting json
		JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, vodCatUrl + currentTag, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// A non-null response is parsed with content type 1. On a network error the
				// ignored error listener below leaves the list empty.
				if (response != null) {
					loadFeed(response, 1);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
			}
		});

		// The request runs asynchronously on the shared queue, and loadFeed fills the list later
		// on the main thread.
		AppController.getInstance().addToRequestQueue(jsonReq);

	}

	/**
	 * Builds the listener that onResume registers and that onPause and onStop remove. It only
	 * records castMode and castSession and refreshes the options menu.
	 */
	private void createSessionListener() {
		sessionListener = new SessionManagerListener<CastSession>() {
			// Called on start failure, end and resume failure. It switches back to LOCAL but keeps
			// the old castSession reference.
			private void onLocalSession() {
				castMode = CastMode.LOCAL;
				invalidateOptionsMenu();
			}

			private void onRemoteSession(CastSession session) {
				castSession = session;
				castMode = CastMode.REMOTE;
				invalidateOptionsMenu();
			}

			@Override
			public void onSessionStarting(CastSession session) {
			}

			// Started and resumed sessions replace castSession, which is the session
			// isRemoteConnected and castMedia use.
			@Override
			public void onSessionStarted(CastSession session, String sessionId) {
				onRemoteSession(session);
			}

			@Override
			public void onSessionStartFailed(CastSession session, int error) {
				onLocalSession();
			}

			@Override
			public void onSessionEnding(CastSession session) {
			}

			@Override
			public void onSessionEnded(CastSession session, int error) {
				onLocalSession();
			}

			@Override
			public void onSessionResuming(CastSession session, String sessionId) {
			}

			@Override
			public void onSessionResumed(CastSession session, boolean wasSuspended) {
				onRemoteSession(session);
			}

			@Override
			public void onSessionResumeFailed(CastSession session, int error) {
				onLocalSession();
			}

			@Override
			public void onSessionSuspended(CastSession session, int reason) {
			}
		};
	}

	/**
	 * Records whether playback is meant for the device or for a Cast receiver.
	 */
	private enum CastMode {
		LOCAL,
		REMOTE
	}

	/**
	 * Stays null if Cast initialization in onCreate threw an exception.
	 */
	private CastContext castContext;

	private boolean destroyed = false;

	/**
	 * Back finishes the activity before the event reaches super. Volume keys still reach super, so
	 * the volume changes as usual.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isPortLayout = getResources().getBoolean(R.bool.isPortLayout);

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (!isPortLayout) {
				// In landscape the immersive flags are reapplied 500 ms after a volume key.
				handler.postDelayed(hideSystemUi, 500);
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Shared by onKeyDown, onWindowFocusChanged, onConfigurationChanged and BottomBarTouch to
	 * restore the same immersive full-screen flags.
	 */
	private Runnable hideSystemUi = new Runnable() {
		@Override
		public void run() {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	};

	/**
	 * Returns null after the registered activity is destroyed, so callers must check for null.
	 */
	public static PlayDetailActivity getInstance() {
		return instance;
	}

	/**
	 * The page is added on top of framePlayContainer without a back-stack entry. Because onKeyDown
	 * finishes the activity on back, the back key closes this whole screen rather than only the
	 * page.
	 */
	private void showWebPage(String url) {
		Fragment fragment = new WebViewFragment();
		Bundle b = new Bundle();
		b.putString("url", url);
		fragment.setArguments(b);

		fragmentManager.beginTransaction().add(R.id.framePlayContainer, fragment).commit();
	}

	/**
	 * Builds one ChannelEntry per object in the "feed" array. A missing or mistyped key throws
	 * JSONException, which ends the loop at that entry and is only printed.
	 */
	private void loadFeed(JSONObject response, int content_type) {

		try {
			JSONArray feedArray = response.getJSONArray("feed");
			for (int i = 0; i < feedArray.length(); i++) {
				JSONObject feedObj = (JSONObject) feedArray.get(i);

				ChannelEntry item = new ChannelEntry();
				item.setId(feedObj.getInt("id"));
				item.setType(content_type);
				item.setCategory(feedObj.getString("cid"));
				item.setName(feedObj.getString("vod_name"));
				// The timestamp line joins duration and air date; a duration of 45, for example,
				// becomes "45 min | " followed by the vod_airdate text.
				String time = feedObj.getString("vod_duration") + " min | " + feedObj.getString("vod_airdate");
				item.setTimestamp(time);
				// vod_desc is the one field that may be JSON null, and it becomes a null status.
				// Every other field is required.
				item.setStatus(feedObj.isNull("vod_desc") ? null : feedObj.getString("vod_desc"));
				item.setTimeshift("1");
				item.setUrl(feedObj.getString("vod_filename"));
				// The thumbnail and logo URLs come from the CDN-based URLs set in onCreate, using
				// the file name and the channel tag.
				item.setThumbUrl(thumbsUrl + feedObj.getString("vod_filename") + ".jpg");
				item.setProfileUrl(hqLogoUrl + feedObj.getString("vod_chtag") + ".png");
				item.setSubtitle(feedObj.getString("vod_int")); // the subtitle field carries the access type here

				items.add(item);

			}

			// notify data changes
			adapter.notifyDataSetChanged();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Attaches the Widevine license callback first, then applies three gates in order before
	 * playing: the network check, the authorization value, and the access type.
	 */
	private void playStream(String strUrl) throws UnsupportedEncodingException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String userAgent = Util.getUserAgent(getApplicationContext(), "Moja webTV Android");
		final DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(userAgent);

		// The username is URL-encoded for the query string, and the device id goes in as stored.
		String encodedUsername = URLEncoder.encode(prefs.getString("username", ""), "UTF-8");
		String n = prefs.getString("ntf_id", "");
		// Each call builds a fresh license URL from contentId, so the license request follows the
		// entry that was just tapped.
		String licenseUrl = "https://prod.drm.webtvstream.tvoperator.example/license.php?system=wv&content_id=" + contentId + "&u=" + encodedUsername + "&d=" + n;

		HttpLicenseCallback licenseCallback = new HttpLicenseCallback(licenseUrl, dataSourceFactory);
		videoView.setDrmCallback(licenseCallback);


		Boolean allow3G = prefs.getBoolean("allow3g", false);
		String username = prefs.getString("username", "");
		String userid = prefs.getString("userid", "");
		String fileName = Uri.parse(strUrl).getLastPathSegment().replace(".mp4", "");
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(PlayDetailActivity.this);
		String dialogTitle = getResources().getString(R.string.welcome);

		// is_auth is read fresh from preferences here, so a result AuthorizeTask has already
		// stored is taken into account.
		int auth = prefs.getInt("is_auth", 0);

		// Streaming goes ahead only on Wi-Fi or when the user has allowed mobile data; otherwise
		// the else branch offers to allow it.
		if (isWifiConnected(getApplicationContext()) || allow3G) {
			// Any value of 99 or below blocks playback. Each known value fills the same builder
			// with its own message and action, the poster placeholder is shown, and the method
			// returns without setting a URI.
			if (auth <= 99) {
				String authStatusMsg = "";
				if (auth == 1) {
					authStatusMsg = getResources().getString(R.string.service_not_active);
					alertDialog.setIcon(android.R.drawable.ic_dialog_alert).setTitle(dialogTitle).setCancelable(true).setMessage(authStatusMsg).setPositiveButton("AKTIVACIJA", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showWebPage("https://prijava.tvoperator.example");
						}
					});
					videoView.setPreviewImage(getResources().getDrawable(R.drawable.news_title_back));
				}
				if (auth == -2) {
					authStatusMsg = getResources().getString(R.string.prepaid_user_out_of_bihnet);
					alertDialog.setIcon(android.R.drawable.ic_dialog_alert).setTitle(dialogTitle).setCancelable(true).setMessage(authStatusMsg).setPositiveButton("REGISTRACIJA", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showWebPage("https://moj.tvoperator.example/registracija");
						}
					});
					videoView.setPreviewImage(getResources().getDrawable(R.drawable.news_title_back));
				}
				if (auth == -3) {
					authStatusMsg = getResources().getString(R.string.prepaid_user_no_service);
					alertDialog.setIcon(android.R.drawable.ic_dialog_alert).setTitle(dialogTitle).setCancelable(true).setMessage(authStatusMsg).setPositiveButton("AKTIVACIJA", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showWebPage("https://moj.tvoperator.example/web/guest/kupovina-moja-web-tv");
						}
					});
					videoView.setPreviewImage(getResources().getDrawable(R.drawable.news_title_back));
				}
				if (auth == -4) {
					authStatusMsg = getResources().getString(R.string.prepaid_user_not_active);
					alertDialog.setIcon(android.R.drawable.ic_dialog_alert).setTitle(dialogTitle).setMessage(authStatusMsg).setPositiveButton("AKTIVACIJA", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showWebPage("https://moj.tvoperator.example/web/guest/kupovina-moja-web-tv");
						}
					});
					videoView.setPreviewImage(getResources().getDrawable(R.drawable.news_title_back));
				}
				if (auth == -1) {
					authStatusMsg = getResources().getString(R.string.logged_out);
					alertDialog.setIcon(android.R.drawable.ic_dialog_alert).setTitle(dialogTitle).setCancelable(true).setMessage(authStatusMsg).setPositiveButton("PRIJAVA", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(PlayDetailActivity.this, MainLoginActivity.class);
							startActivity(intent);
						}
					});
					videoView.setPreviewImage(getResources().getDrawable(R.drawable.news_title_back));
				}
				if (auth == 0) {
					authStatusMsg = getResources().getString(R.string.username_pass_not_correct);
					alertDialog.setIcon(android.R.drawable.ic_dialog_alert).setTitle(dialogTitle).setMessage(authStatusMsg).setPositiveButton(R.string.login_to_service, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(PlayDetailActivity.this, MainLoginActivity.class);
							startActivity(intent);
						}
					});
					videoView.setPreviewImage(getResources().getDrawable(R.drawable.news_title_back));
				}
				// Value 2 offers a retry through AuthorizeTask, or the device-management page
				// built from the stored userid and username.
				if (auth == 2) {
					authStatusMsg = getResources().getString(R.string.dcm_one_device);
					alertDialog.setIcon(android.R.drawable.ic_dialog_alert).setTitle(dialogTitle).setCancelable(true).setMessage(authStatusMsg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AuthorizeTask task = new AuthorizeTask();
							task.execute();
						}
					}).setNegativeButton("PROMIJENI POSTAVKE", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String url = "https://mojawebtv.tvoperator.example/webtv_device_management.html?s=" + userid + "&h=" + username;
							showWebPage(url);
						}
					});
					videoView.setPreviewImage(getResources().getDrawable(R.drawable.news_title_back));
				}
				// Value 3 offers only the device-management page.
				if (auth == 3) {
					authStatusMsg = getResources().getString(R.string.dcm_more_devices);
					alertDialog.setIcon(android.R.drawable.ic_dialog_alert).setTitle(dialogTitle).setCancelable(true).setMessage(authStatusMsg).setPositiveButton("PROMIJENI POSTAVKE", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String url = "https://mojawebtv.tvoperator.example/webtv_device_management.html?s=" + userid + "&h=" + username;
							showWebPage(url);
						}
					});
					videoView.setPreviewImage(getResources().getDrawable(R.drawable.news_title_back));
				}
				// The dialog is not shown while the activity is finishing.
				if (!isFinishing()) {
					alertDialog.show();
				}
				// dont auth if device is not allowed
				return;
			} else {
				//if auth ok, play stream
				if (accessType.equals("1")) {
					// Access type "1" plays for any auth value above 99. An access type other than
					// "0" or "1" neither plays nor shows a dialog.
					videoView.setVideoURI(Uri.parse(strUrl));
					return;
				}
				if (accessType.equals("0")) {
					// For access type "0", auth values 300 and 301 show the
					// not_available_outside_ba message instead of playing.
					if (auth != 300 && auth != 301) {
						videoView.setVideoURI(Uri.parse(strUrl));
						return;
					} else {
						// not available outside BA
						String alertTitle = getResources().getString(R.string.welcome);
						String alertMsg = (getResources().getString(R.string.not_available_outside_ba));
						AlertDialog.Builder adb = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(alertTitle).setMessage(alertMsg).setPositiveButton(R.string.service_activation_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						adb.show();
						videoView.setPreviewImage(getResources().getDrawable(R.drawable.news_title_back));
						return;
					}
				}
			}
		} else {
			// With no Wi-Fi and allow3g off, the user can enable mobile data. The choice is
			// stored, and playback then starts only when auth is above 99.
			String alertTitle = getResources().getString(R.string.welcome);
			String alertMsg = (getResources().getString(R.string.on_3g_enable));
			AlertDialog.Builder adb = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(alertTitle).setMessage(alertMsg).setPositiveButton(R.string.enable3g, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlayDetailActivity.this);
					// commit writes the preference synchronously, so the next playStream call sees
					// allow3g as true.
					prefs.edit().putBoolean("allow3g", true).commit();
					if (auth > 99) {   // If not authorized, then don't play stream from Alert prompt
						videoView.setVideoURI(Uri.parse(strUrl));
					}
				}
			})
					.setNegativeButton(R.string.backoff, null);
			adb.show();
			videoView.setPreviewImage(getResources().getDrawable(R.drawable.news_title_back));
		}
	}

	/**
	 * Re-runs the device authorization on a background thread, stores the answer in preferences
	 * and, on success, replays streamUrl. It is started from the device-limit dialogs.
	 */
	public class AuthorizeTask extends AsyncTask<String, Integer, String> {

		/**
		 * Created with the activity as its context. It is shown in onPreExecute only while the
		 * activity is not finishing.
		 */
		private final ProgressDialog dialog = new ProgressDialog(PlayDetailActivity.this);
		private int authResult = 0;
		private String cdn = "mob.webtvstream";

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		@Override
		protected String doInBackground(String... strings) {
			// r stays null unless the whole request and parse succeed. onPostExecute treats null
			// as "no answer".
			String r = null;

			HttpURLConnection connection = null;
			try {
				try {
					String u = URLEncoder.encode(prefs.getString("username", ""), "UTF-8");
					String p = URLEncoder.encode(prefs.getString("password", ""), "UTF-8");
					String n = prefs.getString("ntf_id", "");
					String server = prefs.getString("cdntag", "mob.webtvstream");
					// The stored credentials, the device id and the f=1 flag go to the uadcm
					// endpoint on the current cdntag host.
					URL url = new URL("https://" + server + ".tvoperator.example/uadcm" + "/?u=" + u + "&p=" + p + "&n=" + n + "&f=1");
					connection = (HttpURLConnection) url.openConnection();
					connection.setReadTimeout(10000);
					connection.setConnectTimeout(15000);
					connection.setRequestMethod("GET");
					connection.addRequestProperty("Referer", "https://www.appmaker.example");
					connection.setDoInput(true);
					connection.connect();
					// Only the first line of the response is read, so the whole JSON answer must
					// be on one line.
					BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					String line = br.readLine();
					br.close();
					JSONObject json = new JSONObject(line);
					// The casts require "auth" to be a JSON integer and "cdn" a string. Anything
					// else throws, is caught, and leaves r null.
					authResult = (Integer) json.get("auth");
					cdn = (String) json.get("cdn");
					r = cdn;
				} catch (Exception e) {
					// Any failure resets authResult to 0, but onPostExecute skips saving because r
					// is null.
					authResult = 0;
				}
			} finally {
				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception e) {
						authResult = 0;
					}
				}
			}
			return r;
		}

		@Override
		protected void onPostExecute(String s) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Releases any orientation that FullScreen or CollapseScreen forced.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			// without an answer the stored state stays
			if (s == null) return;
			// is_auth and cdntag are written only when a response was parsed, so a failed request
			// leaves the stored login state unchanged.
			prefs.edit().putInt("is_auth", authResult).apply();
			prefs.edit().putString("cdntag", cdn).apply();


			// Above 99 the server accepted this device. A non-cancelable dialog then plays
			// streamUrl when the user presses OK.
			if (authResult > 99) {
				AnalyticsTracker.logSelectItem("PRIJAVA/LOGIN", "PRIJAVA USPJESNA", "PRIJAVA/LOGIN");
				// PLAY STREAM

				AlertDialog.Builder b = new AlertDialog.Builder(PlayDetailActivity.this);
				b.setMessage("Uspješno ste prebacili uslugu - sada možete koristi servis!")
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								videoView.setVideoURI(Uri.parse(streamUrl));
							}
						});
				AlertDialog a = b.create();
				a.show();

			}

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// This only updates the dialog for values passed to publishProgress, and
			// doInBackground makes no such call.
			dialog.setProgress(values[0]);
		}

		@Override
		protected void onPreExecute() {
			if (!PlayDetailActivity.this.isFinishing()) {
				dialog.setMessage("Autorizacija u toku...");
				dialog.show();
			}
		}
	}

	/**
	 * In landscape the immersive flags are reposted whenever the window gains focus, for example
	 * after a dialog closes.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		boolean isPortLayout = getResources().getBoolean(R.bool.isPortLayout);

		// manually set window flags
		if (hasFocus && !isPortLayout) {
			handler.post(hideSystemUi);
		}
	}


	/**
	 * Playback starts as soon as the source is prepared, with no scaling applied.
	 */
	@Override
	public void onPrepared() {
		videoView.setScaleType(ScaleType.NONE);
		videoView.start();
	}

	/**
	 * Returning true tells the player the error has been handled. The method applies the same
	 * scale type and start call as onPrepared.
	 */
	@Override
	public boolean onError(Exception e) {
		videoView.setScaleType(ScaleType.NONE);
		videoView.start();

		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Re-lays out the same views for the new orientation without recreating the activity. The bars
	 * hide after 3 s here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		FrameLayout videoFrame = findViewById(R.id.video_frame);
		FrameLayout topBarHolder = findViewById(R.id.topbar_holder);
		FrameLayout bottomBarHolder = findViewById(R.id.bottombar_holder);
		LinearLayout linearVideo = findViewById(R.id.linear_video);

		// Landscape hides the top bar holder, shows the bottom bar, and makes every video
		// container fill the screen.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

			linearVideo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			videoFrame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			videoView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			handler.post(hideSystemUi);
			topBarHolder.setVisibility(View.GONE);
			bottomBarHolder.setVisibility(View.VISIBLE);
			final FrameLayout bottomBar = findViewById(R.id.bottombar);
			bottomBar.setVisibility(View.VISIBLE);
			bottomBarShown = true;
			bottomBar.postDelayed(new Runnable() {
				@Override
				public void run() {
					bottomBar.setVisibility(View.INVISIBLE);
					bottomBarShown = false;
				}
			}, 3000);
		}

		// Portrait recomputes the player height from the new width and restores the top bar.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

			screenWidth = getResources().getDisplayMetrics().widthPixels;
			// For example, a portrait width of 720 gives 720*9/16 = 405, or 540 when
			// widescreenFlag is "0".
			videoHeight = Math.round((screenWidth * 9) / 16);
			if (widescreenFlag.equals("0"))
				videoHeight = Math.round((screenWidth * 3) / 4);

			videoFrame.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, videoHeight));
			videoView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			topBarHolder.setVisibility(View.VISIBLE);
			bottomBarHolder.setVisibility(View.GONE);

			final FrameLayout topBar = findViewById(R.id.topbar);
			topBar.setVisibility(View.VISIBLE);
			topBar.postDelayed(new Runnable() {
				@Override
				public void run() {
					topBar.setVisibility(View.INVISIBLE);
					topBarShown = false;
				}
			}, 3000);

		}
	}

	/**
	 * Saves the URI, position and controls flag. onCreate uses the position and the flag when the
	 * activity is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		String url = String.valueOf(videoView.getVideoUri());
		long pos = videoView.getCurrentPosition();
		outState.putString("videoUrl", url);
		outState.putLong("videoPos", pos);
		outState.putBoolean("videoControls", controlsVisible);
		super.onSaveInstanceState(outState);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
		// The static reference is cleared only if it still points to this activity, so a newer
		// activity stays reachable.
		if (instance == this) instance = null;
	}

	public void GoBack(View v) {
		this.finish();
	}

	/**
	 * Forcing an orientation triggers the layout switch in onConfigurationChanged.
	 */
	public void FullScreen(View v) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	public void CollapseScreen(View v) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Both the portrait and the landscape play/pause icons are updated together, so they always
	 * match the player state.
	 */
	public void PausePlay(View v) {
		ImageView ppBtn = findViewById(R.id.playpause_btn);
		ImageView ppBtnLand = findViewById(R.id.playpause_btn_land);
		if (videoView.isPlaying()) {
			videoView.pause();
			ppBtn.setImageResource(R.drawable.play);
			ppBtnLand.setImageResource(R.drawable.play_land);
		} else {
			videoView.start();
			ppBtn.setImageResource(R.drawable.pause);
			ppBtnLand.setImageResource(R.drawable.pause_land);
		}

	}

	public void ExtPlayer(View v) {
		Intent intent = new Intent();
		intent.setDataAndType(Uri.parse(streamUrl), "video/*");
		intent.setAction(Intent.ACTION_VIEW);
		videoView.pause();
		PlayDetailActivity.this.startActivity(intent);
	}

	/**
	 * The listener is removed again here, because onPause's removal may have failed silently.
	 */
	@Override
	public void onStop() {
		try {
			castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
		} catch (Exception e) {
			Log.d("PlayDetailActivity","Chromecast exception: "+e);
		}
		super.onStop();

		// The player is released on stop, after the superclass call.
		videoView.release();
	}

	/**
	 * The session listener is registered only while the activity is resumed. castMode is
	 * recomputed from the castSession kept here.
	 */
	@Override
	public void onResume() {
		super.onResume();

		try{
			castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
			castMode = castSession == null || !castSession.isConnected() ? CastMode.LOCAL : CastMode.REMOTE;
		} catch (Exception e){
		}
	}

	/**
	 * Removing the listener keeps Cast callbacks from reaching a paused activity.
	 */
	@Override
	public void onPause() {
		try{
			castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
		} catch (Exception e){
		}
		super.onPause();
	}

	/**
	 * Only a connected Wi-Fi network counts. Mobile data returns false, and the allow3g preference
	 * then decides whether playback may continue.
	 */
	public boolean isWifiConnected(Context ctx) {
		ConnectivityManager conMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifi != null && wifi.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs on the UI thread, so other code can call it from any thread. It stops playback and
	 * offers either to take the service over with AuthorizeTask or to open device management.
	 */
	public void showOtherDeviceDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				videoView.stopPlayback();
				videoView.setPreviewImage(getResources().getDrawable(R.drawable.news_title_back));

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlayDetailActivity.this);
				final String username = prefs.getString("username", "");
				final String userid = prefs.getString("userid", "");
				final AlertDialog.Builder alertDialog = new AlertDialog.Builder(PlayDetailActivity.this);
				final String dialogTitle = getResources().getString(R.string.welcome);
				String authStatusMsg = getResources().getString(R.string.service_active_other_device);
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert).setTitle(dialogTitle).setMessage(authStatusMsg).setPositiveButton(R.string.auth_take, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AuthorizeTask task = new AuthorizeTask();
						task.execute();
					}
				}).setNegativeButton(R.string.auth_change_settings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String url = "https://mojawebtv.tvoperator.example/webtv_device_management.html?s=" + userid + "&h=" + username;
						showWebPage(url);
					}
				}).show();
			}
		});

	}


	/**
	 * Loads an HLS URL on the Cast receiver as buffered content with autoplay, and returns early
	 * through stopRemote when no remote client is available.
	 */
	public void castMedia(String tsTitle, String url) {

		remoteClient = castSession.getRemoteMediaClient();
		// The local player position becomes the remote start time, so playback can resume at the
		// same point.
		long pos = videoView.getCurrentPosition();

		if (castSession == null || remoteClient == null) {
			stopRemote();
			return;
		}

		// LOG casting
		AnalyticsTracker.logSelectItem("CAST", "CASTING", tsTitle);
		AnalyticsTracker.logScreenView(tsTitle, "Timeshift CAST");

		MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
		mediaMetadata.putString(MediaMetadata.KEY_TITLE, tsTitle);
		Log.d("TAG","CAST PLAYER STATE:"+remoteClient.getPlayerState());
		// The content type is the HLS MIME type, matching the master.m3u8 URL the click handler
		// passes in.
		MediaInfo mediaInfo = new MediaInfo.Builder(url).setContentType("application/x-mpegURL").setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(mediaMetadata).build();

		try {
			remoteClient.load(new MediaLoadRequestData.Builder().setMediaInfo(mediaInfo).setAutoplay(true).setCurrentTime(pos).build());
			// A successful status reply marks the remote media as loaded, which stopRemote
			// requires before it stops playback. Exceptions from load are ignored.
			remoteClient.requestStatus().setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
				@Override
				public void onResult(RemoteMediaClient.MediaChannelResult result) {
					Status status = result.getStatus();
					if (status.isSuccess()) {
						remoteLoaded = true;
					}
				}
			});
		}catch (Exception e){
		}
	}
	/**
	 * Besides answering the question, this sets castMode and stops local playback when a session
	 * is connected.
	 */
	public boolean isRemoteConnected() {
		if (castSession != null && castSession.isConnected()) {
			castMode = CastMode.REMOTE;
			// force no two players UI
			videoView.stopPlayback();
			return true;
		} else {
			castMode = CastMode.LOCAL;
			return false;
		}
	}

	/**
	 * Stops remote playback only when the media is marked both loaded and active. It then blocks
	 * the calling thread for 2.5 s.
	 */
	private void stopRemote() {
		if (remoteClient != null) {
			if (remoteLoaded && remoteActive) {
				remoteClient.stop();
				try {
					Thread.sleep(2500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * A tap hides a visible bottom bar, or shows it with a 3.5 s auto-hide.
	 */
	public void BottomBarTouch(View v) {
		final FrameLayout bottomBar = findViewById(R.id.bottombar);
		if (bottomBarShown) {

			bottomBar.setVisibility(View.INVISIBLE);
			bottomBarShown = false;

		} else {

			bottomBarShown = true;
			bottomBar.setVisibility(View.VISIBLE);
			bottomBar.postDelayed(new Runnable() {
				@Override
				public void run() {
					bottomBar.setVisibility(View.INVISIBLE);
					bottomBarShown = false;
				}
			}, 3500);

			// In landscape the immersive flags are applied right away and again through the
			// handler.
			if (!getResources().getBoolean(R.bool.isPortLayout)) {
				handler.post(hideSystemUi);
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		}
	}

	/**
	 * Same toggle as BottomBarTouch, but for the portrait top bar and without changing the system
	 * UI flags.
	 */
	public void TopBarTouch(View v) {
		final FrameLayout topBar = findViewById(R.id.topbar);
		if (topBarShown) {

			topBar.setVisibility(View.INVISIBLE);
			topBarShown = false;

		} else {

			topBarShown = true;
			topBar.setVisibility(View.VISIBLE);
			topBar.postDelayed(new Runnable() {
				@Override
				public void run() {
					topBar.setVisibility(View.INVISIBLE);
					topBarShown = false;
				}
			}, 3500);
		}
	}
}
