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
 *
 * This class manages the process of loading, expanding and saving playlists. It
 * is implemented as an IntentService, so the work can be done in the background,
 * and only one request is processed at a time through the Intent queue.
 * 
 * A playlist is loaded with the action {@link #ACTION_LOAD}, passing a
 * {@link Playlist} file name via the intent extra {@link #EXTRA_FILENAME}.
 * 
 * While loading a playlist off the disk, the manager checks the age of the
 * on-disk file if a maximum age was specified. If the file is too old, the
 * status becomes {@link PlaylistStatus#STALE}. If a playlist file has been
 * loaded, then a {@link #BROADCAST_PLAYLIST_LOADED} broadcast is sent out with
 * the file name and the playlist ID as extras; otherwise, a
 * {@link #BROADCAST_PLAYLIST_NOT_LOADED} broadcast is sent out with a
 * {@link PlaylistStatus} as extra, along with the file name. Callers are
 * responsible for using {@link LocalBroadcastManager} to register interest for
 * those events, and taking action upon receiving them.
 */
public class Audio359377_PlaylistManager extends IntentService
{
	// Private members
	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are written on the worker thread and read on the main thread in
	 * onStartCommand() and onDestroy(), which is why they are volatile.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;
	
	/**
	 * @return The current Playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * The playlist shared with the rest of the app.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist= playlist;
	}

	public Audio359377_PlaylistManager()
	{
		// This names the IntentService worker thread.
		super("Audio359377_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return "com.teldeto.momolandbaam.Audio359377.PlaylistManager.";
	}

	/**
	 * Load the playlist file.
	 * 
	 * @param playlistName
	 * @param targetMillisecondsAge
	 *			Number of milliseconds of acceptance; not checked if not positive.
	 * @return The loaded playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String playlistName, long targetMillisecondsAge)
	{
		Playlist playlist= null;

		playlistLoader= new Playlist.PlaylistFile();
		if(playlistLoader!=null)
		{
			try
			{
				// The time is taken before the load, so time spent reading the file is not counted
				// in its age.
				final long now= System.currentTimeMillis();

				playlistLoader.load(this, playlistName);
				// A file that holds no playlist sets ERROR_LOADING, which the NOT_LOADED
				// broadcast then carries.
				if(playlistLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if(playlistLoader.isCancelled()|| playlistLoader.isFailed())
					return playlist; // If the loading was cancelled or failed, abort early
				long age= now-playlistLoader.timestamp;
				// A timestamp in the future (age < 0) also counts as stale. For example, with a
				// limit of 86400000 and a file written 90000000 ms ago, age > limit, so the status
				// becomes STALE.
				if((targetMillisecondsAge>0)&&((age<0)||(age>targetMillisecondsAge)))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist= playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// Notify the running service about the loaded playlist
				AudioService.onPlaylistLoaded(playlist);
			}
			catch(FileNotFoundException e)
			{
				// This catch must stay before IOException, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return(playlist);
	}

	/**
	 * 
	 * @param context
	 *			Either the calling context or the Context that the
	 *			manager would use if called; the status is read from its
	 *			SharedPreferences.
	 * 
	 * @return A {@link PlaylistStatus} describing whether a previous playlist
	 *		operation is in progress or has failed.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus ret= PlaylistStatus.UNKNOWN;
		// The status lives in SharedPreferences, so callers outside the service can read it.
		// valueOf() throws IllegalArgumentException if the stored string is not a PlaylistStatus
		// name.
		SharedPreferences prefs= context.getSharedPreferences("com.teldeto.momolandbaam.Audio359377.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs!=null)
		{
			final String STATUS= "STATUS";
			if(prefs.contains(STATUS))
			{
				String sStatus= prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				ret= PlaylistStatus.valueOf(sStatus);
			}
		}
		return(ret);
	}

	/**
	 * @param context
	 *			Either the calling context or the Context that the
	 *			manager would use if called
	 * @return True if the manager is in the process of loading or expanding a
	 *		playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status= getStatus(context);
		return((status==PlaylistStatus.LOADING)||(status==PlaylistStatus.EXPANDING));
	}
	/**
	 * @param context
	 *			Either the calling context or the Context that the
	 *			manager would use if called
	 * @return True if the manager is in the process of expanding a
	 *		playlist.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return(getStatus(context)==PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context
	 *			Either the calling context or the Context that the
	 *			manager would use if called
	 * @return True if the manager is in the process of saving or expanding a
	 *		playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status= getStatus(context);
		return((status==PlaylistStatus.SAVING)||(status==PlaylistStatus.EXPANDING));
	}

	/**
	 * This keeps the field, used in broadcasts, and the preference, used by the static queries, in
	 * step.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status= status;
		SharedPreferences prefs= getSharedPreferences("com.teldeto.momolandbaam.Audio359377.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs!=null)
		{
			final SharedPreferences.Editor prefsEditor= prefs.edit();
			if(prefsEditor!=null)
			{
				final String STATUS= "STATUS";
				prefsEditor.putString(STATUS, status.name());
				// commit() writes synchronously, so getStatus() reflects the new value as soon as
				// this returns.
				prefsEditor.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcaster is created in onCreate(), which runs before any onHandleIntent(), so
		// every broadcast path can use it.
		broadcaster= LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While a save is in progress, the loader is not marked cancelled, so the write is not cut
		// short by destruction.
		if(status!=PlaylistStatus.SAVING)
		{
			if((playlistLoader!=null)&&(playlistLoader.isPending()||playlistLoader.isRunning()))
				playlistLoader.state= Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		// The expander is cancelled on destroy whatever the status is.
		if((playlistExpander!=null)&&(playlistExpander.isPending()||playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent!=null)
		{
			final String action= intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename= intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the age limit is one day. A value of 0 or less turns
				// the age check off.
				final long targetMillisecondsAge= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECONDS);
				// A null or empty name ends as ERROR_LOADING without touching the disk.
				if((filename!=null)&&!"".equals(filename))
				{
					Playlist playlist= loadPlaylist(filename, targetMillisecondsAge);

					// The result is checked for cancellation only after the load. A playlist that
					// loaded but was cancelled meanwhile is dropped and reported as
					// CANCELLED_LOADING.
					if(!cancelled&&((playlistLoader==null)||!playlistLoader.isCancelled())&&((playlistExpander==null)||!playlistExpander.isCancelled()))
					{
						if(playlist!=null)
						{
							// Warn others about the found playlist
							if(playlist!=null)
							{
								Intent broadcast= new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// The shared playlist is set before the broadcast goes out, so
								// receivers that call getCurrentPlaylist() see the new one.
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast= new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is whatever loadPlaylist() left: STALE, NOT_FOUND,
							// ERROR_LOADING or LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist= getCurrentPlaylist();
				if(playlist!=null)
				{
					// The id is captured before expansion, so error broadcasts name the playlist
					// that was being expanded.
					String playlistId= playlist.id;

					// All four ids default to 0 when absent. getStringArray(0) throws
					// Resources.NotFoundException, so every one of these extras must be supplied.
					int filesResId= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename= intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist() then reports it as
					// ERROR_SAVING.
					boolean saveAfterExpanding= !"".equals(filename)&&intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded;
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expanded= null;
					}
					else if(playlist!=null)
					{
						Resources r= getResources();
						if(r!=null)
						{
							playlistExpander= new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if(playlistExpander!=null)
							{
								String[] fileNames= r.getStringArray(filesResId);
								String[] fileTitles= r.getStringArray(titlesResId);
								String[] fileDescriptions= r.getStringArray(descriptionsResId);
								String[] fileTypes= r.getStringArray(trackTypesResId);

								playlistExpander.description= playlist.description;
								playlistExpander.author= playlist.author;
								playlistExpander.copyright= playlist.copyright;
								playlistExpander.imageUrl= playlist.imageUrl;

								expanded= playlistExpander.addTracks(fileNames, fileTitles, fileDescriptions, fileTypes).build();
							}
							else
								expanded= null;
						}
						else
							expanded= null;
					}
					else
						expanded= null;

					// A cancel wins over a finished build. The expanded playlist is dropped and
					// reported as CANCELLED_EXPANDING.
					if((playlistExpander!=null)&&playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expanded!=null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);

						// Warn others about the expanded playlist
						if(expanded!=null)
						{
							Intent broadcast= new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Change the global playlist for other Activities & other interested parties
							setCurrentPlaylist(expanded);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(broadcast);
						}

						if(saveAfterExpanding)
							savePlaylist(expanded, filename);
					}
					// A cancel before the expansion began has already been reported.
					else if(status!=PlaylistStatus.CANCELLED_EXPANDING)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist= getCurrentPlaylist();
				String filename= intent.getStringExtra(EXTRA_FILENAME);

				// Null or empty arguments are handled inside savePlaylist().
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand()
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A missing playlist or an empty or null name sends an error broadcast instead of saving.
		if((playlist==null)||(filename==null)||"".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Check if the playlist object is there and do the save
			playlistLoader= new Playlist.PlaylistFile(playlist);
			if(playlistLoader!=null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent= new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent= new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the status from the most recent setStatus(), which tells receivers which
		// operation failed or was cancelled.
		intent.putExtra(EXTRA_STATUS, status.name());
		// Null values are left out, so receivers must treat the filename and id extras as
		// optional.
		if(filename!=null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId!=null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onStartCommand(android.content.Intent,
	 * int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread when the request arrives, before it is queued, so a cancel
		// takes effect while onHandleIntent is still busy with an earlier request. The cancel
		// intent is still passed on to super and queued, where onHandleIntent ignores it.
		if((intent!=null)&&ACTION_CANCEL.equals(intent.getAction()))
		{
			// Nothing ever resets this flag, so every later load or expand handled by this
			// instance ends as cancelled.
			cancelled= true;
			if(playlistLoader!=null)
				playlistLoader.state= Playlist.PlaylistFile.LoadState.CANCELLED;
			if(playlistExpander!=null)
				playlistExpander.cancel();
			// This asks for the service to stop. IntentService then quits its worker queue, so
			// requests still waiting behind the current one are not handled.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * (non-Javdoc)
	 * 
	 * @param filename The file name to load from
	 * 
	 * @return An {@link Intent} to load a Playlist from the given filename.
	 */
	static Intent createLoadIntent(Context sender, String filename)
	{
		// This is an explicit intent, so it is delivered only to this service.
		final Intent intent= new Intent(ACTION_LOAD, null, sender, Audio359377_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check, so a file loaded through this intent is never STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return(intent);
	}

	/** The action for loading a playlist. */
	private static final String ACTION_LOAD= getActionPrefix()+"action.LOAD";
	/** The action for adding tracks to the current playlist. */
	private static final String ACTION_EXPAND= getActionPrefix()+"action.EXPAND";
	/** The action for saving a playlist. */
	private static final String ACTION_SAVE= getActionPrefix()+"action.SAVE";
	/** The action for cancelling the current activities. */
	private static final String ACTION_CANCEL= getActionPrefix()+"action.CANCEL";

	/**
	 * Extra for the {@link Intent} that contains either the name of the
	 * file which contains the playlist to load (for the
	 * {@link #ACTION_LOAD} action), or to save to (for the
	 * {@link #ACTION_SAVE} action).
	 */
	public static final String EXTRA_FILENAME= "com.teldeto.momolandbaam.PlaylistManager.extra.FILENAME";
	/**
	 * Extra for the {@link Intent} that contains the acceptable age, in number
	 * of milliseconds that a playlist file can be, in order to be loaded, in
	 * the {@link #ACTION_LOAD} action. By default, this is set to 1 day. If a
	 * file is too out of date, the manager will set a
	 * {@link PlaylistStatus#STALE} status; that is not particularly an error
	 * but indicates that it may be time to download a new playlist. The type is
	 * a {@link Long}.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS= "com.teldeto.momolandbaam.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 * 60 * 60 * 1000 = 86400000 ms. The L keeps the product in long arithmetic.
	 */
	private static final long ONE_DAY_MILLISECONDS= 24L*60*60*1000;
	/**
	 * Extra for the {@link Intent} that will be broadcast when a
	 * {@link Playlist} is successfully loaded (for the {@link #ACTION_LOAD}
	 * action) or successfully expanded (for the {@link #ACTION_EXPAND}
	 * action).
	 */
	public static final String EXTRA_PLAYLIST_ID= "com.teldeto.momolandbaam.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * These {@link Intent} extras are used for specifying the string array
	 * resource IDs of files to add for the {@link #ACTION_EXPAND} action.
	 */
	public static final String EXTRA_FILES_RES_ID= "com.teldeto.momolandbaam.PlaylistManager.extra.FILES_RES_ID";
	/** A string resource which contains an array of a file's titles. */
	public static final String EXTRA_TITLES_RES_ID= "com.teldeto.momolandbaam.PlaylistManager.extra.TITLES_RES_ID";
	/** A string resource which contains an array of a file's descriptions. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID= "com.teldeto.momolandbaam.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** A string resource which contains a matching array of a file's types. */
	public static final String EXTRA_TRACK_TYPES_RES_ID= "com.teldeto.momolandbaam.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Extra that specifies whether the {@link #ACTION_EXPAND} should save the
	 * modified {@link Playlist} to disk afterwards.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING= "com.teldeto.momolandbaam.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * This extra is used in case of problems with the operation of the
	 * manager; in those cases, a {@link PlaylistStatus} value will be set to
	 * describe the problem.
	 */
	public static final String EXTRA_STATUS= "com.teldeto.momolandbaam.PlaylistManager.extra.STATUS";

	/**
	 * Broadcast action that gets sent out on the local broadcast manager upon
	 * successful loading of a {@link Playlist} from disk.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED= getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast action that gets sent out on the local broadcast manager upon
	 * failure to load a {@link Playlist} from disk.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast action that gets sent out on the local broadcast manager upon
	 * successful expansion of the {@link Playlist}. The {@link #EXTRA_PLAYLIST_ID}
	 * contains the ID of the expanded playlist.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED= getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast action that gets sent out on the local broadcast manager upon
	 * successful saving of a {@link Playlist}. The {@link #EXTRA_FILENAME}
	 * contains the file name that was used to save it to disk.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED= getActionPrefix()+"broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast action that gets sent out on the local broadcast manager upon
	 * errors saving, loading or expanding, or the results of any cancel
	 * operation. The extra {@link #EXTRA_STATUS} is needed to tell which kind
	 * of operation is being announced.
	 */
	public static final String BROADCAST_ERROR= getActionPrefix()+"broadcast.ERROR";
}
