/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Progress lives in a status field, mirrored
 * into SharedPreferences for the static status queries. A static current playlist is replaced by
 * each successful load or expansion before its broadcast goes out. Cancels are handled in
 * onStartCommand on the main thread, because a queued intent would reach onHandleIntent only after
 * the running job. The volatile loader, builder and flag carry a cancel across threads.
 */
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

public class Audio359342_PlaylistManager extends IntentService 
{
	/**
	 * Shared by all instances and read by other components through getCurrentPlaylist; each result
	 * is stored here before its broadcast so that receivers can read it at once.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel whatever job
	 * the worker thread holds in these fields.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Only ever set to true and not cleared, so later load or expand intents handled by this same
	 * instance also report cancellation.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status;
	private static final String PREFIX = "com.example.momolandbaam.Audio359342.PlaylistManager.";
	private static final String PREFS_NAME = "com.teldeto.momolandbaam.Audio359342.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String FILENAME_KEY = "com.example.momolandbaam.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_KEY = "com.example.momolandbaam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Equals 86,400,000 ms, one day, and applies only when a load intent carries no max-age extra;
	 * intents from createLoadIntent always carry one.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	private static final String LOAD_ACTION = PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = PREFIX + "action.SAVE";
	private static final String SAVE_AFTER_EXPANDING_KEY = "com.example.momolandbaam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_ID_KEY = "com.example.momolandbaam.PlaylistManager.extra.PLAYLIST_ID";
	private static final String TITLES_RES_ID_KEY = "com.example.momolandbaam.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_KEY = "com.example.momolandbaam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_KEY = "com.example.momolandbaam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String FILES_RES_ID_KEY = "com.example.momolandbaam.PlaylistManager.extra.FILES_RES_ID";
	private static final String CANCEL_ACTION = PREFIX + "action.CANCEL";

	private static final String STATUS_KEY_BROADCAST = "com.example.momolandbaam.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR_ACTION = PREFIX + "broadcast.ERROR";
	

	public Audio359342_PlaylistManager() 
	{
		super("Audio359342_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Creates an intent that loads the playlist stored in the given file.
	 * A max age of 0 means the loaded playlist never counts as stale.
	 */
	static Intent createLoadIntent(Context callingContext, String filename) 
	{
		Intent intent = new Intent(LOAD_ACTION, null, callingContext, Audio359342_PlaylistManager.class);
		intent.putExtra(FILENAME_KEY, filename);
		// Must be a long literal, because onHandleIntent reads it with getLongExtra, which ignores
		// an int extra and falls back to the one-day default.
		intent.putExtra(MAX_AGE_KEY, 0l);
		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist plist = null;
		// Stored in the field before loading so that a concurrent cancel can mark it CANCELLED
		// mid-load.
		this.playlistLoader = new Playlist.PlaylistFile();
		
		if(this.playlistLoader == null)
			return plist;
		
		try 
		{
			long now = System.currentTimeMillis();
			Playlist.PlaylistFile plistFile = this.playlistLoader;
			plistFile.load(this, filename);
			
			// A file that holds no playlist is an error, not a load still running.
			if(this.playlistLoader.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			// A cancelled load leaves the status at LOADING here, and onHandleIntent then records
			// CANCELLED_LOADING.
			if(this.playlistLoader.isCancelled() || this.playlistLoader.isFailed())
				return null;
			
			long ptime = plistFile.timestamp;
			// A negative age means a timestamp in the future, which is also treated as stale.
			// Example: maxAge 86,400,000 and a file saved 25 hours ago give age 90,000,000, so the
			// status is STALE and the result null.
			long age = now - ptime;
			// if maxAge is 0, the playlist is considered fresh regardless
			// of age.
			if((maxAge > 0l) && ((age < 0l) || (age > maxAge)))
			{
				setStatus(PlaylistStatus.STALE);
				return plist;
			}
			
			plist = plistFile.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist before onHandleIntent stores it and broadcasts.
			AudioService.onPlaylistLoaded(plist);
		} 
		catch (FileNotFoundException e) 
		{
			plist = null;
			// a missing file is reported without a stack trace
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e) 
		{
			plist = null;
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return plist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper callingContext)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the copy that setStatus commits, so other components see the latest status; a
		// missing key yields UNKNOWN. The stored text must be an enum constant name, as setStatus
		// writes it, or valueOf throws.
		SharedPreferences prefs = callingContext.getSharedPreferences(
			PREFS_NAME, MODE_PRIVATE);
		
		if((prefs != null) && (prefs.contains(STATUS_KEY)))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, 
				PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	public static String getPrefix()
	{
		return Audio359342_PlaylistManager.PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) 
	{
		Audio359342_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, as when SAVE arrives before any load, or a null or empty filename fails
		// at once with ERROR_SAVING.
		if((playlist == null) || 
		   (filename == null) || 
		   "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The save wrapper replaces the loader field; onDestroy skips it while the status is
			// SAVING, so a save in progress is not marked cancelled.
			this.playlistLoader = new Playlist.PlaylistFile(playlist);
			if(this.playlistLoader == null)
				return;
			
			try 
			{
				Playlist.PlaylistFile plFile = this.playlistLoader;

				if(plFile != null)
				{
					plFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_ACTION);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(FILENAME_KEY, filename);
					broadcastManager.sendBroadcast(intent);
				}
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			} 
		}		
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field is set first because broadcastError and the not-loaded broadcast send its
		// name.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if(prefs == null)
			return;
		
		SharedPreferences.Editor editor = prefs.edit();
		
		if(editor == null)
			return;
		
		editor.putString(STATUS_KEY, status.name());
		// commit writes synchronously, so getStatus sees the new value as soon as this returns.
		editor.commit();
	}
	
	private void broadcastError(String filename, String playlist_id)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status just set, which tells receivers which step failed; every caller sets
		// the status before calling this.
		intent.putExtra(STATUS_KEY_BROADCAST, status.name());
		
		if(filename != null)
			intent.putExtra(FILENAME_KEY, filename);
		
		if(playlist_id != null)
			intent.putExtra(PLAYLIST_ID_KEY, playlist_id);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return Audio359342_PlaylistManager.currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every result is sent through this manager, so it must exist before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// Marks an unfinished load as cancelled when the service is destroyed.
		if((this.status != PlaylistStatus.SAVING) &&
		   (this.playlistLoader != null) && 
		   (this.playlistLoader.isPending() || this.playlistLoader.isRunning()))
		{
			this.playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		
		if((this.playlistExpander != null) && 
		   (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
		{
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if(intent != null)
		{
			final String action = intent.getAction();
		
			if((LOAD_ACTION).equals(action))
			{
				// Set before validation so that isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_KEY);
				final long maxAge = intent.getLongExtra(MAX_AGE_KEY, DEFAULT_MAX_AGE_MILLISECS);
			
				if((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist plist = loadPlaylist(filename, maxAge);
				
				// Any cancel, whether seen through the flag, the loader state or the builder
				// state, wins even when a playlist was returned.
				if(this.cancelRequested || 
						((this.playlistLoader != null) && (this.playlistLoader.isCancelled()) ||
						 ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(plist != null)
				{
					if(plist != null)
					{
						final Intent broadcast = new Intent();
					
						if(broadcast != null)
						{
							broadcast.setAction(PLAYLIST_LOADED_ACTION);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio359342_PlaylistManager.currentPlaylist = plist;
							broadcast.putExtra(FILENAME_KEY, filename);
							broadcast.putExtra(PLAYLIST_ID_KEY, plist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				else
				{
					// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
					final Intent broadcast = new Intent();
					
					if(broadcast != null)
					{
						broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(STATUS_KEY_BROADCAST, this.status.name());
						broadcast.putExtra(FILENAME_KEY, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if((EXPAND_ACTION).equals(action))
			{
				// Expansion builds on the current playlist, so a load or an earlier expansion must
				// have set it; otherwise ERROR_EXPANDING is broadcast with no ids.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist plistExisting = Audio359342_PlaylistManager.currentPlaylist;	
				String playlist_id = null;
				
				if(plistExisting != null)
				{
					playlist_id = plistExisting.id;
					// Array resource ids for the new tracks' files, titles, descriptions and
					// types; each is 0 when the extra is absent.
					final int files_res_id = intent.getIntExtra(FILES_RES_ID_KEY, 0);
					final int titles_res_id = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
					final int descs_res_id = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
					final int trackTypes_res_id = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
					final String filename = intent.getStringExtra(FILENAME_KEY);
					// With a null filename the equals test is false, so needSave follows the flag
					// alone, and savePlaylist then reports ERROR_SAVING.
					final boolean needSave = !("".equals(
						filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
					Playlist newPlaylist = null;
			
					if(this.cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plistExisting.id);
					}
					else if(plistExisting != null)
					{
						Resources resources = getResources();
				
						if(resources != null)
						{
							// The builder takes the existing id and title, and the lines below
							// copy description, artist, image URL and genre, so the expanded
							// playlist keeps the same identity.
							this.playlistExpander = new Playlist.PlaylistBuilder(
								plistExisting.id, plistExisting.title);
					
							if(this.playlistExpander != null)
							{
								String[] files = resources.getStringArray(files_res_id);
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descs = resources.getStringArray(descs_res_id);
								String[] trackTypes = resources.getStringArray(trackTypes_res_id);
								this.playlistExpander.description = plistExisting.description;
								this.playlistExpander.artist = plistExisting.artist;
								this.playlistExpander.imageUrl = plistExisting.imageUrl;
								this.playlistExpander.genre = plistExisting.genre;
								newPlaylist = this.playlistExpander.addTracks(files, 
								   titles, descs, trackTypes).build();
							}
						}
					}
			
					// Checked after the build because a cancel from onStartCommand can arrive
					// while tracks are being added.
					if((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plistExisting.id);
					}
					else 
					{
						if(newPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist, which currentPlaylist
							// also becomes.
							AudioService.onPlaylistExpanded(newPlaylist);
				
							if(newPlaylist != null)
							{
								final Intent broadcast = new Intent();	
					
								if(broadcast != null)
								{
									broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									Audio359342_PlaylistManager.currentPlaylist = newPlaylist;
									broadcast.putExtra(PLAYLIST_ID_KEY, newPlaylist.id);
									broadcastManager.sendBroadcast(broadcast);
								}
							}
					
							// The save runs after the expanded broadcast, so PLAYLIST_EXPANDED
							// precedes any PLAYLIST_SAVED for the same request.
							if(needSave)
								savePlaylist(newPlaylist, filename);
						}
						// A cancel before the expansion began has already been reported.
						else if(this.status != PlaylistStatus.CANCELLED_EXPANDING)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlist_id);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if((SAVE_ACTION).equals(action))
			{
				// currentPlaylist may be null here, in which case savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio359342_PlaylistManager.currentPlaylist, 
					intent.getStringExtra(FILENAME_KEY));
			}
			else if((CANCEL_ACTION).equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			// Runs on the main thread before the intent is queued, so the cancel reaches a job
			// that is already running on the worker thread.
			if((CANCEL_ACTION).equals(intent.getAction()))
			{
				this.cancelRequested = true;
				
				// The loader is cancelled by setting its state directly, while the builder is
				// cancelled through cancel().
				if(this.playlistLoader != null)
					this.playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;

				if(this.playlistExpander != null)
					this.playlistExpander.cancel();
				
				// Stopping the service leads to onDestroy, which repeats the cancel for any loader
				// or builder still pending or running.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
