/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView and
 * drives a bound AudioService with start intents, while local broadcasts from that service update
 * the seek bar, the play and pause buttons and the title. Playlists that need expanding go through
 * Audio359377_PlaylistManager, which hands its result back through a static getter and a
 * broadcast, and the receiver then syncs that playlist with whatever the player holds.
 * Context-menu rows lead to the cache service, to SetRingtoneService after the write-settings and
 * storage permissions, to sharing, and to a track-info dialog fed by background lookup tasks. The
 * service reference, the playlist, the pending permission request and the track-info fields are
 * shared across callbacks. onStart binds the service and registers the receivers, and onStop
 * undoes both.
 */
package com.teldeto.momolandbaam;

import android.Manifest;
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

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and context-menu listener, so refreshList passes this
 * same object to PlaylistAdapter three times and the buttons wired in onCreate call back into
 * onClick.
 */
public class Audio359377 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Names the shared-preferences file that stores the REPEAT_MODE and PLAYLIST_MODE names. It is
	 * separate from getPreferences, the activity's own file, which savePlaybackState and
	 * refreshList use for the list position.
	 */
	private static final String PREFS_NAME = "com.teldeto.momolandbaam.AudioActivity";
	/**
	 * The playlist file that the manager saves to, expands into and loads from.
	 * loadPlaylistIfStale writes the same name as a literal, so both must change together.
	 */
	private static final String PLAYLIST_FILENAME = "Audio359377_playlist.json";
	/**
	 * Once the cache service connects, this file is merged into the service's current file and
	 * then deleted through mergeAndDelete.
	 */
	private static final String CACHE_FILENAME = "Audio359377_cache.dat";
	private static final String TITLE = "Audio";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only in playerConnection.onServiceConnected and cleared in onDestroy. Binding is
	 * asynchronous, so nearly every use first checks it for null.
	 */
	private AudioService audioService;      // a reference to the service
	private AudioCacheService cacheService;
	private AudioCacheApi cacheSession;
	private CacheSyncTask cacheTask;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Tells onCreateOptionsMenu whether to keep the refresh item. It becomes true only for
	 * expandable playlists and survives recreation under the key NeedRefreshAction.
	 */
	private boolean needRefresh;
	private MenuItem refreshItem;
	/**
	 * Remembers that a spinner was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it once the item is found.
	 */
	private boolean refreshAnimating;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Resource id of the app name, used in share text when no track text can be built. onCreate
	 * resolves it once when it is still -1.
	 */
	int fallbackTitleId = -1;
	/**
	 * The sound-type values passed to SetRingtoneService as RINGTONE_TYPE and read by
	 * getSoundTypeName, which throws on any other value.
	 */
	private static final int FOR_RINGTONE = 1;
	private static final int FOR_NOTIFICATION = 2;
	private static final int FOR_ALARM = 4;
	/**
	 * These double as request codes for requestPermissions and as the values kept in
	 * pendingPermissionRequest. Each one maps to its FOR_ type in handleSoundPermission and
	 * onRequestPermissionsResult, for example PERMISSION_FOR_ALARM 3 maps to FOR_ALARM 4.
	 */
	private static final int PERMISSION_FOR_RINGTONE = 1;
	private static final int PERMISSION_FOR_NOTIFICATION = 2;
	private static final int PERMISSION_FOR_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Together with pendingPermissionTrack, keeps the sound request and row alive while a dialog
	 * or system screen is in front. -1 means nothing is pending, and each completion or refusal
	 * path puts both back to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	private StreamType playerType = StreamType.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private Toast toast = null;
	/**
	 * Starting tint values. applyToolbarTheme replaces primaryColor from the toolbar theme when
	 * one resolves, and always gives secondaryColor at least primaryColor's value.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound turns true only when the connection arrives, whereas bindRequested turns true
	 * as soon as bindService is called. onStart checks both so it never binds twice, and onStop
	 * unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private View trackInfoView;
	/**
	 * True when the resource track list must be expanded by the playlist manager. The playlist
	 * then arrives by broadcast, and onStop and onRestart save or reload it.
	 */
	private boolean playlistExpandable;
	private boolean cacheBound;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blinker tick to alternate the current-time text between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so posted runnables such as the track-info results
	 * and loadImage run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.FeatureChecker reachability = new AndromoActivity.FeatureChecker();
	private int rotation = -1;

	@Override // AndromoActivity
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio359377_activity_title); }

	@Override // AndromoActivity
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override  // AndromoActivity
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override // AndromoActivity
	protected boolean isParentReachable() {
		return reachability.isReachable(this, "material");
	}

	@Override // AndromoActivity
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override  // AndromoActivity
	protected boolean isDetailActivity() { return false; }
	@Override  // AndromoActivity
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the user returns from the write-settings screen, the stored sound request resumes
		// only when the permission is now granted and both pending fields are set. A refusal
		// clears them. Every request code still reaches super afterwards.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
						handleSoundPermission(pendingPermissionRequest, pendingPermissionTrack);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Stores the request and row first, because the rationale dialog and
	 * onRequestPermissionsResult finish the work later from those fields. Without storage
	 * permission it either shows a rationale, where OK asks and Cancel clears, or asks directly,
	 * and then returns with the fields still set. With permission it maps the request to a sound
	 * type and calls setAsSound at once.
	 */
	private void handleSoundPermission(int requestCode, int itemIndex) {
		boolean handled = false;
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = itemIndex;
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored request as the request code, so
								// onRequestPermissionsResult receives the same PERMISSION_FOR_
								// value that started the flow.
								ActivityCompat.requestPermissions(Audio359377.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// fall-through
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
				handled = true;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				handled = true;
			}
		}
		if (handled) {
			return;
		}
		// Reached only when storage permission is already granted. An unknown request code does
		// nothing except clear the pending fields.
		switch (requestCode) {
			case PERMISSION_FOR_RINGTONE:
				setAsSound(itemIndex, FOR_RINGTONE);
				break;
			case PERMISSION_FOR_NOTIFICATION:
				setAsSound(itemIndex, FOR_NOTIFICATION);
				break;
			case PERMISSION_FOR_ALARM:
				setAsSound(itemIndex, FOR_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Asks the playlist manager to LOAD the saved playlist file if it is no older than maxAge
	 * milliseconds. The outcome arrives on PlaylistManagerReceiver as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
	 */
	private void loadPlaylistIfStale(long maxAge) {
		Intent intent = new Intent("com.teldeto.momolandbaam.Audio359377.PlaylistManager.action.LOAD", null, Audio359377.this, Audio359377_PlaylistManager.class);
		intent.putExtra("com.teldeto.momolandbaam.PlaylistManager.extra.FILENAME", "Audio359377_playlist.json");
		intent.putExtra("com.teldeto.momolandbaam.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The texts the track-info dialog shows. onPrepareDialog reads them, onSaveInstanceState
	 * stores each under its own key, and onCreate restores them so a recreated dialog shows the
	 * same content.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched. It must be set before showDialog(PROGRESS_DIALOG_ID),
	 * because onPrepareDialog starts the lookup from it, and it is saved as GettingTrackInfo.
	 */
	AudioItem pendingItem;
	/**
	 * The lookup task in flight. The progress dialog's cancel listener and onDestroy cancel it
	 * with interruption.
	 */
	TrackInfoLoader pendingTask;
	/**
	 * Compared with a live item's url by hasNewHtml, and saved and restored under the key
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is open. OK and cancel clear it. It decides whether
	 * onPrepareDialog fills the views and whether onSaveInstanceState records the scroll offset.
	 */
	boolean showingTrackInfo;
	String trackInfoImageUrl;

	/**
	 * Called by the track-info helpers before they fill the fields: clears the shown info, the
	 * pending lookup and the dialog's scroll offset.
	 */
	void resetTrackInfo() {
		trackInfoTitle = null;
		trackInfoAlbum = null;
		trackInfoArtist = null;
		trackInfoYear = null;
		trackInfoShoutcast = null;
		trackInfoDescription = null;
		pendingItem = null;
		pendingTask = null;
		trackInfoScrollY = 0;
	}

	/**
	 * The dialog's image comes from the playlist: the feed's channel image.
	 */
	void loadImageHost() {
		trackInfoImageUrl = playlist != null ? playlist.imageUrl : null;
	}

	/**
	 * Posted, so it runs after the showDialog that follows it has created the dialog's view (the
	 * first time too) and after loadImageHost, whichever order the helper calls them in. Without
	 * an image the view is gone.
	 */
	void loadImage() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ImageView image = trackInfoView != null ? (ImageView)trackInfoView.findViewById(R.id.track_image) : null;
				if (image == null) {
					return;
				}
				if (trackInfoImageUrl != null && trackInfoImageUrl.length() > 0) {
					image.setVisibility(View.VISIBLE);
					Glide.with(Audio359377.this).load(trackInfoImageUrl).into(image);
				} else {
					Glide.clear(image);
					image.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Returns true for any non-null string that differs from lastBadHtml, and false for null. For
	 * example, with lastBadHtml holding url A, passing A gives false and passing B gives true.
	 */
	private boolean hasNewHtml(String html) {
		if (html != null && !html.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the share line from title, album, artist and year. For example, title Song, album
	 * empty, artist Band and year 1999 give "Song (Band, 1999)", and a url item also gets a space
	 * and its uri. With no title the uri alone is used. A null item, or one without title and uri,
	 * leaves the inner text empty before it is formatted into listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String result = "";
		if (item != null) {
			String text = item.title;
			if (text != null && text.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				String now_playing_text = text;
				// The labeled block lets the case with no album, artist or year leave with break,
				// so no empty parentheses are added.
				results:
				{
					if (!(hasAlbum || hasArtist || hasYear)) {
						break results;
					}
					now_playing_text = text + " (";
					if (hasAlbum) {
						now_playing_text += album;
						if (hasArtist) {
							now_playing_text += ", " + artist;
						}
						if (hasYear) {
							now_playing_text += ", " + year;
						}
					} else if (hasArtist) {
						now_playing_text += artist;
						if (hasYear) {
							now_playing_text += ", " + year;
						}
					} else if (hasYear) {
						now_playing_text += year;
					}
					now_playing_text += ")";
				}
				if (item.isUrl()) {
					if (now_playing_text.length() > 0) {
						now_playing_text += " ";
					}
					now_playing_text += item.uri;
				}
				result = now_playing_text;
			} else {
				text = item.uri;
				if (text != null && text.length() > 0) {
					result = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Clears the pending fields at once, then posts the UI work. The posted step removes the
	 * progress dialog, builds the title and listener lines from the stats, blanks artist, album
	 * and year so onPrepareDialog hides those rows, and shows the info dialog.
	 */
	void infoDownloadComplete(final AudioItem item, final LoadResult stats) {
		pendingItem = null;
		pendingTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG_ID);
					String shoutcastInfo;
					// Identity test: stats count as empty only when they are the exact instance
					// returned by LoadResult.empty().
					if (stats != null && stats != LoadResult.empty()) {
						String line = String.valueOf(System.getProperty("line.separator"));
						String title = stats.getSongTitle();
						// For example, item title Radio and stream title Song give Radio, two line
						// separators, then Song. An empty stream title leaves just Radio.
						trackInfoTitle = (title.length() > 0) ? item.title + line + line + title : item.title;
						// Any non-zero status selects the online text. The listener, peak, max and
						// bitrate lines follow, each after one separator.
						shoutcastInfo = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								line + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
								line + getString(R.string.metadata_peak_listeners, stats.peakListeners) +
								line + getString(R.string.metadata_max_listeners, stats.maxListeners) +
								line + getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog creates the dialog the first time and then calls onPrepareDialog,
					// which reads the fields set above, so they must be assigned first.
					showDialog(TRACK_INFO_DIALOG_ID);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Gives audio_event, built from the lowercased TITLE.
	 */
	private static String getEventName() {
		return TITLE.toLowerCase() + "_event";
	}

	/**
	 * Stores the text in statusText even when the view is missing, so it is saved with instance
	 * state and restored by onCreate. The view is looked up once and cached, and playTrack and
	 * onStop drop the cache so the next call looks it up again.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Only FOR_RINGTONE, FOR_NOTIFICATION and FOR_ALARM are accepted. A PERMISSION_FOR_ code such
	 * as 3 would throw IllegalArgumentException, so callers must map to a FOR_ value first.
	 */
	private String getSoundTypeName(int soundType) {
		int textId;
		switch (soundType) {
			case FOR_RINGTONE:
				textId = R.string.ringtone;
				break;
			case FOR_NOTIFICATION:
				textId = R.string.notification_sound;
				break;
			case FOR_ALARM:
				textId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return getString(textId);
	}

	/**
	 * Ids for the legacy managed dialogs, handled by onCreateDialog and onPrepareDialog and
	 * removed with removeDialog.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int PROGRESS_DIALOG_ID = 3;

	/**
	 * The view is looked up lazily and cached. A layout without time_current makes the call do
	 * nothing.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and for ringtones a telephony-capable device. The first failure shows a toast and
	 * returns. Otherwise SetRingtoneService gets the item, the playlist folder and the type, and
	 * its result comes back as a broadcast.
	 */
	private void setAsSound(int itemIndex, int soundType) {
		String storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			Toast.makeText(Audio359377.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(Audio359377.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem selectedItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
		if (selectedItem == null) {
			Toast.makeText(Audio359377.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (selectedItem.type.isLive()) {
			Toast.makeText(Audio359377.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && soundType == FOR_RINGTONE) {
			Toast.makeText(Audio359377.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(Audio359377.this, SetRingtoneService.class);
		intent.putExtra("com.teldeto.momolandbaam.SetRingtoneService.AUDIO_ITEM", selectedItem);
		intent.putExtra("com.teldeto.momolandbaam.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.teldeto.momolandbaam.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(intent);
	}

	/**
	 * Counts a missing TelephonyManager as capable, and otherwise requires a phone type other than
	 * NONE, so a device with no phone radio returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being removed,
	 * are ignored.
	 */
	@Override  // PlaylistAdapter.ItemClickListener
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist's current index first, so the list highlights the row even when the
	 * service is not available. With no adapter item or no service it stops there. Otherwise it
	 * hands the playlist to the service and sends a play intent with TRACK_INDEX. If the
	 * connection dropped, it binds again and onServiceConnected refreshes the UI; otherwise the UI
	 * is refreshed now.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item == null || audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.teldeto.momolandbaam.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		trackTitleView = null;
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlayerUi();
		}
	}

	@Override  // PlaylistAdapter.ContextMenuListener
	public void onItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_ITEM_INFO, position, 0, R.string.audio_context_menu_track_info);

		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(MENU_GROUP_ITEM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(MENU_GROUP_ITEM_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(MENU_GROUP_ITEM_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(MENU_GROUP_ITEM_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * onContextItemSelected switches on these group ids. onItemContextMenu in this class adds only
	 * the ringtone, notification, alarm, share and info groups.
	 */
	private static final int MENU_GROUP_ITEM_RINGTONE            = 1;
	private static final int MENU_GROUP_ITEM_NOTIFICATION        = 2;
	private static final int MENU_GROUP_ITEM_ALARM               = 3;
	private static final int MENU_GROUP_ITEM_SHARE               = 4;
	private static final int MENU_GROUP_ITEM_INFO                = 6;
	private static final int MENU_GROUP_ITEM_PLAY_FROM_CACHE     = 11;
	private static final int MENU_GROUP_ITEM_QUEUE_DOWNLOAD      = 12;
	private static final int MENU_GROUP_ITEM_REMOVE_FROM_QUEUE   = 13;
	private static final int MENU_GROUP_ITEM_PLAY_THIS           = 14;
	private static final int MENU_GROUP_ITEM_PLAY                = 15;
	private static final int MENU_GROUP_ITEM_PAUSE               = 16;
	private static final int MENU_GROUP_ITEM_STOP                = 17;
	private static final int MENU_GROUP_ITEM_RESTART             = 18;
	private static final int MENU_GROUP_ITEM_DELETE_FROM_CACHE   = 19;

	@Override
	public boolean onContextItemSelected(MenuItem item){
		int position = item.getItemId();
		// Item id -1 marks a menu entry not built by onItemContextMenu.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Pause and stop act only when the service holds this playlist and the position is its
			// current track. Other rows still consume the selection.
			case MENU_GROUP_ITEM_PAUSE: {
				if (audioService == null || playlist == null) {
					return true;
				}
				if (!playlist.matches(audioService.getPlaylist())) {
					return true;
				}
				if (!playlist.isCurrentIndex(position)) {
					return true;
				}
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				break;
			}
			case MENU_GROUP_ITEM_STOP: {
				if (audioService == null || playlist == null) {
					return true;
				}
				if (!playlist.matches(audioService.getPlaylist())) {
					return true;
				}
				if (!playlist.isCurrentIndex(position)) {
					return true;
				}
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				break;
			}
			// On the playing row it seeks to 0 and resets the cache progress. On other rows it can
			// only reset stored progress, which needs the bound cache service. The list is redrawn
			// only if one of those happened.
			case MENU_GROUP_ITEM_RESTART: {
				if (audioService == null || playlist == null) {
					return true;
				}
				boolean changed = false;
				if (playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						String itemId = playlist.getUri(position);
						cacheService.setProgress(itemId, 0);
					}
					changed = true;
				} else {
					if (cacheService != null) {
						String itemId = playlist.getUri(position);
						cacheService.setProgress(itemId, 0);
						changed = true;
					}
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Wraps a PLAY intent for this row in a PendingIntent that the cache service fires
			// after the download finishes. Each PendingIntent gets a fresh request code from
			// NotificationIds.next(), because PendingIntent matching ignores extras, so a reused
			// code could return an older intent with stale extras.
			case MENU_GROUP_ITEM_PLAY_FROM_CACHE: {
				if (playlist == null) {
					return true;
				}
				AudioItem entry = playlist.getItem(position);
				if (entry == null) {
					return true;
				}
				String url = entry.uri;
				if (!entry.isCacheable() || entry.type.isLive()) {
					return true;
				}
				int playRequestCode = NotificationIds.next();
				Playlist currentPlaylist = playlist;
				String trackTitle = entry.title;
				Intent intent = new Intent("com.teldeto.momolandbaam.audio.action.PLAY", null, this, AudioService.class);
				intent.putExtra("com.teldeto.momolandbaam.extra.TRACK_INDEX", position);
				intent.putExtra("com.teldeto.momolandbaam.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null) {
					intent.putExtra("com.teldeto.momolandbaam.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				String prefix = Audio359377_PlaylistManager.getActionPrefix();
				intent.putExtra("com.teldeto.momolandbaam.extra.PLAYLIST_MANAGER_PREFIX", prefix);
				if (trackTitle != null && !trackTitle.isEmpty()) {
					intent.putExtra("com.teldeto.momolandbaam.extra.TITLE", trackTitle);
				}
				Intent loadIntent = Audio359377_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
				int loadRequestCode = NotificationIds.next();
				// The play intent also carries a pending LOAD intent for this playlist file, with
				// its own request code.
				intent.putExtra("com.teldeto.momolandbaam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, loadRequestCode, loadIntent, 0));
				PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, intent, 0);
				if (playIntent == null) {
					Toast.makeText(Audio359377.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
				AudioCacheService service = cacheService;
				// With the cache service bound it is called directly. Otherwise a DOWNLOAD intent
				// with AUTOPLAY true carries the same play intent to the service.
				if (service != null) {
					service.startDownload(url, false, true, playIntent);
				} else {
					Intent cacheIntent = new Intent("com.example.momolandbaam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.example.momolandbaam.extra.FROM_URI", url);
					cacheIntent.putExtra("com.example.momolandbaam.extra.AUTOPLAY", true);
					cacheIntent.putExtra("com.example.momolandbaam.extra.AUTOPLAY_INTENT", playIntent);
					startService(cacheIntent);
				}
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Live or non-cacheable items are skipped silently. Without a bound service the
			// DOWNLOAD intent sets AUTOPLAY false.
			case MENU_GROUP_ITEM_QUEUE_DOWNLOAD: {
				if (playlist == null) {
					return true;
				}
				AudioItem track = playlist.getItem(position);
				if (track == null) {
					return true;
				}
				if (!track.isCacheable() || track.type.isLive()) {
					return true;
				}
				AudioCacheService service = cacheService;
				if (service != null) {
					service.queueDownload(track.uri);
				} else {
					Intent intent = new Intent("com.example.momolandbaam.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.example.momolandbaam.extra.FROM_URI", track.uri);
					intent.putExtra("com.example.momolandbaam.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}
			// Cancelling needs the bound cache service, and there is no intent fallback, so
			// nothing happens while it is unbound.
			case MENU_GROUP_ITEM_REMOVE_FROM_QUEUE: {
				AudioCacheService service = cacheService;
				if (playlist == null || service == null) {
					return true;
				}
				AudioItem track = playlist.getItem(position);
				if (track == null) {
					return true;
				}
				service.cancelDownload(track.uri);
				break;
			}
			// Deletion goes to the bound service, or else through a DELETE intent carrying the
			// item uri.
			case MENU_GROUP_ITEM_DELETE_FROM_CACHE: {
				if (playlist == null) {
					return true;
				}
				AudioItem track = playlist.getItem(position);
				if (track == null) {
					return true;
				}
				AudioCacheService service = cacheService;
				if (service != null) {
					service.deleteCachedFile(track.uri);
				} else {
					Intent intent = new Intent("com.example.momolandbaam.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.example.momolandbaam.extra.FROM_URI", track.uri);
					startService(intent);
				}
				break;
			}
			case MENU_GROUP_ITEM_PLAY_THIS:
			case MENU_GROUP_ITEM_PLAY: {
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Sound items first need permission to write system settings, checked from API 23. If
			// missing, requestWriteSettingsPermission stores the request and onActivityResult
			// resumes it.
			case MENU_GROUP_ITEM_RINGTONE: {
				if (!ringtoneEnabled) {
					break;
				}
				if (canWriteSettings()) {
					handleSoundPermission(PERMISSION_FOR_RINGTONE, position);
				} else {
					requestWriteSettingsPermission(PERMISSION_FOR_RINGTONE, position);
				}
				break;
			}
			case MENU_GROUP_ITEM_NOTIFICATION: {
				if (!notificationEnabled) {
					break;
				}
				if (canWriteSettings()) {
					handleSoundPermission(PERMISSION_FOR_NOTIFICATION, position);
				} else {
					requestWriteSettingsPermission(PERMISSION_FOR_NOTIFICATION, position);
				}
				break;
			}
			case MENU_GROUP_ITEM_ALARM: {
				if (!alarmEnabled) {
					break;
				}
				if (canWriteSettings()) {
					handleSoundPermission(PERMISSION_FOR_ALARM, position);
				} else {
					requestWriteSettingsPermission(PERMISSION_FOR_ALARM, position);
				}
				break;
			}
			// The share text comes from buildNowPlayingText for this row. When that is empty it is
			// replaced by the app-name line.
			case MENU_GROUP_ITEM_SHARE: {
				if (!shareEnabled) {
					break;
				}
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						String text = buildNowPlayingText(selectedItem);
						if (text.length() == 0) {
							text = getString(R.string.listening_to, AppNames.getName(this, fallbackTitleId));
						}
						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);

						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			// pendingItem must be set before showDialog, because onPrepareDialog for the progress
			// dialog starts the lookup from it.
			case MENU_GROUP_ITEM_INFO: {
				if (playlist == null) {
					return true;
				}
				AudioItem selectedItem = playlist.getItem(position);
				if (selectedItem == null) {
					return true;
				}
				selectedItem.type.isLive();
				pendingItem = selectedItem;
				showDialog(PROGRESS_DIALOG_ID);
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Stores the request first. OK opens the system write-settings screen for this package with
	 * REQUEST_WRITE_SETTINGS, while Cancel or dismissing clears the pending fields.
	 */
	private void requestWriteSettingsPermission(int permissionRequestId, int itemIndex) {
		pendingPermissionRequest = permissionRequestId;
		pendingPermissionTrack = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.teldeto.momolandbaam"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
						// fall-through
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. The cancel
	 * listener covers back and outside taps, which fire neither button.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here. Controls are inflated and wired before use, saved state is restored
		// before the playlist decision because it changes the load's max age, and the playlist is
		// then loaded, built or awaited.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio359377_activity_title);

		// The music controls are inflated from a ViewStub. NO_ID leaves the inflated root's own id
		// in place instead of giving it the stub's id.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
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
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo = false;
		if (fallbackTitleId == -1) {
			fallbackTitleId = AppNames.getAppNameId(this);
		}
		// A restored pending lookup also counts as restoring track info, so the load below then
		// uses a max age of 0.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// The row to auto-play, or -1. It is consumed by refreshList or onServiceConnected,
			// whichever first has both a playlist and the service.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// Three paths. If the manager is idle and the list is expandable, the refresh item is kept
		// and a LOAD is requested, with max age 0 when info was showing and otherwise 86400000 ms,
		// which is 24 hours. If it is not expandable, the playlist is built straight from the
		// resource arrays with the stored modes. If the manager is busy, its broadcast is awaited
		// and only the spinner is restarted.
		if (Audio359377_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio359377_track_types, R.array.Audio359377_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylistIfStale(showingTrackInfo || restoringTrackInfo ? 0L : 86400000L);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Audio359377/playlist_827287_702461_359377";
				builder = builder.fromResources(this, R.array.Audio359377_track_files, R.array.Audio359377_track_titles, R.array.Audio359377_track_descriptions, R.array.Audio359377_track_types);
				builder.creationMode = Playlist.CreationMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio359377_track_types, R.array.Audio359377_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio359377_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			rotation = d.getRotation();
		}
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
			case PROGRESS_DIALOG_ID: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Only a running task triggers the cleanup, so cancelling before a task
						// exists leaves pendingItem and the dialog alone.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(PROGRESS_DIALOG_ID);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Each pause records the list position and player state, which refreshList reads back.
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String s = trackInfoTitle;
					textView.setText(s != null && s.length() > 0 ? s : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting the scroll runs it after the ScrollView has laid out its new
							// text, so the restored offset is not clamped to zero.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == PROGRESS_DIALOG_ID) {
			// Non-live items pick a task by source: assets are opened through an
			// AssetFileDescriptor, and other uris go to LocalInfoTask. Each task reports through a
			// callback built on this activity and the item.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLive()) {
					// A live url equal to lastBadHtml skips the network and shows the dialog with
					// empty stats. Any other non-null url starts an InfoDownloadTask.
					if (hasNewHtml(item.uri)) {
						pendingItem = item;
						InfoDownloadTask streamTask = new InfoDownloadTask(new InfoDownloadCallback(this, item));
						pendingTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					} else {
						infoDownloadComplete(item, LoadResult.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoCallback callback = new TrackInfoLoadCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						pendingTask = assetTask;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder when one is set. For
							// example, folder "music" and url "a.mp3" open "music/a.mp3"; an empty
							// or null folder (no playlist yet after a rotation) opens "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new FallbackTrackInfoTask(this, item));
							}
						}
					} else {
						LocalInfoTask localTask = new LocalInfoTask(callback);
						pendingTask = localTask;
						localTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item, for example when showDialog is reached without one, an
				// error runnable is posted.
				if (handler != null) {
					handler.post(new TrackInfoErrorTask(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem enabledItem = subMenu.findItem(id);
				if (enabledItem != null) {
					enabledItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem enabledItem = subMenu.findItem(id);
				if (enabledItem != null) {
					enabledItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_FOR_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, FOR_RINGTONE);
				}
				break;
			case PERMISSION_FOR_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, FOR_NOTIFICATION);
				}
				break;
			case PERMISSION_FOR_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, FOR_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		switch (item.getItemId()) {
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			// Prefers the prepared service's now-playing text, unless it is the no_track string,
			// plus the stream url. Next comes the playlist's current item. The app-name line is
			// the last resort.
			case R.id.share: {
				handled = true;
				String text = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += playingItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppNames.getName(this, fallbackTitleId));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}
			case R.id.goto_current_track:
				Toast.makeText(Audio359377.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop: {
				handled = true;
				if (audioService == null) {
					break;
				}
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				break;
			}
			default:
				break;
		}
		if (handled) {
			return true;
		}
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	/**
	 * -1 means no auto-play request. pendingAutoPlay asks refreshList or onServiceConnected to
	 * play row 0 instead.
	 */
	private int autoPlayTrack = -1;
	private boolean pendingAutoPlay;
	private boolean retainingInstance;

	private String statusText;

	/**
	 * If the refresh item exists, its action view becomes the progress layout. Otherwise
	 * refreshAnimating records the request for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	/**
	 * Clears the action view if the item exists, and always drops a deferred request.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		refreshAnimating = false;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Saves the first fully visible row, falling back to 0 for an empty list, plus the player
	 * state name and current index. It writes to the activity's own preferences with a synchronous
	 * commit, and refreshList reads listIndex back.
	 */
	private void savePlaybackState() {
		int itemIndex = 0;
		if (layoutManager != null) {
			itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == RecyclerView.NO_POSITION) {
				itemIndex = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", itemIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The adapter is created once and afterwards only gets the new playlist, so scroll and view
	 * holders are kept. The list then scrolls to the saved row before any auto-play runs.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(Audio359377.this, Audio359377.this, Audio359377.this, playlist, R.layout.audio_list_row_audio359377));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Auto-play runs once the service is known. It starts only when the service is stopped,
		// or paused on a different playlist. autoPlayTrack is consumed either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean same_playlist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same_playlist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!pendingAutoPlay) {
				return;
			} else {
				boolean same_playlist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same_playlist)) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * -1 means the color comes from the toolbar theme. The inactive color is derived from the
	 * theme foreground and primaryColor. Play, pause, navigation and time views get primaryColor,
	 * and the shuffle and repeat indicators get secondaryColor.
	 */
	private void applyToolbarTheme(int color) {
		if (color != -1) {
			primaryColor = color;
		} else {
			int theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if ( theme_id != 0) {
				primaryColor = ThemeUtils.getActiveColor(ThemeUtils.resolveForeground(this, theme_id));
			}
		}
		secondaryColor = primaryColor;
		int theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if ( theme_id != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveForeground(this, theme_id), primaryColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryColor);
		}
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView total = (TextView)findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(primaryColor);
		}
	}

	/**
	 * True whenever the bound service holds a playlist matching this one, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * The playlist travels through the manager's static setCurrentPlaylist before the SAVE intent,
	 * which carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.teldeto.momolandbaam.Audio359377.PlaylistManager.action.SAVE", null, this, Audio359377_PlaylistManager.class);
		intent.putExtra("com.teldeto.momolandbaam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio359377_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * OFF uses the repeat icon in secondaryColor, and ONE_TRACK the repeat-one icon in
	 * primaryColor. For ALL_TRACKS the colorPrimary filter is replaced by the final SRC_IN call,
	 * so the visible tint is primaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			int color = secondaryColor;
			switch (repeatMode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					repeat.setColorFilter(color);
					color = primaryColor;
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
			}
			repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only tints it with primaryColor. Other modes reset
	 * the icon and use secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			int color = secondaryColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
			}
			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Applies the mode to the service and the playlist, updates the indicator, and persists the
	 * name with a synchronous commit. A toast appears only for a non-empty message, as from the
	 * indicator button but not from the menu.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffles the activity's playlist when turning shuffle on. The service's playlist is
	 * reshuffled only when hasSameOrder says its order differs from the activity's. The mode is
	 * then saved under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean same_playlist = playlist != null && audioPlaylist.hasSameOrder(playlist);
				if (!same_playlist) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reads the stored name with default OFF, and valueOf throws if the stored text is not a
	 * RepeatMode name. The playlist and service fallbacks run only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			} else if (audioService != null) {
				return audioService.getRepeatMode();
			} else {
				return Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, with the default SEQUENTIAL stored under PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			} else if (audioService != null) {
				return audioService.getShuffleMode();
			} else {
				return Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queuing several
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Pause shows only while playing a matching playlist. Exactly one of play and pause is visible
	 * whenever both views exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = false;
		if (playing) {
			if (isCurrentPlaylistPlaying()) {
				showPause = true;
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Broadcasts are ignored unless the service holds this activity's playlist. The STATE extra
	 * must name a State constant; a missing or unknown name makes valueOf throw.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Acts on STATE_CHANGED, which updates buttons, blinking, seek bar and title, on
		 * POSITION_CHANGED, which moves the seek bar, on NOW_PLAYING_TEXT_CHANGED and on ERROR,
		 * whose message becomes the title.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying() == false) {
				return;
			}
			if ("com.teldeto.momolandbaam.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.teldeto.momolandbaam.extra.STATE");
				intent.getIntExtra("com.teldeto.momolandbaam.extra.PLAYER_TYPE", 0);
				AudioService.State playbackState = AudioService.State.valueOf(stateName);
				switch (playbackState) {
					case Preparing: {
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
					}
					case Playing: {
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Clears the title on stop unless it already shows no_track, which stays
						// visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.teldeto.momolandbaam.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.teldeto.momolandbaam.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.teldeto.momolandbaam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.teldeto.momolandbaam.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// While stopped, new text is blanked unless the title currently shows
					// no_track. For example, after a stop with statusText Song, an incoming Song2
					// becomes empty.
					if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.teldeto.momolandbaam.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.teldeto.momolandbaam.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.teldeto.momolandbaam.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reschedules itself on the seek bar every 1000 ms while the service is playing. It stops once
	 * playback ends or the seek bar or service is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			int position = 0;
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					String text = TimeFormatter.format(position);
					setCurrentTimeText(text);
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The service comes from the binder's reference. An empty service playlist receives ours, and
	 * a matching one is adopted as ours, so both share one instance. Auto-play requests are then
	 * consumed and the indicators refreshed.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updatePlayerUi();
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.State.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					boolean same_playlist = playlist.matches(audioPlaylist);
					if (same_playlist) {
						// Sharing the service's instance means index and state changes made by the
						// service show up in this list.
						playlist = audioPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag changes. audioService keeps its old reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Once the cache service connects, its current file is switched and the per-playlist cache
	 * file is merged in.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			cacheService.changeCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Each tick toggles the current-time text while paused. stopBlinking makes it visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Does nothing until currentTimeView has been cached by setCurrentTimeText.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Looks the seek bar up again on each call. If the service is not holding this playlist, the
	 * controls reset to the idle state. Otherwise it sets max to the duration, fills both times,
	 * starts the updater while playing, and installs a listener that seeks only for user drags on
	 * a matching playlist.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null || !isCurrentPlaylistPlaying()) {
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
			// The service's title is applied only when no title is shown or it reads no_track, so
			// an error or broadcast title set earlier stays.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int seekPosition = audioService.getPosition();
			String text = "0:00";
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				text = TimeFormatter.format(seekPosition);
			} else {
				seekBar.setProgress(0);
			}
			setCurrentTimeText(text);
			seekPosition = audioService.getDuration();
			if (seekPosition != -1) {
				setTotalTimeText(TimeFormatter.format(seekPosition));
			} else {
				setTotalTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isCurrentPlaylistPlaying()) {
						audioService.seekTo(progress);
					}
					String text = TimeFormatter.format(progress);
					setCurrentTimeText(text);
				}
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService == null) {
				return;
			}
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
			intent.putExtra("com.teldeto.momolandbaam.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.teldeto.momolandbaam.extra.PLAYER_TYPE", 0);
			startService(intent);
			getEventName();
			getActivityTitleForAnalytics();
		} else if (viewId == R.id.pause) {
			if (audioService == null) {
				return;
			}
			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		} else if (viewId == R.id.stop) {
			if (audioService == null) {
				return;
			}
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		} else if (viewId == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio359377.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio359377.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
			// each.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio359377_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	/**
	 * Needs the bound cache service for the path. A null or empty file name gives false without
	 * touching the file system.
	 */
	private boolean hasCachedFile(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Reconciles cache records with files on disk and with player state, off the UI thread.
	 * activity must be assigned before execute. Both loops stop early once the task is cancelled.
	 * The Boolean result tells onPostExecute whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio359377 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean update = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean hasWifi = NetworkUtils.isFileCheckEnabled();
				boolean hasConnection = NetworkUtils.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean same_playlist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem current_item = same_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int index = 0, count = activity.playlist.size(); index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						final String itemId = item.uri;
						boolean same_item = item.matches(current_item);
						// Cached records keep their flag only when the file check is enabled and
						// the file exists, so with the flag false every cached record is unmarked.
						// DOWNLOADED records become cached or drop back to NONE.
						if (activity.cacheService.isTracked(itemId)) {
							CacheItem cacheItem = activity.cacheService.getItem(itemId);
							if (cacheItem.cached) {
								boolean saved_file = false;
								if (hasWifi) {
									if (activity.hasCachedFile(cacheItem.fileName)) {
										saved_file = true;
									}
								}
								if (!saved_file) {
									activity.cacheService.setCached(itemId, false);
									update = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								boolean saved_file = false;
								if (hasWifi) {
									if (activity.hasCachedFile(cacheItem.fileName)) {
										saved_file = true;
									}
								}
								if (saved_file) {
									activity.cacheService.setCached(itemId, true);
								} else {
									activity.cacheService.setStatus(itemId, CacheItem.CacheStatus.NONE);
								}
								update = true;
							}
							CacheItem.CacheStatus status = cacheItem.status;
							// QUEUED items are queued again when the auto-download flag is set.
							// PLAYING or STREAMING marks on anything but the service's current
							// item become STOPPED.
							if (hasConnection && status == CacheItem.CacheStatus.QUEUED) {
								if (item.isCacheable() && !item.type.isLive()) {
									activity.cacheService.queueDownload(item.uri);
								}
							} else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
								if (!same_playlist || !same_item) {
									activity.cacheService.setStatus(itemId, CacheItem.CacheStatus.STOPPED);
									update = true;
								}
							}
						}
						// Only the service's current item, in a matching playlist, gets its status
						// set from the player: STREAMING or PLAYING while playing, PAUSED while
						// paused.
						if (!same_playlist || !same_item) {
							continue;
						}
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.cacheService.setStatus(itemId, CacheItem.CacheStatus.STREAMING);
								update = true;
							} else {
								activity.cacheService.setStatus(itemId, CacheItem.CacheStatus.PLAYING);
								update = true;
							}
						} else if (activity.audioService.isPaused()) {
							activity.cacheService.setStatus(itemId, CacheItem.CacheStatus.PAUSED);
							update = true;
						}
					}
				} else {
					for (int index = 0, count = activity.playlist.size(); index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						final String itemId = item.uri;
						if (!activity.cacheService.isTracked(itemId)) {
							continue;
						}
						CacheItem cacheItem = activity.cacheService.getItem(itemId);
						if (cacheItem.cached) {
							boolean saved_file = false;
							if (hasWifi) {
								if (activity.hasCachedFile(cacheItem.fileName)) {
									saved_file = true;
								}
							}
							if (!saved_file) {
								activity.cacheService.setCached(itemId, false);
								update = true;
							}
						} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
							boolean saved_file = false;
							if (hasWifi) {
								if (activity.hasCachedFile(cacheItem.fileName)) {
									saved_file = true;
								}
							}
							if (saved_file) {
								activity.cacheService.setCached(itemId, true);
							} else {
								activity.cacheService.setStatus(itemId, CacheItem.CacheStatus.NONE);
							}
							update = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(update);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			// A cancelled task, or a pass that changed nothing, leaves the list as it is.
			if (isCancelled() || !updated) {
				return;
			}
			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * An empty playlist shell with name, modes and owner goes through the static setter, and then
	 * EXPAND receives the four resource array ids with save-after-expanding set. The spinner runs
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.teldeto.momolandbaam.Audio359377.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio359377_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Audio359377/playlist_827287_702461_359377";
		builder.creationMode = Playlist.CreationMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio359377_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.teldeto.momolandbaam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio359377_track_files);
		intent.putExtra("com.teldeto.momolandbaam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio359377_track_titles);
		intent.putExtra("com.teldeto.momolandbaam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio359377_track_descriptions);
		intent.putExtra("com.teldeto.momolandbaam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio359377_track_types);
		intent.putExtra("com.teldeto.momolandbaam.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.teldeto.momolandbaam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist, reapply the stored modes and sync
	 * with the player. LOADED then saves and refreshes the player UI, while EXPANDED stops the
	 * spinner. NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.teldeto.momolandbaam.Audio359377.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isPlayer is computed before playlist is replaced, so it compares the service's
				// list with the previous playlist.
				boolean isPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio359377_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Playlist newPlaylist = playlist;
					sync:
					if (audioService != null && newPlaylist != null) {
						Playlist audioPlaylist = audioService.getPlaylist();
						AudioItem audioItem;
						int index;
						boolean matchesAudioItem;
						String id;
						if (audioPlaylist != null) {
							Playlist.normalize();
							// When the service's list matches without being identical, the current
							// track carries over. The service's index is used if its item is the
							// service's current item; otherwise the item is searched by object and
							// then by uri. For example, service index 3 holding the playing item
							// keeps 3.
							if (!audioPlaylist.isIdentical(playlist)) {
								if (!audioPlaylist.matches(newPlaylist)) {
									// Leaves the sync block without giving the service the new
									// list. The later isPlayer step can still hand it over.
									break sync;
								}
								index = audioPlaylist.getCurrentIndex();
								matchesAudioItem = index != -1 && AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem());
								if (!matchesAudioItem) {
									audioItem = audioService.getCurrentItem();
									if (audioItem != null) {
										index = newPlaylist.indexOf(audioItem);
										if (index == -1) {
											id = audioItem.uri;
											index = newPlaylist.indexOf(id);
										}
									} else {
										index = -1;
									}
								}
								if (newPlaylist.isValidIndex(index)) {
									newPlaylist.setCurrentIndex(index);
								}
							}
							newPlaylist.playerState = audioService.getState();
						}
						audioService.setPlaylist(newPlaylist);
						audioService.startPosition = 0;
					}
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (isPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					if (audioService != null && isCurrentPlaylistPlaying())  {
						if (audioService.getState() == AudioService.State.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.teldeto.momolandbaam.Audio359377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.teldeto.momolandbaam.Audio359377.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same sync as the LOADED branch, without the save and the player-UI refresh.
				boolean isPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio359377_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					Playlist newPlaylist = playlist;
					sync:
					if (audioService != null && newPlaylist != null) {
						Playlist audioPlaylist = audioService.getPlaylist();
						AudioItem audioItem;
						int index;
						boolean matchesAudioItem;
						String id;
						if (audioPlaylist != null) {
							Playlist.normalize();
							if (!audioPlaylist.isIdentical(playlist)) {
								if (!audioPlaylist.matches(newPlaylist)) {
									break sync;
								}
								index = audioPlaylist.getCurrentIndex();
								matchesAudioItem = index != -1 && AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem());
								if (!matchesAudioItem) {
									audioItem = audioService.getCurrentItem();
									if (audioItem != null) {
										index = newPlaylist.indexOf(audioItem);
										if (index == -1) {
											id = audioItem.uri;
											index = newPlaylist.indexOf(id);
										}
									} else {
										index = -1;
									}
								}
								if (newPlaylist.isValidIndex(index)) {
									newPlaylist.setCurrentIndex(index);
								}
							}
							newPlaylist.playerState = audioService.getState();
						}
						audioService.setPlaylist(newPlaylist);
						audioService.startPosition = 0;
					}
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlayer) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.teldeto.momolandbaam.Audio359377.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.teldeto.momolandbaam.Audio359377.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.teldeto.momolandbaam.PlaylistManager.extra.STATUS");
				if (status == null) {
					return;
				}
				// The status text must name a PlaylistStatus constant, since valueOf throws on any
				// other text. Only ERROR_EXPANDING changes the UI.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING: {
						stopRefreshSpinner();
						break;
					}
					default:
						break;
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.teldeto.momolandbaam.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.teldeto.momolandbaam.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Binds once with the START action, registers the three receivers with the local broadcast
		// manager, and then shows the idle UI until the connection arrives.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.teldeto.momolandbaam.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.teldeto.momolandbaam.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		IntentFilter serviceFilter;
		if (audioServiceReceiver == null) {
			serviceFilter = new IntentFilter("com.teldeto.momolandbaam.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.teldeto.momolandbaam.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.teldeto.momolandbaam.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.teldeto.momolandbaam.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.teldeto.momolandbaam.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.teldeto.momolandbaam.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.teldeto.momolandbaam.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.teldeto.momolandbaam.Audio359377.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.teldeto.momolandbaam.Audio359377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.teldeto.momolandbaam.Audio359377.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.teldeto.momolandbaam.Audio359377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.teldeto.momolandbaam.Audio359377.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		updatePlayerUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onToolbarSwatchReady(int mutedColor, int foregroundColor) {
		if (mutedColor != -1) {
			swatchColor = mutedColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarTheme(foregroundColor);
	}

	private int swatchColor;

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio359377_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A binding still waiting for its connection is released too.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override 
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

}
