/*
 * Foreground service that waits for a network and then starts pending web calendar updates.
 * onStartCommand stores the intent action and posts a low-importance, soundless notification whose
 * tap and cancel action send a "ConnMonitorSrvc:stop" broadcast aimed at NotyficationReceiver. It
 * then sends an empty message to a handler on its own HandlerThread. On "ConnMonitorSrvc:start"
 * the handler registers a default-network callback; when a network becomes available the callback
 * starts SrvcWebCal with "GDC" and/or "GDG" according to ReminderScheduler's pending flags,
 * unregisters itself and stops the service. shutdown, reached from the stop action or from
 * onDestroy, tears down the foreground notification, the channel, the wake lock, the callback and
 * the looper.
 */
package gmin.app.reservations.hr2g.free;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.backup.BubbleUtil;
import app.backup.ReminderScheduler;
import gmin.app.reservations.hr2g.free.webcal.SrvcWebCal;
import battery.BatteryOptimiser;

public class ConnMonitorSrvc extends Service
{
	private Looper looper;
	private ConnMonitorHandler handler;
    private final String tag = "XXX_ConnMonSrvc";
    private final int notificationId = 1;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate()
	{
        // handleMessage runs on this thread's looper, off the main thread, and shutdown quits that
        // looper to end the thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                5);
        thread.start();

        looper = thread.getLooper();
        handler = new ConnMonitorHandler(looper);

    }

    @Override
    public void onDestroy() { shutdown(); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		// Intents without an action are ignored entirely. START_NOT_STICKY keeps the system from
		// restarting the service after killing it when no start is pending.
		if(intent != null && intent.getAction() != null)
        {
			action = intent.getAction();
            // The notification and startForeground run for every action, the stop action included,
            // before the handler reads that action.
            showNotification(getApplicationContext());
            // The message carries no data: the handler reads the shared action field when it runs,
            // so a newer start that lands first decides what both queued messages do, and arg1
            // stays 0.
            Message msg = handler.obtainMessage();
            handler.sendMessage(msg);
        }
        return START_NOT_STICKY; 
    }

    private boolean stopped = false;

	/**
	 * Set on registration and cleared only by shutdown. The null check in handleMessage keeps
	 * repeated start intents from registering a second callback.
	 */
	ConnectivityManager.NetworkCallback networkCallback = null;

	private final class ConnMonitorHandler extends Handler
	{
        public ConnMonitorHandler(Looper looper)
		{ super(looper); }

        @Override
        public void handleMessage(Message msg)
		{
            int startId = msg.arg1;
			
			if(action.equals("ConnMonitorSrvc:start"))
			{
				if(null == networkCallback)
				{
					networkCallback = new ConnectivityManager.NetworkCallback()
					{

						@Override
						public void onAvailable(Network network)
						{
							super.onAvailable(network);
							// The two checks are independent, so one available network can start
							// both updates.
							if (ReminderScheduler.hasPendingCoDataUpdate(getApplicationContext()))
								SrvcWebCal.start2(getApplicationContext(), "GDC");

							if (ReminderScheduler.hasPendingGridDataUpdate(getApplicationContext()))
								SrvcWebCal.start2(getApplicationContext(), "GDG");

							((ConnectivityManager)getApplicationContext()
							.getSystemService(CONNECTIVITY_SERVICE))
							.unregisterNetworkCallback(networkCallback);

							// stopSelf leads to onDestroy and shutdown, which tries to unregister
							// the same callback again inside a try block.
							stopSelf();
						}


						@Override
						public void onLost(Network network)
						{
							super.onLost(network);
						}

						@Override
						public void onUnavailable()
						{
							super.onUnavailable();
						}
					};
					((ConnectivityManager)getApplicationContext()
					.getSystemService(CONNECTIVITY_SERVICE))
					.registerDefaultNetworkCallback(networkCallback);
				}
			}
			else if(action.equals("ConnMonitorSrvc:stop"))
				shutdown();
        }
    }

	private void shutdown()
	{
		// Channel deletion and unregistering sit in try blocks, so a failure there does not skip
		// the wake lock release, the looper quit or stopSelf.
		stopForeground(true);
		stopped = true;
		
		try
		{
			NotificationManagerCompat
				.from(getApplicationContext())
				.deleteNotificationChannel(getString(R.string.text_NC_ID_BgProcessing));
		}
		catch (Exception ex)
		{}
		releaseWakeLock(getApplicationContext());

		if(null != networkCallback)
		{
			try
			{
				((ConnectivityManager)getApplicationContext()
				.getSystemService(CONNECTIVITY_SERVICE))
				.unregisterNetworkCallback(networkCallback);
			}
			catch (Exception ex)
			{}
			// Clearing the reference lets a later start register a fresh callback, and a repeated
			// shutdown skips unregistering.
			networkCallback = null;
		}
		
		// Quitting ends the HandlerThread, and messages posted after this are not handled.
		if(null != looper)
			looper.quit();
		stopSelf();
	}

	private PowerManager.WakeLock wakeLock = null;

	/**
	 * Releases through BatteryOptimiser only while the lock is still held; a lock that is no
	 * longer held keeps its reference.
	 */
	public void releaseWakeLock(Context context)
	{
		if(null != wakeLock)
		{
			if(wakeLock.isHeld())
			{
				BatteryOptimiser bo = new BatteryOptimiser();
				bo.release(context, wakeLock);
				wakeLock = null;

			}
		}
	}

    private void showNotification(Context context)
	{
        String notificationChannelId = context.getString(R.string.text_NC_ID_WebCalendarUpdate_stbar);
		int SDK_INT = Build.VERSION.SDK_INT;
		// Notification channels exist from API 26. This one has low importance, no badge and no
		// sound, and bubbles are turned off from API 29.
		if(SDK_INT >= Build.VERSION_CODES.O)
		{
			int importance = NotificationManagerCompat.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, context.getString(R.string.text_NCname_WebCalendarUpdate_stbar), importance);
			notificationChannel.setShowBadge(false);
			if (SDK_INT >= Build.VERSION_CODES.Q)
				BubbleUtil.setBubblesAllowed(notificationChannel, false);
			notificationChannel.setSound(null, new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_NOTIFICATION)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build());

			NotificationManagerCompat
				.from(context)
				.createNotificationChannel(notificationChannel);
		}

		Intent intent = new Intent(context, NotyficationReceiver.class);
		intent.setAction("ConnMonitorSrvc:stop");
		// Request code 1 with FLAG_CANCEL_CURRENT replaces an earlier matching stop intent, and
		// FLAG_IMMUTABLE meets the mutability flag that newer Android versions require.
		PendingIntent pendingIntentStop = PendingIntent.getBroadcast(context
			.getApplicationContext(), 
			1, 
			intent, 
			PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// setSound(null) and PRIORITY_MIN keep the notification quiet on versions without
		// channels.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId)
			.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_ico))
			.setSmallIcon(R.drawable.stbar_webcalerr_blink)
			.addAction(new NotificationCompat.Action(R.drawable.ic_delete, getString(R.string.text_cancel), pendingIntentStop))
			.setContentTitle(context.getString(R.string.text_WebCalNotUpToDate))
			.setPriority(NotificationCompat.PRIORITY_MIN)
			.setContentIntent(pendingIntentStop)
			.setSound(null, AudioManager.STREAM_NOTIFICATION);
		
		if (SDK_INT >= Build.VERSION_CODES.O)
		{
			builder.setChannelId(notificationChannelId);
		}

		Notification notification = builder.build();
		
        NotificationManagerCompat.from(context)
			.notify(notificationId, notification);
				
        // A failure to enter the foreground is only printed, and the notification posted above
        // stays.
        try { startForeground(notificationId, notification); } catch(Exception e){e.printStackTrace();}
    }

	private String action = null;
}
