/*
 * Plays one stream full screen with ExoPlayer and returns a result to the activity that started
 * it. onCreate reads the intent extras, builds the player with the caller's user agent and decoder
 * fallback, and starts the first media item. After that a listener drives playback: a ready state
 * after a fallback switch records the format, an error either retries once or is shown, the ended
 * state closes the activity, and track changes turn on a picked subtitle file. The media item is
 * rebuilt from baseItem when subtitles are added or the channel changes, and close packs position,
 * duration, ended and error into the result that NativePlayerPlugin reads.
 */
package com.torlaro.iptv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import com.torlaro.iptv.tv.LiveChannels;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The native full-screen player, built on Media3 ExoPlayer. It plays the
 * given stream, can load SRT, WebVTT and ASS/SSA subtitle files, and on live
 * streams switches channels from the remote.
 */
public class PlayerActivity extends AppCompatActivity {
    /**
     * The first five keys are the ones NativePlayerPlugin.play fills; the plugin never sets
     * EXTRA_LIVE, so its launches play as non-live with no channel switching.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SUBTITLE = "subtitle";
    public static final String EXTRA_START_MS = "startPositionMs";
    public static final String EXTRA_USER_AGENT = "userAgent";
    public static final String EXTRA_LIVE = "live";
    // The channel list and position, for switching channels from the player,
    // and the other address of the current channel.
    public static final String EXTRA_CHANNEL_IDS = "channelIds";
    public static final String EXTRA_CHANNEL_INDEX = "channelIndex";
    public static final String EXTRA_FALLBACK_URL = "fallbackUrl";

    /**
     * Result keys that NativePlayerPlugin.playerClosed reads back.
     */
    public static final String RESULT_POSITION_MS = "positionMs";
    public static final String RESULT_DURATION_MS = "durationMs";
    public static final String RESULT_ENDED = "ended";
    public static final String RESULT_ERROR = "error";

    /**
     * Used both as the delay before the first progress report and as the interval between reports.
     */
    private static final long PROGRESS_EVERY_MS = 5000;

    private ExoPlayer player;
    private PlayerView playerView;
    private View topBar;
    private TextView titleView;
    private TextView subtitleView;
    private TextView errorView;

    /**
     * Holds the last shown error as "CODE_NAME: detail"; playUrl clears it and close sends it with
     * the result.
     */
    private String error;
    /**
     * Set only on STATE_ENDED, just before closing.
     */
    private boolean ended;
    private boolean live;
    /**
     * onPlayerError nulls this once it has used it, and changeChannel replaces it for each new
     * channel.
     */
    private String fallbackUrl;

    /**
     * A null list or one with fewer than two entries turns channel switching off.
     */
    private long[] channelIds;
    private int channelIndex;
    // Set while the fallback address is playing; cleared at the first ready
    // state, which records that format as working.
    private boolean onFallback;

    // The sideloaded subtitle files, attached to the media item when it is
    // set again (see addSubtitleFile).
    private final List<MediaItem.SubtitleConfiguration> subtitleFiles = new ArrayList<>();
    /**
     * Holds the item without subtitle files; addSubtitleFile rebuilds from it so the whole file
     * list is attached anew each time.
     */
    private MediaItem baseItem;

    // The label of the sideloaded subtitle track to turn on once the player
    // reports it.
    private String pendingSubtitles;

    /**
     * Runs on the main looper, so the progress runnable reads the player on the thread that
     * created it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progress = new Runnable() {
        @Override public void run() {
            // Progress is reported only while playing, but the runnable re-posts itself either
            // way, so it keeps ticking while paused until onDestroy removes it.
            if (player != null && player.isPlaying()) {
                NativePlayerPlugin.reportProgress(player.getCurrentPosition(), duration());
            }
            handler.postDelayed(this, PROGRESS_EVERY_MS);
        }
    };

    /**
     * Registered as a field initialiser because the activity result API requires registration
     * before the activity starts.
     */
    private final ActivityResultLauncher<String[]> pickSubtitles =
        registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::addSubtitleFile);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        goFullScreen();

        Intent in = getIntent();
        // If these extras are missing, the player is non-live, has no channel list and has no
        // fallback address.
        live = in.getBooleanExtra(EXTRA_LIVE, false);
        channelIds = in.getLongArrayExtra(EXTRA_CHANNEL_IDS);
        channelIndex = in.getIntExtra(EXTRA_CHANNEL_INDEX, 0);
        fallbackUrl = in.getStringExtra(EXTRA_FALLBACK_URL);

        titleView = findViewById(R.id.player_title);
        subtitleView = findViewById(R.id.player_subtitle);
        showTitle(in.getStringExtra(EXTRA_TITLE), in.getStringExtra(EXTRA_SUBTITLE));
        topBar = findViewById(R.id.player_top_bar);
        errorView = findViewById(R.id.player_error);

        findViewById(R.id.player_back).setOnClickListener(v -> close());
        findViewById(R.id.player_subtitle_file).setOnClickListener(v -> chooseSubtitleFile());

        // The caller's user agent is used for the stream requests when given.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(20000)
            .setReadTimeoutMs(30000);
        String userAgent = in.getStringExtra(EXTRA_USER_AGENT);
        if (userAgent != null && !userAgent.isEmpty()) http.setUserAgent(userAgent);

        // Fall back to another decoder when the first one fails to initialise.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(this)
            .setEnableDecoderFallback(true);

        // The true argument lets the player handle audio focus with these attributes, and the
        // noisy-audio handling pauses playback when headphones are unplugged.
        player = new ExoPlayer.Builder(this, renderers)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(
                new DefaultDataSource.Factory(this, http)))
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(), true)
            .setHandleAudioBecomingNoisy(true)
            .build();

        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // onFallback is true only after onPlayerError switched to the fallback address, so
                // READY here means the fallback format plays; clearing the flag first makes this
                // record happen once.
                if (state == Player.STATE_READY && onFallback) {
                    onFallback = false;
                    LiveChannels.formatWorked(PlayerActivity.this, player.getCurrentMediaItem());
                }
                if (state == Player.STATE_ENDED) {
                    // ended must be set before close, because close copies it into the result.
                    ended = true;
                    close();
                }
            }
            @Override public void onPlayerError(PlaybackException e) {
                // A live channel gets one retry on its fallback address
                // before the error is shown.
                if (live && fallbackUrl != null) {
                    // The field is copied and then nulled before playUrl, so a second error on the
                    // fallback address falls through to showError.
                    String url = fallbackUrl;
                    fallbackUrl = null;
                    onFallback = true;
                    playUrl(url);
                    return;
                }
                showError(e);
            }

            @Override public void onTracksChanged(Tracks tracks) {
                turnOnPendingSubtitles(tracks);
            }
        });

        playerView = findViewById(R.id.player_view);
        playerView.setPlayer(player);
        // Seek and skip buttons are hidden for live streams, where the keys switch channels
        // instead.
        if (live) {
            playerView.setShowFastForwardButton(false);
            playerView.setShowRewindButton(false);
            playerView.setShowNextButton(false);
            playerView.setShowPreviousButton(false);
        }
        // The top bar appears and hides together with the controller.
        playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> topBar.setVisibility(visibility));
        playerView.requestFocus();

        baseItem = mediaItem(in.getStringExtra(EXTRA_URL));
        // A negative start position is clamped to 0, and an absent one defaults to 0.
        player.setMediaItem(baseItem, Math.max(0, in.getLongExtra(EXTRA_START_MS, 0)));
        player.prepare();
        player.setPlayWhenReady(true);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { close(); }
        });

        // The first report comes after five seconds; from then on the runnable re-posts itself.
        handler.postDelayed(progress, PROGRESS_EVERY_MS);
    }

    private void showTitle(String title, String subtitle) {
        titleView.setText(title);
        boolean hasSubtitle = subtitle != null && !subtitle.isEmpty();
        // A null or empty subtitle hides the second line rather than leaving a blank gap.
        if (hasSubtitle) subtitleView.setText(subtitle);
        subtitleView.setVisibility(hasSubtitle ? View.VISIBLE : View.GONE);
    }

    /** Switch the player to another address, clearing the error and the
    * sideloaded subtitles. */
    private void playUrl(String url) {
        errorView.setVisibility(View.GONE);
        error = null;
        // Subtitle files picked for the previous address are dropped, and baseItem is replaced so
        // later subtitle additions build on the new address.
        subtitleFiles.clear();
        baseItem = mediaItem(url);
        // No start position is passed, so the new item plays from its default position.
        player.setMediaItem(baseItem);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /** Step through the channel list, wrapping at both ends. */
    private void changeChannel(int direction) {
        if (channelIds == null || channelIds.length < 2) return;
        int count = channelIds.length;
        // At most count attempts are made, so a list where no channel can be described stops
        // instead of looping, with the index back where it started and the current stream still
        // playing.
        for (int tried = 0; tried < count; tried++) {
            // The double modulo keeps the index in range for negative steps: with index 0,
            // direction -1 and count 5, ((-1 % 5) + 5) % 5 gives 4.
            channelIndex = ((channelIndex + direction) % count + count) % count;
            // Channels that can no longer be described are skipped.
            String[] channel = LiveChannels.describe(this, channelIds[channelIndex]);
            if (channel == null) continue;
            // Indices 0 to 3 of the description are used as the primary address, fallback address,
            // title and subtitle.
            fallbackUrl = channel[1];
            // A new channel starts on its primary address and gets its own fallback retry.
            onFallback = false;
            showTitle(channel[2], channel[3]);
            playUrl(channel[0]);
            // Showing the controller also shows the top bar, so the new title is visible.
            playerView.showController();
            return;
        }
    }

    private static MediaItem mediaItem(String url) {
        MediaItem.Builder item = new MediaItem.Builder().setUri(url);
        // HLS addresses get an explicit MIME type.
        if (url != null && url.toLowerCase(Locale.ROOT).contains(".m3u8"))
            item.setMimeType(MimeTypes.APPLICATION_M3U8);
        return item.build();
    }

    // ---- Sideloaded subtitles ----

    private void chooseSubtitleFile() {
        try {
            // The picker is unfiltered; addSubtitleFile decides by the file name's extension.
            pickSubtitles.launch(new String[] { "*/*" });
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.player_no_file_picker, Toast.LENGTH_LONG).show();
        }
    }

    private void addSubtitleFile(Uri uri) {
        // The uri is null when the picker is cancelled, and the player is null after onDestroy.
        if (uri == null || player == null) return;

        String name = displayName(uri);
        String lower = name.toLowerCase(Locale.ROOT);
        String mimeType;
        if (lower.endsWith(".srt"))                                            mimeType = MimeTypes.APPLICATION_SUBRIP;
        else if (lower.endsWith(".vtt"))                                       mimeType = MimeTypes.TEXT_VTT;
        else if (lower.endsWith(".ass") || lower.endsWith(".ssa"))             mimeType = MimeTypes.TEXT_SSA;
        else {
            // Other file types are refused with a message.
            Toast.makeText(this, R.string.player_subtitle_types, Toast.LENGTH_LONG).show();
            return;
        }

        // Only the last extension is stripped, so "movie.en.srt" gets the label "movie.en".
        String label = name.replaceAll("\\.[^.]+$", "");
        subtitleFiles.add(new MediaItem.SubtitleConfiguration.Builder(uri)
            .setMimeType(mimeType)
            .setLanguage(C.LANGUAGE_UNDETERMINED)
            .setLabel(label)
            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
            .build());
        // turnOnPendingSubtitles compares this label with the format labels of the text tracks.
        pendingSubtitles = label;

        // Set the media item again with the subtitle files attached, at the
        // same position, paused or not.
        long position = player.getCurrentPosition();
        boolean playing = player.getPlayWhenReady();
        player.setMediaItem(
            baseItem.buildUpon().setSubtitleConfigurations(new ArrayList<>(subtitleFiles)).build(),
            position);
        player.prepare();
        player.setPlayWhenReady(playing);
    }

    /** Selects the pending sideloaded subtitle track once it shows up among
     * the text tracks. */
    private void turnOnPendingSubtitles(Tracks tracks) {
        if (pendingSubtitles == null) return;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) continue;
            TrackGroup trackGroup = group.getMediaTrackGroup();
            for (int i = 0; i < trackGroup.length; i++) {
                // The sideloaded track carries the label set in addSubtitleFile, which makes the
                // label a reliable match.
                if (!pendingSubtitles.equals(trackGroup.getFormat(i).label)) continue;
                // Text tracks are turned back on in case they were disabled, and the override pins
                // this track within its group.
                player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .setOverrideForType(new TrackSelectionOverride(trackGroup, i))
                    .build());
                // The pending label is cleared once selected, so later track changes do not select
                // the track again.
                pendingSubtitles = null;
                return;
            }
        }
    }

    private String displayName(Uri uri) {
        // Asks the content provider for the display name, the file name the user saw in the
        // picker; try-with-resources closes the cursor.
        try (Cursor cursor = getContentResolver().query(uri,
                new String[] { android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null) return name;
            }
        } catch (RuntimeException ignored) {
            // Not every provider answers; the path below is only a label.
        }
        // If no name is available, the label falls back to the URI's last segment or "subtitles";
        // a name with no known extension is then refused by addSubtitleFile.
        String path = uri.getLastPathSegment();
        return path == null ? "subtitles" : path;
    }

    // ---- Errors ----

    private void showError(PlaybackException e) {
        String detail;
        // Known causes get a localized message in one of three groups: format, refused by the
        // server, or network. Any other error uses the exception message, or the code name when
        // there is no message.
        switch (e.errorCode) {
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES:
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED:
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED:
                detail = getString(R.string.player_error_format);
                break;
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
            case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:
                detail = getString(R.string.player_error_refused);
                break;
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
                detail = getString(R.string.player_error_network);
                break;
            default:
                detail = e.getMessage() == null ? e.getErrorCodeName() : e.getMessage();
        }

        // Kept for the result as well as shown.
        error = e.getErrorCodeName() + ": " + detail;
        errorView.setText(getString(R.string.player_error, detail));
        errorView.setVisibility(View.VISIBLE);
        // The top bar is forced visible so the back button can be reached while the error is
        // shown.
        topBar.setVisibility(View.VISIBLE);
    }

    // ---- Shared with the plugin ----

    private long duration() {
        // An unknown duration (TIME_UNSET) is reported as 0.
        long d = player == null ? C.TIME_UNSET : player.getDuration();
        return d == C.TIME_UNSET ? 0 : d;
    }

    private void close() {
        // Prevents a second close, for example when STATE_ENDED and a back press both arrive.
        if (isFinishing()) return;
        Intent data = new Intent();
        data.putExtra(RESULT_POSITION_MS, player == null ? 0 : player.getCurrentPosition());
        data.putExtra(RESULT_DURATION_MS, duration());
        data.putExtra(RESULT_ENDED, ended);
        if (error != null) data.putExtra(RESULT_ERROR, error);
        // RESULT_OK is always used, because ended and error carry the outcome.
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    // ---- Full screen ----

    private void goFullScreen() {
        // Hide the system bars; a swipe shows them for a moment.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat c = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        c.hide(WindowInsetsCompat.Type.systemBars());
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    // ---- Keys and life cycle ----

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // Back bypasses the player view.
        if (code == KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);

        if (live) {
            // On live streams the channel and page keys switch channels.
            boolean channelKey = code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_CHANNEL_DOWN
                || code == KeyEvent.KEYCODE_PAGE_UP || code == KeyEvent.KEYCODE_PAGE_DOWN;
            boolean verticalKey = code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN;

            // Up and down switch channels only while the controller is not
            // fully shown.
            if (channelKey || (verticalKey && !playerView.isControllerFullyVisible())) {
                // Only key-down events switch channels, but up events are consumed too, so the
                // player view never sees either.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                    changeChannel(code == KeyEvent.KEYCODE_CHANNEL_UP || code == KeyEvent.KEYCODE_PAGE_UP
                        || code == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                return true;
            }
        }

        // Other keys go to the player view first, so its controller handles D-pad navigation.
        return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pause while in the background.
        if (player != null) player.pause();
    }

    @Override
    protected void onDestroy() {
        // Removing the runnable stops it re-posting once the player is gone.
        handler.removeCallbacks(progress);
        if (player != null) {
            player.release();
            // The player is nulled so that the progress runnable, addSubtitleFile and close treat
            // it as absent.
            player = null;
        }
        super.onDestroy();
    }
}
