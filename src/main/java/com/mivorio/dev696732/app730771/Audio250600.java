/*
 * Shows one playlist of tracks with a player bar and drives playback through a bound AudioService,
 * downloads through a bound AudioCacheService, and tone setting through SetRingtoneService. The
 * list is either built at once from resource arrays or, when expandable, loaded, expanded and
 * saved by Audio250600_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart() binds both services and registers three receivers, and
 * onStop() undoes all of it, so service-dependent work waits for the connection callbacks. The
 * playlist, audioService and cacheService fields are shared by every path, and isPlayingPlaylist()
 * decides whether service updates belong to this screen. Track details use managed dialogs: dialog
 * 3 shows progress while a metadata task runs, then dialog 2 shows the fields that task filled.
 */
package com.mivorio.dev696732.app730771;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Row clicks and row context menus come back from PlaylistAdapter through the two listener
 * interfaces; player-bar buttons come through onClick().
 */
public class Audio250600 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean defaultEnabled = true;
	/**
	 * Static, so every instance of this screen shares one resolver for isParentReachable().
	 */
	private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner should run before the options menu exists;
	 * onCreateOptionsMenu() starts it once refreshMenuItem is found, and collapseRefresh() clears
	 * it.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the options menu keeps its refresh entry; it is set for expandable playlists
	 * and survives recreation through the saved state.
	 */
	private boolean refreshNeeded;
	/**
	 * True when Playlist.isExpandable() reports that the resource arrays need the playlist
	 * manager; then the list arrives by broadcast instead of being built in onCreate().
	 */
	private boolean playlistExpandable;
	/**
	 * The list shown in the recycler. It may be replaced by the service's own instance in
	 * onServiceConnected() or by the manager's in PlaylistManagerReceiver, and stays null until an
	 * expandable list has loaded.
	 */
	private Playlist playlist;
	private View trackInfoView;
	/**
	 * True while dialog 2 is meant to be on screen; cleared by its OK and cancel handlers, and
	 * saved so a recreated screen does not start a day-old playlist load underneath it.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState() and reapplied in
	 * onPrepareDialog(); new info resets it to 0 so it opens at the top.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are what dialog 2 displays; the metadata listeners or showTrackInfo()
	 * fill them, and an empty or null value hides that section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. Non-null means dialog 3 is in progress; it is saved as
	 * a parcelable so onCreate() knows a fetch was running when the state was saved.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch, cancelled when the progress dialog is cancelled and in onDestroy();
	 * callbacks clear it once they finish.
	 */
	MetadataTask metadataTask;
	/**
	 * -1 means not resolved yet; onCreate() fills it from AppNameResolver, and the share text uses
	 * it to name the app when there is nothing else to say.
	 */
	int iconResId = -1;
	/**
	 * URL of the last live stream whose metadata could not be read, so the next info request for
	 * it skips the network fetch; volatile because the task listeners write it.
	 */
	volatile String lastBadStreamUrl;
	/**
	 * -1 means nothing is pending. Otherwise holds 1 for ringtone, 2 for notification or 3 for
	 * alarm, which also serves as the permission request code, and the row position the tone comes
	 * from.
	 */
	private int pendingRingtoneType = -1;
	private int pendingRingtoneTrack = -1;
	private int toolbarColor;
	/**
	 * Set when the framework asks for a non-configuration instance and cleared again in onPause().
	 */
	private boolean retainingConfig;
	/**
	 * Reloaded from PodcastPreferences on every onStart().
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * One Toast reused by showToast(), so a new message replaces the text of the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Text and icon tint for the player bar; applyThemeColor() replaces this starting value from
	 * the toolbar theme or the swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Tint for the shuffle and repeat indicators in their inactive state; derived from the theme's
	 * secondary text colour, or equal to activeColor.
	 */
	private int accentColor = 0xDFFFFFFF;
	// Ringtone handling
	private boolean setRingtoneAllowed = true;
	private boolean addToNotificationsAllowed = true;
	private boolean setAlarmToneAllowed = true;
	// Share
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	// Player user interface
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheCallback stateTracker;
	/**
	 * The one CacheSyncTask in flight; syncCache() cancels the previous one before starting
	 * another, and onStop() cancels it.
	 */
	private CacheSyncTask cacheTask;
	// Audio service support
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Taken from the LocalBinder's serviceRef when connected; it can be null if that reference
	 * yields nothing, so every use checks it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	// Audio cache service support
	private boolean cacheBound;
	private AudioCacheService cacheService;
	// Misc
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so the task listeners post dialog changes
	 * through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at creation.
	 */
	private int rotation = -1;
	/**
	 * When true, track 0 starts once both the service and the list are available; onCreate() sets
	 * it false, so only a later assignment can enable it.
	 */
	private boolean resumeOnStart;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. Whichever runs
	 * first with both list and service present, onServiceConnected() or refreshPlaylistView(),
	 * plays it and resets it.
	 */
	private int pendingAutoPlayTrack = -1;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder holds the service through serviceRef; the cast assumes AudioService
			// returns a LocalBinder.
			audioService = (AudioService)((LocalBinder)service).serviceRef.get();
			serviceBound = true;
			// Update user interface
			refreshPlayerUi();
			if ((audioService != null) && (isPlayingPlaylist())) {
				// If we're paused, make sure the indicator is blinking
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			// Sync playlists
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					// Service is empty, populate the service playlist directly.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					// Update the list with the playlist made by audio service
					if (playlist.isSame(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// An explicit track from the launch intent takes priority over resuming at track
				// 0, and both flags are reset so a reconnection does not replay.
				if (pendingAutoPlayTrack >= 0) {
					// Play specified track
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					resumeOnStart = false;
				} else if (resumeOnStart) {
					playTrack(0);
					resumeOnStart = false;
				}
			}
			// Update indicators
			updateShuffleIndicator(loadPlaylistMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only the flag changes; audioService keeps its reference, and onStop() still unbinds
			// because bindRequested stays set.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// Two index files are set: a shared one and one for this activity's list. This list's
			// own file is chosen first, so the loader has read it before the shared one is merged in.
			cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("Audio250600_cache.dat");
			cacheService.mergeAndDelete("audio_cache.dat");
			// Item states can only be checked once the cache service is reachable, so the first
			// sync waits for this callback.
			syncCache();
		}

		// The binding outlives a disconnection, so cacheBound stays set for onStop() to unbind it.
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheService = null;
			stateTracker = null;
		}
	};
	/**
	 * Moves the seek bar and elapsed time once a second while the service plays; it reschedules
	 * itself only while isPlaying() is true, and stops once onStop() has nulled seekBar.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if ((audioService == null) || (seekBar == null)) {
				return;
			}
			int currentPos = audioService.getCurrentPosition();
			if (currentPos != -1) {
				seekBar.setProgress(currentPos);
				setCurrentTimeText(TimeFormatter.format(currentPos));
			} else {
				seekBar.setProgress(currentPos);
				setCurrentTimeText("0:00");
			}
			// Schedule another run if we're still playing
			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000L);
			}
		}
	};
	/**
	 * Last text given to setTrackTitle(); it is saved across recreation and compared with the
	 * no_track string to decide whether a stopped player should blank the title.
	 */
	private String statusText;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio250600_activity_title);
		// Inflate the audio controls in the view stub
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub swaps itself for the music_controls layout, and -1 as the inflated id lets
			// the inflated root keep the id given in its own layout.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Button lookups are cached in fields so updatePlayPauseButtons() can reuse them; they are
		// null at this point on a fresh instance.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		// Set up playlist view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows have a fixed size, so content changes do not trigger a relayout of the RecyclerView
		// itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (iconResId == -1) {
			iconResId = AppNameResolver.getNameResId(this);
		}
		// Retrieve settings
		final boolean startProgress;
		// Every key read here is written by onSaveInstanceState(); a missing bundle means a fresh
		// start with no fetch in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means the screen was recreated in the middle of a metadata
			// fetch; onPrepareDialog() for dialog 3 restarts the fetch for it.
			if (pendingItem != null) {
				startProgress = true;
			} else {
				startProgress = false;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the last player-bar title before the service connects and refreshPlayerUi()
			// may replace it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			startProgress = false;
		}
		// Get requested track to auto play
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			// -1 when the extra is missing, which leaves auto-play off.
			pendingAutoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		resumeOnStart = false;
		// When the playlist manager is already loading, a load is not started a second time; this
		// instance waits for that load's broadcast instead.
		if (!Audio250600_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio250600_track_types, R.array.Audio250600_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Load the playlist asynchronously
				loadPlaylist(!showingTrackInfo && !startProgress ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Get the playlist from static playlist data
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio250600/playlist_730771_696732_250600";
				Playlist.PlaylistBuilder loadedBuilder = builder.loadTracks(this, R.array.Audio250600_track_files,
						R.array.Audio250600_track_titles, R.array.Audio250600_track_descriptions,
						R.array.Audio250600_track_types);
				loadedBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				loadedBuilder.shuffleMode = loadPlaylistMode();
				loadedBuilder.repeatMode = loadRepeatMode();
				loadedBuilder.ownerClassName = getClass().getName();
				playlist = loadedBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// Only a fresh start recomputes the flags; a recreated screen already read them from
			// the bundle.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio250600_track_types,
						R.array.Audio250600_track_files);
			}
			// If the manager is expanding, the refresh spinner is started or deferred until the
			// menu exists.
			if (Audio250600_PlaylistManager.isExpanding(this)) {
				updateRefreshIcon();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Tell AdManager the content layout to use
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.setContentLayout(this, layout);
		// Keep track of initial rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// Set up theme color
		applyThemeColor(-1);
	}

	// Overrides

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as the RecyclerView value -1 for a row without an adapter
		// position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		// Each entry's item id carries the row position and its group id the action;
		// onContextItemSelected() reads both back. An invalid position yields an empty menu.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Do common ringtone stuff
			if (setRingtoneAllowed && isPhoneDevice()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (addToNotificationsAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (setAlarmToneAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			if (item != null) {
				// Player and cache entries are added only for rows with an item, since they need
				// its uri and type.
				addPlayerAndCacheItems(menu, position, item);
			}
		}
	}

	/**
	 * Adds the entries of groups 11 to 19 that onContextItemSelected() would act on for this row.
	 */
	private void addPlayerAndCacheItems(final ContextMenu menu, final int position, final AudioItem item) {
		// current is true only when the service plays this list and this row is its current one;
		// audioService is dereferenced in these branches only after current is true, which
		// guarantees it is not null.
		boolean current = isPlayingPlaylist() && playlist.isCurrent(position);
		if (current && audioService.isPlaying()) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		} else if (current && audioService.isPaused()) {
			menu.add(15, position, 0, R.string.audio_context_menu_resume);
		} else {
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		}
		if (current && !audioService.isStopped()) {
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		// With no cache service bound every row counts as NONE, so the download entries show and
		// the cancel entry does not.
		CacheItem.CacheState state = cacheService != null ? cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
		// Live streams and items that are not cacheable get no download entries; a queued or
		// downloading item offers only cancelling, and an already cached one offers neither.
		if (item.isCacheable() && !item.type.isLiveStream()) {
			if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			} else if ((cacheService == null) || !cacheService.isCached(item.uri)) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
		// Resetting the position is offered for the playing row, or for any row whose uri the
		// cache service tracks, since that is where saved progress lives.
		if ((audioService != null) && (current || ((cacheService != null) && cacheService.contains(item.uri)))) {
			menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
		}
		if ((cacheService != null) && cacheService.isCached(item.uri)) {
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio250600_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the possible parent screens, read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared resolver with the key "material".
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// 50 is the request code used by requestWriteSettingsThenSet(). The system settings screen
		// reports nothing useful, so the permission is checked again; when granted, the stored
		// tone request continues into the storage-permission step.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRingtoneType != -1) && (pendingRingtoneTrack != -1)) {
					setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneTrack);
				}
			} else {
				// Reset the pending tone info
				pendingRingtoneType = -1;
				pendingRingtoneTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v) {
		// All player-bar buttons share this handler and are told apart by view id.
		if (v == null) {
			return;
		}
		int id = v.getId();
		Intent intent;
		// Play hands this screen's list to the service and starts the list's current index, or 0
		// without a list; the PLAYER_TYPE extra is 0 here as in every other PLAY intent.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev696732.app730771.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev696732.app730771.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// While the service plays this list, the service moves to the previous track;
			// otherwise only the local cursor moves and the rows are redrawn so the highlight
			// follows.
			if (isPlayingPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// Same split as the previous button: the service advances when it owns this list, else
			// the local list advances with MANUAL as the reason.
			if (isPlayingPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The toggle reads the stored mode rather than the list's, so it works before any list
			// has loaded.
			Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
			// saving the new mode and showing a toast.
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the row position set in onCreateItemContextMenu(); -1 marks entries this
		// screen did not add.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6 only records the item and opens the progress dialog; the fetch itself starts in
		// onPrepareDialog() for id 3.
		if (groupId == 6) {  // Track info
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		Intent intent;
		switch (groupId) {
			// On API 23 and later setting a tone needs the system write-settings grant first;
			// without it the request is stored and continues in onActivityResult() after the
			// settings screen.
			case 1:  // Ringtone
				if (setRingtoneAllowed) {
					// Request permissions, if necessary
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
						return true;
					}
					requestWriteSettingsThenSet(1, position);
					return true;
				}
				break;
			case 2:  // Notification sound
				if (addToNotificationsAllowed) {
					// Request permissions, if necessary
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
						return true;
					}
					requestWriteSettingsThenSet(2, position);
					return true;
				}
				break;
			case 3:  // Alarm tone
				if (setAlarmToneAllowed) {
					// Request permissions, if necessary
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
						return true;
					}
					requestWriteSettingsThenSet(3, position);
					return true;
				}
				break;
			// Sharing sends the row's formatted text as plain text through the system chooser; a
			// missing list or item only shows an error toast.
			case 4:  // Share
				if (shareAllowed) {
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String shareText = formatNowPlaying(audioItem);
							if (shareText.length() == 0) {
								String appName = AppNameResolver.getName(this, iconResId);
								shareText = getString(R.string.listening_to, appName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			// Download and play: a PLAY intent for this row is wrapped in a PendingIntent and
			// given to the cache service, directly when bound or through a DOWNLOAD intent with
			// AUTOPLAY set, so playback starts once the file is fetched.
			case 11:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// PendingIntent.getService() with flags 0 returns an existing
						// PendingIntent when action, component and request code match, ignoring
						// extras, so a fresh request code keeps each track's own extras.
						final int pendingIntentId = RequestCodeGenerator.next();
						// A local copy of the field, read once for the playlist id extra.
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						intent = new Intent("com.mivorio.dev696732.app730771.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev696732.app730771.extra.TRACK_INDEX", position);
						intent.putExtra("com.mivorio.dev696732.app730771.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							intent.putExtra("com.mivorio.dev696732.app730771.extra.PLAYLIST_ID", playlist.id);
						}
						intent.putExtra("com.mivorio.dev696732.app730771.extra.PLAYLIST_MANAGER_PREFIX",
								Audio250600_PlaylistManager.getPackagePrefix());
						if ((title != null) && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev696732.app730771.extra.TITLE", title);
						}
						// Include playlist load intent
						Intent loadIntent = Audio250600_PlaylistManager.createLoadIntent(this, "Audio250600_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(this,
								RequestCodeGenerator.next(),  // requestCode
								loadIntent,  // intent
								0);  // flags
						intent.putExtra("com.mivorio.dev696732.app730771.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						final PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);
						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								// Ask cache service to download and play
								intent = new Intent("com.mivorio.dev696732.app730771.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev696732.app730771.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev696732.app730771.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev696732.app730771.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			// Download only: queued in the bound service, or passed by intent with AUTOPLAY false.
			case 12:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev696732.app730771.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev696732.app730771.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev696732.app730771.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;
			// Cancelling needs the bound service, because it is the only holder of the download
			// queue reachable here.
			case 13:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			// Play and resume both go through playTrack(), which sends a PLAY intent for this row.
			case 14:
			case 15:
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause, like stop below, acts only when the service plays this list and this row is
			// its current track; startPosition is reset and auto-resume turned off first.
			case 16:
				if ((audioService != null) && (playlist != null)) {
					// Only act on the playlist the service is playing
					if (playlist.isSame(audioService.getPlaylist()) && (playlist.isCurrent(position))) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null)) {
					// Only act on the playlist the service is playing
					if (playlist.isSame(audioService.getPlaylist()) && (playlist.isCurrent(position))) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			// Resetting the playing row seeks the player to 0 and stores progress 0; any other row
			// only has its stored progress set to 0 in the cache service.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean updated = false;
					if (playlist.isSame(audioService.getPlaylist()) && (playlist.isCurrent(position))) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						// Update cache service
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						updated = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						updated = true;
					}
					// Update list
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Deleting goes to the bound service, or by DELETE intent when it is not bound.
			case 19:  // Clear cached track
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.delete(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev696732.app730771.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev696732.app730771.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Groups whose condition failed break out of the switch and still end here, so the menu
		// selection counts as consumed.
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Managed dialogs: showDialog() creates each id once and calls onPrepareDialog() on every
		// show, so the contents are filled there; removeDialog() forces a fresh creation next
		// time.
		switch (id) {
			case 2:
				// The inflated view is kept so onPrepareDialog() and onSaveInstanceState() can
				// reach the text and scroll views inside it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the task and drops the dialog, so the next
				// request builds a new one; nothing happens if no task is recorded.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// Cancel the task
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Show or hide the share action
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh entry exists only for expandable lists; its reference lets
		// updateRefreshIcon() and collapseRefresh() expand or collapse its action view as the
		// spinner.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Start the refresh progress
			if (progressPending) {
				updateRefreshIcon();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		// A delayed ad load gets the same content layout that onCreate() registered.
		super.onDelayedAdLoad();
		// Tell AdManager the content layout to use
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.setContentLayout(this, layout);
	}

	@Override
	protected void onDestroy() {
		// The running fetch is cancelled before the screen goes away, and the service reference is
		// dropped.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		boolean handled = false;
		// handled decides whether the superclass also sees the item; it stays false for unknown
		// ids and for the shuffle entries.
		switch (item.getItemId()) {
			case R.id.refresh:
				// Start progress
				savePlaybackPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
				break;
			}
			// Repeat entries change the mode only when a list exists; without one they fall
			// through to the superclass.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			}
			case R.id.stop: {
				// Tell AudioService to stop playing
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			// Share text comes from the service when it has a prepared track: "listening to" with
			// the now-playing text, unless that text is the no_track string, then the item's uri
			// if it has one. Otherwise the local current item is formatted, and if nothing results
			// the app name is used.
			case R.id.share: {
				String shareText = "";
				if ((audioService != null) && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// Share current playlist item details
					shareText = formatNowPlaying(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					String appName = AppNameResolver.getName(this, iconResId);
					shareText = getString(R.string.listening_to, appName);
				}
				// Show the standard OS app picker and share
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			default:
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list scroll position and player state are written on every pause, so they survive
		// the screen being killed in the background.
		savePlaybackPosition();
		retainingConfig = false;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 fills each section from its field; an empty section hides its heading, divider
		// and text together, and a missing title shows the track_has_no_title string.
		if (id == 2) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					boolean hasTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0);
					textView.setText(hasTitle ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				// Artist
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				boolean hasArtist = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
				if (hasArtist) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Album
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				boolean hasAlbum = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
				if (hasAlbum) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Year
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				boolean hasYear = (trackInfoYear != null) && (trackInfoYear.length() > 0);
				if (hasYear) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// ShoutCast details
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				boolean hasShoutcast = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
				if (hasShoutcast) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Description
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				boolean hasDescription = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
				if (hasDescription) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted Runnable, which runs
						// after this preparation returns and the new text is in place.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch that matches the item: stream metadata for a live stream,
			// the packaged file for an asset, or a remote read otherwise. Each route ends in a
			// listener that removes dialog 3 and shows dialog 2.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Only ask the stream for metadata if it didn't fail last time
					if (isNewStreamUrl(item.uri)) {
						pendingItem = item;
						StreamInfoTask.INFO_LISTENER listener = new StreamInfoTask.INFO_LISTENER() {
							@Override
							public void onInfoLoaded(final ShoutcastInfo info, final String url) {
								// A successful read clears the remembered failure, so other
								// streams are fetched again too.
								lastBadStreamUrl = null;
								showTrackInfo(item, info);
							}

							@Override
							public void onInfoNotLoaded(final String url) {
								lastBadStreamUrl = url;
								showTrackInfo(item, null);
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						metadataTask = streamInfoTask;
						streamInfoTask.execute(item.uri);
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingItem = item;
				// The listener writes the fields directly, then posts the dialog swap through
				// handler; empty tag values fall back to the item's own title and description, and
				// the rest become empty strings.
				AudioFileTask.TRACK_INFO_LISTENER listener = new AudioFileTask.TRACK_INFO_LISTENER() {
					@Override
					public void onInfoLoaded(final TrackInfo info) {
						String title = info.getTitle();
						trackInfoTitle = (title != null) && (title.length() > 0) ? title : item.title;
						String artist = info.getArtist();
						trackInfoArtist = (artist != null) && (artist.length() > 0) ? artist : "";
						String album = info.getAlbum();
						trackInfoAlbum = (album != null) && (album.length() > 0) ? album : "";
						String year = info.getYear();
						trackInfoYear = (year != null) && (year.length() > 0) ? year : "";
						trackInfoShoutcast = "";
						String description = info.getDescription();
						trackInfoDescription = (description != null) && (description.length() > 0) ? description : item.description;
						trackInfoScrollY = 0;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									metadataTask = null;
									pendingItem = null;
									removeDialog(3);
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}

					@Override
					public void onInfoNotLoaded() {
						// If info can't be read then show what we know instead
						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									trackInfoTitle = item.title;
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				// Packaged tracks are read through an AssetFileDescriptor. With audioFolder
				// "audio" and uri "song.mp3" the path opened is "audio/song.mp3"; a null or empty
				// folder leaves the uri as it is.
				if (item.isAsset()) {
					// Track is packaged with .apk
					AssetFileTask assetFileTask = new AssetFileTask(listener);
					metadataTask = assetFileTask;
					try {
						String path = item.uri;
						// A page restored during a fetch has no list until its load ends; its packaged
						// tracks are then read from the default folder.
						String audioFolder = playlist != null ? playlist.audioFolder : Playlist.AUDIO_FOLDER;
						if ((audioFolder != null) && !"".equals(audioFolder)) {
							path = audioFolder + "/" + path;
						}
						AssetFileDescriptor afd = getAssets().openFd(path);
						assetFileTask.execute(afd);
						return;
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									trackInfoTitle = item.title;
									trackInfoAlbum = "";
									trackInfoArtist = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				// Track is remote
				RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
				metadataTask = remoteTask;
				remoteTask.execute(item.uri);
				return;
			}
			// Can't find the item
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
						showingTrackInfo = false;
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Add state to the shuffle mode group
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = loadPlaylistMode();
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		// Add state to the repeat mode group
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		// Request codes 1 to 3 are the tone types that setRingtoneWithPermission() passed as the
		// request code; each maps to its RingtoneManager type. An empty result array means the
		// request was cancelled.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startRingtoneService(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startRingtoneService(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startRingtoneService(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Reset the pending tone info
		pendingRingtoneType = -1;
		pendingRingtoneTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When coming back, an expandable list is rechecked: an EXPANDED status triggers a fresh
		// expansion, and a SAVED status reloads the saved file if it is less than a day old.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			// Make sure playlist was loaded and refresh
			PlaylistStatus status = Audio250600_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys written here are read back by onCreate(); the pending item is written only when a
		// fetch is running.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadStreamUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing, so the last stored value is
		// kept otherwise.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each start binds the player service unless a bind is already connected or in flight.
		playbackMode = PodcastPreferences.getPlaybackMode(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev696732.app730771.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev696732.app730771.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE 0
			// travel with the bind intent.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService() returns false when the bind cannot be made, which leaves cacheBound
			// false so the next onStart() tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Keep up to date with playback status
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev696732.app730771.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev696732.app730771.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev696732.app730771.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev696732.app730771.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev696732.app730771.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		// Keep up to date with the ringtone set process
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev696732.app730771.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev696732.app730771.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		// Keep up to date with playlist manager
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev696732.app730771.Audio250600.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev696732.app730771.Audio250600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev696732.app730771.Audio250600.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev696732.app730771.Audio250600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev696732.app730771.Audio250600.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Refresh ui
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The list is saved on stop unless the manager is already saving or expanding, since those
		// runs write the file themselves.
		if (playlistExpandable && !Audio250600_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// A running sync task is cancelled with interruption, since its results are no longer
		// wanted once the screen stops.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Both services are unbound and all three local receivers are unregistered on every stop.
		// onStart() registers them again only while the receiver fields are null, so the null
		// assignments must stay. A bind that is not connected yet, or whose service was
		// disconnected, is still a binding and is unbound too.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping the cached views makes setTrackTitle() and refreshPlayerUi() look them up again
		// on the next start, and stops progressRunnable at its next run.
		trackTitleView = null;
		seekBar = null;
		collapseRefresh();
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
		// -1 means no swatch was found, so the controls keep their background and only the text
		// colour is applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded list becomes this screen's list
	 * and is pushed to the service, a missing saved list triggers an expansion, and an expansion
	 * error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// Receive playlist
			if ("com.mivorio.dev696732.app730771.Audio250600.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// See if the audio service is already playing this playlist
				boolean autoPlay = false;
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist != null) {
						autoPlay = currentPlaylist.isSame(Audio250600.this.playlist);
					} else {
						autoPlay = true;
					}
				}
				// Refresh playlist settings
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
				Playlist newPlaylist = Audio250600_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Restore playback state
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Update indicators
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());
					// The loaded list is saved back and the cache states are resynchronised
					// against the new items.
					savePlaylist();
					syncCache();
					if (autoPlay) {
						// autoPlay can only be true when audioService was non-null above.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// Update user interface
					refreshPlayerUi();
					if ((audioService != null) && (isPlayingPlaylist())) {
						// If we're paused, make sure the indicator is blinking
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			// No playlist yet, start expanding it
			else if ("com.mivorio.dev696732.app730771.Audio250600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list exists yet, so it is built by expanding the resource arrays.
				expandPlaylist();
			}
			// Playlist was expanded by the playlist manager
			else if ("com.mivorio.dev696732.app730771.Audio250600.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoPlay = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						autoPlay = servicePlaylist.isSame(Audio250600.this.playlist);
					} else {
						autoPlay = true;
					}
				}
				// Update playlist settings
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
				Playlist newPlaylist = Audio250600_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Restore playback state
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Update indicators
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					syncCache();
				}
				collapseRefresh();
			} else if ("com.mivorio.dev696732.app730771.Audio250600.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev696732.app730771.Audio250600.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be an exact PlaylistStatus name, since valueOf() throws
				// for any other string; only an expansion error changes the UI.
				String statusString = intent.getStringExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							collapseRefresh();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev696732.app730771.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev696732.app730771.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Reflects service broadcasts in the player bar, dropping all of them while the service plays
	 * a different list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// Ignore updates for a playlist other than this one
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev696732.app730771.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must be present and name a PlaybackState exactly, or valueOf()
				// throws.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev696732.app730771.extra.STATE"));
				intent.getIntExtra("com.mivorio.dev696732.app730771.extra.PLAYER_TYPE", 0);
				switch (playerState) {
					// While preparing, the pause button shows and the bar restarts at 0:00 with
					// the service's now-playing text.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// On stop the bar resets, and a title other than the no_track string is
					// blanked.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if ((statusText != null)) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					// refreshPlayerUi() reads duration and position again and starts the
					// once-a-second progress updates.
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// A pause keeps the play button and starts the blinking time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws the rows so their playing and paused marks follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev696732.app730771.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek position arrives in the SEEK_POSITION extra, 0 when missing.
					int position = intent.getIntExtra("com.mivorio.dev696732.app730771.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev696732.app730771.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty now-playing text becomes the no_track string; while the service is
				// stopped any other text is blanked, unless the title already shows the no_track
				// string.
				String title = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.NOW_PLAYING_TEXT");
				if ((title == null) || (title.length() == 0)) {
					title = getString(R.string.no_track);
				} else if ((audioService != null) &&
						(audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						!statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev696732.app730771.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev696732.app730771.broadcast.ERROR".equals(action)) {
				// Errors replace the title, and a missing message leaves it unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Syncs the cache service item states with the playlist and the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by syncCache() before execute(); the background work reads this activity's fields
		 * through it.
		 */
		Audio250600 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean refreshList = false;
			if ((currentPlaylist != null) && (activity.cacheService != null)) {
				// The two policy answers are read once for the whole pass.
				boolean canKeepFiles = CachePolicy.canKeepFiles();
				boolean canDownloadQueued = CachePolicy.canDownloadQueued();
				if (activity.audioService != null) {
					// When the service plays a different list, currentItem is AudioItem.empty(),
					// which is what isCurrent is compared against for every row.
					boolean isStarted = activity.playlist.isSame(activity.audioService.getPlaylist());
					AudioItem currentItem = isStarted ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int position = 0; (position < count) && !isCancelled(); position++) {
						AudioItem item = activity.playlist.getItem(position);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrent = item.isSame(currentItem);
						if (activity.cacheService.contains(uri)) {
							// Sync cache states
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// A saved entry keeps its flag only while files may be kept and the
							// file still exists on disk.
							if (cacheItem.saved) {
								// Drop the saved flag if the file is gone
								if (!(canKeepFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.cacheService.setAvailable(uri, false);
									refreshList = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (canKeepFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setAvailable(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								refreshList = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued items are queued again when the policy allows queued
							// downloads, skipping live streams and items that are not cacheable.
							if (canDownloadQueued && (state == CacheItem.CacheState.QUEUED)) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.queueDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
								if (!isStarted || !isCurrent) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									refreshList = true;
								}
							}
						}
						// Sync the current cache item with the player state
						if (isStarted && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								refreshList = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								refreshList = true;
							}
						}
					}
				} else {
					// Without the player service, only file availability is checked; play states
					// are left as they are.
					int count = activity.playlist.size();
					for (int position = 0; (position < count) && !isCancelled(); position++) {
						AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.saved) {
									if (canKeepFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setAvailable(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (canKeepFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setAvailable(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								refreshList = true;
							}
						}
					}
				}
			}
			// The Boolean tells onPostExecute() whether any state changed.
			return new Boolean(refreshList);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean refreshList = (Boolean)result;
			// The rows are redrawn only when the pass changed a state, was not cancelled, and the
			// recycler still exists.
			if (!isCancelled() && refreshList && (activity.recyclerView != null)) {
				// Refresh the list
				RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Player user interface

	private String formatNowPlaying(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// Append the link for items that have one
				if (item.hasUrl()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Reads the stored repeat mode, OFF when unset; valueOf() throws for an unknown name. The
	 * list, the service and OFF are fallbacks used only if no preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * This one preferences file holds both REPEAT_MODE and PLAYLIST_MODE; list scroll data goes to
	 * the activity's own preferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev696732.app730771.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The list reaches the manager through its static setCurrentPlaylist(), not through the
	 * intent, so it has to be set before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev696732.app730771.Audio250600.PlaylistManager.action.SAVE", null, this,
				Audio250600_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME", "Audio250600_playlist.json");
		Audio250600_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Same lookup as loadRepeatMode(), for PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadPlaylistMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * The blinker is stopped only once the time view has been looked up, since restoring that
	 * view's visibility is part of stopping.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, as "listIndex" together with the
	 * list's player state and current index; refreshPlaylistView() scrolls back to "listIndex".
	 */
	private void savePlaybackPosition() {
		if (layoutManager == null) {
			return;
		}
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == -1) {
			position = 0;
		}
		// Save the index
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				// Add current playlist state
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The text is kept in statusText even when the view cannot be found, so it survives
	 * recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// Ringtone handling

	private void setRingtoneWithPermission(final int type, final int position) {
		this.pendingRingtoneType = type;
		this.pendingRingtoneTrack = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				// Explain to the user why we need the permission
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio250600.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
										pendingRingtoneType);
								break;
							default:
								// Clear the track type
								pendingRingtoneType = -1;
								pendingRingtoneTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// Clear the track type
						pendingRingtoneType = -1;
						pendingRingtoneTrack = -1;
					}
				};
				showConfirmDialog(message, positiveListener, cancelListener);
				return;
			}
			// The result arrives in onRequestPermissionsResult
			ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					type);
			return;
		}
		switch (type) {
			case 1:
				startRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startRingtoneService(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Reset the pending track type index
		pendingRingtoneType = -1;
		pendingRingtoneTrack = -1;
	}

	/**
	 * The shared check behind the play buttons, the broadcasts and the context menu: it is true
	 * only when both exist and the service's list is this one.
	 */
	private boolean isPlayingPlaylist() {
		// Make sure services and player-ui playlists refer to the same list
		return (audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist());
	}

	private static String getAnalyticsEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Labels used in error toasts; any type other than the three RingtoneManager types throws.
	 */
	private String getSoundTypeName(final int type) {
		int soundTypeResId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(soundTypeResId);
	}

	private boolean isPhoneDevice() {
		TelephonyManager telephonyService = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony service counts as a phone, so only a PHONE_TYPE_NONE answer hides
		// the ringtone option.
		return ((telephonyService == null) || (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private boolean canWriteSettings() {
		// Below API 23 writing system settings needs no runtime grant.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the request, then asks before opening the system write-settings screen for this app;
	 * the result arrives in onActivityResult() with code 50, and the negative button or a cancel
	 * drops the request.
	 */
	private void requestWriteSettingsThenSet(final int type, final int position) {
		this.pendingRingtoneType = type;
		this.pendingRingtoneTrack = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Show the system settings screen; the result arrives in onActivityResult
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev696732.app730771"));
						startActivityForResult(intent, 50);
						break;
					default:
						// Clear the track type
						pendingRingtoneType = -1;
						pendingRingtoneTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				// Clear the track type
				pendingRingtoneType = -1;
				pendingRingtoneTrack = -1;
			}
		};
		showConfirmDialog(message, positiveListener, cancelListener);
	}

	/**
	 * Checks run in order: external storage mounted, a list present, a valid item, not a live
	 * stream, and a phone for ringtones; each failure shows its own toast. Otherwise the item, its
	 * folder and the type go to SetRingtoneService.
	 */
	private void startRingtoneService(final int position, final int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!isPhoneDevice() && (type == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev696732.app730771.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev696732.app730771.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
		intent.putExtra("com.mivorio.dev696732.app730771.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Syncs the cache with the list while the cache service is bound. A task still running is
	 * cancelled, so one runs at a time.
	 */
	private void syncCache() {
		if (cacheService != null) {
			if (cacheTask != null) {
				// cancel(false) does not interrupt the running task; its loop stops at the next
				// isCancelled() check.
				cacheTask.cancel(false);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * Playlist manager
	 */
	private void loadPlaylist(final long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev696732.app730771.Audio250600.PlaylistManager.action.LOAD", null, this,
				Audio250600_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME", "Audio250600_playlist.json");
		intent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void setTotalTimeText(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	/**
	 * An empty list carrying only the name, modes and owner is handed to the manager, together
	 * with the ids of the four resource arrays it expands into tracks; the manager saves
	 * afterwards and answers with PLAYLIST_EXPANDED or an ERROR broadcast, while the spinner
	 * starts here.
	 */
	private void expandPlaylist() {
		// Tell the playlist manager to expand the current playlist
		Intent intent = new Intent("com.mivorio.dev696732.app730771.Audio250600.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio250600_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio250600/playlist_730771_696732_250600";
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		builder.shuffleMode = loadPlaylistMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio250600_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILES_RES_ID", R.array.Audio250600_track_files);
		intent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio250600_track_titles);
		intent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio250600_track_descriptions);
		intent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio250600_track_types);
		intent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME", "Audio250600_playlist.json");
		intent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshIcon();
	}

	/**
	 * Attaches or updates the adapter, scrolls back to the saved row, and then handles pending
	 * auto-play once both the list and the service exist.
	 */
	private void refreshPlaylistView() {
		// Attach playlist to the recycler view
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio250600));
		} else {
			PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (recyclerAdapter != null) {
				recyclerAdapter.setPlaylist(playlist);
			}
		}
		// Get saved list scroll index and scroll to it
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// Set autoplay track, first try explicit track to auto start
		// otherwise default to first track.
		if ((playlist == null) || (audioService == null)) {
			return;
		}
		if (pendingAutoPlayTrack >= 0) {
			boolean sameList = playlist.isSame(audioService.getPlaylist());
			// Auto-play starts only when the service is stopped or paused on another list, so
			// playback the user already has going is not cut off; the request is cleared either
			// way.
			if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
				// Start track playback (or restart if audio service is playing another list)
				playTrack(pendingAutoPlayTrack);
			}
			pendingAutoPlayTrack = -1;
		} else if (resumeOnStart) {
			boolean sameList = playlist.isSame(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
				// Start track playback (or restart if audio service is playing another list)
				playTrack(0);
			}
		} else {
			return;
		}
		resumeOnStart = false;
	}

	/**
	 * The list's cursor moves first, even when playback cannot start; playback needs an adapter
	 * item at that position and a service.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ((adapter != null) && (adapter.getItem(position) != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev696732.app730771.extra.TRACK_INDEX", position);
			startService(intent);
			// The title view is looked up again on the next update.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				// If the service is not connected yet, it is bound with the same PLAY intent and
				// the UI refresh waits for onServiceConnected().
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerUi();
		}
	}

	/**
	 * Hands a freshly loaded list to the service without losing its place. If the service holds a
	 * list that differs from this screen's but is the same list, the current track is found in the
	 * new list by item and then by uri and made current there; the player state is copied across,
	 * and the new list replaces the service's.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService == null) || (newPlaylist == null)) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.resetCompareState();
			// Callers pass the playlist field itself, so this compares the service's list with the
			// new one.
			if (!servicePlaylist.matches(playlist)) {
				// Only sync when services and player-ui playlists refer to the same list
				if (!servicePlaylist.isSame(newPlaylist)) {
					return;
				}
				int trackIndex = servicePlaylist.getCurrentIndex();
				if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						trackIndex = newPlaylist.indexOf(item);
						if (trackIndex == -1) {
							// Try looking it up by path instead
							trackIndex = newPlaylist.indexOf(item.uri);
						}
					} else {
						trackIndex = -1;
					}
				}
				if (newPlaylist.isValidIndex(trackIndex)) {
					newPlaylist.setCurrentIndex(trackIndex);
				}
			}
			newPlaylist.playerState = audioService.getState();
		}
		// Save the new playlist to the service
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

	/**
	 * True only when the cache service is bound, the name is not empty, and a file exists at the
	 * path the service gives for it.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	private void updatePlayPauseButtons(final boolean isPlaying) {
		// The pause button shows only while this screen's list is the one playing; otherwise play
		// shows.
		boolean playing = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	private void showToast(String message) {
		// Null or empty messages are ignored.
		if ((message == null) || (message.length() <= 0)) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * -1 means no colour was given, so the toolbar theme's primary text colour is used, and
	 * activeColor keeps its value when no theme is set. The accent is the theme's secondary text
	 * colour with activeColor as its fallback; buttons, title and times take activeColor, the two
	 * indicators the accent.
	 */
	private void applyThemeColor(int textColor) {
		if (textColor == -1) {
			// Try to get text color from theme
			int themeResId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				textColor = ThemeUtil.getPrimaryTextColor(ThemeUtil.getThemedContext(this, themeResId));
				activeColor = textColor;
			}
		} else {
			activeColor = textColor;
		}
		accentColor = activeColor;
		// Inherit accent color from theme, if available
		int themeResId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtil.getSecondaryTextColor(ThemeUtil.getThemedContext(this, themeResId), activeColor);
		}
		// Buttons
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Song title
		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(activeColor);
		}
		// Time
		TextView timeTextView = (TextView)findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(activeColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		// Max time
		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(activeColor);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button == null) {
			return;
		}
		int color;
		switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Sets the local list's mode before shuffling it, then gives the service's list the same mode
	 * and, when shuffling, copies the local order into it, reshuffling only if the copy fails or
	 * there is no local list. The mode is saved and the toast shows when details is non-empty.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffle, String details) {
		if (playlist != null) {
			// Set mode first to avoid shuffling unnecessarily
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				// Create a new order
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				// Create a new order unless it could be taken from the local playlist
				boolean reshuffle = true;
				if (playlist != null) {
					reshuffle = !servicePlaylist.copyOrder(playlist);
				}
				if (reshuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffle);
		// Save the change
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		// Provide feedback
		if ((details != null) && (details.length() > 0)) {
			showToast(details);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button == null) {
			return;
		}
		int color;
		switch (mode) {
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = accentColor;
				break;
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtil.getAttrColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The service, the local list, the indicator and the stored preference all receive the new
	 * mode, so loadRepeatMode() reads it back next time.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String details) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		updateRepeatIndicator(repeat);
		// Save the new setting
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		// Provide feedback
		if ((details != null) && (details.length() > 0)) {
			showToast(details);
		}
	}

	/**
	 * The same click listener serves both buttons, so callers switch on the button id to tell OK
	 * from cancel.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The fetch is over: the task and the item it was fetching are let go.
	 */
	void clearTrackInfo() {
		metadataTask = null;
		pendingItem = null;
	}

	/**
	 * New track info shows from its top.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	private boolean isNewStreamUrl(String url) {
		// A null url counts as already failed, so no fetch is attempted.
		return (url != null) && !url.equals(lastBadStreamUrl);
	}

	/**
	 * Clears the fetch at once, then posts the dialog swap. Real stream info appends the current
	 * song after two line breaks to the title and builds a status block of five lines: online or
	 * offline, current and unique listeners, peak, maximum and bitrate. Null info or
	 * ShoutcastInfo.empty() shows only the item's title.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// The check against ShoutcastInfo.empty() compares references, so only that
					// exact object is treated as no data.
					if ((info != null) && (info != ShoutcastInfo.empty())) {
						// Format shoutcast info
						String lineSeparator = System.getProperty("line.separator");
						String itemTitle = item.title;
						String infoTitle = info.getSongTitle();
						if (infoTitle.length() > 0) {
							itemTitle += lineSeparator + lineSeparator + infoTitle;
						}
						trackInfoTitle = itemTitle;
						String shoutcastLabel = "";
						String line = getString(R.string.metadata_status_online);
						if (info.status == 0) {  // offline
							line = getString(R.string.metadata_status_offline);
						}
						shoutcastLabel += line + lineSeparator;
						line = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcastLabel += line + lineSeparator;
						line = getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcastLabel += line + lineSeparator;
						line = getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcastLabel += line + lineSeparator;
						line = getString(R.string.metadata_bitrate, info.bitrate);
						shoutcastLabel += line;
						trackInfoShoutcast = shoutcastLabel;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewStreamUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Stops the spinner and drops any deferred start.
	 */
	private void collapseRefresh() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Expands the refresh action view now when the menu item exists, or sets progressPending so
	 * onCreateOptionsMenu() starts it later.
	 */
	private void updateRefreshIcon() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Looks the seek bar up again on every call. When this list is not the service's, the bar
	 * resets to 0:00 with the no_track title; otherwise it shows duration and position, keeps a
	 * meaningful title, schedules progressRunnable while playing, and installs a seek listener.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if ((audioService == null) || (!isPlayingPlaylist())) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);
		if (audioService.isPrepared()) {
			seekBar.setMax(audioService.getDuration());
			// The service's text replaces the title only when nothing meaningful is shown yet, so
			// an error or status text set by a broadcast stays.
			if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int currentPos = audioService.getCurrentPosition();
			String timeText = "0:00";
			if (currentPos != -1) {
				seekBar.setProgress(currentPos);
				timeText = TimeFormatter.format(currentPos);
			} else {
				seekBar.setProgress(0);
			}
			setCurrentTimeText(timeText);
			int duration = audioService.getDuration();
			timeText = "0:00";
			if (duration != -1) {
				timeText = TimeFormatter.format(duration);
			}
			setTotalTimeText(timeText);
			// Schedule another run if we're still playing
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		} else {
			seekBar.setProgress(0);
		}
		// A new listener is installed on every refresh; user drags seek the service only while it
		// plays this list, but the elapsed time follows the drag in every case.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				if (fromUser && (audioService != null)) {
					if (isPlayingPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
			}
		});
		// Update play
		updatePlayPauseButtons(audioService.isPlaying());
	}
}
