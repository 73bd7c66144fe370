/*
 * Shows one fixed audio playlist as a RecyclerView list under a mini player (play, pause,
 * previous, next, seek bar, times, shuffle and repeat indicators). It drives AudioService through
 * a bound connection for queries and through startService intents for commands. The playlist is
 * either built straight from resource arrays in onCreate or, when Playlist.isExpandable says so,
 * loaded or expanded by Audio359342_PlaylistManager, whose results come back as local broadcasts
 * to PlaylistManagerReceiver; AudioServiceReceiver turns playback broadcasts into UI updates.
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters, so the receivers run only between those calls. A row's context menu opens a
 * track-info dialog filled by helper tasks that call back into this class, sets a track as
 * ringtone, notification or alarm sound after a write-settings then storage permission chain,
 * shares text, and controls the audio cache.
 */
package com.teldeto.momolandbaam;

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
 * Acts as click listener for the transport buttons and as the row click and context-menu listener
 * for PlaylistAdapter, so input from both the controls and the list funnels into onClick,
 * onItemClick, onItemContextMenu and onContextItemSelected. State is split between this.playlist,
 * the local list shown in the adapter, and audioService's own playlist; isPlaylistActive decides
 * which of the two a control acts on.
 */
public class Audio359342 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request codes for the three sound targets. Each serves both as the runtime-permission
     * request code and as pendingRequestCode. setItemAsSound later receives 1, 2 or 4 for them, so
     * code 3 (alarm) maps to sound type 4.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * These ids are passed to showDialog and removeDialog and matched in onCreateDialog and
     * onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Shown as an indeterminate progress dialog; preparing it in onPrepareDialog is what starts
     * the track-info lookup for trackInfoItem.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Shared across instances; isParentReachable is its only user here.
     */
    private static AndromoActivity.FeatureChecker activityHelper = new AndromoActivity.FeatureChecker();

    private static boolean initialized = true;
    /**
     * The list shown in the adapter. It can be replaced by the service's own instance in
     * onServiceConnected, or by the list PlaylistManager produced, so other code must not hold on
     * to an old reference.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int lastRotation;
    int fallbackTitleId;
    private int toolbarColor;
    /**
     * Tint colours for the controls, recomputed by applyToolbarTheme; the indicators use
     * activeColor for an enabled mode and inactiveColor otherwise.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * The refresh action once onCreateOptionsMenu has built it, else null; startRefreshAnimation
     * falls back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private StreamType playerType;
    private Toast toast;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * serviceBound follows the player connection callbacks; serviceBinding marks a bindService
     * call made in onStart or playTrack that onStop still has to undo with unbindService.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private ServiceConnection playerConnection;
    private AudioService audioService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheStatusListener;
    private boolean alarmEnabled;
    private boolean notificationEnabled;
    private boolean ringtoneEnabled;
    private boolean shareEnabled;
    private boolean shareActionEnabled;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is not found. It is
     * saved as StatusText and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    private TextView trackTitleView;
    /**
     * Blinks the current-time text while playback is paused; blinkVisible holds the visibility the
     * next tick applies.
     */
    private BlinkTimer blinker;
    private boolean blinkVisible;
    private TextView totalTimeView;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask loadTask;
    /**
     * True from the moment infoDownloadComplete shows the info dialog until its OK or cancel
     * listener runs. Saved across recreation and used in onCreate to choose the playlist load age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, read in onSaveInstanceState and reapplied
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched, and the task fetching it. A non-null item is saved as
     * GettingTrackInfo, so a recreated activity knows a lookup was running.
     */
    AudioItem trackInfoItem;
    TrackInfoLoader trackInfoTask;
    String trackInfoImageUrl;
    /**
     * Compared with a live stream's uri in isNewBadHtml; a uri equal to it skips the download.
     * Being volatile, a write from any thread is visible to the next read.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes from PlaylistManager rather than straight from resources; governs
     * the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayFirst asks for track 0 once the service is connected. autoPlayTrack holds the
     * AutoPlayTrack intent extra, -1 for none, and takes priority over autoPlayFirst; both are
     * cleared once used.
     */
    private boolean autoPlayFirst;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Set when a refresh animation is wanted before the refresh menu item exists;
     * onCreateOptionsMenu then starts it. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private int autoPlayTrack;
    /**
     * -1 in both fields means no ringtone, notification or alarm request is pending.
     * pendingPosition holds the playlist position of the chosen track.
     */
    private int pendingRequestCode;
    private int pendingPosition;

    /**
     * Builds the two service connections and the two timer runnables here, so they exist before
     * onStart binds. progressUpdater, declared near the end of the class, is assigned here too.
     */
    public Audio359342() {
        this.playerType = StreamType.STREAM;
        this.toast = null;
        // Starting colours only; applyToolbarTheme, called from onCreate, replaces both.
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareActionEnabled = true;
        this.blinkVisible = false;
        // -1 means no app-name id yet. onCreate then fills it from AppNames.getAppNameId.
        this.fallbackTitleId = -1;
        // -1 marks that no rotation has been read yet; onCreate records the display rotation.
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries the service through serviceReference; get() may yield null,
                // which the null checks below allow for.
                Audio359342.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                Audio359342.this.serviceBound = true;
                // Refreshes the controls before the playlists are reconciled below, so the first
                // paint reflects the service's state as found.
                Audio359342.this.refreshPlaybackUi();
                // A service already paused on this list starts the blinking right away, as a
                // Paused broadcast would.
                if (Audio359342.this.audioService != null && Audio359342.this.isPlaylistActive()) {
                    AudioService.State status = Audio359342.this.audioService.getState();
                    if (status == AudioService.State.Paused) {
                        if (Audio359342.this.blinker != null) {
                            Audio359342.this.blinker.start();
                        }
                    }
                }

                // Reconciles the two playlists. An empty service gets this list with auto-play
                // off. A service list that matches this one replaces the local object and the
                // adapter's list, so both sides then share one instance and one current index. Any
                // other service list is left alone.
                if (Audio359342.this.playlist != null && Audio359342.this.audioService != null) {
                    Playlist servicePlaylist = Audio359342.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio359342.this.audioService.setPlaylist(Audio359342.this.playlist);
                        Audio359342.this.audioService.startPosition = 0;
                        Audio359342.this.audioService.setAutoPlay(false);
                    } else if (Audio359342.this.playlist.matches(servicePlaylist)) {
                        Audio359342.this.playlist = servicePlaylist;
                        Audio359342.this.audioService.startPosition = 0;
                        Audio359342.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio359342.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // Auto-play runs once, after reconciliation, so the right list is already in
                    // the service. An explicit AutoPlayTrack index such as 3 plays track 3 and
                    // clears both flags; otherwise autoPlayFirst plays track 0.
                    if (Audio359342.this.autoPlayTrack >= 0) {
                        Audio359342.this.playTrack(Audio359342.this.autoPlayTrack);
                        Audio359342.this.autoPlayTrack = -1;
                        Audio359342.this.autoPlayFirst = false;
                    } else if (Audio359342.this.autoPlayFirst) {
                        Audio359342.this.playTrack(0);
                        Audio359342.this.autoPlayFirst = false;
                    }
                }

                // The indicators are drawn from the stored modes, not from the service.
                Playlist.ShuffleMode currentShuffleMode = Audio359342.this.getShuffleMode();
                Audio359342.this.updateShuffleIndicator(currentShuffleMode);
                Playlist.RepeatMode currentRepeatMode = Audio359342.this.getRepeatMode();
                Audio359342.this.updateRepeatIndicator(currentRepeatMode);
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag drops. audioService keeps its last reference, so code guarded by
                // audioService != null can still reach it, and playTrack binds again when it sees
                // serviceBound false.
                Audio359342.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Points the cache service at audio_cache.dat, then passes Audio359342_cache.dat
                // to mergeAndDelete.
                Audio359342.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                Audio359342.this.cacheBound = true;
                Audio359342.this.cacheService.changeCurrentFile("audio_cache.dat");
                Audio359342.this.cacheService.mergeAndDelete("Audio359342_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Disconnecting also drops cacheStatusListener.
                Audio359342.this.cacheBound = false;
                Audio359342.this.cacheStatusListener = null;
            }
        };
        // Each tick flips the current-time view between visible and invisible; the tick rate is
        // set inside BlinkTimer. Nothing happens before currentTimeView has been looked up.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Polls the service once a second while it plays. It reposts itself on the seek bar only
        // while isPlaying is true, so pausing ends the loop, and onStop nulling seekBar stops it
        // at the next tick. A position of -1 shows 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Read from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio359342_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared FeatureChecker with the key material.
        return activityHelper.isReachable(this, "material");
    }

    /**
     * Empty and without a super call, so any leave-hint handling in AndromoActivity does not run
     * for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * handled starts true; cases that leave it false are passed on to super, whose answer is
     * returned. The shuffle cases apply their mode and still defer to super; the repeat cases
     * defer only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        Playlist.ShuffleMode shuffleMode;
        String message;
        Intent intent;
        switch(itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Saves the list scroll and player state first, then asks PlaylistManager to
                // rebuild the list; the refresh icon spins until PLAYLIST_EXPANDED or an ERROR
                // with ERROR_EXPANDING arrives.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String shareText = "";
                String trackTitle;
                String stationUrl;
                // Share text is chosen in three tiers: the service's now-playing text plus the
                // current item's uri when it is a URL, else the local list's current item through
                // buildNowPlayingText, else the app name. With now-playing text X and a URL item,
                // the text is listening_to(X), a space, then the uri.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    trackTitle = this.audioService.getNowPlayingText();
                    // An empty title or the no_track text is not used as share text.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, trackTitle);
                    } else {
                        shareText = "";
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        stationUrl = currentItem.uri;
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + stationUrl;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                // Falls back to the app name from fallbackTitleId, which onCreate sets.
                if (shareText.length() == 0) {
                    message = AppNames.getName(this, this.fallbackTitleId);
                    shareText = this.getString(R.string.listening_to, message);
                }

                // Sent as a plain ACTION_SEND with text/plain and no chooser wrapper.
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    // Commands go through startService with the service's own action string and
                    // class, which reaches the running instance of that service.
                    intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case R.id.shuffle_mode_off:
                // Both shuffle items apply the mode without a toast and leave handled false, so
                // super also sees the item.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        } else {
            return true;
        }
    }

    /**
     * accentColor -1 means the swatch has no accent, and the controls' background is left alone.
     * The primary dark colour is then passed to applyToolbarTheme as its accent, where -1 again
     * means resolve from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int accentColor, int primaryDarkColor) {
        if (accentColor != -1) {
            this.toolbarColor = accentColor;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(primaryDarkColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, saved state
     * is read before the playlist branch because showingTrackInfo and trackInfoPending pick the
     * load age, and applyToolbarTheme runs last so every control it tints exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio359342_activity_title);
        // The mini player lives in a ViewStub; when inflation yields nothing the stub is hidden.
        ViewStub musicControls = (ViewStub)this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons may be absent from the layout; each is wired only when found. play and pause are
        // kept in fields because updatePlayPauseButtons toggles them.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevTrackButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevTrackButton != null) {
            prevTrackButton.setOnClickListener(this);
        }

        ImageButton nextTrackButton = (ImageButton)this.findViewById(R.id.next);
        if (nextTrackButton != null) {
            nextTrackButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Unlike the buttons, R.id.recycler is not null-checked; playTrack, onClick and the
        // receivers dereference recyclerView too, so audio_main must provide it.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once; the constructor's -1 triggers the lookup.
        if (this.fallbackTitleId == -1) {
            this.fallbackTitleId = AppNames.getAppNameId(this);
        }

        boolean trackInfoPending = false;
        // Restores the dialog and status fields written by onSaveInstanceState, whose keys must
        // match these. trackInfoPending notes that a lookup was in progress.
        boolean hasSavedInstanceState = savedInstanceState != null;
        if (hasSavedInstanceState) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // A restored status goes straight into the title view so it survives rotation.
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launching intent carries no AutoPlayTrack extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // When PlaylistManager is not already loading or expanding, the list is started here;
        // otherwise the running job's broadcast delivers it.
        if (!Audio359342_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio359342_track_types, R.array.Audio359342_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Maximum age passed to the load: 86400000 ms (24 hours) normally, 0 while an info
                // dialog is showing or pending.
                long loadThreshold = 0L;
                if (!this.showingTrackInfo && !trackInfoPending) {
                    loadThreshold = 86400000L;
                }

                this.loadPlaylist(loadThreshold);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays,
                // tagged with the stored modes and this class as owner, and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio359342/playlist_827287_702461_359342";
                builder = builder.fromResources(this, R.array.Audio359342_track_files, R.array.Audio359342_track_titles, R.array.Audio359342_track_descriptions, R.array.Audio359342_track_types);
                builder.creationMode = Playlist.CreationMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistAdapter();
            }
        } else {
            // With PlaylistManager busy and no saved state, the flags are computed here, since
            // nothing else sets them; a saved state has already restored them.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio359342_track_types, R.array.Audio359342_track_files);
            }

            // An expansion in progress spins the refresh icon; before the menu exists this only
            // sets startProgressWhenReady.
            if (Audio359342_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The string window is the value of Context.WINDOW_SERVICE.
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme resolve colours from the toolbar theme.
        this.applyToolbarTheme(-1);
    }

    /**
     * Handles the transport buttons and indicators. Without a service reference, play, pause and
     * stop do nothing, while previous and next fall back to moving the local list's cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this list to the service first, so pressing it takes the service
                    // over from any other list. The index sent is the list's current index, -1
                    // included, or 0 without a list; player type 0 is sent as is.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    int index;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    } else {
                        index = 0;
                    }

                    intent.putExtra("com.teldeto.momolandbaam.extra.TRACK_INDEX", index);
                    intent.putExtra("com.teldeto.momolandbaam.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    buildEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this list, the service moves; otherwise only the
                // local cursor moves and the rows redraw, with no playback.
                if (this.isPlaylistActive()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }

                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            } else if (viewId == R.id.next) {
                if (this.isPlaylistActive()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                    return;
                }

                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                Playlist.ShuffleMode currentShuffleMode = this.getShuffleMode();
                String message;
                Playlist.ShuffleMode newShuffleMode;
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = this.getString(R.string.audio_shuffle_is_on);
                    this.setPlaylistMode(newShuffleMode, message);
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = this.getString(R.string.audio_shuffle_is_off);
                    this.setPlaylistMode(newShuffleMode, message);
                }

                return;
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example
                // ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
                Playlist.RepeatMode currentRepeatMode = this.getRepeatMode();
                String message;
                switch(currentRepeatMode) {
                    case OFF:
                        currentRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(currentRepeatMode, message);
                        return;
                    case ONE_TRACK:
                        currentRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(currentRepeatMode, message);
                        return;
                    case ALL_TRACKS:
                        currentRepeatMode = Playlist.RepeatMode.OFF;
                        message = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(currentRepeatMode, message);
                        return;
                    default:
                        return;
                }
            }
        }

    }

    /**
     * Managed dialogs: each is created once per id and reused by showDialog until removeDialog
     * drops it. The info dialog's view is kept in trackInfoView so onPrepareDialog and loadImage
     * can fill it.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog;
        switch(which) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView);
                // Both closing paths clear showingTrackInfo, so a later save does not bring the
                // dialog back.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog refreshDialog = new ProgressDialog(this);
                refreshDialog.setMessage(this.getString(R.string.getting_track_info));
                refreshDialog.setIndeterminate(true);
                // Cancelling aborts the lookup, forgets the item so it is not saved, and removes
                // the dialog so the next showDialog builds a fresh one and prepares it again. With
                // no task there is nothing to cancel and everything is left as is.
                refreshDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }

                    }
                });
                dialog = refreshDialog;
                break;
            default:
                dialog = super.onCreateDialog(which);
        }

        return dialog;
    }

    /**
     * Runs on every showDialog, including the automatic reshow after recreation, so it both fills
     * the info dialog and, for the progress dialog, starts the lookup again for a restored
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);
        switch(which) {
            case DIALOG_TRACK_INFO:
                // Each of the five sections has a heading, a rule line and a text; all three show
                // only when the value is non-empty and all three go GONE otherwise. The title
                // always shows, with track_has_no_title as fallback.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            titleText.setText(this.trackInfoTitle);
                        } else {
                            titleText.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the new text is laid
                            // out; it is reached only when a description is shown.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Chooses the lookup by item: live streams download station info by uri, asset tracks
            // read from an AssetFileDescriptor, and other tracks read from their uri. Each task
            // reports through a callback object holding this activity and the item.
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem trackInfoItem = this.trackInfoItem;
                if (trackInfoItem != null) {
                    if (trackInfoItem.type.isLive()) {
                        String url = trackInfoItem.uri;
                        // A uri equal to lastBadHtml skips the network and completes at once with
                        // an empty result, which shows the title and description only.
                        if (this.isNewBadHtml(url)) {
                            this.trackInfoItem = trackInfoItem;
                            InfoDownloadTask.ResultCallback listener = new Audio359342_InfoDownloadCallback(this, trackInfoItem);
                            InfoDownloadTask downloadTask = new InfoDownloadTask(listener);
                            this.trackInfoTask = downloadTask;
                            downloadTask.execute(new String[]{url});
                        } else {
                            this.infoDownloadComplete(trackInfoItem, LoadResult.empty());
                        }
                    } else {
                        this.trackInfoItem = trackInfoItem;
                        TrackInfoCallback listener = new Audio359342_TrackInfoLoadCallback(this, trackInfoItem);
                        if (trackInfoItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            this.trackInfoTask = assetTask;

                            try {
                                String assetPath = trackInfoItem.uri;
                                // Assets sit under the playlist folder when one is set. Folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3". A dialog restored
                                // before the list is back has no folder yet.
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                // openFd throws an IOException when the path does not exist in the
                                // assets or the asset is stored compressed.
                                AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                                AssetFileDescriptor[] files = new AssetFileDescriptor[]{afd};
                                assetTask.execute(files);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Audio359342_FallbackTrackInfoTask(this, trackInfoItem));
                                }
                            }
                        } else {
                            LocalInfoTask localTask = new LocalInfoTask(listener);
                            this.trackInfoTask = localTask;
                            localTask.execute(new String[]{trackInfoItem.uri});
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Audio359342_TrackInfoErrorTask(this));
                }
                break;
            }
        }

    }

    /**
     * Share is pinned to the action bar when shareActionEnabled, else removed. The refresh item
     * stays only when needRefreshAction; holding it in refreshItem lets a deferred animation start
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem actualShareAction = menu.findItem(R.id.share);
            if (actualShareAction != null) {
                actualShareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actualShareAction != null) {
                    actualShareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actualShareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry matching the stored shuffle and repeat modes each time the menu
     * opens, so it follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleNode = menu.findItem(R.id.shuffle_mode);
        if (shuffleNode != null) {
            SubMenu shuffleMenu = shuffleNode.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                MenuItem shuffleOptionNode;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleOptionNode = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleOptionNode = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }

                if (shuffleOptionNode != null) {
                    shuffleOptionNode.setChecked(true);
                }
            }
        }

        MenuItem repeatNode = menu.findItem(R.id.repeat_mode);
        if (repeatNode != null) {
            SubMenu repeatMenu = repeatNode.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatOptionNodeID = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        repeatOptionNodeID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatOptionNodeID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatOptionNode = repeatMenu.findItem(repeatOptionNodeID);
                if (repeatOptionNode != null) {
                    repeatOptionNode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only an expandable list is refreshed on return: status EXPANDED re-expands, SAVED reloads
     * with the 24-hour age, and any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio359342_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    /**
     * Saves list position and player state each time the screen leaves the foreground, so
     * refreshPlaylistAdapter can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Binding here and unbinding in onStop ties the connection to the visible period. The three
     * receivers are registered with LocalBroadcastManager, so only broadcasts sent within this
     * process reach them; the null checks stop a second onStart from registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bindService while the first is pending.
        // Context.BIND_AUTO_CREATE creates the service when needed.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.teldeto.momolandbaam.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.teldeto.momolandbaam.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.teldeto.momolandbaam.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.teldeto.momolandbaam.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.teldeto.momolandbaam.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.teldeto.momolandbaam.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.teldeto.momolandbaam.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneReceiverFilter = new IntentFilter("com.teldeto.momolandbaam.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverFilter.addAction("com.teldeto.momolandbaam.SetRingtoneService.ERROR");
            ringtoneReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneReceiverFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter playlistReceiverFilter = new IntentFilter("com.example.momolandbaam.Audio359342.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistReceiverFilter.addAction("com.example.momolandbaam.Audio359342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistReceiverFilter.addAction("com.example.momolandbaam.Audio359342.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistReceiverFilter.addAction("com.example.momolandbaam.Audio359342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistReceiverFilter.addAction("com.example.momolandbaam.Audio359342.PlaylistManager.broadcast.ERROR");
            playlistReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistReceiverFilter);
            }
        }

        // Repaints the controls from any service reference kept since the last connection;
        // onServiceConnected repaints again once binding completes.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless PlaylistManager is mid-save or mid-expansion, then tears
     * down what onStart set up. Nulling seekBar also ends progressUpdater's loop, and nulling
     * trackTitleView makes the next setTrackTitle look the view up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio359342_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        // A binding still waiting for its connection is released too.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Cancels any running info lookup before the activity goes away and drops the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        buildEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each item's group id names the action and its item id carries the row position, which
     * onContextItemSelected decodes. For row 3 with every option on and telephony present, the
     * items are (6,3) info, (1,3) ringtone, (2,3) notification, (3,3) alarm and (4,3) share. The
     * info entry needs an item; an invalid position adds nothing.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Reads the row position from the item id and the action from the group id; an item id of -1
     * goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean result = true;
        if (position == -1) {
            result = super.onContextItemSelected(item);
            return result;
        }

        int groupId = item.getGroupId();
        switch(groupId) {
            // Sound targets pass two gates: the system write-settings permission first, then
            // storage permission through ensureStoragePermission, which finally calls
            // setItemAsSound.
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(REQUEST_SET_RINGTONE, position);
                    } else {
                        this.requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        this.requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        this.requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if (track != null) {
                            String trackText = this.buildNowPlayingText(track);
                            if (trackText.length() == 0) {
                                String appTitle = AppNames.getName(this, this.fallbackTitleId);
                                trackText = this.getString(R.string.listening_to, appTitle);
                            }

                            Intent shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", trackText);
                            intent = shareIntent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            case 6:
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // lookup.
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        track.type.isLive();
                        this.trackInfoItem = track;
                        this.showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Downloads a cacheable, non-live track and plays it when done. The play action is
            // wrapped in a PendingIntent for AudioService carrying the index, playlist id, manager
            // prefix, title and a second PendingIntent that reloads the saved playlist file. Each
            // gets its own NotificationIds.next() request code, because PendingIntents that differ
            // only in extras would otherwise match and be reused.
            case 11:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isLive()) {
                        int notificationID = NotificationIds.next();
                        Playlist trackPlaylist = this.playlist;
                        String trackTitle = track.title;
                        Intent playIntent = new Intent("com.teldeto.momolandbaam.audio.action.PLAY", (Uri)null, this, AudioService.class);
                        playIntent.putExtra("com.teldeto.momolandbaam.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.teldeto.momolandbaam.extra.PLAYER_TYPE", 0);
                        if (trackPlaylist != null) {
                            playIntent.putExtra("com.teldeto.momolandbaam.extra.PLAYLIST_ID", trackPlaylist.id);
                        }

                        String playlistPrefix = Audio359342_PlaylistManager.getPrefix();
                        playIntent.putExtra("com.teldeto.momolandbaam.extra.PLAYLIST_MANAGER_PREFIX", playlistPrefix);
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.teldeto.momolandbaam.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Audio359342_PlaylistManager.createLoadIntent(this, "Audio359342_playlist.json");
                        playIntent.putExtra("com.teldeto.momolandbaam.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                        PendingIntent autoplay = PendingIntent.getService(this, notificationID, playIntent, 0);
                        if (autoplay != null) {
                            // Uses the bound cache service directly when connected, otherwise
                            // sends the same request as a DOWNLOAD intent.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(track.uri, false, true, autoplay);
                            } else {
                                Intent downloadIntent = new Intent("com.example.momolandbaam.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.momolandbaam.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.example.momolandbaam.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.momolandbaam.extra.AUTOPLAY_INTENT", autoplay);
                                this.startService(downloadIntent);
                            }

                            buildEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a cacheable, non-live track without playing it.
            case 12:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.queueDownload(track.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.example.momolandbaam.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.momolandbaam.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.example.momolandbaam.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling works only through a bound cache service.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        this.cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Both groups simply play the row.
            case 14:
            case 15:
                this.playTrack(position);
                buildEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only when the row is the current track of the playlist
            // the service is playing; any other row is ignored.
            case 16: {
                boolean isCurrentPlaylist = false;
                if (this.audioService != null && this.playlist != null) {
                    isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    isCurrentPlaylist = isCurrentPlaylist && this.playlist.isCurrentIndex(position);
                    if (isCurrentPlaylist) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        Intent trackIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(trackIntent);
                    }
                }
                break;
            }
            case 17: {
                boolean isCurrentPlaylist = false;
                if (this.audioService != null && this.playlist != null) {
                    isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    isCurrentPlaylist = isCurrentPlaylist && this.playlist.isCurrentIndex(position);
                    if (isCurrentPlaylist) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        Intent trackIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(trackIntent);
                    }
                }
                break;
            }
            // Restarts a track from zero: the current track seeks to 0 and its cached progress
            // resets, while any other row only has its cached progress reset, which needs a bound
            // cache service. Rows redraw only when something changed.
            case 18: {
                boolean isCurrentPlaylist = false;
                boolean refreshNeeded = false;
                if (this.audioService != null && this.playlist != null) {
                    isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    isCurrentPlaylist = isCurrentPlaylist && this.playlist.isCurrentIndex(position);
                    if (isCurrentPlaylist) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        }

                        refreshNeeded = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(position), 0);
                        refreshNeeded = true;
                    }

                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(position);
                    if (track != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.example.momolandbaam.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.momolandbaam.extra.FROM_URI", track.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Request code 50 comes back from the system write-settings screen. The permission is checked
     * again instead of reading resultCode; if granted, the pending request moves on to the storage
     * step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPosition != -1) {
                    this.ensureStoragePermission(this.pendingRequestCode, this.pendingPosition);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys mirror the reads in onCreate. The scroll offset is read from the dialog only while it
     * shows; otherwise TrackInfoScrollY is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with a retained instance; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Tries the content ad again once the parent reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Lower-cases the fixed type, so it returns audio_event.
     */
    private static String buildEventName() {
        String activityType = "Audio".toLowerCase();
        return activityType + "_event";
    }

    /**
     * Stores in this activity's own preferences (getPreferences), separate from the shared file
     * that getPrefs opens. The first fully visible row becomes listIndex, 0 when none is fully
     * visible; playerState and currentTrack, which may be -1, are written only with a playlist.
     * commit writes synchronously.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }

            SharedPreferences uiState = this.getPreferences(Context.MODE_PRIVATE);
            if (uiState != null) {
                SharedPreferences.Editor uiStateEditor = uiState.edit();
                if (uiStateEditor != null) {
                    uiStateEditor.putInt("listIndex", firstItem);
                    if (this.playlist != null) {
                        String playerState = this.playlist.playerState.name();
                        uiStateEditor.putString("playerState", playerState);
                        int currentTrack = this.playlist.getCurrentIndex();
                        uiStateEditor.putInt("currentTrack", currentTrack);
                    }

                    uiStateEditor.commit();
                }
            }

        }
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its list, scrolls to the saved
     * listIndex, then performs any pending auto-play. Auto-play needs a service reference; without
     * one the flags stay set and onServiceConnected handles them.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio359342);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences uiState = this.getPreferences(Context.MODE_PRIVATE);
            if (uiState != null) {
                int listIndex = uiState.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                boolean isCurrent = false;
                if (this.autoPlayTrack >= 0) {
                    isCurrent = this.playlist.matches(this.audioService.getPlaylist());
                    // Reads as isStopped() || (isPaused() && !isCurrent): auto-play starts when
                    // the service is stopped, or paused on another list, and does not interrupt a
                    // playing service. autoPlayTrack is consumed either way.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // Without a pending track and without autoPlayFirst there is nothing more to
                    // do.
                    if (!this.autoPlayFirst) {
                        return;
                    }

                    isCurrent = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayFirst = false;
            }
        }

    }

    /**
     * Moves the local cursor, then asks the service to play only when the adapter has an item at
     * position and a service reference exists; otherwise only the cursor moves. The title view is
     * forgotten so refreshPlaybackUi takes the new now-playing text.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
        AudioItem selected = null;
        if (playlistAdapter != null) {
            // The adapter, not the playlist, confirms the row exists, so nothing plays before an
            // adapter has been set.
            selected = playlistAdapter.getItem(position);
        }

        if (selected != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.teldeto.momolandbaam.extra.TRACK_INDEX", position);
            this.startService(intent);
            this.trackTitleView = null;
            // audioService can outlive the binding after onServiceDisconnected; in that case the
            // play intent is also used to bind again.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }

        }
    }

    /**
     * The pause button shows only when isPlaying is true and this list is the service's; otherwise
     * play shows. Exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && this.isPlaylistActive()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only when a service reference exists and Playlist.matches accepts its list as this one;
     * most controls and every AudioServiceReceiver update depend on it.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Rebuilds the controls from the service. The seek bar is looked up each time because onStop
     * nulls it. Active and prepared: the maximum is the duration, position and times come from the
     * service with -1 shown as 0:00, and polling starts while playing. Not active: everything
     * resets to the no_track text.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is overwritten only when no view is held, no status exists yet or
                    // the status is the no_track text, so a title set by a broadcast is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int pos = this.audioService.getPosition();
                    String posText;
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        posText = "0:00";
                    }

                    this.setCurrentTimeText(posText);
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        String durationText = TimeFormatter.format(duration);
                        this.setTotalTimeText(durationText);
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    // Polling starts only while playing; progressUpdater reposts itself from then
                    // on.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this list is active; the time text follows
                // the thumb regardless. The listener is replaced on every refresh.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            String duration = TimeFormatter.format(progress);
                            setCurrentTimeText(duration);
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean playing = this.audioService.isPlaying();
                this.updatePlayPauseButtons(playing);
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the no_track
     * comparisons stay accurate.
     */
    private void setTrackTitle(String titleText) {
        this.statusText = titleText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(titleText);
        }

    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    /**
     * Leaves the time visible after stopping; without a looked-up currentTimeView nothing happens
     * here.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }

    }

    /**
     * Hands PlaylistManager a playlist built without resources, carrying the name, modes and
     * owner, then asks it to fill that list from the four resource arrays and save it to
     * Audio359342_playlist.json. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast
     * while the refresh icon spins.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.momolandbaam.Audio359342.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio359342_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio359342/playlist_827287_702461_359342";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
        builder.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        builder.repeatMode = repeatMode;
        builder.ownerClassName = this.getClass().getName();
        Playlist playlist = builder.build();
        Audio359342_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.example.momolandbaam.PlaylistManager.extra.FILES_RES_ID", R.array.Audio359342_track_files);
        intent.putExtra("com.example.momolandbaam.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio359342_track_titles);
        intent.putExtra("com.example.momolandbaam.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio359342_track_descriptions);
        intent.putExtra("com.example.momolandbaam.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio359342_track_types);
        intent.putExtra("com.example.momolandbaam.PlaylistManager.extra.FILENAME", "Audio359342_playlist.json");
        intent.putExtra("com.example.momolandbaam.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Asks PlaylistManager to load the saved file with ageThreshold milliseconds as maximum age;
     * PlaylistManagerReceiver adopts a PLAYLIST_LOADED result and expands on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long ageThreshold) {
        Intent intent = new Intent("com.example.momolandbaam.Audio359342.PlaylistManager.action.LOAD", (Uri)null, this, Audio359342_PlaylistManager.class);
        intent.putExtra("com.example.momolandbaam.PlaylistManager.extra.FILENAME", "Audio359342_playlist.json");
        intent.putExtra("com.example.momolandbaam.PlaylistManager.extra.MAX_AGE_MILLISECS", ageThreshold);
        this.startService(intent);
    }

    /**
     * The playlist travels through a static slot on PlaylistManager, not the intent, so it is set
     * before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.momolandbaam.Audio359342.PlaylistManager.action.SAVE", (Uri)null, this, Audio359342_PlaylistManager.class);
        intent.putExtra("com.example.momolandbaam.PlaylistManager.extra.FILENAME", "Audio359342_playlist.json");
        Audio359342_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * A named file that any activity opening the same name shares, unlike the getPreferences file
     * in savePlaybackState.
     */
    private SharedPreferences getPrefs() {
        // This file holds REPEAT_MODE and PLAYLIST_MODE.
        return this.getSharedPreferences("com.teldeto.momolandbaam.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Playlist.RepeatMode.valueOf never yields null; it throws IllegalArgumentException for an
     * unknown stored name. Whenever prefs exist, the stored value or OFF is returned, so the
     * playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode defaultMode = null;
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            defaultMode = Playlist.RepeatMode.valueOf(mode);
        }

        if (defaultMode == null) {
            if (this.playlist != null) {
                defaultMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                defaultMode = this.audioService.getRepeatMode();
            } else {
                defaultMode = Playlist.RepeatMode.OFF;
            }
        }

        return defaultMode;
    }

    /**
     * Same rule as getRepeatMode, with PLAYLIST_MODE as key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode defaultMode = null;
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            defaultMode = Playlist.ShuffleMode.valueOf(mode);
        }

        if (defaultMode == null) {
            if (this.playlist != null) {
                defaultMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                defaultMode = this.audioService.getShuffleMode();
            } else {
                defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return defaultMode;
    }

    /**
     * Applies the mode to both copies, redraws the indicator, persists PLAYLIST_MODE and toasts
     * when a message is given. When both copies are one object, as after onServiceConnected adopts
     * the service list, the local shuffle above has already reordered it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastNotice) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    // The service copy is shuffled only when hasSameOrder reports it does not
                    // already share this list's order.
                    if (!servicePlaylist.hasSameOrder(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                String modeName = mode.name();
                prefsEditor.putString("PLAYLIST_MODE", modeName);
                prefsEditor.commit();
            }
        }

        if (toastNotice != null && toastNotice.length() > 0) {
            this.showToast(toastNotice);
        }

    }

    /**
     * The service takes the mode through setRepeatMode, the local list through its field; the
     * stored REPEAT_MODE carries it across restarts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastNotice) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                String modeName = mode.name();
                prefsEditor.putString("REPEAT_MODE", modeName);
                prefsEditor.commit();
            }
        }

        if (toastNotice != null && toastNotice.length() > 0) {
            this.showToast(toastNotice);
        }

    }

    /**
     * OFF and any unknown mode use the plain repeat icon in the inactive colour; ONE_TRACK uses
     * the repeat-one icon and ALL_TRACKS the plain icon, both ending in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch(mode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int highlightColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(highlightColor);
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * A single Toast is reused, so quick repeated taps replace the text instead of queueing
     * toasts. Empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Codes 1, 2 and 3 map to sound types 1, 2 and 4, applied to the position saved before the
     * request. The pending pair is cleared afterwards on every path, including codes this class
     * did not issue.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case REQUEST_SET_RINGTONE:
                // An empty result array, from an interrupted request, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingPosition, 1);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingPosition, 2);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setItemAsSound(this.pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * Records the pending request, then acts at once when storage writing is granted, shows a
     * rationale dialog when shouldShowRequestPermissionRationale asks for one, or requests the
     * permission directly; a requested outcome arrives in onRequestPermissionsResult.
     */
    private void ensureStoragePermission(int settingType, final int position) {
        this.pendingRequestCode = settingType;
        this.pendingPosition = position;
        int storagePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            boolean canAskPermissionAgain = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            String question;
            if (canAskPermissionAgain) {
                question = this.getString(R.string.file_save_permission_request);
                // One listener serves both buttons: OK requests the permission with the pending
                // code, while Cancel and any other button drop the request.
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio359342.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelDialogListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
                this.showConfirmDialog(question, buttonListener, cancelDialogListener);
            } else {
                // Also covers a first request and a permanently denied one; in the latter case the
                // system reports denial without showing a prompt.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, settingType);
            }
        } else {
            // Already granted: the sound is set directly and the pending pair cleared, since no
            // callback will follow.
            switch(settingType) {
                case REQUEST_SET_RINGTONE:
                    this.setItemAsSound(position, 1);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    this.setItemAsSound(position, 2);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    this.setItemAsSound(position, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingPosition = -1;
        }

    }

    /**
     * Uses the same listener for OK and Cancel; the listener tells them apart by its which
     * argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, position is valid, the
     * track is not live and, for the ringtone type 1, that the device has telephony; each failure
     * shows its own toast. Passing all, SetRingtoneService receives the item, the playlist folder
     * and the type.
     */
    private void setItemAsSound(int position, int soundType) {
        String storageState = Environment.getExternalStorageState();
        // The string mounted is the value of Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(storageState)) {
            String extAddendum = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType));
            Toast.makeText(this, extAddendum, Toast.LENGTH_LONG).show();
        } else if (this.playlist != null) {
            AudioItem track = null;
            if (this.playlist.isValidIndex(position)) {
                track = this.playlist.getItem(position);
            }

            if (track != null) {
                if (!track.type.isLive()) {
                    if (this.hasTelephony() || soundType != 1) {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.teldeto.momolandbaam.SetRingtoneService.AUDIO_ITEM", track);
                        serviceIntent.putExtra("com.teldeto.momolandbaam.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.teldeto.momolandbaam.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String addendum = this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType));
                    Toast.makeText(this, addendum, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps the sound types 1, 2 and 4 used by setItemAsSound to their string names; any other
     * value, 3 included, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameResourceID;
        switch(soundType) {
            case 1:
                nameResourceID = R.string.ringtone;
                break;
            case 2:
                nameResourceID = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case 4:
                nameResourceID = R.string.alarm_sound;
        }

        String name = this.getString(nameResourceID);
        return name;
    }

    /**
     * Records the pending request and asks before sending the user to the system screen. OK opens
     * MANAGE_WRITE_SETTINGS for this package with request code 50, which onActivityResult handles;
     * Cancel or dismissing drops the request.
     */
    private void requestWriteSettingsPermission(int settingType, final int position) {
        this.pendingRequestCode = settingType;
        this.pendingPosition = position;
        String question = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent requestIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        requestIntent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(requestIntent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelDialogListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };
        this.showConfirmDialog(question, buttonListener, cancelDialogListener);
    }

    /**
     * Before Android 6.0 (M) writing system settings needs no runtime grant, so the result stays
     * true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * The string phone is the value of Context.TELEPHONY_SERVICE; a phone type other than
     * PHONE_TYPE_NONE means the device has a radio for calls.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager)this.getSystemService("phone");
        // A missing manager counts as having telephony.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh item for the refresh_progress layout. Without the item yet,
     * startProgressWhenReady is set so onCreateOptionsMenu starts it later; with it, the flag is
     * cleared.
     */
    private void startRefreshAnimation() {
        boolean successful = false;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            successful = true;
        }

        if (!successful) {
            this.startProgressWhenReady = true;
        } else {
            this.startProgressWhenReady = false;
        }

    }

    /**
     * Restores the plain refresh item and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * accentColor -1 derives activeColor from the toolbar theme's foreground, keeping the previous
     * value if the theme attribute does not resolve. inactiveColor defaults to activeColor and is
     * derived from the same foreground when possible. Controls take activeColor; both indicators
     * start inactive until updateShuffleIndicator or updateRepeatIndicator recolour them.
     */
    private void applyToolbarTheme(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getActiveColor(ThemeUtils.resolveForeground(this, toolbarTheme));
                this.activeColor = accentColor;
            }
        } else {
            this.activeColor = accentColor;
        }

        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveForeground(this, toolbarTheme), this.activeColor);
        }

        ImageView play = (ImageView)this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }

        ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }

    }

    /**
     * SHUFFLE only recolours, keeping whatever icon is set; the other modes set the shuffle icon
     * in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch(mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * True for any non-null uri that differs from lastBadHtml; with lastBadHtml null, every
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String url) {
        boolean result = url != null && !url.equals(this.lastBadHtml);
        return result;
    }

    /**
     * False without a bound cache service or with an empty name; otherwise the cache service maps
     * the name to a path that is checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
    }

    // Hands the loaded playlist to the service, keeping the track the service is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service list identical to the old local list gets only the player state copied before
        // the handover. A service list that does not match the new one is kept and nothing is
        // handed over. On a match, the service's current index is reused when it points at the
        // service's current item, else that item is searched in the new list, first as an item,
        // then by uri; a service on track 5 whose entry moved to 2 leaves the new list at 2.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.normalize();
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem track = this.audioService.getCurrentItem();
                        if (track != null) {
                            index = newPlaylist.indexOf(track);
                            if (index == -1) {
                                index = newPlaylist.indexOf(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's current state before it replaces the
                // service's list.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Clears the lookup state at once, then posts the UI work to the handler, so it runs on the
     * activity's looper after the caller returns. The progress dialog is removed before the info
     * dialog is shown.
     */
    void infoDownloadComplete(AudioItem item, LoadResult result) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            final AudioItem item1 = item;
            final LoadResult result1 = result;
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // A real result adds the song title under the station title after a blank
                    // line, and a five-line station block: item title Radio and song Tune give
                    // Radio, a blank line, then Tune. A null or empty result keeps the plain title
                    // and hides the station section.
                    if (result1 != null && result1 != LoadResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (result1.getSongTitle().length() > 0) {
                            trackInfoTitle = item1.title + separator + separator + result1.getSongTitle();
                        } else {
                            trackInfoTitle = item1.title;
                        }

                        // A non-zero status selects the online wording.
                        String head = Audio359342.this.getString(result1.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = Audio359342.this.getString(R.string.metadata_current_listeners, result1.currentListeners, result1.uniqueListeners);
                        String peak = Audio359342.this.getString(R.string.metadata_peak_listeners, result1.peakListeners);
                        String max = Audio359342.this.getString(R.string.metadata_max_listeners, result1.maxListeners);
                        String bitrate = Audio359342.this.getString(R.string.metadata_bitrate, result1.bitrate);
                        trackInfoShoutcast = head + separator + listeners + separator + peak + separator + max + separator + bitrate;
                    } else {
                        trackInfoTitle = item1.title;
                        trackInfoShoutcast = "";
                    }

                    // Stations carry no artist, album or year here, so those sections are emptied
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item1.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Audio359342.DIALOG_TRACK_INFO);
                    Audio359342.this.isNewBadHtml(item1.uri);
                }
            });
        }

    }

    /**
     * Called by the track-info helpers before they fill the fields: clears the shown info, the
     * pending lookup and the dialog's scroll offset.
     */
    void resetTrackInfo() {
        this.trackInfoTitle = null;
        this.trackInfoAlbum = null;
        this.trackInfoArtist = null;
        this.trackInfoYear = null;
        this.trackInfoShoutcast = null;
        this.trackInfoDescription = null;
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        this.trackInfoScrollY = 0;
    }

    /**
     * The dialog's image comes from the playlist's image.
     */
    void loadImageHost() {
        this.trackInfoImageUrl = this.playlist != null ? this.playlist.imageUrl : null;
    }

    /**
     * Posted, so it runs after the showDialog that follows it has created the dialog's view (the
     * first time too) and after loadImageHost, whichever order the helper calls them in. Without
     * an image the view is gone.
     */
    void loadImage() {
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                ImageView image = trackInfoView != null ? (ImageView)trackInfoView.findViewById(R.id.track_image) : null;
                if (image == null) {
                    return;
                }

                if (trackInfoImageUrl != null && trackInfoImageUrl.length() > 0) {
                    image.setVisibility(View.VISIBLE);
                    // Glide.clear cancels any pending load for the view before it is hidden, so a
                    // previous track's image does not appear later.
                    Glide.with(Audio359342.this).load(trackInfoImageUrl).into(image);
                } else {
                    Glide.clear(image);
                    image.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Builds listening_to text from a track. With a title, album, artist and year follow in
     * brackets in that order, skipping empty ones: title T, album A and year Y give T (A, Y), and
     * artist R alone gives T (R). A URL item adds a space and its uri. Without a title the uri is
     * used, or an empty string; a null track yields listening_to with an empty argument.
     */
    private String buildNowPlayingText(AudioItem track) {
        String trackText = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                trackText = trackTitle;
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackText = trackTitle + " (";
                    if (hasAlbum) {
                        trackText = trackText + album;
                        if (hasArtist) {
                            trackText = trackText + ", " + artist;
                        }

                        if (hasYear) {
                            trackText = trackText + ", " + year;
                        }
                    } else if (hasArtist) {
                        trackText = trackText + artist;
                        if (hasYear) {
                            trackText = trackText + ", " + year;
                        }
                    } else if (hasYear) {
                        trackText = trackText + year;
                    }

                    trackText = trackText + ")";
                }

                if (track.isUrl()) {
                    String stationUrl = track.uri;
                    if (trackText.length() > 0) {
                        trackText = trackText + " ";
                    }

                    trackText = trackText + stationUrl;
                }
            } else {
                trackText = track.uri;
                if (trackText == null || trackText.length() <= 0) {
                    trackText = "";
                }
            }
        }

        trackText = this.getString(R.string.listening_to, trackText);
        return trackText;
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the player state in
     * the background, then redraws the rows if anything changed. It reaches the playlist and both
     * services through its activity field and stops between items once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio359342 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Boolean cacheChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean playerActive = false;
                AudioItem current = null;
                // With file checks disabled, exists stays false, so every entry flagged cached is
                // unflagged and DOWNLOADED entries fall back to NONE.
                boolean cacheAllowed = NetworkUtils.isFileCheckEnabled();
                boolean streamAllowed = NetworkUtils.isAutoDownloadEnabled();
                // With a player reference, rows are matched against the service's current item
                // only when it plays this list; otherwise they are compared with
                // AudioItem.empty().
                if (activity.audioService != null) {
                    playerActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (playerActive) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    for (int n = 0; n < count && !this.isCancelled(); ++n) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cached = activity.cacheService.getItem(url);
                                // An entry flagged cached whose file cannot be confirmed loses the
                                // flag.
                                if (cached.cached) {
                                    boolean exists = false;
                                    if (cacheAllowed) {
                                        exists = activity.cachedFileExists(cached.fileName);
                                    }

                                    if (!exists) {
                                        activity.cacheService.setCached(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cached.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean exists = false;
                                    if (cacheAllowed) {
                                        exists = activity.cachedFileExists(cached.fileName);
                                    }

                                    if (exists) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }

                                    cacheChanged = true;
                                }

                                CacheItem.CacheStatus status = cached.status;
                                // Queued entries are queued again when auto-download is on;
                                // PLAYING or STREAMING on a row that is not the current one of
                                // this list becomes STOPPED.
                                if (streamAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!playerActive || !isCurrent) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The current row takes its status from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // it untouched.
                            if (playerActive && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }

                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player reference only the file checks run.
                    int count = activity.playlist.size();

                    for (int n = 0; n < count && !this.isCancelled(); ++n) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cached = activity.cacheService.getItem(url);
                                if (cached.cached) {
                                    boolean exists = false;
                                    if (cacheAllowed) {
                                        exists = activity.cachedFileExists(cached.fileName);
                                    }

                                    if (!exists) {
                                        activity.cacheService.setCached(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cached.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean exists = false;
                                    if (cacheAllowed) {
                                        exists = activity.cachedFileExists(cached.fileName);
                                    }

                                    if (exists) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }

                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.cacheService == null) {
                }
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            if (!this.isCancelled() && cacheChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }

    /**
     * Turns AudioService broadcasts into UI updates, but only while this list is the one the
     * service plays; broadcasts arriving at any other time are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.teldeto.momolandbaam.broadcast.STATE_CHANGED".equals(action)) {
                    String status = intent.getStringExtra("com.teldeto.momolandbaam.extra.STATE");
                    intent.getIntExtra("com.teldeto.momolandbaam.extra.PLAYER_TYPE", 0);
                    // The state name must match a State constant, or valueOf throws. Playing does
                    // a full refresh, which also restarts the seek poll; Preparing shows the new
                    // title and pause button with position reset; Paused shows play and starts
                    // blinking; Stopped resets position and buttons and blanks the title unless it
                    // shows the no_track text. Every state then redraws the rows.
                    switch(AudioService.State.valueOf(status)) {
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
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
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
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
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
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
                        String time = TimeFormatter.format(position);
                        setCurrentTimeText(time);
                    }
                } else if ("com.teldeto.momolandbaam.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows the no_track text. A non-empty text arriving while the
                    // service is stopped is blanked unless the title already shows no_track,
                    // matching what the Stopped case leaves.
                    String nowPlaying = intent.getStringExtra("com.teldeto.momolandbaam.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlaying);
                } else if (!"com.teldeto.momolandbaam.broadcast.TRACK_CHANGED".equals(action) && "com.teldeto.momolandbaam.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.teldeto.momolandbaam.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    /**
     * Assigned in the constructor; refreshPlaybackUi starts its loop and the runnable reposts
     * itself.
     */
    private Runnable progressUpdater;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.teldeto.momolandbaam.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.teldeto.momolandbaam.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Applies PlaylistManager results. For LOADED and EXPANDED, playing is computed before the
     * swap: true when a service reference exists and it holds either no list or one matching the
     * old local list. The new list takes the stored modes, is synced with the service, shown and,
     * when playing is true, handed to the service again.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.momolandbaam.Audio359342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playing = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playing = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio359342_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    shuffleMode = getShuffleMode();
                    updateShuffleIndicator(shuffleMode);
                    repeatMode = getRepeatMode();
                    updateRepeatIndicator(repeatMode);
                    // Only the load path saves here; expansion was requested with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After a load the controls are rebuilt and blinking resumes for a paused
                    // service; the expanded path skips this and stops the refresh icon instead.
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistActive()) {
                        AudioService.State status = audioService.getState();
                        if (status == AudioService.State.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.example.momolandbaam.Audio359342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: the list is built from resources instead.
                expandPlaylist();
            } else if ("com.example.momolandbaam.Audio359342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playing = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio359342_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    shuffleMode = getShuffleMode();
                    updateShuffleIndicator(shuffleMode);
                    repeatMode = getRepeatMode();
                    updateRepeatIndicator(repeatMode);
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }

                stopRefreshAnimation();
            } else if (!"com.example.momolandbaam.Audio359342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.example.momolandbaam.Audio359342.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus, and an unknown name makes valueOf
                // throw. Only ERROR_EXPANDING acts, stopping the spinner that expandPlaylist
                // started.
                String mode = intent.getStringExtra("com.example.momolandbaam.PlaylistManager.extra.STATUS");
                if (mode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(mode);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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
}
