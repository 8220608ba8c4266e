/*
 * Drives one audio playlist screen: it lists tracks in a RecyclerView, shows play, pause, seek,
 * shuffle and repeat controls, and keeps its Playlist in step with the bound AudioService. The
 * playlist is either built at once from resource arrays or, when expandable, loaded, expanded and
 * saved by Audio363869_PlaylistManager, whose outcomes come back as local broadcasts to
 * PlaylistManagerReceiver. Playback changes return through AudioServiceReceiver and the
 * once-a-second progressUpdater, which refresh the seek bar, times, title and buttons. Context
 * menu actions fetch track info into managed dialogs 2 and 3, set sounds through
 * SetRingtoneService after permission prompts, share, and drive AudioCacheService downloads.
 * onStart binds and registers receivers, and onStop undoes both.
 */
package com.telnono.free.muslimdailypro;

import android.Manifest;
import android.app.AlarmManager;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Acts as click listener for the control buttons and as row-click and context-menu listener for
 * PlaylistAdapter, so taps on controls and on rows all arrive in this one activity and work on its
 * shared playlist and service fields.
 */
public class Audio363869 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnRowClickListener, PlaylistAdapter.OnRowContextMenuListener
	{
	private static boolean debugEnabled = true;
	@SuppressWarnings ("FieldCanBeLocal")
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	/**
	 * -1 means not yet resolved; onCreate resolves it once through ColorResolver, and both share
	 * fallbacks hand it to ColorResolver.getName.
	 */
	int accentColor = -1;
	private int toolbarColor;
	/**
	 * Sound the pending request is for: 1 ringtone, 2 notification, 3 alarm, or -1 for none.
	 * onActivityResult reads it to resume after the write-settings screen, and the rationale
	 * dialog passes it as the permission request code.
	 */
	private int pendingPermissionCode = -1;
	/**
	 * Track index of the pending request, or -1. It is always set and cleared together with
	 * pendingPermissionCode.
	 */
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so quick taps on shuffle or repeat replace the shown text
	 * instead of queueing one toast per tap.
	 */
	private Toast toast = null;
	/**
	 * Tint for active controls; applyToolbarColor overwrites it and dimmedColor, and the shuffle
	 * and repeat indicators switch between the two by mode.
	 */
	private int themeColor = -536870913;
	private int dimmedColor = -536870913;
	/**
	 * Each flag gates both the entry built in onBuildContextMenu and the matching handler in
	 * onContextItemSelected, so clearing one hides the entry and also ignores a selection of it.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item stays as an always-shown action or is
	 * removed.
	 */
	private boolean showShareAction = true;
	/**
	 * Last text passed to setTrackTitle; the title refresh, the Stopped handling and the
	 * text-change handling compare it with the no_track string to tell a real title from the
	 * placeholder.
	 */
	private String statusText;
	/**
	 * Looked up lazily on first use; onStop clears titleView and seekBar so the next use looks
	 * them up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Blink phase of the current-time view, flipped on each blinker tick.
	 */
	private boolean textVisible = false;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; it is null until the
	 * service connects, so each use is guarded.
	 */
	private AudioService playbackService;
	/**
	 * True between onServiceConnected and either onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before each bindService call and cleared only in onStop; while true, onStart does not
	 * bind a second time.
	 */
	private boolean serviceStarting = false;
	/**
	 * Each receiver is registered in onStart only when null and nulled after unregistering in
	 * onStop, so it is registered at most once per start.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSession infoLoader;
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheTask;
	private boolean cacheBound;
	/**
	 * Created with the looper of the thread that builds the activity, so the info listeners post
	 * their dialog work here rather than touching dialogs from the thread that calls them.
	 */
	private final Handler handler = new Handler();
	/**
	 * Running track info fetch, kept so cancelling dialog 3 or destroying the activity can cancel
	 * it; each listener clears it when it reports.
	 */
	TrackInfoTask infoTask;
	private View trackInfoView;
	/**
	 * URL whose stream status query returned null; isNewUrl uses it to avoid querying that URL
	 * again, and it is kept across recreation in the saved state. It is volatile because the
	 * status callback writes it.
	 */
	volatile String lastBadUrl;
	/**
	 * Set in onCreate; playTrack, updateMusicControls and the receivers read recyclerView
	 * directly, so they rely on onCreate having run first.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The activity's playlist; onServiceConnected may replace it with the service's own object,
	 * and PlaylistManagerReceiver replaces it with the manager's current playlist.
	 */
	private Playlist playlist;
	/**
	 * True when the track arrays must be expanded by the playlist manager; decided in onCreate or
	 * restored from the saved state, it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Track from the launching intent's AutoPlayTrack extra, or -1. onServiceConnected and
	 * refreshPlaylistView each play it once both a playlist and a service exist, then reset it, so
	 * only the first of them to get there starts it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and autoPlayTrack is -1, the same two places start track 0 instead.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * The refresh menu item while it is in the menu, else null.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a refresh animation was asked for before the menu existed; onCreateOptionsMenu
	 * starts it, and the flag is saved across recreation.
	 */
	private boolean refreshActive;
	/**
	 * Whether the refresh item belongs in the menu; it follows playlistExpandable.
	 */
	private boolean refreshNeeded;
	/**
	 * Content of track info dialog 2. The fields are filled before showDialog(2), read in
	 * onPrepareDialog and saved in onSaveInstanceState, so a recreated dialog shows the same text
	 * and scroll offset.
	 */
	boolean trackInfoShowing;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog 3 is fetching. It is saved in the instance state, and
	 * onPrepareDialog(3) starts the fetch from it, so a recreated progress dialog fetches again.
	 */
	AudioItem pendingTrackItem;
	private int lastRotation = -1;
	/**
	 * Brings the playback service into the activity when binding completes, then merges playlists
	 * and runs any pending autoplay request.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder hands out a reference whose get() can be null, so the steps below check
			// playbackService before use.
			playbackService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			// Refreshes seek bar, times and buttons at once instead of waiting for the next state
			// broadcast.
			updateMusicControls();

			// A paused track of this playlist starts the time blinking right away, as the Paused
			// broadcast would.
			if (playbackService != null && isPlayingPlaylist()
				&& (playbackService.getState() == AudioService.PlaybackState.Paused))
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// Reconciles the two playlists before autoplay, so playTrack below works on whichever
			// list both sides now share.
			if (playlist != null && playbackService != null)
			{
				Playlist servicePlaylist = playbackService.getPlaylist();

				// A service with no tracks takes this playlist but is told not to start playing by
				// itself.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					playbackService.setPlaylist(playlist);
					playbackService.resumePosition = 0;
					playbackService.setAutoPlay(false);
				}
				else
				{
					// When the service already holds an equivalent list, the activity switches to
					// the service's object so both sides share one current index and order, and
					// the adapter is pointed at it. A different list in the service is left alone.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						playbackService.resumePosition = 0;
						playbackService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// An explicit track from the intent wins over autoPlayPending; both are cleared so
				// a later reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else
				{
					if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// Icons follow the persisted modes, which getShuffleMode and getRepeatMode read before
			// any playlist or service value.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; serviceStarting stays true, so onStop still unbinds and
			// the next onStart can bind afresh.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Points the cache service at its current file and asks it to load this screen's own
			// cache file.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestLoad("Audio363869_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			infoLoader = null;
		}
	};
	/**
	 * Each tick flips the current-time view between visible and invisible; it is started while
	 * playback is paused, and stopBlinking ends it with the view left visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (textVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				textVisible = !textVisible;
			}
		}
	});
	/**
	 * Polls the service once a second and reposts itself only while isPlaying() is true, so after
	 * a pause it stops until updateMusicControls posts it again. A position of -1 means no
	 * position and shows 0:00. It reads the seekBar field on each tick, so onStop clearing that
	 * field ends the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (playbackService != null)
			{
				if (seekBar != null)
				{
					int currentTime = playbackService.getCurrentPosition();

					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormat.format(currentTime));
					}
					else
					{
						seekBar.setProgress(currentTime);
						setCurrentTimeText("0:00");
					}

					if (playbackService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Negative indexes, such as a row with no adapter position, are ignored.
	 */
	@Override
	public void onItemClick(int index)
	{
		if (index < 0)
		{
			return;
		}

		playTrack(index);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Shows work in progress by expanding the refresh item's action view; onCreateOptionsMenu
	 * reads refreshActive to start a request made before the item existed.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshActive = false;
		}
		else
		{
			// the menu isn't ready yet, start once it is
			refreshActive = true;
		}
	}

	/**
	 * Collapses the action view and clears any deferred start, so a later menu rebuild does not
	 * restart the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshActive = false;
	}

	/**
	 * Leaves the time text visible, since the blink can stop during its hidden phase.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Redraws the player controls from the service. When the service plays this playlist it sets
	 * max, progress, both times and the buttons and reinstalls the seek listener; otherwise it
	 * disables the bar, shows 0:00 and no_track, stops blinking and redraws the rows. The seek bar
	 * is looked up on every call because onStop clears it.
	 */
	private void updateMusicControls()
	{
		seekBar = findViewById(com.telnono.free.muslimdailypro.R.id.seekbar);

		if (seekBar != null)
		{
			if (playbackService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (playbackService.hasTrack())
				{
					// Duration and position are passed to the bar as raw values, so the bar's
					// progress can be handed straight back to seekTo and TimeFormat.
					seekBar.setMax(playbackService.getDuration());

					// The title is taken from the service only when no title view is cached,
					// nothing is stored, or the placeholder is stored, so a title or error message
					// set by a broadcast is kept. playTrack clears titleView to force this
					// refresh.
					if (titleView == null || statusText == null || statusText.equals(getString(com.telnono.free.muslimdailypro.R.string.no_track)))
					{
						setTrackTitle(playbackService.getNowPlayingText());
					}

					int currentTime = playbackService.getCurrentPosition();

					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormat.format(currentTime));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = playbackService.getDuration();

					if (totalTime != -1)
					{
						setTotalTimeText(TimeFormat.format(totalTime));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Restarts the once-a-second progress loop, which stops itself whenever
					// playback is not running.
					if (playbackService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is reinstalled on every refresh. isPlayingPlaylist is checked again
				// at drag time because the service may have switched lists since; the time text
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser)
						{
							if (fromUser && playbackService != null)
							{
								if (isPlayingPlaylist())
								{
									playbackService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormat.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					});

				// updatePlayPauseButtons checks the playlist match again before showing pause.
				updatePlayPauseButtons(playbackService.isPlaying());
			}
			else
			{
				// With no service, or another list in the service, the controls return to an idle
				// state and the rows are redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(com.telnono.free.muslimdailypro.R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAgeMillis; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent serviceIntent = new Intent("com.telnono.free.muslimdailypro.Audio363869.PlaylistManager.action.LOAD", null, this,
			Audio363869_PlaylistManager.class);
		serviceIntent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.FILENAME", "Audio363869_playlist.json");
		serviceIntent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service, with saving
	 * afterwards requested; PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends the refresh
	 * animation started here.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent("com.telnono.free.muslimdailypro.Audio363869.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio363869_PlaylistManager.class);
		// A shell carrying the playlist id and the persisted modes is published through
		// setCurrentPlaylist before the intent is sent; the receiver later reads the manager's
		// result through getCurrentPlaylist.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio363869/playlist_822588_732347_363869";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.managerClassName = getClass().getName();
		Playlist loadedPlaylist = builder.build();
		Audio363869_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
		serviceIntent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.FILES_RES_ID",
			com.telnono.free.muslimdailypro.R.array.Audio363869_track_files);
		serviceIntent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.TITLES_RES_ID",
			com.telnono.free.muslimdailypro.R.array.Audio363869_track_titles);
		serviceIntent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			com.telnono.free.muslimdailypro.R.array.Audio363869_track_descriptions);
		serviceIntent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			com.telnono.free.muslimdailypro.R.array.Audio363869_track_types);
		serviceIntent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.FILENAME", "Audio363869_playlist.json");
		serviceIntent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshAnimation();
	}

	/**
	 * Binds the playlist to the list, restores the saved scroll row and then runs a pending
	 * autoplay. The adapter is created once; later calls only swap its playlist.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.telnono.free.muslimdailypro.R.layout.audio_list_row_audio363869));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// listIndex is written by savePlaybackState; on a first visit it defaults to row 0.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && playbackService != null)
		{
			// Autoplay starts only if the service is stopped, or paused on another list, so a
			// paused track of this same list is not restarted. Example: autoPlayTrack 2 with the
			// service paused on this list leaves playback paused but still resets autoPlayTrack to
			// -1.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(playbackService.getPlaylist());

				if (playbackService.isStopped() || (playbackService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				if (autoPlayPending)
				{
					boolean samePlaylist = playlist.isSameAs(playbackService.getPlaylist());

					if (playbackService.isStopped() || (playbackService.isPaused() && !samePlaylist))
					{
						playTrack(0);
					}
				}
				else
				{
					// Nothing was requested, so the pending flag is left untouched.
					return;
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Publishes the current playlist to the manager through its static slot, then asks it to write
	 * Audio363869_playlist.json.
	 */
	private void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.telnono.free.muslimdailypro.Audio363869.PlaylistManager.action.SAVE", null, this,
			Audio363869_PlaylistManager.class);
		serviceIntent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.FILENAME", "Audio363869_playlist.json");
		Audio363869_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	// Hands the given playlist to the service, keeping the service's current track when it plays the same list.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (playbackService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = playbackService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.logState();

				// matches compares with the activity's playlist field, which both receiver callers
				// have just set to newPlaylist. On a mismatch the service's current track is
				// carried over, but only if the service list isSameAs the new one; otherwise the
				// method returns and the service keeps its own list.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service playlist's index is trusted only if its item is the service's
					// current item; otherwise that item is looked up in the new list, first as the
					// same item and then by location. Example: an item playing at index 4 that now
					// sits at index 6 of the new list gives index 6.
					int serviceTrack = servicePlaylist.getCurrentIndex();

					if (serviceTrack == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(serviceTrack), playbackService.getCurrentItem()))
					{
						AudioItem audioItem = playbackService.getCurrentItem();

						if (audioItem != null)
						{
							serviceTrack = newPlaylist.indexOf(audioItem);

							if (serviceTrack == -1)
							{
								serviceTrack = newPlaylist.indexOfLocation(audioItem.location);
							}
						}
						else
						{
							serviceTrack = -1;
						}
					}

					// An index still -1, or outside the new list, leaves newPlaylist's current
					// index as it was.
					if (newPlaylist.isValidIndex(serviceTrack))
					{
						newPlaylist.setCurrentIndex(serviceTrack);
					}
				}

				// The new list takes over the service's player state, which savePlaybackState
				// later records.
				newPlaylist.playerState = playbackService.getState();
			}

			playbackService.setPlaylist(newPlaylist);
			playbackService.resumePosition = 0;
		}
	}

	/**
	 * Modes live in this named preferences file, while savePlaybackState uses getPreferences,
	 * which is private to this activity class.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.telnono.free.muslimdailypro.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the persisted repeat mode, defaulting to OFF. Enum.valueOf throws
	 * IllegalArgumentException for a stored name matching no constant rather than returning null,
	 * so the playlist and service fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getAppPreferences();

		if (preferences != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
						Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}

			if (playbackService != null)
			{
				return playbackService.getRepeatMode();
			}

			return Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same lookup for the shuffle mode under the key PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAppPreferences();

		if (preferences != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}

			if (playbackService != null)
			{
				return playbackService.getShuffleMode();
			}

			return Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Applies the mode to the service and the activity's playlist, updates the indicator and
	 * persists it; commit writes the preference before returning. A null or empty message shows no
	 * toast, which the options menu relies on.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (playbackService != null)
		{
			playbackService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);
		SharedPreferences preferences = getAppPreferences();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Choosing SHUFFLE reshuffles the activity's playlist every time; choosing SEQUENTIAL only
	 * changes the mode field on both lists.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (playbackService != null)
		{
			servicePlaylist = playbackService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			// The service's list is shuffled on its own only when there is no activity playlist or
			// sharesOrderWith(playlist) returns false, so no second shuffle happens when that
			// check reports the service list already follows the activity's order.
			if (mode == Playlist.ShuffleMode.SHUFFLE
				&& (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences preferences = getAppPreferences();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon dimmed and SHUFFLE tints the current icon with themeColor;
	 * any other mode falls back to the dimmed shuffle icon.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = findViewById(com.telnono.free.muslimdailypro.R.id.indicator_shuffle);

		if (button != null)
		{
			int color;

			switch (mode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources()
					.getDrawable(com.telnono.free.muslimdailypro.R.drawable.ic_shuffle_black_24dp));
				color = dimmedColor;
				break;

			case SHUFFLE:
				color = themeColor;
				break;

			default:
				button.setImageDrawable(getResources()
					.getDrawable(com.telnono.free.muslimdailypro.R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon in themeColor and ALL_TRACKS
	 * the repeat icon in themeColor; the final setColorFilter sets the tint for those three cases.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView view = findViewById(com.telnono.free.muslimdailypro.R.id.indicator_repeat);

		if (view != null)
		{
			int color;

			switch (repeatMode)
			{
			case OFF:
				view.setImageDrawable(getResources()
					.getDrawable(com.telnono.free.muslimdailypro.R.drawable.ic_repeat_black_24dp));
				color = dimmedColor;
				break;

			case ONE_TRACK:
				view.setImageDrawable(getResources()
					.getDrawable(com.telnono.free.muslimdailypro.R.drawable.ic_repeat_one_black_24dp));
				color = themeColor;
				break;

			case ALL_TRACKS:
				view.setImageDrawable(getResources()
					.getDrawable(com.telnono.free.muslimdailypro.R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeAttrs.getColor(this, com.telnono.free.muslimdailypro.R.attr.colorPrimary));
				color = themeColor;
				break;

			default:
				view.setImageDrawable(getResources()
					.getDrawable(com.telnono.free.muslimdailypro.R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shows exactly one of play and pause: pause only when playing is true and the service plays
	 * this playlist. Each button is looked up lazily and skipped when the layout lacks it.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = findViewById(com.telnono.free.muslimdailypro.R.id.play);
		}

		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(com.telnono.free.muslimdailypro.R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the share text for an item: the title, then album, artist and year in parentheses
	 * with empty ones skipped, then the location for remote items. Example: title "T", artist "A",
	 * year "Y" and no album give "T (A, Y)"; a remote item adds a space and its location. With no
	 * title the location is used alone. The result is wrapped in the listening_to string.
	 */
	private String formatNowPlaying(AudioItem audioItem)
	{
		String nowPlaying = "";

		if (audioItem != null)
		{
			String trackTitle = audioItem.title;

			if (trackTitle != null && trackTitle.length() > 0)
			{
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;
				String albumName = audioItem.album;

				if (albumName != null && albumName.length() > 0)
				{
					hasAlbum = true;
				}

				String artistName = audioItem.artist;

				if (artistName != null && artistName.length() > 0)
				{
					hasArtist = true;
				}

				String year = audioItem.year;

				if (year != null && year.length() > 0)
				{
					hasYear = true;
				}

				if (hasAlbum || hasArtist || hasYear)
				{
					nowPlaying = trackTitle + " (";

					if (hasAlbum)
					{
						nowPlaying += albumName;

						if (hasArtist)
						{
							nowPlaying += ", " + artistName;
						}

						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else
					{
						if (hasArtist)
						{
							nowPlaying += artistName;

							if (hasYear)
							{
								nowPlaying += ", " + year;
							}
						}
						else if (hasYear)
						{
							nowPlaying += year;
						}
					}

					nowPlaying += ")";
				}
				else
				{
					nowPlaying = trackTitle;
				}

				if (audioItem.isRemote())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}

					nowPlaying += audioItem.location;
				}
			}
			else
			{
				String trackLocation = audioItem.location;

				if (trackLocation != null && trackLocation.length() > 0)
				{
					nowPlaying = audioItem.location;
				}
			}
		}

		return getString(com.telnono.free.muslimdailypro.R.string.listening_to, nowPlaying);
	}

	/**
	 * Makes trackIndex current and asks the service to play it. The index is set on the playlist
	 * before any check, so an index the adapter cannot resolve still moves the cursor but starts
	 * nothing; without a service nothing is started either.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;

		if (adapter != null)
		{
			audioItem = adapter.getItem(trackIndex);
		}

		if (audioItem == null)
		{
			return;
		}

		if (playbackService != null)
		{
			// The service is given this playlist with resumePosition reset and autoplay off, and
			// the play intent names the track.
			playbackService.setPlaylist(playlist);
			playbackService.resumePosition = 0;
			playbackService.setAutoPlay(false);
			Intent serviceIntent = new Intent(playbackService.getPlayAction(), null, this,
					playbackService.getClass());
			serviceIntent.putExtra("com.telnono.free.muslimdailypro.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);
			// Clearing titleView makes the next updateMusicControls take the title from the
			// service, since its title check passes whenever titleView is null; setTrackTitle then
			// looks the view up again.
			titleView = null;

			// startService does not bind; when no binding is live, binding again lets
			// onServiceConnected refresh the controls once it connects.
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateMusicControls();
			}
		}
	}

	/**
	 * Each entry's item id is the row position, which onContextItemSelected reads back as the
	 * track index; the group id picks the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share.
	 */
	@Override
	public void onBuildContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0,
					com.telnono.free.muslimdailypro.R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(com.telnono.free.muslimdailypro.R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs phone hardware, as reported by hasPhoneService.
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, position, 0,
					com.telnono.free.muslimdailypro.R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, position, 0,
					com.telnono.free.muslimdailypro.R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, position, 0,
					com.telnono.free.muslimdailypro.R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, position, 0,
					com.telnono.free.muslimdailypro.R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.telnono.free.muslimdailypro.R.string.Audio363869_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(com.telnono.free.muslimdailypro.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String analyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Stores the text in statusText even when no title view is found, so later comparisons and the
	 * saved state still see it.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
		{
			titleView = findViewById(com.telnono.free.muslimdailypro.R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(com.telnono.free.muslimdailypro.R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(com.telnono.free.muslimdailypro.R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * True only when both sides exist and the service's playlist isSameAs this one; it gates
	 * seeking, prev and next, and every AudioServiceReceiver broadcast.
	 */
	private boolean isPlayingPlaylist()
	{
		return playbackService != null && playlist != null && playlist.isSameAs(playbackService.getPlaylist());
	}

	/**
	 * Before Android M writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
	 * means no phone.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True for a non-null URL other than the last one whose status query returned null; dialog 3
	 * uses it to choose between a new status query and an empty status.
	 */
	private boolean isNewUrl(String url)
	{
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * True only when the cache service is connected, the name is non-empty and a file exists at
	 * the path the service gives for it.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getPath(fileName)).exists();
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; the
	 * cancel listener covers back presses and outside taps.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	// Asks for storage access if needed, otherwise sets the sound right away.
	private void requestRingtonePermission(int permissionCode, int trackIndex)
	{
		// Stored before any prompt, so the rationale dialog and onRequestPermissionsResult can
		// recover the sound and track after the system returns.
		pendingPermissionCode = permissionCode;
		pendingTrackIndex = trackIndex;

		// Without storage access, either a rationale dialog explains first or the system prompt
		// opens at once; both paths return here, and a granted request finishes in
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(com.telnono.free.muslimdailypro.R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								return;

							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored code, which equals permissionCode unless another
								// request replaced it while this dialog was open.
								ActivityCompat.requestPermissions(Audio363869.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
								return;

							default:
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								return;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
						}
					});
				return;
			}

			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionCode);
			return;
		}

		// With access already granted the sound is set at once and the pending pair is cleared.
		switch (permissionCode)
		{
		case 1:
			setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		// Permission code 3 maps to the alarm type. getSoundTypeName rejects 3.
		case 3:
			setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}

		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Explains why writing settings is needed; OK opens the system write-settings screen for this
	 * package with request code 50, which onActivityResult handles, while cancel clears the
	 * pending pair.
	 */
	private void requestWriteSettingsPermission(int permissionCode, int trackIndex)
	{
		pendingPermissionCode = permissionCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(com.telnono.free.muslimdailypro.R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						return;

					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.telnono.free.muslimdailypro"));
						startActivityForResult(intent, 50);
						return;
					}

					default:
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						return;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * phone hardware for ringtones; each failure shows its own toast. When all pass,
	 * SetRingtoneService is started with the item, the playlist's asset folder and the
	 * RingtoneManager type.
	 */
	private void setRingtoneOrSound(int trackIndex, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;

				if (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null)
				{
					if (audioItem.trackType.isLiveStream())
					{
						Toast.makeText(this,
							getString(com.telnono.free.muslimdailypro.R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, com.telnono.free.muslimdailypro.R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}

					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.telnono.free.muslimdailypro.SetRingtoneService.AUDIO_ITEM", audioItem);
					serviceIntent.putExtra("com.telnono.free.muslimdailypro.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
					serviceIntent.putExtra("com.telnono.free.muslimdailypro.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(serviceIntent);
					return;
				}

				Toast.makeText(this, com.telnono.free.muslimdailypro.R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, com.telnono.free.muslimdailypro.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this,
			getString(com.telnono.free.muslimdailypro.R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
			Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its display name: TYPE_ALARM, TYPE_RINGTONE and
	 * TYPE_NOTIFICATION each have a string, and any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resourceId;

		if (soundType != RingtoneManager.TYPE_ALARM)
		{
			switch (soundType)
			{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = com.telnono.free.muslimdailypro.R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = com.telnono.free.muslimdailypro.R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		else
		{
			resourceId = com.telnono.free.muslimdailypro.R.string.alarm_sound;
		}

		return getString(resourceId);
	}

	/**
	 * Fills the dialog 2 fields for a stream. A real status adds the current song to the title
	 * after a blank line and builds a text of online state, current and unique listeners, peak,
	 * maximum and bitrate, one per line. A null status or the ShoutcastStatus.empty() instance
	 * leaves only the item title. Artist, album and year are emptied so onPrepareDialog hides
	 * those rows.
	 */
	private void fillTrackInfo(AudioItem audioItem, ShoutcastStatus status)
	{
		String text;

		if (status != null && status != ShoutcastStatus.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = status.getSongTitle().length() > 0
				? audioItem.title + lineSeparator + lineSeparator + status.getSongTitle()
				: audioItem.title;
			text = new StringBuilder()
				.append(getString(status.streamStatus != 0 ? com.telnono.free.muslimdailypro.R.string.metadata_status_online
					: com.telnono.free.muslimdailypro.R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(com.telnono.free.muslimdailypro.R.string.metadata_current_listeners,
					Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(lineSeparator)
				.append(getString(com.telnono.free.muslimdailypro.R.string.metadata_peak_listeners,
					Integer.valueOf(status.peakListeners))).append(lineSeparator)
				.append(getString(com.telnono.free.muslimdailypro.R.string.metadata_max_listeners,
					Integer.valueOf(status.maxListeners))).append(lineSeparator)
				.append(getString(com.telnono.free.muslimdailypro.R.string.metadata_bitrate,
					Integer.valueOf(status.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			text = "";
		}

		trackInfoShoutcast = text;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the fetch state at once, then does the dialog work on the handler: removes progress
	 * dialog 3, fills the fields, resets the scroll offset and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastStatus status)
	{
		infoTask = null;
		pendingTrackItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
						fillTrackInfo(audioItem, status);
						trackInfoScrollY = 0;
						trackInfoShowing = true;
						showDialog(2);
						isNewUrl(audioItem.location);
					}
				});
		}
	}

	/**
	 * Request 50 is the write-settings screen; if access is now granted, the stored request is
	 * retried through requestRingtonePermission, which may still prompt for storage. Otherwise the
	 * pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
				{
					requestRingtonePermission(pendingPermissionCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Routes control taps by view id. Play hands the playlist to the service and plays its current
	 * index, or 0 when no playlist exists. Prev and next go to the service only when it plays this
	 * list; otherwise they just move the local cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();

		if (id == com.telnono.free.muslimdailypro.R.id.play)
		{
			if (playbackService != null)
			{
				playbackService.setPlaylist(playlist);
				playbackService.resumePosition = 0;
				Intent serviceIntent = new Intent(playbackService.getPlayAction(), null, this,
						playbackService.getClass());
				int trackIndex = 0;

				if (playlist != null)
				{
					trackIndex = playlist.getCurrentIndex();
				}

				serviceIntent.putExtra("com.telnono.free.muslimdailypro.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.telnono.free.muslimdailypro.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == com.telnono.free.muslimdailypro.R.id.pause)
		{
			if (playbackService != null)
			{
				Intent serviceIntent = new Intent(playbackService.getPauseAction(), null, this,
						playbackService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == com.telnono.free.muslimdailypro.R.id.stop)
		{
			if (playbackService != null)
			{
				Intent serviceIntent = new Intent(playbackService.getStopAction(), null, this,
						playbackService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == com.telnono.free.muslimdailypro.R.id.prev)
		{
			if (isPlayingPlaylist())
			{
				Intent serviceIntent = new Intent(playbackService.getPreviousAction(), null, this,
						playbackService.getClass());
				startService(serviceIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, com.telnono.free.muslimdailypro.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == com.telnono.free.muslimdailypro.R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent serviceIntent = new Intent(playbackService.getNextAction(), null, this,
						playbackService.getClass());
				startService(serviceIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, com.telnono.free.muslimdailypro.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == com.telnono.free.muslimdailypro.R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.telnono.free.muslimdailypro.R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.telnono.free.muslimdailypro.R.string.audio_shuffle_is_off));
			}
		}
		else if (id == com.telnono.free.muslimdailypro.R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
			switch (repeatMode)
			{
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
					getString(com.telnono.free.muslimdailypro.R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
					getString(com.telnono.free.muslimdailypro.R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(com.telnono.free.muslimdailypro.R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Ignores null or empty text; the toast object is created on first use and reused after that.
	 */
	private void showToast(String toastMessage)
	{
		if (toastMessage != null && toastMessage.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Handles context menu picks: the item id is the track index and the group id the action.
	 * Groups 1 to 3 first check write-settings access, then go through requestRingtonePermission.
	 * Known groups return true; unknown ones go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();

		// An item id of -1 carries no track index, so the item is left to the superclass.
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId)
		{
		case 6:
			// track info
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null)
				{
					audioItem.trackType.isLiveStream();
					// Showing progress dialog 3 makes onPrepareDialog start the fetch for this
					// item.
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}

			break;

		case 1:

			// Write-settings access comes first; without it the write-settings dialog runs, and
			// onActivityResult resumes with requestRingtonePermission.
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					requestRingtonePermission(1, trackIndex);
				}
				else
				{
					requestWriteSettingsPermission(1, trackIndex);
				}
			}

			break;

		case 2:

			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					requestRingtonePermission(2, trackIndex);
				}
				else
				{
					requestWriteSettingsPermission(2, trackIndex);
				}
			}

			break;

		case 3:

			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					requestRingtonePermission(3, trackIndex);
				}
				else
				{
					requestWriteSettingsPermission(3, trackIndex);
				}
			}

			break;

		case 4:

			// Shares the formatted now-playing text as plain text; a missing item or playlist
			// shows a toast and shares nothing.
			if (shareEnabled)
			{
				Intent shareIntent = null;

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						String nowPlaying = formatNowPlaying(audioItem);

						if (nowPlaying.length() == 0)
						{
							nowPlaying = getString(com.telnono.free.muslimdailypro.R.string.listening_to,
									ColorResolver.getName(this, accentColor));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					}
					else
					{
						Toast.makeText(this, com.telnono.free.muslimdailypro.R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, com.telnono.free.muslimdailypro.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
			}

			break;

		case 11:
			// download the track and play it when the download is done
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);

				// Only downloadable, non-live tracks are fetched. The PLAY intent for AudioService
				// carries the track index, playlist id, manager action prefix, title and a
				// PendingIntent wrapping the manager's load intent for the saved playlist file.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
				{
					int requestCode = RequestCodes.next();
					String trackTitle = audioItem.title;
					Intent playIntent = new Intent("com.telnono.free.muslimdailypro.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.telnono.free.muslimdailypro.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.telnono.free.muslimdailypro.extra.PLAYER_TYPE", 0);

					if (playlist != null)
					{
						playIntent.putExtra("com.telnono.free.muslimdailypro.extra.PLAYLIST_ID",
							playlist.id);
					}

					playIntent.putExtra("com.telnono.free.muslimdailypro.extra.PLAYLIST_MANAGER_PREFIX",
						Audio363869_PlaylistManager.getActionPrefix());

					if (trackTitle != null && !trackTitle.isEmpty())
					{
						playIntent.putExtra("com.telnono.free.muslimdailypro.extra.TITLE", trackTitle);
					}

					Intent loadIntent = Audio363869_PlaylistManager.createLoadIntent(this, "Audio363869_playlist.json");
					playIntent.putExtra("com.telnono.free.muslimdailypro.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent pIntent = PendingIntent.getService(this, requestCode,
							playIntent, 0);

					// A connected cache service gets the play PendingIntent directly; otherwise a
					// DOWNLOAD intent with AUTOPLAY true carries it to AudioCacheService.
					if (pIntent != null)
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.location, false, true, pIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.telnono.free.muslimdailypro.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.telnono.free.muslimdailypro.extra.FROM_URI",
								audioItem.location);
							downloadIntent.putExtra("com.telnono.free.muslimdailypro.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.telnono.free.muslimdailypro.extra.AUTOPLAY_INTENT",
								pIntent);
							startService(downloadIntent);
						}
					}
					else
					{
						// Failing to build the PendingIntent ends the handling with a toast.
						Toast.makeText(this, com.telnono.free.muslimdailypro.R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
						return true;
					}

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}

			break;

		case 12:
			// download the track without playing it
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);

				// Same checks as the download-and-play group, but the download is requested
				// without any play intent.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
				{
					if (cacheService != null)
					{
						cacheService.requestDownload(audioItem.location);
					}
					else
					{
						Intent downloadIntent = new Intent("com.telnono.free.muslimdailypro.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.telnono.free.muslimdailypro.extra.FROM_URI",
							audioItem.location);
						downloadIntent.putExtra("com.telnono.free.muslimdailypro.extra.AUTOPLAY",
							false);
						startService(downloadIntent);
					}
				}
			}

			break;

		case 13:
			// cancel the download
			if (playlist != null && cacheService != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null)
				{
					cacheService.cancelDownload(audioItem.location);
				}
			}

			break;

		case 14:
		case 15:
			playTrack(trackIndex);
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;

		case 16:
			// pause the track if it is the one playing
			if (playbackService != null && playlist != null)
			{
				// Pause and stop act only when the picked row is the current track of this
				// playlist inside the service, so a menu opened on another row leaves playback
				// alone.
				if (playlist.isSameAs(playbackService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex))
				{
					playbackService.resumePosition = 0;
					playbackService.setAutoPlay(false);
					Intent serviceIntent = new Intent(playbackService.getPauseAction(), null, this,
							playbackService.getClass());
					startService(serviceIntent);
				}
			}

			break;

		case 17:
			// stop the track if it is the one playing
			if (playbackService != null && playlist != null)
			{
				if (playlist.isSameAs(playbackService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex))
				{
					playbackService.resumePosition = 0;
					playbackService.setAutoPlay(false);
					Intent serviceIntent = new Intent(playbackService.getStopAction(), null, this,
							playbackService.getClass());
					startService(serviceIntent);
				}
			}

			break;

		case 18:
		{
			// rewind the track to the start
			boolean progressReset = false;

			if (playbackService != null && playlist != null)
			{
				// For the current track the service seeks to 0 and the cached progress is zeroed;
				// for any other track only the cached progress is zeroed, which needs the cache
				// service. Rows are redrawn only when something was reset.
				if (playlist.isSameAs(playbackService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex))
				{
					playbackService.resumePosition = 0;
					playbackService.setAutoPlay(false);
					playbackService.seekTo(0);

					if (cacheService != null)
					{
						cacheService.setProgress(playlist.getLocation(trackIndex), 0);
					}

					progressReset = true;
				}
				else if (cacheService != null)
				{
					cacheService.setProgress(playlist.getLocation(trackIndex), 0);
					progressReset = true;
				}

				if (progressReset)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}

			break;
		}

		case 19:
			// delete the cached file
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null)
				{
					// Deletes through the connected cache service, or else sends a DELETE intent
					// with the track location to AudioCacheService.
					if (cacheService != null)
					{
						cacheService.deleteCached(audioItem.location);
					}
					else
					{
						Intent intent = new Intent("com.telnono.free.muslimdailypro.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.telnono.free.muslimdailypro.extra.FROM_URI",
							audioItem.location);
						startService(intent);
					}
				}
			}

			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up the screen: inflates the music controls stub, wires buttons and the list, restores
	 * saved fields, reads autoplay from the intent, then obtains the playlist. The list must exist
	 * before refreshPlaylistView runs, and saved fields must be restored before the load age is
	 * chosen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.telnono.free.muslimdailypro.R.string.Audio363869_activity_title);
		ViewStub musicStub = findViewById(com.telnono.free.muslimdailypro.R.id.music_controls);

		if (musicStub != null)
		{
			musicStub.setLayoutResource(com.telnono.free.muslimdailypro.R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			musicStub.setInflatedId(View.NO_ID);
			View inflated = musicStub.inflate();

			if (inflated == null)
			{
				musicStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = findViewById(com.telnono.free.muslimdailypro.R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(com.telnono.free.muslimdailypro.R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(com.telnono.free.muslimdailypro.R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(com.telnono.free.muslimdailypro.R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = findViewById(com.telnono.free.muslimdailypro.R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = findViewById(com.telnono.free.muslimdailypro.R.id.indicator_repeat);

		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = findViewById(com.telnono.free.muslimdailypro.R.id.recycler);
		// A fixed size lets RecyclerView skip measuring the list itself again when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = ColorResolver.resolve(this);
		}

		boolean gettingTrackInfo = false;

		// Restores the state written by onSaveInstanceState; a non-null pendingTrackItem means an
		// info fetch was running.
		if (savedInstanceState != null)
		{
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null)
			{
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded from its saved file, and a
		// plain one is built right away from the four resource arrays and shown. When the manager
		// is already loading or expanding, no request is sent and the playlist is left to
		// PlaylistManagerReceiver.
		if (!Audio363869_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, com.telnono.free.muslimdailypro.R.array.Audio363869_track_types,
					com.telnono.free.muslimdailypro.R.array.Audio363869_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Saved playlists up to a day old are used. A track info dialog in progress forces 0.
				long maxAge = AlarmManager.INTERVAL_DAY;

				if (trackInfoShowing || gettingTrackInfo)
				{
					maxAge = 0L;
				}

				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Audio363869/playlist_822588_732347_363869";
				Playlist.PlaylistBuilder tracksBuilder = builder.loadTracks(this, com.telnono.free.muslimdailypro.R.array.Audio363869_track_files,
					com.telnono.free.muslimdailypro.R.array.Audio363869_track_titles,
					com.telnono.free.muslimdailypro.R.array.Audio363869_track_descriptions,
					com.telnono.free.muslimdailypro.R.array.Audio363869_track_types);
				tracksBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.managerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start the flags are computed here; after recreation they were restored
			// above.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, com.telnono.free.muslimdailypro.R.array.Audio363869_track_types,
						com.telnono.free.muslimdailypro.R.array.Audio363869_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio363869_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = findViewById(com.telnono.free.muslimdailypro.R.id.contentAdLayout);
		AdBanner.load(this, contentAdLayout);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 resolves the tint from the toolbar theme; onToolbarSwatchReady may apply a palette
		// color later.
		applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 shows track info from an inflated layout, and dismissal by OK or cancel clears
	 * trackInfoShowing so it is not restored. Dialog 3 is an indeterminate progress dialog;
	 * cancelling it while a fetch runs cancels the fetch and removes the dialog, so the next
	 * showDialog(3) builds it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		case 2:
		{
			trackInfoView = LayoutInflater.from(this).inflate(com.telnono.free.muslimdailypro.R.layout.audio_track_info,
					null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					trackInfoShowing = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					trackInfoShowing = false;
				}
			}).create();
		}
		break;

		case 3:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(com.telnono.free.muslimdailypro.R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
			dialog = progressDialog;
		}
		break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Builds the options menu. Share stays as an always-shown action when showShareAction is set,
	 * else it is removed. The refresh item is kept only when refreshNeeded, and a refresh
	 * requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(com.telnono.free.muslimdailypro.R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(com.telnono.free.muslimdailypro.R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.telnono.free.muslimdailypro.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(com.telnono.free.muslimdailypro.R.id.share);
		}

		if (refreshNeeded)
		{
			refreshItem = menu.findItem(com.telnono.free.muslimdailypro.R.id.refresh);

			if (refreshActive)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(com.telnono.free.muslimdailypro.R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = findViewById(com.telnono.free.muslimdailypro.R.id.contentAdLayout);
		AdBanner.load(this, contentAdLayout);
	}

	/**
	 * Cancels a running info fetch and drops the service reference; unbinding and receiver removal
	 * are done in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrackItem = null;
		playbackService = null;
		super.onDestroy();
	}

	/**
	 * Handles options items. processed false sends the item on to the superclass, as with the
	 * shuffle items and with repeat items when no playlist exists. Returns true when handled here
	 * or by the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = true;

		switch (item.getItemId())
		{
		case com.telnono.free.muslimdailypro.R.id.goto_current_track:
			Toast.makeText(this, com.telnono.free.muslimdailypro.R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case com.telnono.free.muslimdailypro.R.id.refresh:
		{
			// The scroll row and player state are saved before the playlist is rebuilt.
			savePlaybackState();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
		}

		case com.telnono.free.muslimdailypro.R.id.share:
		{
			// Share text prefers the service's now-playing text, unless it is empty or the
			// placeholder, and appends the URL of a remote current item. Without a service track
			// it formats the playlist's current item; with nothing at all it falls back to
			// listening_to with ColorResolver.getName.
			String nowPlayingText = "";

			if (playbackService != null && playbackService.hasTrack())
			{
				String playbackTitle = playbackService.getNowPlayingText();

				if (playbackTitle != null && playbackTitle.length() > 0
					&& !playbackTitle.equals(getString(com.telnono.free.muslimdailypro.R.string.no_track)))
				{
					nowPlayingText = getString(com.telnono.free.muslimdailypro.R.string.listening_to, playbackTitle);
				}

				AudioItem currentItem = playbackService.getCurrentItem();

				if (currentItem != null)
				{
					if (currentItem.isRemote())
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}

						nowPlayingText += currentItem.location;
					}
				}
			}
			else
			{
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlayingText = formatNowPlaying(audioItem);
				}
			}

			if (nowPlayingText.length() == 0)
			{
				nowPlayingText = getString(com.telnono.free.muslimdailypro.R.string.listening_to,
						ColorResolver.getName(this, accentColor));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
			break;
		}

		case com.telnono.free.muslimdailypro.R.id.stop:
		{
			if (playbackService != null)
			{
				Intent serviceIntent = new Intent(playbackService.getStopAction(), null, this,
						playbackService.getClass());
				startService(serviceIntent);
			}
		}
		break;

		case com.telnono.free.muslimdailypro.R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			processed = false;
			break;

		case com.telnono.free.muslimdailypro.R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			processed = false;
			break;

		case com.telnono.free.muslimdailypro.R.id.repeat_mode_off:

			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else
			{
				processed = false;
			}

			break;

		case com.telnono.free.muslimdailypro.R.id.repeat_mode_single:

			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else
			{
				processed = false;
			}

			break;

		case com.telnono.free.muslimdailypro.R.id.repeat_mode_all:

			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				processed = false;
			}

			break;

		default:
			processed = false;
			break;
		}

		if (!processed)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
		}
		else
		{
			return true;
		}

		return false;
	}

	/**
	 * Saves the list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's current
	 * playlist, reapply the persisted modes, sync it into the service and redraw; NOT_LOADED
	 * starts an expansion; an ERROR stops the refresh animation only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.telnono.free.muslimdailypro.Audio363869.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// autoPlay is decided before the playlist is replaced: it is false without a
				// service, and stays true when the service has no list or one that isSameAs the
				// old playlist.
				boolean autoPlay = true;

				if (playbackService == null
					|| (playbackService.getPlaylist() != null
						&& !playbackService.getPlaylist().isSameAs(playlist)))
				{
					autoPlay = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio363869_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is written back at once through the manager.
					savePlaylist();

					// When the service had no list or the same list, it is handed the new object
					// again after syncServicePlaylist.
					if (autoPlay)
					{
						playbackService.setPlaylist(playlist);
						playbackService.resumePosition = 0;
					}

					updateMusicControls();

					if (playbackService != null && isPlayingPlaylist()
						&& (playbackService.getState() == AudioService.PlaybackState.Paused))
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.telnono.free.muslimdailypro.Audio363869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.telnono.free.muslimdailypro.Audio363869.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean autoPlay = true;

				if (playbackService == null
					|| (playbackService.getPlaylist() != null
						&& !playbackService.getPlaylist().isSameAs(playlist)))
				{
					autoPlay = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio363869_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (autoPlay)
					{
						playbackService.setPlaylist(playlist);
						playbackService.resumePosition = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.telnono.free.muslimdailypro.Audio363869.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.STATUS");

				if (statusName != null)
				{
					// PlaylistStatus.valueOf throws for a status name matching no constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status)
					{
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;

					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Receives the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.telnono.free.muslimdailypro.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.telnono.free.muslimdailypro.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors playback broadcasts into the controls, ignoring all of them unless the service plays
	 * this playlist. State changes set buttons, blinking, title and progress, then redraw the
	 * rows; position changes move the bar; text changes set the title; errors show their message
	 * in the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.telnono.free.muslimdailypro.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.STATE");
				intent.getIntExtra("com.telnono.free.muslimdailypro.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra names no constant, and a null extra throws as
				// well.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState)
				{
				case Playing:
				{
					// Playing goes through updateMusicControls, which also restarts the progress
					// loop.
					updateMusicControls();
					updatePlayPauseButtons(true);
					stopBlinking();
				}

				break;

				case Preparing:

					if (playbackService != null)
					{
						setTrackTitle(playbackService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					break;

				case Paused:
					updatePlayPauseButtons(false);

					if (blinker != null)
					{
						blinker.start();
					}

					break;

				case Stopped:

					if (seekBar == null)
					{
						seekBar = findViewById(com.telnono.free.muslimdailypro.R.id.seekbar);
					}

					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();

					// A shown title is blanked on stop, while the no_track placeholder is kept.
					if (statusText != null
						&& !statusText.equals(getString(com.telnono.free.muslimdailypro.R.string.no_track)))
					{
						setTrackTitle("");
					}

					break;

				default:
					break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.telnono.free.muslimdailypro.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.telnono.free.muslimdailypro.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormat.format(seekPos));
				}
			}
			else if ("com.telnono.free.muslimdailypro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String newTitle = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.NOW_PLAYING_TEXT");

				// An empty text shows the placeholder. A real text arriving while the service is
				// stopped blanks the title when a real title is stored, matching the Stopped
				// handling. Example: stopped with "T" shown, new text "U" gives ""; stopped with
				// the placeholder shown, "U" is shown.
				if (newTitle == null || newTitle.length() == 0)
				{
					newTitle = getString(com.telnono.free.muslimdailypro.R.string.no_track);
				}
				else
				{
					if (playbackService != null)
					{
						if (playbackService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null
								&& !statusText.equals(getString(com.telnono.free.muslimdailypro.R.string.no_track)))
							{
								newTitle = "";
							}
						}
					}
				}

				setTrackTitle(newTitle);
			}
			else if ("com.telnono.free.muslimdailypro.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.telnono.free.muslimdailypro.extra.ERROR_MESSAGE");

				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Fills a dialog before each showing. For 2 it sets the title, or track_has_no_title, and
	 * shows or hides the heading, line and text of artist, album, year, stream status and
	 * description by whether each field is empty. For 3 it starts the fetch for pendingTrackItem,
	 * which ends by removing 3 and showing 2 or a toast.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case 2:
		{
			if (trackInfoShowing && trackInfoView != null)
			{
				TextView titleText = trackInfoView.findViewById(com.telnono.free.muslimdailypro.R.id.title_text);

				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(com.telnono.free.muslimdailypro.R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(com.telnono.free.muslimdailypro.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.telnono.free.muslimdailypro.R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(com.telnono.free.muslimdailypro.R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(com.telnono.free.muslimdailypro.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.telnono.free.muslimdailypro.R.id.album_line);
				TextView albumText = trackInfoView.findViewById(com.telnono.free.muslimdailypro.R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(com.telnono.free.muslimdailypro.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.telnono.free.muslimdailypro.R.id.year_line);
				TextView yearText = trackInfoView.findViewById(com.telnono.free.muslimdailypro.R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(com.telnono.free.muslimdailypro.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(com.telnono.free.muslimdailypro.R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(com.telnono.free.muslimdailypro.R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(com.telnono.free.muslimdailypro.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(com.telnono.free.muslimdailypro.R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(com.telnono.free.muslimdailypro.R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(com.telnono.free.muslimdailypro.R.id.scrollview);

						// restore the scroll position once the layout is done
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}

		break;

		case 3:
		{
			final AudioItem item = pendingTrackItem;

			if (item != null)
			{
				// Live streams get a status query unless the URL is the one whose last query
				// failed, in which case dialog 2 opens at once with an empty status.
				if (item.trackType.isLiveStream())
				{
					if (isNewUrl(item.location))
					{
						pendingTrackItem = item;
						RemoteInfoTask.Listener statusListener = new RemoteInfoTask.Listener()
						{
							@Override
							public void onStatusReceived(ShoutcastStatus status)
							{
								// remember the url so it isn't queried again
								if (status == null)
								{
									lastBadUrl = item.location;
								}

								showTrackInfo(item, status);
							}
						};
						RemoteInfoTask newTask = new RemoteInfoTask(statusListener);
						infoTask = newTask;
						newTask.execute(new String[] { item.location });
						return;
					}

					showTrackInfo(item, ShoutcastStatus.empty());
					return;
				}

				// Other items get a tag reader: assets through an AssetTrackInfoTask on a file
				// descriptor, anything else through a UrlTrackInfoTask on the location. Both
				// listener methods clear the fetch state, then post their dialog work to the
				// handler.
				pendingTrackItem = item;
				TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfoFailed()
					{
						infoTask = null;
						pendingTrackItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										Toast.makeText(Audio363869.this, com.telnono.free.muslimdailypro.R.string.unable_to_get_track_info,
											Toast.LENGTH_LONG).show();
									}
								});
						}
					}

					@Override
					public void onTrackInfoReady(final String title, final String album, final String artist,
						final String year)
					{
						infoTask = null;
						pendingTrackItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										// An empty fetched title falls back to the item's own
										// title.
										trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										trackInfoShowing = true;
										showDialog(2);
									}
								});
						}
					}
				};

				if (item.isAsset())
				{
					AssetTrackInfoTask newTask = new AssetTrackInfoTask(infoListener);
					infoTask = newTask;

					try
					{
						String file = item.location;
						String folder = playlist.assetFolder;
						// The asset path is folder/file when the playlist has a non-empty asset
						// folder, else the bare file name. Example: folder "audio" and file
						// "a.mp3" give "audio/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
						newTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						infoTask = null;
						pendingTrackItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										fillTrackInfo(item, null);
										trackInfoScrollY = 0;
										trackInfoShowing = true;
										showDialog(2);
									}
								});
						}

						return;
					}
				}

				UrlTrackInfoTask newTask = new UrlTrackInfoTask(infoListener);
				infoTask = newTask;
				newTask.execute(new String[] { item.location });
				return;
			}

			// With no pending item there is nothing to fetch, so the progress dialog is removed.
			if (handler != null)
			{
				handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
			}
		}

		break;

		default:
			break;
		}
	}

	/**
	 * Sets themeColor and dimmedColor and tints the controls. -1 takes the toolbar theme's primary
	 * color, and keeps the previous themeColor when no toolbar theme style exists; any other value
	 * is used as is. dimmedColor is the secondary color derived from that style and themeColor, or
	 * themeColor itself without a style. Play, pause, prev, next, title and both times get
	 * themeColor; shuffle and repeat get dimmedColor until the next icon update.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1)
		{
			int resource = ThemeAttrs.getStyleResource(this, com.telnono.free.muslimdailypro.R.attr.toolbar_theme);

			if (resource != 0)
			{
				color = ThemeAttrs.getPrimaryColor(ThemeAttrs.obtainStyle(this, resource));
				themeColor = color;
			}
		}
		else
		{
			themeColor = color;
		}

		dimmedColor = themeColor;
		int resource = ThemeAttrs.getStyleResource(this, com.telnono.free.muslimdailypro.R.attr.toolbar_theme);

		if (resource != 0)
		{
			dimmedColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.obtainStyle(this, resource),
					themeColor);
		}

		ImageView imageView;

		imageView = findViewById(com.telnono.free.muslimdailypro.R.id.play);

		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(com.telnono.free.muslimdailypro.R.id.pause);

		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(com.telnono.free.muslimdailypro.R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}

		textView = findViewById(com.telnono.free.muslimdailypro.R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}

		imageView = findViewById(com.telnono.free.muslimdailypro.R.id.prev);

		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(com.telnono.free.muslimdailypro.R.id.next);

		if (imageView != null)
		{
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(com.telnono.free.muslimdailypro.R.id.indicator_shuffle);

		if (imageView != null)
		{
			imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(com.telnono.free.muslimdailypro.R.id.indicator_repeat);

		if (imageView != null)
		{
			imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(com.telnono.free.muslimdailypro.R.id.time_total);

		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
	}

	/**
	 * Checks the radio items matching the persisted modes each time the menu is prepared; a repeat
	 * mode other than ONE_TRACK or ALL_TRACKS checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(com.telnono.free.muslimdailypro.R.id.shuffle_mode);

		if (item != null)
		{
			SubMenu itemMenu = item.getSubMenu();

			if (itemMenu != null)
			{
				MenuItem modeItem = itemMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? com.telnono.free.muslimdailypro.R.id.shuffle_mode_off
						: com.telnono.free.muslimdailypro.R.id.shuffle_mode_on);

				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(com.telnono.free.muslimdailypro.R.id.repeat_mode);

		if (repeatItem != null)
		{
			SubMenu itemMenu = repeatItem.getSubMenu();

			if (itemMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = com.telnono.free.muslimdailypro.R.id.repeat_mode_off;

				switch (repeatMode)
				{
				case ONE_TRACK:
					menuItemId = com.telnono.free.muslimdailypro.R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					menuItemId = com.telnono.free.muslimdailypro.R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				MenuItem modeItem = itemMenu.findItem(menuItemId);

				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Resumes the stored request after the system prompt: codes 1 to 3 set the sound for
	 * pendingTrackIndex when the first result is a grant. The pending pair is cleared for every
	 * code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		// Codes 1 to 3 come from requestRingtonePermission, and code 3 maps to sound type 4.
		case 1:

			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}

			break;

		case 2:

			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;

		case 3:

			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}

			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists, returning to the screen refreshes the playlist by the manager's
	 * last status: EXPANDED expands again, SAVED reloads the file if no older than a day, and
	 * other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdBanner.reset();
			PlaylistStatus status = Audio363869_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(AlarmManager.INTERVAL_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves track info state, the refresh flags and the shown title. The scroll offset is read
	 * from the live dialog only while it shows; otherwise the key is not written and onCreate's
	 * default of 0 applies.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		if (trackInfoShowing && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(com.telnono.free.muslimdailypro.R.id.scrollview);

			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", refreshActive);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Records the first fully visible row, or 0 when none is, under listIndex for
	 * refreshPlaylistView, plus the playlist's player state and current index. Nothing is saved
	 * before the layout manager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Binds AudioService with a START action unless a bind is already in progress, registers the
	 * three local receivers, then redraws the controls, which show the idle state while no service
	 * reference exists.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			Intent iStartService = new Intent("com.telnono.free.muslimdailypro.audio.action.START", null, this,
					AudioService.class);
			iStartService.putExtra("com.telnono.free.muslimdailypro.extra.PLAYER_TYPE", 0);
			bindService(iStartService, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telnono.free.muslimdailypro.broadcast.STATE_CHANGED");
			filter.addAction("com.telnono.free.muslimdailypro.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.telnono.free.muslimdailypro.broadcast.POSITION_CHANGED");
			filter.addAction("com.telnono.free.muslimdailypro.broadcast.TRACK_CHANGED");
			filter.addAction("com.telnono.free.muslimdailypro.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telnono.free.muslimdailypro.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.telnono.free.muslimdailypro.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.telnono.free.muslimdailypro.Audio363869.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.telnono.free.muslimdailypro.Audio363869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.telnono.free.muslimdailypro.Audio363869.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.telnono.free.muslimdailypro.Audio363869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.telnono.free.muslimdailypro.Audio363869.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateMusicControls();
	}

	/**
	 * Releases what onStart acquired: the playlist is saved unless the manager is busy saving or
	 * expanding, the cache task is cancelled, blinking stops, the playback connection is released
	 * and all receivers are unregistered. Cached views are dropped and the refresh animation
	 * collapsed.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio363869_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The blinking starts again when the service reconnects after the next start.
		if (blinker != null)
		{
			blinker.stop();
		}

		// Also while the bind is pending or after a disconnect, so the next onStart binds again.
		if (serviceStarting)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A vibrant color paints the music controls background; the muted color, or the theme when it
	 * is -1, tints the controls through applyToolbarColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int mutedColor)
	{
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;
			LinearLayout musicControls = findViewById(com.telnono.free.muslimdailypro.R.id.music_controls);

			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(mutedColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Supplies the layout the base activity shows; audio_main must hold the recycler that onCreate
	 * configures.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(com.telnono.free.muslimdailypro.R.layout.audio_main);
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player.
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
	{
		/**
		 * Activity whose playlist and services the task reads while running in the background.
		 */
		Audio363869 activity;

		@Override
		protected final Boolean doInBackground(Object... params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			// The pass needs both a playlist and a connected cache service; otherwise it reports
			// no change.
			if (currentPlaylist != null && activity.cacheService != null)
			{
				boolean autoCacheAllowed = ConnectionState.isAutoCacheAllowed();
				boolean connected = ConnectionState.isConnected();

				// With a playback service the pass also tracks playing state; currentTrack is the
				// service's item only when the service plays this list, else an empty item.
				if (activity.playbackService != null)
				{
					boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.playbackService.getPlaylist());
					AudioItem currentTrack = isPlayingPlaylist
							? activity.playbackService.getCurrentItem()
							: AudioItem.emptyItem();
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem == null)
						{
							continue;
						}

						String trackUrl = audioItem.location;
						boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

						if (activity.cacheService.isAvailable(trackUrl))
						{
							CacheItem item = activity.cacheService.getItem(trackUrl);

							// A cached flag survives only while auto caching is allowed and the
							// file exists; a DOWNLOADED entry gains the flag under the same test,
							// or else drops to NONE.
							if (item.cached)
							{
								if (!(autoCacheAllowed && activity.isCachedFileAvailable(item.fileName)))
								{
									activity.cacheService.setFlag(trackUrl, false);
									changed = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (autoCacheAllowed && activity.isCachedFileAvailable(item.fileName))
								{
									activity.cacheService.setFlag(trackUrl, true);
								}
								else
								{
									activity.cacheService.setStatus(trackUrl,
										CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							CacheItem.CacheState state = item.state;

							// Queued downloads are requested again when online, for downloadable
							// non-live tracks. Entries marked PLAYING or STREAMING that are no
							// longer the service's current track of this list become STOPPED.
							if (connected && state == CacheItem.CacheState.QUEUED)
							{
								if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
								{
									activity.cacheService.requestDownload(audioItem.location);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING
								|| state == CacheItem.CacheState.STREAMING)
								&& (!isPlayingPlaylist || !isCurrentTrack))
							{
								activity.cacheService.setStatus(trackUrl,
									CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current track's state follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; a stopped service leaves it
						// unchanged.
						if (isPlayingPlaylist && isCurrentTrack)
						{
							if (activity.playbackService.isPlaying())
							{
								if (activity.playbackService.isStreaming())
								{
									activity.cacheService.setStatus(trackUrl,
										CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setStatus(trackUrl,
										CacheItem.CacheState.PLAYING);
								}

								changed = true;
							}
							else if (activity.playbackService.isPaused())
							{
								activity.cacheService.setStatus(trackUrl,
									CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a playback service only cached flags and DOWNLOADED entries are
					// reconciled, by the same rules as above.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem == null)
						{
							continue;
						}

						String trackUrl = audioItem.location;

						if (activity.cacheService.isAvailable(trackUrl))
						{
							CacheItem item = activity.cacheService.getItem(trackUrl);

							if (item.cached)
							{
								if (autoCacheAllowed && activity.isCachedFileAvailable(item.fileName))
								{
									continue;
								}

								activity.cacheService.setFlag(trackUrl, false);
							}
							else
							{
								if (item.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}

								if (autoCacheAllowed && activity.isCachedFileAvailable(item.fileName))
								{
									activity.cacheService.setFlag(trackUrl, true);
								}
								else
								{
									activity.cacheService.setStatus(trackUrl,
										CacheItem.CacheState.NONE);
								}
							}

							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws the rows only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Boolean result)
		{
			if (!isCancelled() && result.booleanValue() && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
