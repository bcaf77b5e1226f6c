/*
 * An Android service that keeps one MQTTConnection and turns each arriving push into a
 * notification. onCreate stores the ANDROID_ID in a static field, registers the high-importance
 * "push" channel, then schedules the first ConnectServer on a daemon Timer. The connection answers
 * through ConnectState and PublishArrived, and each false state schedules one more attempt 3 s
 * later. onDestroy cancels the timer before disconnecting.
 */
package com.beldevo.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

// Owns the push connection and shows each alarm push as a notification.
public class PushMessageService extends Service implements MqttInterface {
    public static String        m_strSingleID     = null;

    private static final String CHANNEL_ID        = "push";
    private static final int    RECONNECT_DELAY   = 3000;

    private MQTTConnection      m_MqttConnection  = null;
    private Timer               m_Timer           = new Timer(true);
    private int                 m_iNotifyID       = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        m_strSingleID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Alarm", NotificationManager.IMPORTANCE_HIGH));
        m_MqttConnection = new MQTTConnection(this);
        Connect(0);
    }

    private void Connect(int iDelay) {
        // Timer runs its tasks one at a time on a single thread, so ConnectServer calls scheduled
        // by several reports never overlap.
        m_Timer.schedule(new TimerTask() {
            @Override
            public void run() {
                m_MqttConnection.ConnectServer();
            }
        }, iDelay);
    }

    @Override
    public void ConnectState(boolean bConnected) {
        if (!bConnected) {
            Connect(RECONNECT_DELAY);
        }
    }

    @Override
    public void PublishArrived(PUSH_RECEIVE_MESSAGE_INFO iMessageInfo) {
        // advertMsg is zero-padded to 256 bytes, and trim drops those trailing NUL characters
        // because they sort below a space.
        Notification iNotification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(iMessageInfo.m_strServerName)
                .setContentText(new String(iMessageInfo.advertMsg, StandardCharsets.UTF_8).trim())
                .setAutoCancel(true).build();
        // Pre-incremented, so IDs start at 1 and each push adds a new notification instead of
        // replacing the previous one.
        getSystemService(NotificationManager.class).notify(++m_iNotifyID, iNotification);
    }

    @Override
    public void onDestroy() {
        // Cancelling first keeps a pending reconnect from running after the disconnect.
        m_Timer.cancel();
        m_MqttConnection.DisConnectServer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, and returning null refuses binding.
        return null;
    }
}
