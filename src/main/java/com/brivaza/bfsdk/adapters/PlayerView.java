/*
 * Builds and drives the on-screen video area for a BFPlayer. It inflates a phone or TV layout into
 * the player and wires up a video surface, subtitles, a poster image, a buffering spinner, a timed
 * message overlay and two alternative control bars. controlType selects which bar is used, and
 * tapping the view toggles that bar while controls are enabled. setPlayer connects a
 * PlayerInstance's underlying player to the surface, subtitles and native controls, while the
 * BlueFrame bar is bound to the BFPlayer itself in the constructor. Poster images load on a
 * background task, and a one-shot Timer hides timed messages.
 */
package com.brivaza.bfsdk.adapters;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivaza.bfsdk.R;
import com.brivaza.bfsdk.adapters.controls.GenericControlBar;
import com.brivaza.bfsdk.player.BFPlayer;
import com.brivaza.bfsdk.player.ControlType;
import com.brivaza.bfsdk.player.FullscreenListener;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.SubtitleView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class PlayerView {
    private View view;
    private GenericControlBar blueframeControls;
    private PlayerControlView nativeControls;
    private ControlType controlType;
    private SubtitleView subtitleView;
    private SurfaceView surfaceView;
    private ImageView posterImage;

    private FrameLayout messageOverlay;
    private TextView messageOverlayText;
    /**
     * Timer of the most recent timed message, kept so that a new display call can cancel a pending
     * hide.
     */
    private Timer messageTimer;

    private ProgressBar buffering;

    /**
     * When false, taps do not toggle either control bar.
     */
    private boolean controlsEnabled;

    public PlayerView(BFPlayer bfPlayer) {
        Context context = bfPlayer.getContext();
        controlType = ControlType.BlueFrame;
        controlsEnabled = true;
        int layoutId = R.layout.bf_video_view;
        // TV devices get their own layout. Both layouts must provide every view ID looked up
        // below, because the findViewById results are used without null checks.
        boolean isTVDevice = ((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

        if (isTVDevice) {
            layoutId = R.layout.bf_tv_video_view;
        }


        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(layoutId, null);

        // The inflated layout is added to the BFPlayer, which serves as its container.
        bfPlayer.addView(view);

        AspectRatioFrameLayout contentFrame = view.findViewById(R.id.aspectRatioLayout);
        // Sets the content frame to a 16:9 ratio.
        contentFrame.setAspectRatio(16.0f/9.0f);

        surfaceView = view.findViewById(R.id.surfaceView);
        posterImage = view.findViewById(R.id.posterImage);
        subtitleView = view.findViewById(R.id.subtitleView);
        nativeControls = view.findViewById(R.id.nativeControls);
        blueframeControls = view.findViewById(R.id.blueframeControls);
        messageOverlay = view.findViewById(R.id.messageOverlay);
        messageOverlayText = view.findViewById(R.id.messageOverlayText);
        buffering = view.findViewById(R.id.buffering);

        // Both bars start hidden. BlueFrame is the default control type, but its bar only appears
        // after a tap or a showControls call.
        nativeControls.hide();

        blueframeControls.setPlayer(bfPlayer);
        blueframeControls.hide();

        /* keep the message overlay hidden until a message is displayed */
        messageOverlay.setVisibility(View.INVISIBLE);

        /* Show/hide control bar when user taps playerView */
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With ControlType.None or with controls disabled, a tap does nothing; otherwise
                // only the bar matching controlType is toggled.
                if (controlType != ControlType.None) {
                    if (controlsEnabled) {
                        if (controlType == ControlType.Native) {
                            if (nativeControls.isVisible())
                                nativeControls.hide();
                            else
                                nativeControls.show();
                        }
                        else {
                            if (blueframeControls.isVisible())
                                blueframeControls.hide();
                            else
                                blueframeControls.show();
                        }
                    }
                }
            }
        });
    }

    public ImageView getPoster() {
        return posterImage;
    }

    /**
     * Loads asynchronously, so the image appears only when the download finishes; a failed
     * download sets a null bitmap.
     */
    public void setPoster(String url) {
        new DownloadImageTask(posterImage)
                .execute(url);
    }

    public void showPoster() {
        posterImage.setVisibility(View.VISIBLE);
    }

    public void hidePoster() {
        posterImage.setVisibility(View.INVISIBLE);
    }

    /**
     * duration is in seconds. Zero or a negative value keeps the message up until the next display
     * call, and a null or empty message only hides the overlay.
     */
    public void display(String message, int duration, boolean haltVideoPlayback) {
        /* if player.messageTimer is running, stop! */
        if (messageTimer != null) {
            // Stopping the earlier timer keeps it from hiding the new message early.
            messageTimer.stopTimer();
        }

        if (message == null || message.length() == 0) {
            messageOverlay.setVisibility(View.INVISIBLE);
            return;
        }

        messageOverlayText.setText(message);

        messageOverlay.setVisibility(View.VISIBLE);

        if (duration > 0) {
            // start the message timer ...
            messageTimer = new Timer(duration * 1000, Timer.SINGLE_TICK, new Timer.TimerCallback() {
                @Override
                public void onTick() {
                    // The visibility change is posted to the main looper, where view updates must
                    // run.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            messageOverlay.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            });
        }
    }


    public void setPlayer(int instanceID) {
        // A negative ID only detaches the native controls; the surface and subtitle outputs of a
        // player set earlier are not changed here.
        if (instanceID < 0) {
            nativeControls.setPlayer(null);
        }
        else
        {
            PlayerInstance playerInstance = PlayerInstance.getInstance(instanceID);

            nativeControls.setPlayer(playerInstance._getPlayer());
            // Sends the player's video frames to this view's surface and its text cues to the
            // subtitle view.
            playerInstance._getPlayer().setVideoSurfaceView(surfaceView);
            playerInstance._getPlayer().addTextOutput(subtitleView);
        }
    }

    /**
     * Hides any bar that does not match the new type but does not show the matching one;
     * ControlType.None hides both bars.
     */
    public void setControlType(ControlType newControlType) {
        controlType = newControlType;
        if (controlType != ControlType.Native) {
            nativeControls.hide();
        }
        if (controlType != ControlType.BlueFrame) {
            blueframeControls.hide();
        }
    }

    /**
     * Only allows tap toggling again; bars hidden by disableControls stay hidden until a tap or a
     * showControls call.
     */
    public void enableControls() {
        controlsEnabled = true;
    }

    public void enableSeeking() {
        blueframeControls.enableSeeking();
    }

    public void disableSeeking() {
        blueframeControls.disableSeeking();
    }

    /**
     * Hides both bars regardless of controlType, since either one may be on screen.
     */
    public void disableControls() {
        controlsEnabled = false;
        nativeControls.hide();
        blueframeControls.hide();

    }

    /**
     * autoHide is passed only to the BlueFrame bar, and ControlType.None shows nothing.
     * controlsEnabled is not checked here.
     */
    public void showControls(boolean autoHide) {
        if (controlType ==ControlType.Native) {
            nativeControls.show();
        }
        if (controlType ==ControlType.BlueFrame) {
            blueframeControls.show(autoHide);
        }

    }

    public void hideControls() {
        if (controlType ==ControlType.Native) {
            nativeControls.hide();
        }
        if (controlType ==ControlType.BlueFrame) {
            blueframeControls.hide();
        }
    }

    /**
     * Fullscreen events come only from the BlueFrame bar.
     */
    public void addFullscreenListener(FullscreenListener listener) {
        blueframeControls.addFullscreenListener(listener);
    }

    public void addOnFocusChangeListener(View.OnFocusChangeListener listener) {
        view.setOnFocusChangeListener(listener);
    }

    /**
     * Holds the ImageView through a WeakReference so that a pending download does not keep the
     * view alive.
     */
    private static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        WeakReference<ImageView> bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = new WeakReference<ImageView>(bmImage);
        }

        /**
         * Only the first URL is read. Any failure, such as a malformed URL, a network error or
         * data that cannot be decoded, is logged and yields null.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try (InputStream in = new URL(urldisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.error(e.getMessage());
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            // The view may have been released while the image was loading
            ImageView imageView = bmImage.get();
            if (imageView != null) {
                imageView.setImageBitmap(result);
            }
        }
    }

    /**
     * status is unboxed, so passing null throws a NullPointerException.
     */
    public void isBuffering(Boolean status) {
        buffering.animate();
        if (status)
            buffering.setVisibility(View.VISIBLE);
        else
            buffering.setVisibility(View.INVISIBLE);
    }
}
