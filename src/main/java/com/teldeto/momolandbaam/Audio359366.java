package com.teldeto.momolandbaam;

import android.Manifest.permission;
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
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

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;

/**
 * The adapter created in refreshPlaylistAdapter gets this activity as its first three constructor
 * arguments. Item clicks and context-menu requests for rows therefore come back to onItemClick and
 * onItemContextMenu. The control buttons wired in onCreate all share the single onClick below.
 */
public class Audio359366 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener 
{
	private static boolean enabled = true;
	/**
	 * It is a static instance shared by every instance of this activity. isParentReachable asks it
	 * whether the "material" feature can be reached from here.
	 */
	private static AndromoActivity.FeatureChecker featureChecker = new AndromoActivity.FeatureChecker();

	/**
	 * These ids are used with showDialog. The progress dialog (3) is shown while a track lookup
	 * runs. infoDownloadComplete removes it and then shows the track-info dialog (2), which
	 * onPrepareDialog fills from the trackInfo fields.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int GETTING_FILE_INFO_DIALOG = 3;
	/**
	 * This is the request code for startActivityForResult when the system write-settings screen is
	 * opened. It is kept apart from the 1 to 3 codes so onActivityResult can tell it apart.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * The same numbers serve as the "type" argument of setRingtoneWithPermission, as the value
	 * parked in pendingPermissionRequest, and as the runtime-permission request code. Switch
	 * statements map them to the TYPE_ values. For example, request 3 becomes TYPE_ALARM_SOUND,
	 * which is 4.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_SOUND_PERMISSION = 2;
	private static final int REQUEST_ALARM_SOUND_PERMISSION = 3;

	/**
	 * These values go to SetRingtoneService as the RINGTONE_TYPE extra and to
	 * getRingtoneTypeLabel, which throws for any other number. The numbers match the request codes
	 * only for the first two.
	 */
	private static final int TYPE_RINGTONE = 1;
	private static final int TYPE_NOTIFICATION_SOUND = 2;
	private static final int TYPE_ALARM_SOUND = 4;

	/**
	 * Context-menu items carry one of these as their group id and the track's list position as
	 * their item id. onContextItemSelected switches on the group and reads the position back from
	 * the item id. onItemContextMenu adds items in groups 1, 2, 3, 4 and 6; onContextItemSelected
	 * handles the remaining groups as well.
	 */
	private static final int RINGTONE_GROUP_ID = 1;
	private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
	private static final int ALARM_SOUND_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;
	private static final int TRACK_INFO_GROUP_ID = 6;
	private static final int START_BACKGROUND_DOWNLOAD_GROUP_ID = 11;
	private static final int QUEUE_BACKGROUND_DOWNLOAD_GROUP_ID = 12;
	private static final int CANCEL_BACKGROUND_DOWNLOAD_GROUP_ID = 13;
	private static final int PLAY_TRACK_GROUP_ID = 14;
	private static final int PLAY_TRACK_ALT_GROUP_ID = 15;
	private static final int PAUSE_TRACK_GROUP_ID = 16;
	private static final int STOP_TRACK_GROUP_ID = 17;
	private static final int RESET_TRACK_GROUP_ID = 18;
	private static final int REMOVE_TRACK_FROM_CACHE_GROUP_ID = 19;

	/**
	 * This is a maximum age passed through loadPlaylistWithMaxAge from onCreate and onRestart.
	 * onCreate passes 0 instead when a track-info lookup or dialog is being restored.
	 */
	private static final long ONE_DAY_MILLISECONDS = 86400000L;

	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		}
	}
	
	/**
	 * Registered in onStart through localBroadcastManager. LOADED and EXPANDED both take the
	 * manager's static current playlist and apply the stored modes to it. NOT_LOADED falls back to
	 * an expansion. ERROR only matters for a failed expansion, because that is what leaves the
	 * refresh spinner running.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			boolean playlistIsPlaying;

			action = intent.getAction();
			if ("com.example.momolandbaam.Audio359366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
			{
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				Playlist loadedPlaylist;

				// This is computed before the playlist field is replaced, because matches must
				// compare the service's playlist with the old one. No service gives false, a
				// service with no playlist gives true, a matching playlist gives true, and a
				// different playlist gives false.
				playlistIsPlaying = !(audioService == null 
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));

				// Modes read from preferences override whatever the loaded file held, so a toggle
				// the user made while the load ran is not lost.
				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedShuffleMode();
				loadedPlaylist = Audio359366_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// adoptPlaylist runs before the adapter refresh. It can copy the service's
					// current track index into the new playlist, so the rows show the right
					// current track.
					adoptPlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					// Only this branch saves. The expansion request already carries
					// SAVE_AFTER_EXPANDING, so the EXPANDED branch below does not save again.
					savePlaylist();
					// if playlist should be going, hand it to the service
					if (playlistIsPlaying) 
					{
						// The hand-over is repeated here because adoptPlaylist returns without
						// calling setPlaylist when the service's playlist matches neither the
						// field nor the new playlist. startPosition is reset to 0 on every
						// hand-over in this class.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBarAndControls();
					// blink the time label while paused
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.example.momolandbaam.Audio359366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) 
			{
				// expandPlaylist starts the refresh spinner. The EXPANDED branch and the
				// ERROR_EXPANDING case are the places in this receiver that stop it.
				expandPlaylist();
			} 
			else if ("com.example.momolandbaam.Audio359366.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
			{
				Playlist.RepeatMode repeatMode;
				Playlist.ShuffleMode shuffleMode;
				Playlist loadedPlaylist;

				playlistIsPlaying = !(audioService == null 
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));

				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedShuffleMode();
				loadedPlaylist = Audio359366_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					adoptPlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					// if playlist should be going, hand it to the service
					if (playlistIsPlaying) 
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner is stopped even when the manager has no current playlist, so a
				// failed expansion does not leave it turning.
				stopRefreshSpinner();
			}
			else if ("com.example.momolandbaam.Audio359366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) 
			{
			}
			else if ("com.example.momolandbaam.Audio359366.PlaylistManager.broadcast.ERROR".equals(action)) 
			{
				String statusString = intent.getStringExtra("com.example.momolandbaam.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must hold the exact name of a PlaylistStatus constant,
					// because valueOf throws for any other string. A missing extra is skipped by
					// the null check above.
					PlaylistStatus currentStatus = PlaylistStatus.valueOf(statusString);
					switch (currentStatus) {
					case ERROR_LOADING :
					case ERROR_SAVING :
						break;
					// ERROR_EXPANDING is the only status with an effect: it stops the spinner that
					// expandPlaylist started. Load and save errors change nothing on screen.
					case ERROR_EXPANDING :
						stopRefreshSpinner();
						break;
					default :
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Registered in onStart and unregistered in onStop. Every broadcast is dropped when the
	 * service is missing or plays another playlist, so playback started from elsewhere never
	 * changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action;
			
			action = intent.getAction();

			// isPlayingThisPlaylist is also false when the activity has no playlist yet, so early
			// broadcasts are ignored until one arrives.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.teldeto.momolandbaam.broadcast.STATE_CHANGED".equals(action)) 
			{
				String stateString = intent.getStringExtra("com.teldeto.momolandbaam.extra.STATE");
				intent.getIntExtra("com.teldeto.momolandbaam.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the name of an AudioService.State constant. Enum.valueOf
				// throws for a null or unknown name.
				switch (AudioService.State.valueOf(stateString)) 
				{
				// While preparing, the pause button is shown straight away and the time resets to
				// 0:00 before a duration is known. stopBlinking makes sure the time label is
				// visible.
				case Preparing:
					if (audioService != null) 
					{ 
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) 
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updateSeekBarAndControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					
					break;
				// Paused is the only state that starts the blink timer. Every other state stops
				// it, so the label blinks only while paused.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				// The title is blanked only if it isn't already the no-track text. A screen that
				// says "no track" keeps saying so.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) 
					{
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Rows are redrawn after any state change so each row's playing indicator follows
				// the service. recyclerView is set in onCreate, before this receiver is
				// registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				
			} 
			else if ("com.teldeto.momolandbaam.broadcast.POSITION_CHANGED".equals(action)) 
			{
				if (seekBar != null) 
				{
					int pos;

					// The position uses the same unit as getDuration, which sets the seek bar's
					// maximum in updateSeekBarAndControls. TimeFormatter turns it into the label
					// text.
					pos = intent.getIntExtra("com.teldeto.momolandbaam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} 
			else if ("com.teldeto.momolandbaam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
			{
				String text = intent.getStringExtra("com.teldeto.momolandbaam.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. Non-empty text is replaced by "" when
				// the service is stopped and the label doesn't already say no track. For example,
				// with playback stopped and the label showing a track name, a new track name
				// arrives and the label is blanked instead.
				if (text == null || text.length() == 0) 
				{
					text = getString(R.string.no_track);
				} 
				else 
				{
					if (audioService != null && 
						audioService.getState() == AudioService.State.Stopped && 
						(statusText != null && !statusText.equals(getString(R.string.no_track)))) 
					{
						text = "";
					}
				}
				setTrackTitle(text);
			} 
			else if ("com.teldeto.momolandbaam.broadcast.TRACK_CHANGED".equals(action)) 
			{
				// ignore
			} 
			else if ("com.teldeto.momolandbaam.broadcast.ERROR".equals(action)) 
			{
				String message = intent.getStringExtra("com.teldeto.momolandbaam.extra.ERROR_MESSAGE");
				if (message != null) 
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action;

			action = intent.getAction();
			if ("com.teldeto.momolandbaam.SetRingtoneService.RINGTONE_SET".equals(action)) 
			{
			} 
			else if ("com.teldeto.momolandbaam.SetRingtoneService.ERROR".equals(action)) 
			{
			}
		}
	}
	
	// sync the cache status with the files in the cache folder, updating UI elements if needed.
	final class CacheSyncTask extends AsyncTask 
	{
		/**
		 * Every step of doInBackground and onPostExecute dereferences this field, so it has to be
		 * set before the task is executed.
		 */
		Audio359366 activity;
		
		/**
		 * Runs off the UI thread. For each item of the activity's playlist, it brings the cache
		 * service's record in line with the files on disk and, if bound, with playback. It stops
		 * early once the task is cancelled and returns a Boolean that says whether any record
		 * changed.
		 */
		@Override protected final Object doInBackground(Object params[]) 
		{
			boolean changed = false;
			Playlist playlist = activity.playlist;
			
			if (playlist != null && activity.audioCacheService != null) 
			{
				boolean autoDownload;
				boolean checkFiles;
				
				// With file checks off, cachedFileExists is never asked. Every cached record is
				// then marked uncached, and every DOWNLOADED record drops to NONE.
				checkFiles = NetworkUtils.isFileCheckEnabled();
				autoDownload = NetworkUtils.isAutoDownloadEnabled();
				
				if (activity.audioService != null) 
				{
					AudioItem itemPlaying;
					boolean isCurrentPlaylist;
					int i, count;
					
					// When the service plays another playlist, itemPlaying is the empty item, so
					// no track of this playlist counts as playing below.
					isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					itemPlaying = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					count = activity.playlist.size();
					for (i = 0; i < count && !isCancelled(); i++) 
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) 
						{
							String trackID = audioItem.uri;
							boolean isTrackPlaying = audioItem.matches(itemPlaying);

							// check that files that are supposed to be present are there.
							if (activity.audioCacheService.isTracked(trackID)) 
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(trackID);

								// A cached record whose file is missing becomes uncached. A record
								// marked DOWNLOADED but not cached becomes cached if its file
								// exists and otherwise falls back to NONE; in both DOWNLOADED
								// outcomes the pass counts as changed.
								if (cacheItem.cached) 
								{
									if (!(checkFiles && activity.cachedFileExists(cacheItem.fileName))) 
									{
										activity.audioCacheService.setCached(trackID, false); 
										changed = true;
									}
								} 
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) 
								{
									if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) 
									{
										activity.audioCacheService.setCached(trackID, true);
									}
									else 
									{
										activity.audioCacheService.setStatus(trackID, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus cacheItemStatus;

								cacheItemStatus = cacheItem.status; 

								// QUEUED tracks are queued again only when auto download is on and
								// the track is cacheable and not live. PLAYING or STREAMING
								// records for tracks that aren't the one playing here are set to
								// STOPPED.
								if (autoDownload && cacheItemStatus == CacheItem.CacheStatus.QUEUED) 
								{
									if (audioItem.isCacheable() && !audioItem.type.isLive()) 
									{
										activity.audioCacheService.queueDownload(audioItem.uri);
									}
								} 
								else if ((cacheItemStatus == CacheItem.CacheStatus.PLAYING || cacheItemStatus == CacheItem.CacheStatus.STREAMING) 
										&& (!isCurrentPlaylist || !isTrackPlaying)) 
								{
									activity.audioCacheService.setStatus(trackID, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}

							// fix the cache item status of the currently playing track of the current playlist.
							if (isCurrentPlaylist && isTrackPlaying) 
							{
								// The playing track's record follows the service: streaming,
								// playing or paused. A stopped service leaves trackStatus null, so
								// the record is left alone.
								CacheItem.CacheStatus trackStatus;

								if (activity.audioService.isPlaying()) 
								{
									if (activity.audioService.isStreaming()) 
									{
										trackStatus = CacheItem.CacheStatus.STREAMING;
									} 
									else 
									{
										trackStatus = CacheItem.CacheStatus.PLAYING;
									}
								} 
								else if (activity.audioService.isPaused()) 
								{
									trackStatus = CacheItem.CacheStatus.PAUSED;
								}
								else 
								{
									trackStatus = null;
								}

								if (trackStatus != null) 
								{
									activity.audioCacheService.setStatus(trackID, trackStatus);
									changed = true;
								}
							}
						}
					}
				} 
				else 
				{
					// Without a bound audio service only the file checks run, because there is no
					// playback state to reconcile.
					int i, count;
					
					count = activity.playlist.size();
					for (i = 0; i < count && !isCancelled(); i++) 
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) 
						{	
							String trackID = audioItem.uri;

							// check that files that are supposed to be present are there.
							if (activity.audioCacheService.isTracked(trackID)) 
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(trackID);
								if (cacheItem.cached) 
								{
									if (!(checkFiles && activity.cachedFileExists(cacheItem.fileName))) 
									{
										activity.audioCacheService.setCached(trackID, false);
										changed = true;
									}
								} 
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) 
								{
									if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) 
									{
										activity.audioCacheService.setCached(trackID, true);
									}
									else 
									{
										activity.audioCacheService.setStatus(trackID, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}

			} 
			else if (activity.playlist != null) 
			{
				AudioCacheService audioCacheService;
				
				audioCacheService = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override protected final void onCancelled() 
		{
		}

		/**
		 * Runs on the UI thread. onStop cancels the task, so a result that arrives after a stop is
		 * dropped here and the rows are only redrawn when a record changed.
		 */
		@Override protected final void onPostExecute(Object result) 
		{
			if (!isCancelled()) 
			{
				boolean changed = ((Boolean) result).booleanValue();
				if (changed) 
				{
					if (activity.recyclerView != null) 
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
	}

	
	
	/**
	 * AUDIO_DIR is the prefix of PLAYLIST_FILENAME, which becomes "Audio359366_playlist.json".
	 */
	static private final String AUDIO_DIR = "Audio359366"; 
	/**
	 * Inflated in onCreateDialog for the track-info dialog and null until then. onPrepareDialog
	 * fills it, onSaveInstanceState reads its scroll offset, and loadImage finds its image view in
	 * it.
	 */
	private View trackInfoView;
	
	private int toolbarColor;

	/**
	 * This is the last text given to setTrackTitle, even when the view wasn't found. Several
	 * places compare it with the no-track string to decide whether to overwrite the title. It is
	 * saved and restored with the instance state.
	 */
	private String statusText;
	
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private AudioCacheService audioCacheService;
	
	private AudioServiceReceiver audioServiceReceiver;
	
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Set in onCreate. All three receivers are registered and unregistered through it, so they get
	 * only broadcasts sent inside this app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * These fields hold what the track-info dialog shows. Lookup callbacks or infoDownloadComplete
	 * fill them, and onPrepareDialog reads them; a null or empty field hides its heading, line and
	 * text. They are saved and restored so a recreated dialog shows the same content at the same
	 * scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The dialog's image source, set by loadImageHost.
	 */
	String trackInfoImageUrl;
	/**
	 * This is the track whose info is being looked up. The context menu sets it before showing the
	 * progress dialog, and onPrepareDialog starts the lookup from it. It is saved with the
	 * instance state, so a recreated activity restarts the lookup.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup. Cancelling the progress dialog and onDestroy both cancel it and clear
	 * it.
	 */
	TrackInfoLoader pendingTask;
	/**
	 * isNewHtml treats a live stream whose URI equals this value as already tried, and
	 * infoDownloadComplete then shows only its title and description. Being volatile, a write from
	 * any thread is seen by the next read.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Set when Playlist.isExpandable says the resource track list needs the manager to expand it.
	 * It decides whether the refresh action exists, whether onRestart reloads, and whether onStop
	 * saves.
	 */
	private boolean playlistExpandable;
	/**
	 * This is a request to start the first track once the service and the playlist are both ready.
	 * Whichever of onServiceConnected and refreshPlaylistAdapter sees both first clears it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * This is null until onCreateOptionsMenu runs or when the refresh action is removed.
	 * startProgressWhenReady remembers a spinner request made before the menu existed, and
	 * onCreateOptionsMenu replays it.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the menu. It is set for expandable playlists and
	 * restored from the saved state.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	
	/**
	 * This is the activity's copy of the playlist. onServiceConnected can replace it with the
	 * service's own copy when the two match, so both then share one object.
	 */
	private Playlist playlist;
	
	private AudioCacheApi activeLoader;
	
	private SeekBar seekBar;
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Holds -1 until onCreate stores the app-name resource id. The share actions use it when no
	 * track text could be built.
	 */
	int fallbackTitleId = -1;
	
	/**
	 * Both fields are set together by setRingtoneWithPermission or requestWriteSettingsPermission
	 * and reset together to -1, which means nothing is pending. They carry a ringtone request
	 * across the permission dialog and the settings screen.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionPosition = -1;

	/**
	 * onStop cancels it and clears it.
	 */
	private CacheSyncTask cacheSyncTask;
	
	private StreamType streamType = StreamType.STREAM;

	/**
	 * One toast is reused, so quick toggles replace the message on screen instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

	/**
	 * applyToolbarTheme recomputes these. The active colour tints the controls and the indicators
	 * for modes that are on; the inactive colour tints indicators for modes that are off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	private AudioService audioService;

	/**
	 * Set by onServiceConnected and cleared by onServiceDisconnected and onStop. serviceBinding
	 * below marks that bindService was called and stays set until onStop, so onStop unbinds even a
	 * connection that never completed.
	 */
	private boolean serviceBound = false;
	
	private boolean serviceBinding = false;

	private boolean cacheBound;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInToolbar = true;
	
	/**
	 * This is the blink phase, flipped by the blink timer's runnable on each tick.
	 */
	private boolean labelVisible;
	
	private Handler handler;

	private int lastRotation;

	/**
	 * Holds the track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. The
	 * first of onServiceConnected and refreshPlaylistAdapter that finds both the service and the
	 * playlist consumes it.
	 */
	private int pendingAutoPlayTrack;

	private ServiceConnection serviceConnection;

	private ServiceConnection cacheServiceConnection;

	private BlinkTimer blinkTimer;

	
	/**
	 * Both service connections and the blink timer are built here. They capture this instance and
	 * do not depend on any views.
	 */
	public Audio359366()
	{
		super();

		this.labelVisible = false;
		this.handler = new Handler();
		this.lastRotation = -1;
		this.pendingAutoPlayTrack = -1;
		this.serviceConnection = new ServiceConnection()
		{
			@Override public final void onServiceConnected(ComponentName name, IBinder service)
			{
				Playlist servicePlaylist;

				ServiceBinder binder = (ServiceBinder)service;
				Audio359366.this.audioService = (AudioService)binder.serviceReference.get();
				
				// The controls are refreshed before the playlists are reconciled, because
				// updateSeekBarAndControls falls back to the idle state whenever the service isn't
				// playing this playlist.
				Audio359366.this.serviceBound = true;
				Audio359366.this.updateSeekBarAndControls();
				
				// blink the time label while paused
				if (Audio359366.this.audioService != null && Audio359366.this.isPlayingThisPlaylist())
				{
					if (Audio359366.this.audioService.getState() == AudioService.State.Paused)
					{
						Audio359366.this.startBlinking();
					}
				}
				if (Audio359366.this.playlist != null && audioService != null) 
				{
					servicePlaylist = audioService.getPlaylist();

					// If the service holds a non-empty playlist that matches ours, the activity
					// takes over the service's copy. If the service has no playlist or an empty
					// one, it gets ours. A different non-empty playlist in the service is left
					// playing, untouched.
					if (servicePlaylist != null && servicePlaylist.size() != 0) 
					{
						// if it is the same playlist, use the copy in the service
						if (Audio359366.this.playlist.matches(servicePlaylist)) 
						{
							// Sharing the service's object means index changes made by the service
							// show up directly in the list. The adapter is pointed at the same
							// object for that reason.
							Audio359366.this.playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
								
						}
					} 
					else 
					{
						audioService.setPlaylist(Audio359366.this.playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					}
					// An explicit track index wins over the generic auto-play request. Both
					// requests are cleared, so auto-play happens once.
					if (pendingAutoPlayTrack >= 0) 
					{
						Audio359366.this.playTrackAt(pendingAutoPlayTrack);
						pendingAutoPlayTrack = -1;
						autoPlayPending = false;
					} 
					else if (autoPlayPending) 
					{
						Audio359366.this.playTrackAt(0);
						autoPlayPending = false;
					}
				}
				Audio359366.this.updateModeIndicators();
			}

			@Override public final void onServiceDisconnected(ComponentName arg0)
			{
				// Only the flag is cleared. audioService keeps its reference, and serviceBinding
				// stays set, so onStop still unbinds.
				Audio359366.this.serviceBound = false;
			}
		};
		this.cacheServiceConnection = new ServiceConnection() 
		{
			@Override public final void onServiceConnected(ComponentName name, IBinder service) 
			{
				// The shared cache file is selected first, and then mergeAndDelete is called with
				// this activity's own file name. The two names differ only by the Audio359366_
				// prefix.
				ServiceBinder binder = (ServiceBinder)service;
				Audio359366.this.audioCacheService = (AudioCacheService)binder.serviceReference.get();
				
				Audio359366.this.cacheBound = true;
				Audio359366.this.audioCacheService.changeCurrentFile("audio_cache.dat");
				Audio359366.this.audioCacheService.mergeAndDelete("Audio359366_cache.dat");
			}

			@Override public final void onServiceDisconnected(ComponentName componentName) 
			{
				// The process hosting the service has crashed or has otherwise been killed by the system.
				Audio359366.this.cacheBound = false;
				Audio359366.this.activeLoader = null;
			}
		};
		this.blinkTimer = new BlinkTimer(
		new Runnable()
		{
			@Override public void run()
			{
				if (Audio359366.this.currentTimeView != null)
				{
					// With labelVisible starting false, the first tick hides the label and sets
					// the flag, and the second tick shows it again. The label keeps alternating
					// until stopBlinking makes it visible.
					Audio359366.this.currentTimeView.setVisibility((Audio359366.this.labelVisible ? View.VISIBLE : View.INVISIBLE));
					Audio359366.this.labelVisible = !Audio359366.this.labelVisible;
				}
			}
		}
		);
	}

	/**
	 * Polls the position once a second and reposts itself only while the service reports playing,
	 * so a pause ends the loop. updateSeekBarAndControls starts it again.
	 */
	private Runnable progressRunnable = new Runnable() 
	{
		@Override
		public void run() 
		{
			int pos;
			
			if (audioService == null) 
			{
				return;
			}
			
			if (seekBar == null) 
			{
				return;
			}
			
			// -1 means there is no position. The bar is given -1, which a SeekBar clamps to its
			// minimum, and the label shows 0:00.
			pos = audioService.getPosition();
			if (pos != -1) 
			{
				seekBar.setProgress(pos);
				setCurrentTimeText(TimeFormatter.format(pos));
			} 
			else 
			{
				seekBar.setProgress(pos);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) 
			{
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * This is a named preferences file for the shuffle and repeat modes. It is separate from the
	 * activity-private preferences that savePlaylistState and refreshPlaylistAdapter use for the
	 * list position.
	 */
	private SharedPreferences getPrefs() 
	{
		SharedPreferences prefs;
		
		prefs = getSharedPreferences("com.teldeto.momolandbaam.AudioActivity", Context.MODE_PRIVATE);
		
		return(prefs);
	}

	private Playlist.RepeatMode getSavedRepeatMode() 
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs;
		
		prefs = getPrefs();
		
		if (prefs != null)
		{
			// With nothing stored, the OFF default name is parsed. valueOf never returns null, so
			// the playlist and service fallback below is reached only when getPrefs returns null.
			// An unknown stored name makes valueOf throw.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) 
		{
			if (playlist != null) 
			{
				repeatMode = playlist.repeatMode;  
			} 
			else if (audioService != null) 
			{
				repeatMode = audioService.getRepeatMode();
			} 
			else 
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return(repeatMode);
	}

	private Playlist.ShuffleMode getSavedShuffleMode() 
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs;
		
		prefs = getPrefs();
		
		if (prefs != null)
		{
			// This mirrors the repeat mode under the key "PLAYLIST_MODE", with SEQUENTIAL as the
			// default. The fallback below is again reached only without preferences.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) 
		{
			if (playlist != null) 
			{
				shuffleMode = playlist.shuffleMode;  
			} 
			else if (audioService != null) 
			{
				shuffleMode = audioService.getShuffleMode();
			} 
			else 
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return(shuffleMode);
	}

	/**
	 * This is true whenever the service holds a matching playlist, even when paused or stopped. It
	 * checks which playlist the service holds, not whether sound is playing.
	 */
	private boolean isPlayingThisPlaylist() 
	{
		return (audioService != null && playlist != null) 
				&& playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings() 
	{
		// Before API 23 the write-settings permission is granted at install time, so no runtime
		// check is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhoneHardware() 
	{
		TelephonyManager manager;

		manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		
		// A missing TelephonyManager counts as having phone hardware. Only PHONE_TYPE_NONE hides
		// the ringtone option and blocks setting a ringtone.
		return(manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean cachedFileExists(String fileName) 
	{
		// This is false without a bound cache service or for a null or empty file name; otherwise
		// it checks the path the cache service builds for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0 
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * If the options menu doesn't exist yet, the request is remembered so onCreateOptionsMenu can
	 * start the spinner later.
	 */
	private void startRefreshSpinner() 
	{
		if (refreshMenuItem != null) 
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} 
		else 
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * The remembered request is also cleared, so a later onCreateOptionsMenu does not restart the
	 * spinner.
	 */
	private void stopRefreshSpinner() 
	{
		if (refreshMenuItem != null) 
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Records the first fully visible row so refreshPlaylistAdapter can scroll back to it. It also
	 * records the player state and current track. onPause calls it, and so does the refresh action
	 * before expanding.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null) 
		{
			int firstVisibleIndex = 0;
			
			firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back when no row is fully visible, for example with an empty list,
			// and becomes row 0.
			if (firstVisibleIndex == RecyclerView.NO_POSITION)
			{
				firstVisibleIndex = 0;
			}

			SharedPreferences prefs;
			
			// These are activity-private preferences, separate from getPrefs. The position is
			// stored under "listIndex". commit writes them synchronously.
			prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null)
			{
				SharedPreferences.Editor preferencesEditor;
				
				preferencesEditor = prefs.edit();
				if (preferencesEditor != null)
				{
					preferencesEditor.putInt("listIndex", firstVisibleIndex);
					if (playlist != null) 
					{
						preferencesEditor.putString("playerState", playlist.playerState.name());
						preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					preferencesEditor.commit();
				}
			}
		}
	}

	/**
	 * The intent carries only the action and the file name. The playlist itself travels through
	 * the manager's static setCurrentPlaylist, so it must be set before startService.
	 */
	private void savePlaylist()
	{
		Playlist currentPlaylist;
		Intent intent;

		intent = new Intent("com.example.momolandbaam.Audio359366.PlaylistManager.action.SAVE", null, this, Audio359366_PlaylistManager.class);
		intent.putExtra("com.example.momolandbaam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		
		currentPlaylist = playlist;
		// The manager is handed the same object this activity uses, not a copy made here.
		Audio359366_PlaylistManager.setCurrentPlaylist(currentPlaylist); 

		startService(intent);
	}

	/**
	 * Seeds the manager with an empty playlist that carries the name, the stored modes and the
	 * owner class. The resource array ids tell the manager what to expand. The result arrives as
	 * PLAYLIST_EXPANDED or ERROR, and both stop the spinner started at the end.
	 */
	private void expandPlaylist() 
	{
		Intent intent;
		Playlist.Builder builder;
		
		intent = new Intent("com.example.momolandbaam.Audio359366.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio359366_PlaylistManager.class);

		// The name is the same one onCreate uses when it builds a playlist directly from
		// resources, so playlists from either path carry one name.
		builder = new Playlist.Builder(this);
		builder.name = "Audio359366/playlist_827287_702461_359366";
		builder.creationMode = Playlist.CreationMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio359366_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.example.momolandbaam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio359366_track_files);
		intent.putExtra("com.example.momolandbaam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio359366_track_titles);
		intent.putExtra("com.example.momolandbaam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio359366_track_descriptions);
		intent.putExtra("com.example.momolandbaam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio359366_track_types);
		intent.putExtra("com.example.momolandbaam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.example.momolandbaam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist. It then scrolls to
	 * the saved row and finally uses any pending auto-play request.
	 */
	private void refreshPlaylistAdapter() 
	{
		if (recyclerView == null) 
		{
			return;
		}
		if (recyclerView.getAdapter() == null) 
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio359366));
		} 
		else 
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		// get the last playlist index and scroll to the last saved position.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) 
		{
			// This is the row savePlaylistState stored, or 0 when nothing was stored.
			int currentPosition = prefs.getInt("listIndex", 0);

			if (layoutManager != null) 
			{
				layoutManager.scrollToPosition(currentPosition);
			}
		}
		// The auto-play requests are used only when both the service and the playlist exist;
		// otherwise they wait for onServiceConnected.
		if (playlist != null && audioService != null) 
		{	
			if (pendingAutoPlayTrack >= 0) 
			{
				boolean samePlaylist = false;
				boolean isStopped = false;

				// is this playlist the one in the player?
				samePlaylist = playlist.matches(audioService.getPlaylist());
				isStopped = audioService.isStopped();
				
				// Playback starts only when the service is stopped, or paused on another playlist.
				// If the service is playing, or paused on this same playlist, the request is
				// dropped without restarting the track.
				if (isStopped || (audioService.isPaused() && !samePlaylist)) 
				{
					playTrackAt(pendingAutoPlayTrack);
				}
				// The request is cleared whether or not it played, so it can't fire later.
				pendingAutoPlayTrack = -1;
			} 
			else if (autoPlayPending) 
			{
				boolean samePlaylist = false;
				boolean isStopped = false;

				// is this playlist the one in the player?
				samePlaylist = playlist.matches(audioService.getPlaylist());
				isStopped = audioService.isStopped();
				
				if (isStopped || (audioService.isPaused() && !samePlaylist)) 
				{
					playTrackAt(0);
				}
			}
			else
			{
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Moves the current index first, even if nothing ends up playing. The item is fetched through
	 * the adapter; with no adapter or no service, nothing is sent.
	 */
	private void playTrackAt(int index) 
	{
		Intent intent;
		PlaylistAdapter adapter;
		AudioItem item = null;

		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// recyclerView is set in onCreate before any click or menu call can reach this method.
		adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) 
		{
			item = adapter.getItem(index);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			
			// The intent uses the service's own play action and class. The same intent is then
			// used to bind if no binding exists.
			intent = new Intent(audioService.getPlayAction(), null, Audio359366.this, audioService.getClass());
			intent.putExtra("com.teldeto.momolandbaam.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes updateSeekBarAndControls replace the title with
			// the new track's text instead of keeping the old label.
			trackTitleView = null;

			// bind if not bound yet, otherwise refresh the controls
			if (!Audio359366.this.serviceBound)
			{
				// The flag is set before bindService, so onStop unbinds even if the connection
				// hasn't arrived yet.
				Audio359366.this.serviceBinding = true;
				bindService(intent, Audio359366.this.serviceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				Audio359366.this.updateSeekBarAndControls();
			}
		}
	}

	/**
	 * This file name goes into every load, save and expand request, so they all use the same file.
	 */
	static private final String PLAYLIST_FILENAME = AUDIO_DIR + "_playlist.json";
	
	
	/**
	 * The feature checker answers for the "material" feature.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return(featureChecker.isReachable(this, "material"));
	}
	
	@Override
	public String[] getParentClassNamesArray() 
	{
		return(getResources().getStringArray(R.array.activity_000_classes));		
	}
	
	@Override
	protected boolean isDetailActivity() 
	{
		return(false);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return(false);
	}
	
	@Override
	protected boolean isToolbarEnabled() 
	{
		return(true);
	}

	@Override
	protected String getActivityTypeForAnalytics() 
	{
		return("Audio");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return(getString(R.string.Audio359366_activity_title));
	}

	
	// ---------------------------------------------------------------------------------------------
	// * Menu methods
	// ---------------------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater;
		MenuItem item;

		// The share item is pinned to the toolbar with its own icon, or removed when sharing isn't
		// allowed in the toolbar.
		inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInToolbar) 
		{
			item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) 
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} 
		else 
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only for expandable playlists. A spinner request made before
		// the menu existed is started now that the item is known.
		if (needRefreshAction) 
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) 
			{
				startRefreshSpinner();
			}
		} 
		else 
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return(super.onCreateOptionsMenu(inflater, menu, false));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// The checked items come from the stored modes, not from the playlist, so the menu shows
		// what was last saved.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) 
		{
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) 
			{
				// Any mode other than SEQUENTIAL checks the "on" item.
				MenuItem item = shuffleMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) 
		{
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) 
			{
				Playlist.RepeatMode repeatMode;
				int itemID;
				MenuItem subMenuItem;
				
				repeatMode = getSavedRepeatMode();
				
				// Repeat mode maps to its sub-item, and any mode without its own item checks
				// "off". For example, a stored "ONE_TRACK" checks the single-track item.
				itemID = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK :
						itemID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS :
						itemID = R.id.repeat_mode_all;
						break;
					default :
						break;
				}
				subMenuItem = repeatMenu.findItem(itemID); 
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}

		return(super.onPrepareOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = false;

		// Cases that leave handled false fall through to the base activity's handler below.
		switch (item.getItemId()) 
		{
			case R.id.refresh :
				handled = true;
				savePlaylistState();
				expandPlaylist();
				
				// indicate we did something.
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
				
			case R.id.goto_current_track :
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
				
			// The shuffle cases don't set handled, so after changing the mode the item also goes
			// to the base handler.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) 
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) 
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) 
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Without a service, the stop item does nothing but still counts as handled.
			case R.id.stop:
			{
				Intent intent;

				handled = true;
				if (audioService != null) 
				{
					intent = new Intent(audioService.getStopAction(), null, Audio359366.this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			case R.id.share:
			{
				Intent shareIntent;
				String nowPlaying = "";
				String shareText;
				
				handled = true;
				// The text is chosen in this order. First comes the service's now-playing text
				// plus the track URI for URL items, for example the listening_to text followed by
				// a space and the URI. Next comes text built from the playlist's current item.
				// Last comes the app name.
				shareIntent = new Intent(Intent.ACTION_SEND);

				shareText = "";
				if (audioService != null && audioService.isPrepared()) 
				{
					nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) 
					{
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null)
					{
						if (playingItem.isUrl())
						{
							if (shareText.length() > 0)
							{
								shareText += " "; 
							}
							
							shareText += playingItem.uri;
						}
					}
				} 
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Used when the service isn't prepared but the playlist has a current index.
					// buildNowPlayingText wraps the title in the listening_to string.
					shareText += buildNowPlayingText(playlist.getCurrentItem());
				}

				// Nothing from the service or the playlist, so the app name fills the listening_to
				// string.
				if (shareText.length() == 0) 
				{
					shareText = getString(R.string.listening_to, AppNames.getName(this, fallbackTitleId));
				}
				
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
			}
			break;
				
			default :
				break;
		}

		// An item this method didn't handle returns whatever the base class answered.
		if (!handled) 
		{
			if (!super.onOptionsItemSelected(item)) 
			{
				return(false);
			}
			return(true);
		}
		
		return(true);
	}

	// ---------------------------------------------------------------------------------------------
	// * ActivityCompat callback methods
	// ---------------------------------------------------------------------------------------------

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// requestCode selects the sound type, and pendingPermissionPosition carries the list position
		// saved by setRingtoneWithPermission. Whatever the result, both pending fields are reset.
		switch (requestCode)
		{
			case REQUEST_RINGTONE_PERMISSION :
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				{
					setRingtoneFromItem(pendingPermissionPosition, TYPE_RINGTONE);
				} 
			}
			break;

			case REQUEST_NOTIFICATION_SOUND_PERMISSION :
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				{
					setRingtoneFromItem(pendingPermissionPosition, TYPE_NOTIFICATION_SOUND);
				} 
			}
			break;

			case REQUEST_ALARM_SOUND_PERMISSION :
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				{
					setRingtoneFromItem(pendingPermissionPosition, TYPE_ALARM_SOUND);
				} 
			}
			break;

			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingPermissionPosition = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The user is back from the write-settings screen. If the permission is now granted and a
		// request was parked, it continues into the storage-permission step. A refusal drops the
		// parked request.
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
		{
			if (canWriteSettings())
			{
				// The pending fields are still set here because requestWriteSettingsPermission
				// stored them before opening the screen.
				if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1)
				{
					setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionPosition);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// ---------------------------------------------------------------------------------------------
	// * Private helper methods
	// ---------------------------------------------------------------------------------------------

	private String buildNowPlayingText(AudioItem item) 
	{
		// Builds the title, then any artist, album and year in parentheses, then the URI for URL
		// items. For example, title "Song", artist "A" and album "B" give "Song (A, B)". A track
		// without a title uses its URI, or "". The result is always wrapped in the listening_to
		// string.
		String stationName = "";
		String trackTitle = "";
		String album = "";
		String artist = "";
		String year = "";
		String info = "";

		if (item != null) 
		{
			stationName = trackTitle = item.title;
			if (stationName != null && stationName.length() > 0) 
			{
				artist = item.artist;
				album = item.album;
				year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				// The parentheses appear only when at least one of the three parts is present, and
				// the parts are joined with ", " in that order.
				if (hasArtist || hasAlbum || hasYear) 
				{
					info = " (";
					if (hasArtist) 
					{
						info += artist;
						if (hasAlbum) 
						{
							info += ", " + album;
						}
						if (hasYear) 
						{
							info += ", " + year;
						}
					} 
					else if (hasAlbum) 
					{
						info += album;
						if (hasYear) 
						{
							info += ", " + year;
						}
					} 
					else if (hasYear) 
					{
						info += year;
					}
					info += ")";
					trackTitle += info;
				}

				// is this a stream ?
				if (item.isUrl()) 
				{
					// For a URL item the address is added after a space.
					if (trackTitle.length() > 0) 
					{
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}

			} 
			else 
			{
				// With no title, the text is the bare URI or "" when the URI is null or empty. The
				// artist, album and year are not used in that case.
				trackTitle = item.uri;
				if (trackTitle == null || trackTitle.length() <= 0) 
				{
					trackTitle = "";
				}
				else
				{
					trackTitle = item.uri;
				}
			}
		}
		
		return(getString(R.string.listening_to, trackTitle));
	}
	
	private String getRingtoneTypeLabel(int type) 
	{
		int labelID;
		
		// Only the three TYPE_ values have labels; any other type throws IllegalArgumentException.
		switch (type) 
		{
			case TYPE_RINGTONE :
				labelID = R.string.ringtone;
				break;
				
			case TYPE_NOTIFICATION_SOUND :
				labelID = R.string.notification_sound;
				break;
				
			case TYPE_ALARM_SOUND :
				labelID = R.string.alarm_sound;
				break;
				
			default :
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return(getString(labelID));
	}

	private void applyToolbarTheme(int color)
	{
		int themeId;
		View view;
		
		// -1 means the colour comes from the toolbar theme. If the theme attribute can't be
		// resolved, activeColor keeps its previous value.
		if (color == -1)
		{
			themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getActiveColor(ThemeUtils.resolveForeground(this, themeId)); 
				this.activeColor = color;
			}
		}
		else
		{
			this.activeColor = color;
		}
		// The inactive colour starts equal to the active one. It is then derived from the theme's
		// foreground when the theme resolves.
		this.inactiveColor = this.activeColor;

		themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveForeground(this, themeId), this.activeColor); 
		}

		
		// Buttons and labels get the active colour. The two indicators get the inactive colour
		// here; updateShuffleIndicator and updateRepeatIndicator set their colour for the current
		// mode.
		view = findViewById(R.id.play);
		if (view != null)
		{
			((ImageView)view).setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		view = findViewById(R.id.pause);
		if (view != null)
		{
			((ImageView)view).setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		view = findViewById(R.id.track_title);
		if (view != null)
		{
			((TextView)view).setTextColor(this.activeColor);
		}
		
		view = findViewById(R.id.time_current);
		if (view != null)
		{
			((TextView)view).setTextColor(this.activeColor);
		}
		
		view = findViewById(R.id.prev);
		if (view != null)
		{
			((ImageView)view).setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		view = findViewById(R.id.next);
		if (view != null)
		{
			((ImageView)view).setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		view = findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			((ImageView)view).setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		view = findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			((ImageView)view).setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		view = findViewById(R.id.time_total);
		if (view != null)
		{
			((TextView)view).setTextColor(this.activeColor);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) 
	{
		// Shuffles the activity's playlist, then the service's playlist. The service's copy is
		// shuffled again only if its order differs from ours. When both are the same object after
		// onServiceConnected, it is not shuffled twice.
		Playlist playlistToSet = null;
		SharedPreferences prefs;

		if (playlist != null) 
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) 
			{
				playlist.shuffle();
			}
		}

		if (audioService != null) 
		{
			playlistToSet = audioService.getPlaylist();
		}
		if (playlistToSet != null) 
		{
			playlistToSet.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) 
			{
				if ((playlist == null) || !playlistToSet.hasSameOrder(playlist)) 
				{
					playlistToSet.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// The mode is stored under "PLAYLIST_MODE", which getSavedShuffleMode reads. Menu and
		// button toggles take effect from then on.
		prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor; 
			
			editor = prefs.edit(); 
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) 
	{
		int indicatorColor;
		ImageButton shuffleIndicator;
		Drawable drawable;
		Resources resources;
		
		shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator == null)
		{
			return;
		}

		resources = getResources();
		// SEQUENTIAL shows the shuffle icon in the inactive colour. SHUFFLE keeps the current icon
		// and only switches to the active colour.
		switch (shuffleMode) 
		{
			case SEQUENTIAL :
			{
				drawable = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
				shuffleIndicator.setImageDrawable(drawable);
				indicatorColor = this.inactiveColor;
			}
			
			break;
			
			case SHUFFLE :
			{
				indicatorColor = this.activeColor;
			}
			break;
			
			default :
			{
				drawable = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
				shuffleIndicator.setImageDrawable(drawable);
				shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			}
			
			return;
		}
		shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) 
	{
		SharedPreferences prefs;

		// The service is told first, then the activity's playlist, then the indicator, and last
		// the stored preference that getSavedRepeatMode reads back.
		if (audioService != null) 
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) 
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor;
			
			editor = prefs.edit();
			if (editor != null) 
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) 
	{
		Resources resources;
		ImageView repeatIndicator;
		int indicatorColor;

		repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator == null) 
		{
			return;
		}

		resources = getResources();
		// OFF shows the repeat icon in the inactive colour, ONE_TRACK shows the repeat-one icon,
		// and ALL_TRACKS shows the repeat icon in the active colour.
		switch (repeatMode) 
		{
			case OFF :
			{
				Drawable drawable;
				
				drawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
				repeatIndicator.setImageDrawable(drawable);
				indicatorColor = this.inactiveColor;
			}
			
			break;
			
			case ONE_TRACK :
			{
				Drawable drawable;
				
				drawable = resources.getDrawable(R.drawable.ic_repeat_one_black_24dp);
				repeatIndicator.setImageDrawable(drawable);
				indicatorColor = this.activeColor;
			}
			
			break;
			
			case ALL_TRACKS :
			{
				Drawable drawable;
				
				drawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
				repeatIndicator.setImageDrawable(drawable);
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicatorColor = this.activeColor;
			}
			
			break;
			
			default :
			{
				Drawable drawable;
				
				drawable = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
				repeatIndicator.setImageDrawable(drawable);
				repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			}
			
			return;
		}
		repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
	}

	private void updateModeIndicators()
	{
		// Both indicators are drawn from the stored modes, not from the playlist.
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}

	static private String analyticsEventName()
	{
		// Gives "audio_event".
		return("Audio".toLowerCase() + "_event");
	}

	@Override
	public void onClick(View view) 
	{
		if (view == null)
		{
			return;
		}
		
		int clickedID;

		clickedID = view.getId();
		// Play hands this activity's playlist to the service before sending the play action. The
		// service then plays this list, starting at the current index, or at 0 without a playlist.
		if (clickedID == R.id.play) 
		{
			Intent startIntent;

			if (audioService == null) 
			{
				return;
			}
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			startIntent = new Intent(audioService.getPlayAction(), null, Audio359366.this, audioService.getClass());
			startIntent.putExtra("com.teldeto.momolandbaam.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			startIntent.putExtra("com.teldeto.momolandbaam.extra.PLAYER_TYPE", 0);
			startService(startIntent);
			
			analyticsEventName();
			getActivityTitleForAnalytics();
		} 
		else if (clickedID == R.id.pause) 
		{
			Intent intent;
			
			if (audioService == null) 
			{
				return;
			}
			intent = new Intent(audioService.getPauseAction(), null, Audio359366.this, audioService.getClass());
			startService(intent);
		} 
		else if (clickedID == R.id.stop) 
		{
			Intent intent;
			
			if (audioService == null) 
			{
				return;
			}
			intent = new Intent(audioService.getStopAction(), null, Audio359366.this, audioService.getClass());
			startService(intent);
		} 
		else if (clickedID == R.id.prev) 
		{
			Intent intent;
			
			// When the service isn't playing this playlist, previous and next only move the list's
			// current index and redraw the rows; nothing starts playing.
			if (isPlayingThisPlaylist()) 
			{
				intent = new Intent(audioService.getPreviousAction(), null, Audio359366.this, audioService.getClass());
				startService(intent);
			} 
			else if (playlist != null) 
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
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} 
		else if (clickedID == R.id.next) 
		{
			Intent intent;
			
			if (isPlayingThisPlaylist()) 
			{
				intent = new Intent(audioService.getNextAction(), null, Audio359366.this, audioService.getClass());
				startService(intent);
			} 
			else if (playlist != null) 
			{
				playlist.advance(Playlist.AdvanceType.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} 
		else if (clickedID == R.id.indicator_shuffle) 
		{
			Playlist.ShuffleMode savedShuffleMode;
			
			savedShuffleMode = getSavedShuffleMode();
			// Shuffle toggles between its two modes, and the toast message names the new state.
			if (savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) 
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} 
			else 
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} 
		else if (clickedID == R.id.indicator_repeat) 
		{
			Playlist.RepeatMode repeatMode;

			repeatMode = getSavedRepeatMode();
			
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode) 
			{
				case OFF :
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK :
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS :
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default :
					break;
			}
		}
	}

	private void setCurrentTimeText(String text) 
	{
		// The view is looked up once and cached. onStop doesn't clear this cache, unlike the title
		// view and the seek bar.
		if (currentTimeView == null) 
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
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
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) 
		{
			totalTimeView.setText(text);
		}

	}

	private void setTrackTitle(String text) 
	{
		// The text is recorded even if the view can't be found, because other methods compare
		// statusText with the no-track string.
		statusText = text;

		if (trackTitleView == null) 
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) 
		{
			trackTitleView.setText(text);
		}
	}

	private void resetSeekBar() 
	{
		if (seekBar == null) 
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) 
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updatePlayPauseButtons(boolean playing) 
	{
		boolean shouldShowPause = false;

		// The pause button is shown only when playing and when the service holds this playlist.
		// Exactly one of the two buttons is visible.
		if (playing && isPlayingThisPlaylist()) 
		{
			shouldShowPause = true;
		}

		if (playButton == null) 
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) 
		{
			playButton.setVisibility(shouldShowPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) 
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) 
		{
			pauseButton.setVisibility(shouldShowPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Update the seekbar and player controls.
	 */
	private void updateSeekBarAndControls() 
	{
		int pos;

		// The seek bar is looked up again on every call, so the field always points to the current
		// view.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) 
		{
			return;
		}
		// When the service isn't using this playlist, everything returns to idle: the bar is
		// disabled, both times show 0:00, the title says no track, and blinking stops.
		if (audioService == null || !isPlayingThisPlaylist()) 
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		} 
		else 
		{
			seekBar.setEnabled(true);

			// The maximum and the total time come from getDuration, and -1 means unknown and shows
			// 0:00. Position polling starts only while playing.
			if (audioService.isPrepared()) 
			{
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when no view is cached or the label shows no track.
				// An error message set by the receiver stays on screen.
				if (trackTitleView == null) 
				{
					setTrackTitle(audioService.getNowPlayingText());
				} 
				else if (statusText == null || statusText.equals(getString(R.string.no_track))) 
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				pos = audioService.getPosition();
				if (pos != -1) 
				{
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} 
				else 
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				pos = audioService.getDuration();
				setTotalTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				if (audioService.isPlaying()) 
				{
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} 
			else 
			{
				seekBar.setProgress(0);
			}

			// The listener is installed again on each call. A user drag seeks only while the
			// service holds this playlist, but the time label follows the drag in either case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
				{
					if (fromUser && audioService != null) 
					{
						if (isPlayingThisPlaylist()) 
						{
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void startBlinking() 
	{
		// The blink timer is created in the constructor, so it exists for the activity's whole
		// life.
		if (blinkTimer != null) 
		{
			blinkTimer.start();
		}
	}

	private void stopBlinking() 
	{
		// The label is made visible after stopping, whichever blink phase it was in.
		if (blinkTimer == null || currentTimeView == null) 
		{
			return;
		}

		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE); // make sure the label is left visible
	}

	private void setRingtoneFromItem(int position, int type) 
	{
		AudioItem item = null;

		// The checks run in this order: external storage mounted, playlist present, valid index,
		// not a live stream, and phone hardware. The hardware check blocks only the ringtone type.
		// Each failure shows a toast and returns.
		if (!"mounted".equals(Environment.getExternalStorageState())) 
		{
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		if (playlist == null) 
		{
			Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		if (playlist.isValidIndex(position)) 
		{
			item = playlist.getItem(position);
		}
		if (item == null) 
		{
			Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		if (item.type.isLive()) 
		{
			String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		if (!hasPhoneHardware()) 
		{
			if (type == TYPE_RINGTONE) 
			{
				Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
				toast.show();
				return;
			}
		}

		// start the service that sets the ringtone.
		Intent intent = new Intent(this, SetRingtoneService.class);
		// SetRingtoneService gets the item, the playlist's folder and the type. Its RINGTONE_SET
		// or ERROR broadcast goes to SetRingtoneReceiver.
		intent.putExtra("com.teldeto.momolandbaam.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.teldeto.momolandbaam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.teldeto.momolandbaam.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Stores the type in pendingPermissionRequest and the position in pendingPermissionPosition.
	 * Callbacks that arrive later read them from there. The type doubles as the permission request
	 * code, which is what onRequestPermissionsResult switches on.
	 */
	private void setRingtoneWithPermission(int type, int position) 
	{
		// The type goes into pendingPermissionRequest and the position into pendingPermissionPosition.
		pendingPermissionRequest = type;
		pendingPermissionPosition = position;

		if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
		{
			// When the system wants a rationale, the request waits on a confirm dialog. Only OK
			// continues to the system prompt; the other button or a cancel drops it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) 
			{
				String message = getString(R.string.file_save_permission_request);
				
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						switch (which) 
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// At this point pendingPermissionRequest still equals the type, so
								// the request code is the type, just as on the direct path.
								ActivityCompat.requestPermissions(Audio359366.this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
							}
							break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionPosition = -1;
								break;
						}
					}
				};
			
				showConfirmDialog(message, listener, 
				new DialogInterface.OnCancelListener() 
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						pendingPermissionRequest = -1;
						pendingPermissionPosition = -1;
					}
				});
				
			} 
			else 
			{
				ActivityCompat.requestPermissions(Audio359366.this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, type);
			}

			// The pending fields stay set while waiting, because onRequestPermissionsResult reads
			// the position from them.
			return;
		}

		// Permission is already granted, so the request code maps straight to its type. For
		// example, request 2 becomes TYPE_NOTIFICATION_SOUND.
		switch (type) 
		{
			case REQUEST_RINGTONE_PERMISSION :
			{
				setRingtoneFromItem(position, TYPE_RINGTONE);
			}
			break;
			
			case REQUEST_NOTIFICATION_SOUND_PERMISSION :
			{
				setRingtoneFromItem(position, TYPE_NOTIFICATION_SOUND);
			}
			break;
			
			case REQUEST_ALARM_SOUND_PERMISSION :
			{
				setRingtoneFromItem(position, TYPE_ALARM_SOUND);
			}
			break;
			
			default :
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionPosition = -1;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, 
		DialogInterface.OnCancelListener cancelListener) 
	{
		AlertDialog.Builder builder;
		
		// Both buttons share one listener, which tells them apart by the "which" argument. Back or
		// a touch outside goes to the cancel listener.
		builder = new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener);
		
		builder.create().show();
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0) 
		{
			// Created once with empty text and later reused through setText.
			if (toast == null) 
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) 
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	// hands the new playlist to the service, keeping the playing track where possible
	private void adoptPlaylist(Playlist newPlaylist) 
	{
		// Nothing happens unless both the service and the new playlist exist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist playlistPlaying = audioService.getPlaylist();
			
			if (playlistPlaying != null)
			{
				Playlist.normalize();
				// If the service's playlist matches neither the field nor the new playlist, the
				// method returns before setPlaylist. The service keeps its own list.
				if (!playlistPlaying.isIdentical(this.playlist))
				{
					if (!playlistPlaying.matches(newPlaylist))
					{
						return;
					}
					int index;
					
					index = playlistPlaying.getCurrentIndex();
					// The service's current index is kept when it still points at the playing
					// item. Otherwise the playing item is searched for in the new playlist, first
					// as an item and then by its URI. -1 means it wasn't found.
					if (index == -1 || !AudioItem.areSame(playlistPlaying.getItem(index), audioService.getCurrentItem())) 
					{
						AudioItem item = audioService.getCurrentItem();
						
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1) 
							{
								index = newPlaylist.indexOf(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// A not-found index (-1) fails isValidIndex, so the new playlist's own current
					// index is kept.
					if (newPlaylist.isValidIndex(index)) 
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// ensure the new playlist has
				// the same player state
				// as the old one
				newPlaylist.playerState = audioService.getState();
			}

			// Reached when the service had no playlist, or after the index and state have been
			// carried over.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	// ---------------------------------------------------------------------------------------------
	// * PlaylistAdapter.ItemClickListener and PlaylistAdapter.ContextMenuListener methods
	// ---------------------------------------------------------------------------------------------
	
	@Override
	public void onItemClick(int position) 
	{
		// Negative positions, such as a missing adapter position, are ignored.
		if (position < 0) 
		{
			return;
		}
		
		playTrackAt(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onItemContextMenu(ContextMenu menu, int position) 
	{
		AudioItem audioItem;

		// The header and items are added only for a valid position. Each item's id is the
		// position, so onContextItemSelected can recover it.
		if (playlist == null) 
		{
			return;
		}
		if (!playlist.isValidIndex(position)) 
		{
			return;
		}
		
		audioItem = playlist.getItem(position);
		if (audioItem != null) 
		{
			menu.setHeaderTitle(audioItem.title);
			// Track info is offered only when the item exists. Without an item the menu gets a
			// generic header.
			menu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
		} 
		else 
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone item is offered only on devices with phone hardware, matching the check in
		// setRingtoneFromItem.
		if (ringtoneEnabled && hasPhoneHardware()) 
		{
			menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
		}
		
		if (notificationEnabled) 
		{
			menu.add(NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
		}
		
		if (alarmEnabled) 
		{
			menu.add(ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) 
		{	
			menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share); 
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		int position;
		
		// The item id is the list position stored by onItemContextMenu. -1 means the item isn't
		// one of these.
		position = item.getItemId();
		if (position == -1) 
		{
			return(super.onContextItemSelected(item));
		}
		
		// Each handled group returns true even when its checks stop it from doing anything.
		switch (item.getGroupId()) 
		{
			case RINGTONE_GROUP_ID :
			{
				// The write-settings permission is checked first. Without it the request goes
				// through the system settings screen and comes back through onActivityResult to
				// the storage-permission step.
				if (ringtoneEnabled)
				{
					if (canWriteSettings()) 
					{
						setRingtoneWithPermission(REQUEST_RINGTONE_PERMISSION, position);
					}
					else 
					{
						requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
					}
				}
			}
			return true;
			
			case NOTIFICATION_SOUND_GROUP_ID : 
			{
				if (notificationEnabled)
				{
					if (canWriteSettings()) 
					{
						setRingtoneWithPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
					}
					else 
					{
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND_PERMISSION, position);
					}
				}
			}
			return true;
			
			case ALARM_SOUND_GROUP_ID : 
			{
				if (alarmEnabled)
				{
					if (canWriteSettings()) 
					{
						setRingtoneWithPermission(REQUEST_ALARM_SOUND_PERMISSION, position);
					}
					else 
					{
						requestWriteSettingsPermission(REQUEST_ALARM_SOUND_PERMISSION, position);
					}
				}
			}
			return true;
			
			case SHARE_GROUP_ID : 
			{
				if (shareEnabled)
				{
					if (this.playlist == null) 
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					else
					{
						AudioItem audioItem;
						Intent intent;
						
						intent = null;
						
						// The share text is built the same way as for the current track, but from
						// the selected row.
						audioItem = this.playlist.getItem(position);
						if (audioItem != null)
						{
							String trackNowPlaying;
							
							trackNowPlaying = buildNowPlayingText(audioItem);
							if (trackNowPlaying.length() == 0) 
							{
								trackNowPlaying = getString(R.string.listening_to, AppNames.getName(this, fallbackTitleId));
							}
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackNowPlaying);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						if (intent != null) 
						{
							startActivity(intent);
							return true;
						}
					}
				}
			}
			return true;
			
			case TRACK_INFO_GROUP_ID : 
			{
				// Information menu
				if (this.playlist != null) 
				{
					AudioItem selectedItem = this.playlist.getItem(position);
					if (selectedItem != null) 
					{
						selectedItem.type.isLive();
						// The lookup starts in onPrepareDialog, which reads this field when the
						// progress dialog is shown.
						this.pendingTrackItem = selectedItem;
						showDialog(GETTING_FILE_INFO_DIALOG);
					}
				}
			}
			return(true);
			
			// Both play groups start the selected track the same way as a row click.
			case PLAY_TRACK_GROUP_ID :
			case PLAY_TRACK_ALT_GROUP_ID :
				playTrackAt(position);
				analyticsEventName();
				getActivityTitleForAnalytics();
				return true;
				
			case PAUSE_TRACK_GROUP_ID :
			{
				// Pause and stop act only when the service holds this playlist and the row is its
				// current track.
				if (audioService != null && this.playlist != null 
						&& this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
				{
					Intent intent;
					
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
			
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			return true;
			
			case STOP_TRACK_GROUP_ID : 
			{
				if (audioService != null && this.playlist != null 
						&& this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
				{
					Intent intent;
					
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
			
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			return true;

			case RESET_TRACK_GROUP_ID :
			{
				if (audioService != null && this.playlist != null)
				{
					boolean changed = false;
					
					// For the current track, playback also seeks to 0. Otherwise only the cache
					// service's stored progress is reset, and that needs a bound cache service.
					if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(this.playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(this.playlist.getUri(position), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			return true;
			
			case REMOVE_TRACK_FROM_CACHE_GROUP_ID : 
			{
				AudioItem trackItem;
				
				if (this.playlist != null)
				{
					trackItem = this.playlist.getItem(position);
					if (trackItem != null)
					{
						// A bound cache service deletes the file directly. Otherwise a DELETE
						// intent asks the cache service to do it.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(trackItem.uri);	
						}
						else
						{
							Intent intent;
							
							intent = new Intent("com.example.momolandbaam.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.example.momolandbaam.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
					}
				}
			}
			return(true);

			case CANCEL_BACKGROUND_DOWNLOAD_GROUP_ID : 
			{
				AudioItem trackItem;
				
				// Cancelling needs a bound cache service; without one the item does nothing.
				if (this.playlist != null && audioCacheService != null)
				{
					trackItem = this.playlist.getItem(position);
					if (trackItem != null)
					{
						audioCacheService.cancelDownload(trackItem.uri);	
					}
				}
				
				return(true);
			}

			case QUEUE_BACKGROUND_DOWNLOAD_GROUP_ID : 
			{
				AudioItem trackItem;
				
				if (this.playlist != null)
				{
					trackItem = this.playlist.getItem(position);
					if (trackItem != null)
					{
						// Only cacheable, non-live tracks are queued. The fallback intent sets
						// AUTOPLAY to false.
						if (trackItem.isCacheable() && !trackItem.type.isLive()) 
						{
							if (audioCacheService != null )
							{
								audioCacheService.queueDownload(trackItem.uri);	
							}
							else
							{
								Intent downloadIntent = new Intent("com.example.momolandbaam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.example.momolandbaam.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.example.momolandbaam.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
			}
			return(true);

			case START_BACKGROUND_DOWNLOAD_GROUP_ID : 
			{
				AudioItem trackItem;
				
				if (this.playlist != null)
				{
					trackItem = this.playlist.getItem(position);
					if (trackItem != null)
					{
						if (trackItem.isCacheable() && !trackItem.type.isLive()) 
						{
							Intent playIntent;
							PendingIntent playPendingIntent;
							int notificationID;
							Playlist playlist;
							String trackTitle;
							
							// The notification id is also the request code of the play
							// PendingIntent.
							notificationID = NotificationIds.next();

							playlist = this.playlist;
							trackTitle = trackItem.title; 

							// This play intent names the track index, the playlist id, the
							// manager's action prefix and the title, so the service can start this
							// track later without the activity.
							playIntent = new Intent("com.teldeto.momolandbaam.audio.action.PLAY", null, Audio359366.this, AudioService.class);
							playIntent.putExtra("com.teldeto.momolandbaam.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.teldeto.momolandbaam.extra.PLAYER_TYPE", 0);
							if (playlist != null)
							{
								playIntent.putExtra("com.teldeto.momolandbaam.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.teldeto.momolandbaam.extra.PLAYLIST_MANAGER_PREFIX", Audio359366_PlaylistManager.getActionPrefix());

							if (trackTitle != null && !trackTitle.isEmpty())
							{
								playIntent.putExtra("com.teldeto.momolandbaam.extra.TITLE", trackTitle);
							}
							
							Intent loadIntent;
							
							// A second PendingIntent is embedded that starts the manager loading
							// the playlist file. It gets its own request code from
							// NotificationIds.next(). PendingIntents that differ only in extras
							// are otherwise treated as the same one.
							loadIntent = Audio359366_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.teldeto.momolandbaam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio359366.this, NotificationIds.next(), loadIntent, 0));
							
							// The PendingIntent goes to the cache service as its autoplay intent,
							// either directly or through the DOWNLOAD intent when no cache service
							// is bound.
							playPendingIntent = PendingIntent.getService(this, notificationID, playIntent, 0);
							if (playPendingIntent == null) 
							{
								Toast.makeText(Audio359366.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return(true);
							} 

							if (audioCacheService != null)
							{
								audioCacheService.startDownload(trackItem.uri, false, true, playPendingIntent);	
							}
							else
							{
								Intent downloadIntent;
								
								downloadIntent = new Intent("com.example.momolandbaam.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.example.momolandbaam.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.example.momolandbaam.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.example.momolandbaam.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
			}
			return(true);

			default :
				break;
		}
		
		return(super.onContextItemSelected(item));
	}

	// ---------------------------------------------------------------------------------------------
	// * Activity lifecycle methods
	// ---------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		ViewStub musicControlsViewStub;
		ImageButton imageButton;
		RecyclerView recyclerView;
		boolean pendingTaskActive;
		Intent intent;
		Display display;

		// The music-controls stub is inflated before any button is looked up, because the play,
		// pause, previous, next and indicator buttons are found only after it is inflated.
		super.onCreate(savedInstanceState);
		
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio359366_activity_title);

		musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsViewStub != null)
		{
			musicControlsViewStub.setLayoutResource(R.layout.music_controls);
			musicControlsViewStub.setInflatedId(View.NO_ID);
			// If the stub inflates nothing, it is hidden.
			if (musicControlsViewStub.inflate() == null)
			{
				musicControlsViewStub.setVisibility(View.GONE);
			}
		}
		
		// init pause play and stop buttons.
		if (playButton == null) 
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) 
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) 
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) 
		{
			pauseButton.setOnClickListener(this);
		}

		// init prev/next
		imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) 
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) 
		{
			imageButton.setOnClickListener(this);
		}

		// init shuffle/repeat indicator callbacks
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) 
		{
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) 
		{
			imageButton.setOnClickListener(this);
		}
		
		// init lists and controls
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The local and the field both point to the same view. The field must be set before
		// refreshPlaylistAdapter or any receiver uses it.
		this.recyclerView = recyclerView;
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// The app-name id is filled only once; a value other than -1 is kept.
		if (fallbackTitleId == -1) 
		{
			int appId = AppNames.getAppNameId(this);
			fallbackTitleId = appId;
		}
		
		pendingTaskActive = false;
		
		// Restores the track-info dialog state, the title text and the refresh-action flags. A
		// saved pending track item marks a lookup that has to restart.
		if (savedInstanceState != null) 
		{
			// restore previous state
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) 
			{
				pendingTaskActive = true;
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
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();
		if (intent != null) 
		{
			// -1 means no track was asked for. Otherwise the index waits in pendingAutoPlayTrack
			// until the service and the playlist are ready.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// A manager that is already loading or expanding isn't asked again. Its broadcasts will
		// bring the playlist.
		if (!Audio359366_PlaylistManager.isLoadingOrExpanding(this)) 	// if the playlist manager is not already loading or expanding
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio359366_track_types, R.array.Audio359366_track_files);
			if (this.playlistExpandable) 
			{
				// For an expandable list, the saved file is loaded with a one-day age limit. When
				// a lookup or dialog is being restored, 0 is passed instead.
				this.needRefreshAction = true;
				if (!pendingTaskActive  && !showingTrackInfo) 
				{
					// limit to once a day if not task pending, not showing dialog and expandable
					loadPlaylistWithMaxAge(ONE_DAY_MILLISECONDS);
				} 
				else 
				{
					loadPlaylistWithMaxAge(0);
				}
			} 
			else 
			{
				// A list that doesn't need expanding is built straight from the resource arrays,
				// with no manager round trip.
				Playlist.Builder builder;

				builder = new Playlist.Builder(this);
				builder.name = "Audio359366/playlist_827287_702461_359366";
				
				builder = builder.fromResources(this, R.array.Audio359366_track_files, R.array.Audio359366_track_titles, R.array.Audio359366_track_descriptions, R.array.Audio359366_track_types);
				builder.creationMode = Playlist.CreationMode.AUTOMATIC;
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.ownerClassName = getClass().getName();

				this.playlist = builder.build();
				
				refreshPlaylistAdapter();
			}
		} 
		else 
		{
			// On a fresh start while the manager is busy, the flags come from the resources. After
			// a recreation they were restored from the saved state.
			if (savedInstanceState == null) 
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio359366_track_types, R.array.Audio359366_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			
			// A running expansion gets its spinner back; the EXPANDED or ERROR broadcast will stop
			// it.
			if (Audio359366_PlaylistManager.isExpanding(this)) 
			{
				startRefreshSpinner();
			} 
		}

		// Volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout))); 

		// The rotation is recorded when the activity is created.
		display = ((WindowManager)Audio359366.this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		
		// Until onToolbarSwatchReady supplies a colour, the controls use colours derived from the
		// toolbar theme.
		this.applyToolbarTheme(-1);
	}

	@Override
	protected void onRestart() 
	{
		// On a return to the activity, an expandable playlist is refreshed from the manager's
		// status: EXPANDED starts a new expansion, and SAVED reloads the file with the one-day
		// limit.
		super.onRestart();
		
		if (playlistExpandable) 
		{
			AdManager.reset();
			PlaylistStatus status = Audio359366_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) 
			{
				expandPlaylist();
			} 
			else if (status == PlaylistStatus.SAVED) 
			{
				loadPlaylistWithMaxAge(ONE_DAY_MILLISECONDS);
			}
		}
	}

	private void loadPlaylistWithMaxAge(long ageInMilliseconds) 
	{
		Intent loadIntent;

		// The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver falls
		// back to expanding on the latter.
		loadIntent = new Intent("com.example.momolandbaam.Audio359366.PlaylistManager.action.LOAD", null, this, Audio359366_PlaylistManager.class);
		loadIntent.putExtra("com.example.momolandbaam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.example.momolandbaam.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliseconds);
		startService(loadIntent);
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) 
	{
		// These keys match the ones onCreate reads when restoring.
		super.onSaveInstanceState(savedState);
		if (this.pendingTrackItem != null) 
		{
			savedState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		savedState.putString("LastBad7Html", lastBadHtml);

		savedState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing. Otherwise the last
		// stored value is saved.
		if (this.showingTrackInfo && this.trackInfoView != null) 
		{
			View scroll = this.trackInfoView.findViewById(R.id.scrollview);  
			if (scroll != null) 
			{
				trackInfoScrollY = scroll.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
		// onPause clears this flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(Audio359366.this);

		// Binds only if neither bound nor binding. The START intent creates the service if needed.
		if (!serviceBound && !serviceBinding) 
		{
			Intent intent;

			serviceBinding = true;
			intent = new Intent("com.teldeto.momolandbaam.audio.action.START", null, Audio359366.this, AudioService.class);
			intent.putExtra("com.teldeto.momolandbaam.extra.PLAYER_TYPE", 0);
			Audio359366.this.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only when its field is null. onStop unregisters and nulls
		// all three, so each start registers them once.
		if (this.audioServiceReceiver == null) 
		{
			IntentFilter broadcastIntentFilter;

			broadcastIntentFilter = new IntentFilter("com.teldeto.momolandbaam.broadcast.STATE_CHANGED");
			broadcastIntentFilter.addAction("com.teldeto.momolandbaam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastIntentFilter.addAction("com.teldeto.momolandbaam.broadcast.POSITION_CHANGED");
			broadcastIntentFilter.addAction("com.teldeto.momolandbaam.broadcast.TRACK_CHANGED");
			broadcastIntentFilter.addAction("com.teldeto.momolandbaam.broadcast.ERROR");
			broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) 
			{
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, broadcastIntentFilter);
			}
		}
		
		if (this.setRingtoneReceiver == null) 
		{
			IntentFilter intentFilter;

			intentFilter = new IntentFilter("com.teldeto.momolandbaam.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.teldeto.momolandbaam.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{  
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}
		
		if (this.playlistManagerReceiver == null) 
		{
			IntentFilter broadcastIntentFilter;

			broadcastIntentFilter = new IntentFilter("com.example.momolandbaam.Audio359366.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastIntentFilter.addAction("com.example.momolandbaam.Audio359366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastIntentFilter.addAction("com.example.momolandbaam.Audio359366.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntentFilter.addAction("com.example.momolandbaam.Audio359366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastIntentFilter.addAction("com.example.momolandbaam.Audio359366.PlaylistManager.broadcast.ERROR");
			broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) 
			{
				this.localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastIntentFilter);
			}
		}
		
		// Until the service connects this shows the idle state. onServiceConnected refreshes it.
		updateSeekBarAndControls();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();

		// An expandable playlist is saved on stop, unless the manager reports it is saving or
		// expanding.
		if (playlistExpandable)
		{
			boolean isPlaylistManagerBusy;
			
			isPlaylistManagerBusy = Audio359366_PlaylistManager.isSavingOrExpanding(this);
			if (!isPlaylistManagerBusy)
			{
				savePlaylist();
			}
		}
		
		// Cancelling here is why onPostExecute checks isCancelled before touching the list.
		if (this.cacheSyncTask != null) 
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// serviceBinding is reset only alongside an unbind. A binding that has not connected yet,
		// or has lost its connection, is released too.
		if (serviceBound || serviceBinding) 
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregistering ends broadcast handling until the next onStart.
		if (this.audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) 
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		
		if (this.playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Clears the cached title view and seek bar so they are looked up again after the next
		// start.
		trackTitleView = null;
		seekBar = null;

		// Also clears any remembered spinner request.
		stopRefreshSpinner();
	}

	@Override
	protected void onPause() 
	{
		// Runs before onStop, so the list position is saved even when the activity is only paused.
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onDestroy() 
	{
		// A running lookup is cancelled so its callback doesn't reach a destroyed activity.
		if (this.pendingTask != null) 
		{
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingTrackItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.showAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// -1 means no background colour, and the music-controls background stays as it was.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// The foreground colour, or -1 for the theme's colour, tints the controls.
		applyToolbarTheme(foregroundColor);
	}

	// set the content view on this class  
	@Override 
	protected void setContentView()
	{
		// Every screen of this activity is built from the audio_main layout.
		this.setContentView(R.layout.audio_main);	
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		// The dialogs are built once by id and filled each time in onPrepareDialog.
		switch (id) {
			case TRACK_INFO_DIALOG :
			{
				// make the track info dialog
				LayoutInflater li;
				li = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog, loadImage and
				// onSaveInstanceState can reach it.
				trackInfoView = li.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Closing the dialog clears showingTrackInfo, so the dialog isn't
								// restored after a recreation.
								showingTrackInfo = false;
							}
						});
				
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
						
					}
				});
				
				dialog = builder.create();
			}
			break;
			
			case GETTING_FILE_INFO_DIALOG :
			{
				// make track loading info dialog
				ProgressDialog loadingDialog;
				
				loadingDialog = new ProgressDialog(this);
				loadingDialog.setMessage(getString(R.string.getting_track_info));
				loadingDialog.setIndeterminate(true);
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling aborts the lookup and removes the dialog, so the next request
						// builds a fresh one. With no task running, the cancel does nothing more.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							
							pendingTrackItem = null;
							
							removeDialog(GETTING_FILE_INFO_DIALOG);
						}
					}
				});
				dialog = loadingDialog;
			}
			break;
			
			default :
			{
				dialog = super.onCreateDialog(id);
			}
			break;
		}
		
		return(dialog);
	}
	
	@Override protected void onPrepareDialog(int id, Dialog dialog) 
	{
		// This runs on every showDialog. For the track-info dialog it fills the fields; for the
		// progress dialog it starts the lookup.
		super.onPrepareDialog(id, dialog);
		
		if (id == TRACK_INFO_DIALOG) 
		{
			TextView textView;

			// The fields are filled only while showingTrackInfo is set.
			if (this.showingTrackInfo) 
			{
				if (this.trackInfoView != null) 
				{
					textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (textView != null) 
					{
						String text;
						
						// Without a title the dialog shows the no-title text. Each following
						// section appears only when its text is non-empty; otherwise its heading,
						// line and text are all hidden.
						text = getString(R.string.track_has_no_title);
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							text = trackInfoTitle;
						}
						
						textView.setText(text);
					}

					View view;
					view = this.trackInfoView.findViewById(R.id.artist_heading);
					
					View view2;
					view2 = this.trackInfoView.findViewById(R.id.artist_line);
					
					TextView textView2;					
					textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) 
					{
						if (view != null) 
						{
							view.setVisibility(View.VISIBLE);
						}
						if (view2 != null) 
						{
							view2.setVisibility(View.VISIBLE);
						}
						if (textView2 != null) 
						{
							textView2.setText(trackInfoArtist);
							textView2.setVisibility(View.VISIBLE);
						}
					} 
					else 
					{
						if (view != null) 
						{
							view.setVisibility(View.GONE);
						}
						if (view2 != null) 
						{
							view2.setVisibility(View.GONE);
						}
						if (textView2 != null) 
						{
							textView2.setVisibility(View.GONE);
						}
					}
					view = this.trackInfoView.findViewById(R.id.album_heading);
					view2 = this.trackInfoView.findViewById(R.id.album_line);
					
					textView2 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) 
					{
						if (view != null) 
						{
							view.setVisibility(View.VISIBLE);
						}
						if (view2 != null) 
						{
							view2.setVisibility(View.VISIBLE);
						}
						if (textView2 != null) 
						{
							textView2.setText(trackInfoAlbum);
							textView2.setVisibility(View.VISIBLE);
						}
					} 
					else 
					{
						if (view != null) 
						{
							view.setVisibility(View.GONE);
						}
						if (view2 != null) 
						{
							view2.setVisibility(View.GONE);
						}
						if (textView2 != null) 
						{
							textView2.setVisibility(View.GONE);
						}
					}
					
					view = this.trackInfoView.findViewById(R.id.year_heading);
					view2 = this.trackInfoView.findViewById(R.id.year_line);
				
					textView2 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) 
					{
						if (view != null) 
						{
							view.setVisibility(View.VISIBLE);
						}
						if (view2 != null) 
						{
							view2.setVisibility(View.VISIBLE);
						}
						if (textView2 != null) 
						{
							textView2.setText(trackInfoYear);
							textView2.setVisibility(View.VISIBLE);
						}
					} 
					else 
					{
						if (view != null) 
						{
							view.setVisibility(View.GONE);
						}
						if (view2 != null) 
						{
							view2.setVisibility(View.GONE);
						}
						if (textView2 != null) 
						{
							textView2.setVisibility(View.GONE);
						}
					}

					view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					view2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
				
					textView2 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) 
					{
						if (view != null) 
						{
							view.setVisibility(View.VISIBLE);
						}
						if (view2 != null) 
						{
							view2.setVisibility(View.VISIBLE);
						}
						if (textView2 != null) 
						{
							textView2.setText(trackInfoShoutcast);
							textView2.setVisibility(View.VISIBLE);
						}
					} 
					else 
					{
						if (view != null) 
						{
							view.setVisibility(View.GONE);
						}
						if (view2 != null) 
						{
							view2.setVisibility(View.GONE);
						}
						if (textView2 != null) 
						{
							textView2.setVisibility(View.GONE);
						}
					}

					view = this.trackInfoView.findViewById(R.id.description_heading);
					view2 = this.trackInfoView.findViewById(R.id.description_line);
				
					textView2 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) 
					{
						if (view != null) 
						{
							view.setVisibility(View.VISIBLE);
						}
						if (view2 != null) 
						{
							view2.setVisibility(View.VISIBLE);
						}
						if (textView2 != null) 
						{
							textView2.setText(trackInfoDescription);
							textView2.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) 
							{
								// The scroll is posted so it happens after layout. Scrolling
								// before the text is measured has no room to move.
								scrollView.post(new Runnable() 
								{
									@Override
									public void run() 
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
								);
							}
						}
					} 
					else 
					{
						if (view != null) 
						{
							view.setVisibility(View.GONE);
						}
						if (view2 != null) 
						{
							view2.setVisibility(View.GONE);
						}
						if (textView2 != null) 
						{
							textView2.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == GETTING_FILE_INFO_DIALOG)
		{
			AudioItem audioItem;

			// Consumed here; infoDownloadComplete or resetTrackInfo clears it again when the fetch completes.
			audioItem = this.pendingTrackItem;
			if (audioItem != null) 
			{
				// if it's a web stream
				if (audioItem.type.isLive())
				{
					// A stream whose URI was already found bad, or is null, skips the download.
					// The dialog then shows just its title and description, using the empty
					// result.
					if (!isNewHtml(audioItem.uri)) 
					{
						infoDownloadComplete(audioItem, LoadResult.empty());
						return;
					}
					
					this.pendingTrackItem = audioItem;
					Audio359366_InfoDownloadCallback downloadCallback;
					downloadCallback = new Audio359366_InfoDownloadCallback(this, audioItem);
					
					InfoDownloadTask infoDownloadTask;
					// The task is kept in pendingTask so the cancel listener and onDestroy can
					// stop it.
					infoDownloadTask = new InfoDownloadTask(downloadCallback);
					pendingTask = infoDownloadTask;
					infoDownloadTask.execute(new String[]{audioItem.uri});
				}
				else 
				{
					Audio359366_TrackInfoLoadCallback callback;
					
					this.pendingTrackItem = audioItem;
					callback = new Audio359366_TrackInfoLoadCallback(this, audioItem);
					// Bundled assets are read through a file descriptor. Other tracks go to
					// LocalInfoTask with their URI.
					if (audioItem.isAsset())
					{
						AssetInfoTask infoTask;

						infoTask = new AssetInfoTask(callback);
						pendingTask = infoTask;
						
						String url;
						try
						{
							String fileName = audioItem.uri;
							// A dialog restored before the playlist is back has no folder yet.
							String folder = this.playlist != null ? this.playlist.folder : null;
							
							// For example, folder "audio" and file "a.mp3" give "audio/a.mp3". A
							// null or empty folder gives "a.mp3".
							url = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
							infoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(url)});
							
							return;
						}
						catch (IOException e)
						{
							e.printStackTrace();
							
							// If the asset can't be opened, the pending state is cleared and a
							// fallback task is posted to the handler instead.
							pendingTask = null;
							this.pendingTrackItem = null;
							
							if (handler != null) 
							{
								handler.post(new Audio359366_FallbackTrackInfoTask(this, audioItem));
							}
						}
					}
					else 
					{
						LocalInfoTask localInfoTask;

						localInfoTask = new LocalInfoTask(callback);
						pendingTask = localInfoTask;
						localInfoTask.execute(new String[]{audioItem.uri});
					}
					
				}
				
			}
			else
			{
				// With no item to look up, an error task is posted instead.
				if (handler != null) 
				{
					handler.post(new Audio359366_TrackInfoErrorTask(this));
				}
			}
		}
		
	}
	
	private boolean isNewHtml(String htmlUrl) 
	{
		// This is false for a null URI or for the URI recorded as bad; any other URI counts as
		// new.
		if (htmlUrl == null)
		{
			return false;
		}
		
		if (htmlUrl.equals(lastBadHtml))
		{
			return false;
		}
		return true;
	}

	private void requestWriteSettingsPermission(int type, int position) 
	{
		String message;
		
		// The request is parked before the dialog, because after the settings screen
		// onActivityResult continues from these fields.
		pendingPermissionRequest = type;
		pendingPermissionPosition = position;
		
		message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				switch (which) 
				{
					case DialogInterface.BUTTON_POSITIVE:
						// The screen is opened for this app's package. The result comes back
						// through onActivityResult with the write-settings request code.
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.teldeto.momolandbaam"));
						
						startActivityForResult(permissionIntent, WRITE_SETTINGS_PERMISSION_REQUEST);
						break;
						
					default:
						pendingPermissionRequest = -1;
						pendingPermissionPosition = -1;
						break;
				}
			}
		};
		
		showConfirmDialog(message, listener, 
		new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				pendingPermissionRequest = -1;
				pendingPermissionPosition = -1;
			}
		});
	}

	final void infoDownloadComplete(final AudioItem item, final LoadResult trackInfoStats) 
	{
		// May be called off the UI thread. The pending fields are cleared at once, and the dialog
		// work is posted to the handler.
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) 
		{
			handler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					String line;
					String header;
					String details;

					// The progress dialog is removed before the info dialog is shown.
					removeDialog(GETTING_FILE_INFO_DIALOG);
					
					details = "";

					// Stats count as present only when they aren't the LoadResult.empty()
					// instance; that comparison is by identity.
					if (trackInfoStats != null && trackInfoStats != LoadResult.empty()) 
					{
						line = System.getProperty("line.separator");
						
						// When the stats carry a song title, it is added after a blank line. For
						// example, "Radio X" and "Tune" become "Radio X", an empty line, then
						// "Tune".
						trackInfoTitle = (trackInfoStats.getSongTitle().length() > 0 ? (item.title + line + line + trackInfoStats.getSongTitle()) : item.title); 
							
						// A non-zero status shows the online header and zero shows the offline
						// one. Listener counts and bitrate follow, each on its own line.
						header = getString(trackInfoStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						details = header + line + 
								getString(R.string.metadata_current_listeners, trackInfoStats.currentListeners, trackInfoStats.uniqueListeners) + line + 
								getString(R.string.metadata_peak_listeners, trackInfoStats.peakListeners) + line +
								getString(R.string.metadata_max_listeners, trackInfoStats.maxListeners) + line + 
								getString(R.string.metadata_bitrate, trackInfoStats.bitrate);
					} 
					else 
					{
						trackInfoTitle = item.title;
					}
					
					trackInfoShoutcast = details;
					// Stream info has no artist, album or year, so those rows are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// Each new result starts at the top of the dialog.
					trackInfoScrollY = 0;
					showingTrackInfo  = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
				
			});
		}
	}

	/**
	 * Clears the track info fields, the pending lookup and the scroll offset before a lookup
	 * result fills them.
	 */
	void resetTrackInfo()
	{
		pendingTask = null;
		pendingTrackItem = null;
		trackInfoTitle = null;
		trackInfoAlbum = null;
		trackInfoArtist = null;
		trackInfoYear = null;
		trackInfoShoutcast = null;
		trackInfoDescription = null;
		trackInfoScrollY = 0;
	}

	/**
	 * The dialog's image is the playlist's image; none without a playlist.
	 */
	void loadImageHost()
	{
		trackInfoImageUrl = (playlist != null ? playlist.imageUrl : null);
	}

	/**
	 * Posted, so it runs after the dialog is shown: the dialog's view then exists the first time
	 * too, and the image source set in the same turn is the one loaded. Without an image the view
	 * is gone.
	 */
	void loadImage()
	{
		handler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				ImageView imageView;

				// Before the dialog is first created there is no view, and nothing is loaded.
				if (trackInfoView == null) 
				{
					return;
				}
				imageView = (ImageView) trackInfoView.findViewById(R.id.track_image);
				if (imageView == null) 
				{
					return;
				}
				// With an image source the view is shown and Glide loads into it. Otherwise it is
				// hidden.
				if (trackInfoImageUrl != null && trackInfoImageUrl.length() > 0) 
				{
					imageView.setVisibility(View.VISIBLE);
					Glide.with(Audio359366.this).load(trackInfoImageUrl).into(imageView);
				} 
				else 
				{
					// Clearing cancels any load still in progress, so an earlier image can't land
					// in the hidden view.
					Glide.clear(imageView);
					imageView.setVisibility(View.GONE);
				}
			}
		});
	}
}
