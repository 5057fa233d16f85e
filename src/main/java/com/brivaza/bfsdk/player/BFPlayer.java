/*
 * A FrameLayout that fronts playback by building a PlayerInstance, a PlayerView bound to that
 * instance's id and a MasterController, then routing public calls to them. play with a VMAP URL
 * hands the URL and options to the controller and refreshes it, while _playInternal sets a source
 * and starts the instance directly. Adverts register through _playingAd and _finishedAd, so play,
 * pause and stop reach them before the content player. Lifecycle callbacks move the player id
 * between the view and an optional bound PlayerService, pausing instead when no service is bound.
 * After onDestroy sets disposed, most methods return early or a fixed default.
 */
package com.brivaza.bfsdk.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brivaza.bfsdk.adapters.Advert;
import com.brivaza.bfsdk.adapters.IPlayerInterface;
import com.brivaza.bfsdk.adapters.Location;
import com.brivaza.bfsdk.adapters.Log;
import com.brivaza.bfsdk.adapters.PlayerInstance;
import com.brivaza.bfsdk.adapters.PlayerService;
import com.brivaza.bfsdk.adapters.PlayerView;
import com.brivaza.bfsdk.clientapi.BFClientAPI;
import com.brivaza.bfsdk.models.api.AppAuthLimits;
import com.brivaza.bfsdk.models.api.BFBroadcast;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BFPlayer extends FrameLayout {

    /**
     * Set only by onDestroy; once true, guarded methods stop touching playerInstance and
     * masterController, which are nulled at that point.
     */
    private boolean disposed;

    /**
     * Non-null only between onServiceConnected and a disconnect or disableBackgroundPlayback;
     * while null, lifecycle switches keep playback in the view or pause it.
     */
    private IPlayerInterface playerService;
    private ServiceConnection serviceConnection;

    private PlayerInstance playerInstance;
    private PlayerView playerView;

    private MasterController masterController;

    /**
     * Time in milliseconds of the last key-down that was acted on; onKeyUp resets it to 0 so a
     * fresh press is always handled.
     */
    private Long lastTimeKeyDown = 0L;

    /**
     * Adverts reported as playing; play, pause, stop and switchToView apply the same action to
     * each one before or instead of touching content.
     */
    private List<Advert> playingAds = new ArrayList<>();

    public BFPlayer(Context context) {
        super(context);
        initialize();
    }

    public BFPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public BFPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Public and resets disposed to false, so calling it again builds new instance, view and
     * controller objects; the view is bound to the instance id before the controller is created
     * with this player.
     */
    public void initialize() {
        disposed = false;

        playerInstance = new PlayerInstance(this);
        playerView = new PlayerView(this);
        // The player id selects which player a view or the service renders; -1 is passed elsewhere
        // to detach.
        playerView.setPlayer(playerInstance.getId());
        masterController = new MasterController(this);
    }

    public void setLocation(Location.Info locationInfo) {
        if (disposed) return;
        masterController.setLocation(locationInfo);
    }

    public void enableBackgroundPlayback() {
        if (disposed) return;

        // Any existing binding is torn down first, so only one connection is held at a time.
        if (playerService != null || serviceConnection != null) {
            disableBackgroundPlayback();
        }

        Context appContext = getContext();
        // Binding completes asynchronously, so playerService stays null until onServiceConnected
        // runs and lifecycle switches before then behave as if no service exists.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast requires the bound service to return a binder implementing
                // IPlayerInterface.
                playerService = (IPlayerInterface)service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                playerService = null;
            }
        };

        // BIND_AUTO_CREATE starts PlayerService if it is not already running.
        appContext.bindService(new Intent(appContext, PlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void disableBackgroundPlayback() {
        if (disposed) return;

        if (playerService != null) {
            try {
                // The service is detached from any player id before being disposed; a
                // RemoteException is swallowed so unbinding below still runs.
                playerService.setPlayer(-1);
                playerService.dispose();
            } catch (RemoteException error) {
                // ignore
            }
        }

        if (serviceConnection != null) {
            Context appContext = getContext();
            appContext.unbindService(serviceConnection);
        }

        // Both are cleared so a later enableBackgroundPlayback starts from a clean state.
        playerService = null;
        serviceConnection = null;
    }

    public void onStart() {
        if (disposed) return;
        Log.debug("BFPlayer, onStart");
        // Above API 23 the view/service switch happens in onStart and onStop, at 23 and below in
        // onResume and onPause; each pair does nothing on the other range, e.g. on API 24 onPause
        // is a no-op and onStop moves the player to the service.
        if (Util.SDK_INT > 23) {
            switchToView();
        }
    }

    public void onPause() {
        if (disposed) return;
        Log.debug("BFPlayer, onPause");
        if (Util.SDK_INT <= 23) {
            switchToService();
        }
    }

    public void onResume() {
        if (disposed) return;
        Log.debug("BFPlayer, onResume");
        if (Util.SDK_INT <= 23) {
            switchToView();
        }
    }

    public void onStop() {
        if (disposed) return;
        Log.debug("BFPlayer, onStop");
        if (Util.SDK_INT > 23) {
            switchToService();
        }
    }

    public void onDestroy() {
        if (disposed) return;
        Log.debug("BFPlayer, onDestroy");

        // Must run before disposed is set, because disableBackgroundPlayback returns immediately
        // once disposed is true.
        disableBackgroundPlayback();

        playerInstance.dispose();
        playerInstance = null;

        masterController.dispose();
        masterController = null;

        // Set last since every call above checks this flag and would otherwise do nothing.
        disposed = true;
    }

    /**
     * Maps media and D-pad keys to playback actions and control visibility; it is reached only
     * through the debounced onKeyDown.
     */
    private void triggerKeyPress(KeyEvent event) {
        if (disposed) return;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // showControls receives the playing state from before the toggle, since play or
                // pause runs after it.
                playerView.showControls(isPlaying());
                if (isPlaying()) {
                    pause();
                } else {
                    play();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                playerView.showControls(true);
                fastForward();
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                playerView.showControls(false);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                playerView.hideControls();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                playerView.showControls(true);
                fastForward();
                break;
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                playerView.showControls(true);
                rewind();
                break;
            default:
                Log.debug("Unknown key pressed: " + event.getKeyCode() + " (scan code: " + event.getScanCode() + ")");
                if (event.getScanCode() == 208) {
                    this.fastForward();
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (disposed) return false;
        // Debounce: a key-down within 1000 ms of the last handled one is dropped, e.g. a held key
        // repeating every 50 ms is acted on once until it is released or a second passes; dropped
        // events return false so they are not consumed.
        Long now = Calendar.getInstance().getTimeInMillis();
        if (now - this.lastTimeKeyDown > 1000L) {
            Log.debug("ON KEY Down: " + keyCode);
            this.triggerKeyPress(event);
            this.lastTimeKeyDown = now;
            // After the action, the event still goes through FrameLayout's default handling, whose
            // result is returned.
            return super.onKeyDown(keyCode, event);
        } else {
            return false;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (disposed) return false;
        // Releasing any key clears the debounce so the next press is handled immediately.
        this.lastTimeKeyDown = 0L;
        Log.debug("ON KEY UP: " + keyCode);
        return super.onKeyUp(keyCode, event);
    }

    /**
     * With a service bound, the id goes back to the view and the service is given -1; without one,
     * only tracked ads are resumed and content paused by switchToService stays paused until play
     * is called.
     */
    private void switchToView() {
        try {
            if (playerService != null) {
                Log.debug("BFPlayer, switching to foreground (" + playerInstance.getId() + ")");
                playerView.setPlayer(playerInstance.getId());
                playerService.setPlayer(-1);
            } else {
                Log.debug("BFPlayer, already in foreground (no service)");
                for (int i = 0; i < playingAds.size(); i++) {
                    playingAds.get(i).resume();
                }
            }
        } catch (RemoteException error) {
            // ignore
        }
    }

    /**
     * With a service bound, the service takes the player id and the view is detached with -1;
     * otherwise pause stops both content and tracked ads.
     */
    private void switchToService() {
        try {
            if (playerService != null) {
                Log.debug("BFPlayer, switching to background (" + playerInstance.getId() + ")");
                playerService.setPlayer(playerInstance.getId());
                playerView.setPlayer(-1);
            } else {
                Log.debug("BFPlayer, failed to switch to background (no service)");
                Log.debug("BFPlayer, PAUSING");
                pause();
            }
        } catch (RemoteException error) {
            // ignore
        }
    }

    /**
     * Duplicates are kept, so an advert added twice gets two calls per fan-out, and List.remove in
     * _finishedAd drops only its first occurrence.
     */
    public void _playingAd(Advert advert) {
        this.playingAds.add(advert);
    }

    public void _finishedAd(Advert advert) {
        this.playingAds.remove(advert);
    }

    public String getVersion() {
        return BFClientAPI.VERSION_NAME;
    }

    /**
     * The BFBroadcast overloads use only the broadcast's VMAP URL; options default to null and
     * display to true.
     */
    public void play(BFBroadcast broadcast) {
        play(broadcast.getVmapUrl(), null, true);
    }

    public void play(BFBroadcast broadcast, String options){
        play(broadcast.getVmapUrl(), options, true);
    }

    public void play(BFBroadcast broadcast, String options, boolean display) {
        play(broadcast.getVmapUrl(), options, display);
    }

    public void play(String vmapUrl) {
        play(vmapUrl, null, true);
    }

    public void play(String vmapUrl, String options) {
        play(vmapUrl, options, true);
    }

    /**
     * display false makes both the instance and the controller audio-only; the URL and override
     * are set before refreshVmap so the refresh uses the new values.
     */
    public void play(String vmapUrl, String options, boolean display) {
        if (disposed) return;
        playerInstance.setAudioOnly(!display);
        masterController.setAudioOnly(!display);
        masterController.setVmapUrl(vmapUrl);
        masterController.setOverrideUrl(options);
        masterController.refreshVmap();
    }

    /**
     * Tracked ads resume before the content player starts.
     */
    public void play() {
        if (disposed) return;
        for (int i = 0; i < playingAds.size(); i++) {
            playingAds.get(i).resume();
        }
        playerInstance.play();
    }

    public void pause() {
        if (disposed) return;
        for (int i = 0; i < playingAds.size(); i++) {
            playingAds.get(i).pause();
        }
        playerInstance.pause();
    }

    /**
     * Each tracked ad is disposed, then content stops; entries leave the list only through
     * _finishedAd.
     */
    public void stop() {
        if (disposed) return;
        for (int i = 0; i < playingAds.size(); i++) {
            playingAds.get(i).dispose();
        }
        playerInstance.stop();
    }

    public boolean isPlaying() {
        if (disposed) return false;
        return playerInstance.isPlaying();
    }

    public long getContentDuration() {
        if (disposed) return 0L;
        return playerInstance.getContentDuration();
    }

    public float getDuration() {
        if (disposed) return 0.0F;
        return playerInstance.getDuration();
    }

    public long getContentPosition() {
        if (disposed) return 0L;
        // Negative positions from the instance are clamped, e.g. -500 becomes 0.
        return Math.max(0L, playerInstance.getContentPosition());
    }

    public float getCurrentTime() {
        if (disposed) return 0.0F;
        return playerInstance.getCurrentTime();
    }

    public void fastForward() {
        if (disposed) return;
        playerInstance.fastForward();
    }

    public void rewind() {
        if (disposed) return;
        playerInstance.rewind();
    }

    public void seekTo(long timeMs) {
        if (disposed) return;
        playerInstance.seekTo(timeMs);
    }

    public List<BFTextTrack> getTextTracks() {
        // A disposed player returns a new empty list rather than null.
        if (disposed) return new ArrayList<>();
        return playerInstance.getTextTracks();
    }

    public ImageView getPoster() {
        // Returns null once disposed, so callers must check.
        if (disposed) return null;
        return playerView.getPoster();
    }

    public void setPoster(String url) {
        if (disposed) return;
        playerView.setPoster(url);
    }

    public void showPoster() {
        if (disposed) return;
        playerView.showPoster();
    }

    public void hidePoster() {
        if (disposed) return;
        playerView.hidePoster();
    }

    public void display(String message, int duration, boolean isDismissable){
        if (disposed) return;
        playerView.display(message, duration, isDismissable);
    }

    public void setVolume(float volume) {
        if (disposed) return;
        playerInstance.setVolume(volume);
    }

    public float getVolume() {
        if (disposed) return 0.0F;
        return playerInstance.getVolume();
    }

    public void setControlType(ControlType type) {
        if (disposed) return;
        playerView.setControlType(type);
    }

    public void enableControls() {
        if (disposed) return;
        playerView.enableControls();
    }

    public void disableControls() {
        if (disposed) return;
        playerView.disableControls();
    }

    /**
     * Applied to the instance, the view and, if bound, the service, so a background player follows
     * the same rule; remote failures are ignored.
     */
    public void enableSeeking() {
        if (disposed) return;
        playerInstance.enableSeeking();
        playerView.enableSeeking();
        try {
            if (playerService != null) {
                playerService.enableSeeking();
            }
        } catch (RemoteException error) {
            // ignore
        }
    }

    public void disableSeeking() {
        if (disposed) return;
        playerInstance.disableSeeking();
        playerView.disableSeeking();
        try {
            if (playerService != null) {
                playerService.disableSeeking();
            }
        } catch (RemoteException error) {
            // ignore
        }
    }

    public void addPlayStateChangeListener(PlayStateChangeListener listener) {
        if (disposed) return;
        playerInstance.addPlayStateChangeListener(listener);
    }

    public void addTimeChangeListener(TimeChangeListener listener) {
        if (disposed) return;
        playerInstance.addTimeChangeListener(listener);
    }

    public void addStateChangeListener(StateChangeListener listener) {
        if (disposed) return;
        playerInstance.addStateChangeListener(listener);
    }

    public void addMetadataListener(MetadataListener listener) {
        if (disposed) return;
        playerInstance.addMetadataListener(listener);
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        if (disposed) return;
        playerInstance.addAnalyticsListener(listener);
    }

    public void addOnFocusChangeListener(View.OnFocusChangeListener listener) {
        if (disposed) return;
        playerView.addOnFocusChangeListener(listener);
    }

    public PlayerInstance.PlayerState getState() {
        // A disposed player reports Idle instead of reading the nulled instance.
        if (disposed) return PlayerInstance.PlayerState.Idle;
        return playerInstance.getState();
    }

    public String getBroadcastTitle() {
        if (disposed) return null;
        return masterController.getBroadcastTitle();
    }

    public String getSiteName() {
        if (disposed) return null;
        return masterController.getSiteName();
    }

    /**
     * Seeking is disabled on the instance only; the view and service keep their setting during the
     * break.
     */
    public void beginLinearAdBreak() {
        if (disposed) return;
        if (playerInstance != null) {
            playerInstance.beginLinearAdBreak();
            playerInstance.disableSeeking();
        }
    }

    public void endLinearAdBreak() {
        if (disposed) return;
        if (playerInstance != null) {
            playerInstance.endLinearAdBreak();
            playerInstance.enableSeeking();
        }
    }

    /**
     * Skips the VMAP flow: the URL and override go straight to the instance, which starts playing
     * at once.
     */
    public void _playInternal(String url, String overrideUrl) {
        if (disposed) return;
        playerInstance.setSource(url, overrideUrl);
        playerInstance.play();
    }

    public void setState(PlayerInstance.PlayerState state) {
        if (disposed) return;
        playerInstance.setState(state);
    }

    public void setStartTimeMs(long timeMs) {
        if (disposed) return;
        playerInstance.setStartTimeMs(timeMs);
    }

    public void addFullscreenListener(FullscreenListener listener) {
        if (disposed) return;
        playerView.addFullscreenListener(listener);
    }

    public MediaType getMediaType() {
        if (disposed) return MediaType.Nothing;
        return playerInstance.getMediaType();
    }

    public void setPurchaseDetails(AppAuthLimits limits) {
        if (disposed) return;
        masterController.setPurchaseDetails(limits);
    }

    /**
     * Has no disposed check; it forwards to playerView, which onDestroy never nulls.
     */
    public void isBuffering(Boolean buffering) {
        playerView.isBuffering(buffering);
    }

    /**
     * Ad views are hosted directly in this layout.
     */
    public ViewGroup getAdContainer(){
        return this;
    }

    /**
     * Reported by getMediaType; Nothing is also returned after disposal.
     */
    public enum MediaType {
        Nothing,
        NetworkId,
        Content
    }

}
