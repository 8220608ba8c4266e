/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. The playlist lives in the static currentPlaylist. Each step's progress is written to the
 * status field and persisted to shared preferences, so other components can query it through
 * getStatus. Loading reads a file through a Playlist.PlaylistLoader and keeps it only if it is
 * fresh enough. Expanding rebuilds the current playlist with tracks from string-array resources
 * through a Playlist.PlaylistBuilder, and saving writes the current playlist to a file. Each
 * outcome is announced by a local broadcast carrying a filename, playlist id or status name, and
 * onStartCommand handles cancel requests on the main thread while a job runs.
 */
package com.telnono.free.muslimdailypro;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio363869_PlaylistManager extends IntentService {

	/**
	 * Written by onHandleIntent on the worker thread and read by onDestroy on the main thread,
	 * hence volatile; it always mirrors the last value passed to setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never reset in this service instance, so every later load or
	 * expand in the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the most recently created builder and loader so that onStartCommand and onDestroy can
	 * cancel the job that is running.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance; successful loads and expansions replace
	 * it, and ACTION_EXPAND and ACTION_SAVE read it.
	 */
	private static Playlist currentPlaylist;

	private static final String CLASS_NAME = "com.telnono.free.muslimdailypro.Audio363869.PlaylistManager";

	private static final String PREFS_NAME = CLASS_NAME;
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Applies only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = AlarmManager.INTERVAL_DAY;

	private static final String ACTION_PREFIX = CLASS_NAME + ".";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcasts
	 */

	private final static String BROADCAST_PREFIX = ACTION_PREFIX
			+ "broadcast.";

	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public final static String BROADCAST_PLAYLIST_LOADED = (BROADCAST_PREFIX
			+ "PLAYLIST_LOADED");
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = (BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED");
	public final static String BROADCAST_PLAYLIST_SAVED = (BROADCAST_PREFIX
			+ "PLAYLIST_SAVED");
	public final static String BROADCAST_PLAYLIST_EXPANDED = (BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED");

	/**
	 * Intent extras use this prefix, not ACTION_PREFIX, so callers must use the constants below
	 * rather than build the keys themselves.
	 */
	private static final String PREFIX = "com.telnono.free.muslimdailypro.PlaylistManager.";

	/**
	 * Intent Extras
	 */
	public static final String EXTRA_FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = PREFIX + "extra.STATUS";

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio363869_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader reports
	 * cancelled or failed. In that last case no status is set here, so the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist loadedPlaylist = null;

		// Load the playlist
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				// Open the playlist for reading
				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = (now - loader.timestamp);
					// Worked example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms
					// before now, age exceeds the limit and the result is STALE. A timestamp later
					// than now gives a negative age and is also STALE, unless maxAgeMillis is 0 or
					// less.
					if (maxAgeMillis <= 0 || (!(age < 0) && !(age > maxAgeMillis))) {
						loadedPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent stores it
						// and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING without touching the
	 * loader. An IOException from save falls through to the same error path below.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Save the playlist
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Indicate success!
				Intent savedIntent = new Intent();

				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(savedIntent);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// We failed saving rather than succeeded
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated before the preferences. commit() writes synchronously, so a getStatus
	 * call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no constant
	 * would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				loadedStatus = PlaylistStatus.valueOf(prefs.getString(
						PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return loadedStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * The error broadcast always carries the current status name, which tells receivers which step
	 * failed or was cancelled.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent errorIntent = new Intent();

		// The broadcast will contain a status, an optional filename
		// and optional playlist id
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}

		broadcastManager.sendBroadcast(errorIntent);

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Default constructor (required)
	 */
	public Audio363869_PlaylistManager() {
		super("Audio363869_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A loader that is saving is left untouched while the status is SAVING. Otherwise a loader
		// still loading or saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel request reaches a job
	 * already inside onHandleIntent. The cancel intent is still queued by super, and
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// LOADING is set before the filename is checked, so a bad request still passes
				// through LOADING before ending in ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist;

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					// There's no filename, so bail
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMillis);

				// Ignore result if the loading was cancelled
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();

						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// currentPlaylist changes only on a successful, uncancelled load.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								currentPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// Notify that no playlist was loaded from the
					// given file

					Intent notLoadedIntent = new Intent();

					// The broadcast will contain a
					// status and the filename
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING. It stays LOADING when the loader ended cancelled or failed
					// without throwing.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());

					// Attach the filename used to load the playlist from
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// A snapshot of the shared playlist is taken here, so a replacement made elsewhere
				// during the expansion does not affect this run.
				final Playlist unexpandedPlaylist = currentPlaylist;
				String unexpandedPlaylistId = null;

				Resources res = null;
				String[] audioFiles;
				String[] audioTitles;
				String[] audioDescriptions;
				String[] audioTrackTypesStr;

				// A missing extra gives 0. Resources.getStringArray throws
				// Resources.NotFoundException for id 0, so callers must supply all four ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				if (unexpandedPlaylist != null) {
					// Remember the original unexpanded playlist's id
					unexpandedPlaylistId = unexpandedPlaylist.id;

					// This checks for a cancel made before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
						return;
					} else if (unexpandedPlaylist != null) {
						res = getResources();

						if (res != null) {
							/**
							 * Read string values from arrays (Generate expanded
							 * playlist in memory)
							 */
							expander = new Playlist.PlaylistBuilder(
									unexpandedPlaylist.id,
									unexpandedPlaylist.title);
							if (expander != null) {
								audioFiles = res.getStringArray(filesResId);
								audioTitles = res.getStringArray(titlesResId);
								audioDescriptions = res
										.getStringArray(descriptionsResId);
								audioTrackTypesStr = res
										.getStringArray(trackTypesResId);

								// Metadata is copied from the unexpanded playlist. The tracks come
								// from the four parallel resource arrays.
								expander.description = unexpandedPlaylist.description;
								expander.author = unexpandedPlaylist.author;
								expander.date = unexpandedPlaylist.date;
								expander.location = unexpandedPlaylist.location;

								expandedPlaylist = expander.addTracks(audioFiles,
										audioTitles, audioDescriptions,
										audioTrackTypesStr).build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Ignore result if the expanding was cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is notified before currentPlaylist is replaced and the expanded
					// broadcast is sent.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();

						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = expandedPlaylist;

						expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);

						broadcastManager.sendBroadcast(expandedIntent);
					}

					// Save the expanded playlist if the caller asked for it
					if (saveAfterExpanding) {
						// Saving happens after the expanded broadcast, so receivers see EXPANDED
						// first. The status then moves through SAVING to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
				}

			} else if (ACTION_SAVE.equals(action)) {

				// savePlaylist sets SAVING again. If no playlist has been loaded or expanded yet,
				// the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
