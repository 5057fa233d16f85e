/*
 * Runs playback control as a bound Android service that shows a media notification for a player
 * chosen by instance ID. onCreate builds the PlayerNotificationManager, and the binder returned
 * from onBind sends setPlayer and dispose calls to it. The binder methods therefore depend on
 * onCreate having run first, which the service lifecycle ensures before onBind. When the
 * notification is posted, the service moves to the foreground under it; when the notification is
 * cancelled, the service stops itself.
 */
package com.brivaza.bfsdk.adapters;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;

import com.brivaza.bfsdk.R;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

// Services continue after you've closed the app
public class PlayerService extends Service {
    private PlayerNotificationManager playerNotificationManager;
    public PlayerInstance player;

    // Handle requests from App/Controls here
    private final IPlayerInterface.Stub mBinder = new IPlayerInterface.Stub() {

        // A negative instance ID detaches any player from the notification. Otherwise the player
        // is looked up through PlayerInstance.getInstance, and its underlying player becomes the
        // one the notification reflects and controls.
        @Override
        public void setPlayer(int instanceID) throws RemoteException {
            Log.info("PlayerService, setPlayer");
            if (instanceID < 0) {
                playerNotificationManager.setPlayer(null);
            }
            else {
                player = PlayerInstance.getInstance(instanceID);
                playerNotificationManager.setPlayer(player._getPlayer());
            }
        }

        @Override
        public void disableSeeking() throws RemoteException {

        }

        @Override
        public void enableSeeking() throws RemoteException {

        }

        // Calls onDestroy directly, which detaches the player and invalidates the notification
        // manager.
        @Override
        public void dispose() throws RemoteException {
            Log.info("PlayerService, dispose");
            onDestroy();
        }
    };

    @Override
    public void onCreate() {
        Log.info("PlayerService, onCreate");
        super.onCreate();

        // The notification channel is created under the app name, and notification ID 1 is the ID
        // that onNotificationPosted later passes to startForeground.
        playerNotificationManager = PlayerNotificationManager.createWithNotificationChannel(
                this, "Channel ID" ,R.string.app_name, 1,
                new PlayerNotificationManager.MediaDescriptionAdapter() {
                    @Override
                    public String getCurrentContentTitle(Player player) {
                        return null;
                    }

                    @Override
                    public PendingIntent createCurrentContentIntent(Player player) {
                        return null;
                    }

                    @Override
                    public String getCurrentContentText(Player player) {
                        return null;
                    }

                    @Override
                    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                        return null;
                    }
                },
                new PlayerNotificationManager.NotificationListener() {
            @Override
            public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                Log.debug("onNotificationPosted");
                // Promoting the service to the foreground with the playback notification lets it
                // keep running while the app is in the background.
                startForeground(notificationId, notification);
            }

            @Override
            public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                Log.debug("onNotificationCancelled");
                // A cancelled notification, including one the user dismissed, ends the service.
                stopSelf();
            }

        });

    }

    @Override
    public void onDestroy() {
        Log.info("PlayerService, onDestroy");
        // Detaching the player before invalidate leaves the manager with no player to build a
        // notification from.
        playerNotificationManager.setPlayer(null);
        playerNotificationManager.invalidate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.info("PlayerService, onBind");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.debug("PlayerService, onUnbind");

        // Returning false means onRebind is not called when clients bind again later.
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.debug("PlayerService, onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }


}
