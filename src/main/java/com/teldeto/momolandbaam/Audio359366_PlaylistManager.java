package com.teldeto.momolandbaam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs queued intents one at a time on one worker thread. Status is also written to
 * shared preferences so that other components can read it through readStatus.
 */
public class Audio359366_PlaylistManager extends IntentService
{
  /**
   * Playlist currently in use.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager broadcastManager;

  /**
   * Transient status value changed to reflect the current activity
   * and to report errors.
   */
  private volatile PlaylistStatus status;

  /**
   * True if operation has been cancelled.
   */
  private volatile boolean cancelled;

  private volatile Playlist.PlaylistFile playlistFile;

  private volatile Playlist.PlaylistBuilder playlistBuilder;

  /**
   * Creates the service.
   */
  public Audio359366_PlaylistManager()
  {
    // This name is given to the worker thread.
    super("Audio359366_PlaylistManager");
    // Set default status
    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Gets an intent to load a playlist from a file.
   * @param context Context
   * @param fileName File from which playlist items are loaded
   * @return Intent
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.example.momolandbaam.Audio359366.PlaylistManager.action.LOAD", null, context, Audio359366_PlaylistManager.class);
    intent.putExtra("com.example.momolandbaam.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 loads the file whatever its age. Without this extra, onHandleIntent falls
    // back to 86400000 ms, which is one day.
    intent.putExtra("com.example.momolandbaam.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Loads a playlist.
   *
   * @param fileName Playlist file to load.
   * @param maxAgeMilliseconds Age of oldest acceptable cache file; 0
   * or negative to always load, regardless of age.
   * @return loaded Playlist or null.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds)
  {
    // Load the playlist
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null)
    {
      try
      {
        // Taken before loading, so the time spent reading does not add to the age.
        long now = System.currentTimeMillis();
        playlistFile.load(this, fileName);
        // Returns null; a file that holds no playlist sets ERROR_LOADING. The caller then reports
        // either a cancel or PLAYLIST_NOT_LOADED.
        if (playlistFile.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        if (playlistFile.isCancelled() || playlistFile.isFailed())
        {
          // Stop here if the load did not complete
          return playlist;
        }

        long age = now - playlistFile.timestamp;
        // Example: file written 90000 ms ago with max 60000 gives STALE. A timestamp in the future
        // gives a negative age, which is stale unless max <= 0.
        if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds))
        {
          playlist = playlistFile.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
          AudioService.onPlaylistLoaded(playlist);
        }
        else
        {
          // A stale file yields null, so the caller sends PLAYLIST_NOT_LOADED carrying STALE.
          setStatus(PlaylistStatus.STALE);
        }
      }
      catch (FileNotFoundException e)
      {
        // This must come before the IOException catch because FileNotFoundException is a subclass
        // of it.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status of the last operation. Operations run in the background service,
   * so results are read from persisted shared preferences.
   * @param context Context
   * @return PlaylistStatus enum whose name is read from shared preferences or UNKNOWN if not found or shared preferences were not available
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // This preferences name and the "STATUS" key must match the ones in setStatus.
    SharedPreferences prefs = context.getSharedPreferences("com.example.momolandbaam.Audio359366.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS"))
    {
      String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
      // constant.
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  /**
   * Checks if the persisted status indicates that the playlist is being expanded.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * Checks if the persisted status indicates that the playlist is being loaded or expanded.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Checks if the persisted status indicates that the playlist is being saved or expanded.
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

  }

  /**
   * Gets action prefix.
   * @return Action prefix
   */
  public static String getActionPrefix()
  {
    // Actions and broadcasts start with this prefix. Extra keys use a different one.
    return "com.example.momolandbaam.Audio359366.PlaylistManager.";
  }

  /**
   * Sets new current playlist.
   *
   * @param currentPlaylist New current playlist
   */
  static void setCurrentPlaylist(Playlist currentPlaylist)
  {
    Audio359366_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * An empty or null name, or no playlist, gives ERROR_SAVING and an error broadcast. Success sets
   * SAVED before PLAYLIST_SAVED is sent.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if (playlist == null || fileName == null || "".equals(fileName))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistFile(playlist);
      if (playlistFile != null)
      {
        try
        {
          playlistFile.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);

          // Send the broadcast
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.example.momolandbaam.Audio359366.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.example.momolandbaam.PlaylistManager.extra.FILENAME", fileName);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(fileName, null);
        }
      }
    }
  }

  /**
   * Sets new status to indicate current status of the activity and after error sets it to one of the ERROR_xxx statuses.
   */
  private void setStatus(PlaylistStatus status)
  {
    // Set new status to field
    this.status = status;

    // Save to shared preferences so it is visible from other Activity instances
    SharedPreferences prefs = this.getSharedPreferences("com.example.momolandbaam.Audio359366.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null)
      {
        prefsEditor.putString("STATUS", status.name());
        // commit is synchronous, so a receiver of the next broadcast that calls readStatus sees
        // this value.
        prefsEditor.commit();
      }
    }
  }

  /**
   * Broadcasts status to listeners that an error occurred.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.example.momolandbaam.Audio359366.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the current status field, so setStatus must be called before this.
    broadcastIntent.putExtra("com.example.momolandbaam.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null)
    {
      broadcastIntent.putExtra("com.example.momolandbaam.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null)
    {
      broadcastIntent.putExtra("com.example.momolandbaam.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Gets current playlist.
   *
   * @return current Playlist
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this instance, so it must exist before any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A file being saved is left running. Only a load in progress is marked cancelled.
    if (status != PlaylistStatus.SAVING && playlistFile != null)
    {
      if (playlistFile.isRunning() || playlistFile.isPending())
      {
        playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
    }
    if (playlistBuilder != null)
    {
      if (playlistBuilder.isRunning() || playlistBuilder.isPending())
      {
        playlistBuilder.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.example.momolandbaam.Audio359366.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        // Unmarshal input parameters
        String fileName = intent.getStringExtra("com.example.momolandbaam.PlaylistManager.extra.FILENAME");
        // When the extra is absent, the oldest accepted file is one day old.
        long maxAgeMilliseconds = intent.getLongExtra("com.example.momolandbaam.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if (fileName == null || "".equals(fileName))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else
        {
          // Load the playlist
          Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);

          // Check if cancel was invoked
          if (cancelled ||
            (playlistFile != null && playlistFile.isCancelled()) ||
            (playlistBuilder != null && playlistBuilder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist != null)
          {
            // Send the broadcast
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.momolandbaam.Audio359366.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast so receivers calling getCurrentPlaylist get the new
            // playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.example.momolandbaam.PlaylistManager.extra.FILENAME", fileName);
            broadcastIntent.putExtra("com.example.momolandbaam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          else
          {
            // In case of failure send no-playlist broadcast with status
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.momolandbaam.Audio359366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.example.momolandbaam.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.example.momolandbaam.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if ("com.example.momolandbaam.Audio359366.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Get reference to current playlist
        Playlist seedPlaylist = currentPlaylist;
        Playlist playlist = null;
        if (seedPlaylist != null)
        {
          String currentPlaylistId = seedPlaylist.id;

          // Unmarshal expand parameters
          int filesResId = intent.getIntExtra("com.example.momolandbaam.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.example.momolandbaam.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descsResId = intent.getIntExtra("com.example.momolandbaam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int typesResId = intent.getIntExtra("com.example.momolandbaam.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.example.momolandbaam.PlaylistManager.extra.FILENAME");
          // A null fileName passes this test. savePlaylist then reports ERROR_SAVING.
          boolean isSaveAfterExpand = ! "".equals(fileName) &&
            intent.getBooleanExtra("com.example.momolandbaam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          // Expand the playlist if can get resource arrays
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, seedPlaylist.id);
          }
          else if (seedPlaylist != null)
          {
            // Get resource arrays
            Resources res = this.getResources();
            if (res != null)
            {
              playlistBuilder = new Playlist.PlaylistBuilder(seedPlaylist.id, seedPlaylist.folder);
              if (playlistBuilder != null)
              {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descs = res.getStringArray(descsResId);
                String[] trackTypes = res.getStringArray(typesResId);
                // Copied from the seed so the built playlist keeps the same sources.
                playlistBuilder.fileSource = seedPlaylist.fileSource;
                playlistBuilder.descSource = seedPlaylist.descSource;
                playlistBuilder.titleSource = seedPlaylist.titleSource;
                playlistBuilder.typeSource = seedPlaylist.typeSource;
                playlist = playlistBuilder.addTracks(files, titles, descs, trackTypes).build();
              }
            }
          }
          if (playlistBuilder != null &&
            (playlistBuilder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(playlist);

            if (playlist != null)
            {
              // Send the broadcast
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.example.momolandbaam.Audio359366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast so receivers read the expanded playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.example.momolandbaam.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }

            // Saving runs after the EXPANDED broadcast. The status moves on to SAVING and then to
            // SAVED or ERROR_SAVING.
            if (isSaveAfterExpand)
            {
              savePlaylist(playlist, fileName);
            }
          }
          // A cancel before the expansion began has already been reported.
          else if (status != PlaylistStatus.CANCELLED_EXPANDING)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, currentPlaylistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.example.momolandbaam.Audio359366.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // With no current playlist this ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.example.momolandbaam.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.example.momolandbaam.Audio359366.PlaylistManager.action.CANCEL".equals(action))
      {
        // Handled in onStartCommand
      }

    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued. Cancelling therefore
      // takes effect while the worker is still busy with an earlier intent. cancelled stays true
      // for the rest of this instance.
      if ("com.example.momolandbaam.Audio359366.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancel the current long-running action
        cancelled = true;
        if (playlistFile != null)
        {
          playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (playlistBuilder != null)
        {
          playlistBuilder.cancel();
        }

        // Also immediately stop this service
        stopSelf();
      }
    }
    // The superclass queues the intent for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
