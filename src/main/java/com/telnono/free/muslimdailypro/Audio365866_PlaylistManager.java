/*
 * Runs playlist work on the service's background queue, one intent at a time: LOAD reads a saved
 * playlist, EXPAND rebuilds the last playlist with tracks from resource string arrays, and SAVE
 * writes the last playlist to a file. The static lastPlaylist carries the result from one action
 * to the next. Each step records a PlaylistStatus in a field and in shared preferences, so other
 * components can query it through the static helpers. Results and failures go out as local
 * broadcasts. A CANCEL intent is caught in onStartCommand on the main thread, so it can stop work
 * already running.
 */
package com.telnono.free.muslimdailypro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio365866_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives one intent and one service instance in the process; LOAD and EXPAND
   * replace it, EXPAND and SAVE read it.
   */
  private static Playlist lastPlaylist = null;
  /**
   * Volatile because onStartCommand and onDestroy touch it on the main thread while onHandleIntent
   * uses it on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set only by CANCEL and never reset on this instance, so any later LOAD or EXPAND on the same
   * instance ends as cancelled.
   */
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio365866_PlaylistManager()
  {
    super("Audio365866_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.telnono.free.muslimdailypro.Audio365866.PlaylistManager.action.LOAD", null, context, Audio365866_PlaylistManager.class);
    intent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.FILENAME", filename);
    // Zero accepts a saved playlist of any age. An intent without this extra gets one day.
    intent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing or unreadable, or when opening was cancelled or
   * failed. In the cancelled or failed case the status is left unchanged, so it stays LOADING from
   * onHandleIntent.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader currentLoader = this.loader;
    Playlist playlist = null;
    if (currentLoader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // Taken before opening, so the age is measured from the start of the call. With the
        // default one-day maximum of 86,400,000 ms, a file saved 25 hours earlier has an age of
        // 90,000,000 and is reported STALE. A timestamp in the future gives a negative age, which
        // is also STALE.
        long now = System.currentTimeMillis();
        this.loader.open(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          long age = now - this.loader.timestamp;
          // a non-positive maximum age accepts any saved playlist
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is notified before onHandleIntent sends the loaded broadcast.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to be
        // reported as NOT_FOUND.
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }

  /**
   * Reads the persisted status rather than the field, so it can be called without a service
   * instance. It returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.telnono.free.muslimdailypro.Audio365866.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  /**
   * Needs a non-null playlist and a non-empty filename. Otherwise, or when the write throws, it
   * falls through to ERROR_SAVING and an error broadcast. Only the success path returns early.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader lets onDestroy and CANCEL act on the save loader.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.telnono.free.muslimdailypro.Audio365866.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  // the status is also persisted so that other components can query it
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.telnono.free.muslimdailypro.Audio365866.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The action and broadcast names begin with this string; the extra keys do not.
   */
  public static String getPrefix()
  {
    return "com.telnono.free.muslimdailypro.Audio365866.PlaylistManager.";
  }

  static Playlist getLastPlaylist()
  {
    return lastPlaylist;
  }

  static void setLastPlaylist(Playlist playlist)
  {
    lastPlaylist = playlist;
  }

  /**
   * Based on the persisted status, so the answer reflects the last status this service recorded.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * Includes the current status name so receivers can tell which failure happened. The filename
   * and playlist id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.telnono.free.muslimdailypro.Audio365866.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast depends on this, and onCreate always runs before any intent is handled.
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // An in-progress save is not marked cancelled here, while a running load is.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null))
    {
      if ((this.loader.isLoading()) || (this.loader.isSaving()))
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isStarted()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.telnono.free.muslimdailypro.Audio365866.PlaylistManager.action.LOAD".equals(action))
      {
        // Set before the filename is checked, so even a bad request passes through LOADING.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation takes precedence over the result: even a loaded playlist ends as
          // CANCELLED_LOADING if any of the three flags is set.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (loadedPlaylist != null)
            {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.telnono.free.muslimdailypro.Audio365866.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Assigned before the broadcast, so receivers that call getLastPlaylist already see
              // it.
              lastPlaylist = loadedPlaylist;
              loadedIntent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.FILENAME", filename);
              loadedIntent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
              return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.telnono.free.muslimdailypro.Audio365866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if opening
            // was cancelled or failed.
            notLoadedIntent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Reached when the filename extra is missing or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.telnono.free.muslimdailypro.Audio365866.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expanding needs a playlist from an earlier LOAD or from setLastPlaylist.
        Playlist sourcePlaylist = lastPlaylist;
        if (sourcePlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = sourcePlaylist.id;
        int filesResId = intent.getIntExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.FILENAME");
        // A missing filename passes the empty check, so saving is still attempted and savePlaylist
        // then reports ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist expandedPlaylist = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        }
        else
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The builder keeps the source playlist's id and title; its other metadata is copied
            // below, and the tracks come from four parallel resource arrays.
            this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistBuilder builder = this.expander;
              builder.description = sourcePlaylist.description;
              builder.author = sourcePlaylist.author;
              builder.date = sourcePlaylist.date;
              builder.location = sourcePlaylist.location;
              expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Checked after the build, so a cancel that arrives during the build discards the result.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          // The status moves to EXPANDED and AudioService is notified before the broadcast. A
          // requested save then moves the status through SAVING to SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.telnono.free.muslimdailypro.Audio365866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          lastPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
          if (saveAfterExpanding)
            savePlaylist(expandedPlaylist, filename);
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if ("com.telnono.free.muslimdailypro.Audio365866.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever lastPlaylist holds; if nothing has been loaded or expanded yet, the
        // result is ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(lastPlaylist, intent.getStringExtra("com.telnono.free.muslimdailypro.PlaylistManager.extra.FILENAME"));
        return;
      }
      // cancelling is handled in onStartCommand
      if ("com.telnono.free.muslimdailypro.Audio365866.PlaylistManager.action.CANCEL".equals(action));
    }
  }

  /**
   * Runs on the main thread when each intent arrives, before it is queued, so a CANCEL reaches
   * work the worker thread is already doing.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.telnono.free.muslimdailypro.Audio365866.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // Every intent, CANCEL included, is still passed on and queued; onHandleIntent does nothing
    // for CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }
}
