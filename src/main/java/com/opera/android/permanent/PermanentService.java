package com.opera.android.permanent;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.opera.android.R;
import com.opera.android.daemon.DrarinoDaemonService;
import com.opera.android.pushsdk.PushManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.SystemUtil;
import com.opera.base.ThreadUtils;

import unnamed.NotificationStyleHelper;

public class PermanentService extends Service {
    private static final String TAG = "PermanentService";

    public static void start(Context context, String mode) {
        try {
            Intent intent = new Intent(context, PermanentService.class);
            if(!TextUtils.isEmpty(mode)) {
                intent.putExtra("mode",mode);
            }
            SystemUtil.startServiceCompat(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            startForeground(1, new Notification());
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            startForeground(1, createEmptyNotification(this));
            try {
                SystemUtil.startServiceCompat(this, new Intent(this, InnerService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(SettingsManager.getInstance().isDaemonEnabled()){
            long delayDaemonTime = 600000L;
            String mode = "permanent";
            if(intent != null) {
                String modeLabel = intent.getStringExtra("mode");
                if(modeLabel != null) {
                    delayDaemonTime = 0;
                    mode = modeLabel;
                }
            }

            final String finalMode = mode;
            ThreadUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startDeamonService(finalMode);
                    PushManager.getInstance().syncPush();
                }
            }, delayDaemonTime);
        }

        SystemUtil.makeForeground(this);

        return super.onStartCommand(intent, flags, startId);
    }

    private void startDeamonService(String mode) {
        Intent intentDeamon = new Intent(SystemUtil.getApplicationContext(), DrarinoDaemonService.class);
        intentDeamon.putExtra("mode", mode);
        try {
            SystemUtil.startServiceCompat(this, intentDeamon);
        } catch (Exception e) {
            e.printStackTrace();
        }

        PendingIntent pending = PendingIntent.getService(SystemUtil.getApplicationContext(), 0, intentDeamon,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis()
                + 0x1b7740, 0x1b7740L, pending);
    }

    private static Notification createEmptyNotification(Context context){
        NotificationCompat.Builder n = NotificationStyleHelper.createBuilder(context);
        n.setSmallIcon(com.opera.android.R.drawable.empty_notification_icon);
        n.setContentTitle("");
        n.setContentText("");
        return n.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static class InnerService extends Service {
        @Override
        public int onStartCommand(Intent i, int f, int s) {
            startForeground(1, createEmptyNotification(this));
            stopForeground(true);
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
