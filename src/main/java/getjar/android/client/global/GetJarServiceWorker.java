package getjar.android.client.global;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import getjar.android.client.NotificationMsg;
import getjar.android.client.NotificationUIMsg;
import getjar.android.client.R;
import getjar.android.client.data.AppData;
import getjar.android.client.data.Event;
import getjar.android.client.data.LaunchEvent;
import getjar.android.client.event.PullMessagesEvent;
import getjar.android.client.transaction.LogToServerUnsync;
import getjar.android.client.transaction.PullMessages;
import getjar.android.client.transaction.PushEvent;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The background service: reports installs, launches, usage and metadata to the store, pulls the
 * store's messages into status-bar notifications and cleans the caches, every Constants.WAITTIME.
 */
public class GetJarServiceWorker extends ServiceEx {
	private static final int TICK_EVENT = 1;
	private Logger log = new Logger(this);
	private Timer mTimer = null;
	private int mNotificationId = 0;

	public static void ensureServiceIsRunning(Context context) {
		context.startService(new Intent(context, GetJarServiceWorker.class));
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == TICK_EVENT) {
				tick();
			}
		}
	};

	private BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String packageName = Utility.getPackageNameFromBroadcastIntent(intent);
			log.debug(intent.getAction() + ": " + packageName);
			try {
				if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
					AppData appData = Utility.getApplicationInfo(context, packageName, AppData.AppStatus.INSTALLED);
					Session.dbConnection.appDataUpsert(appData);
					Utility.logEventInstall(context, appData, Session.USER_AGENT);
					Utility.cleanCache(context, packageName);
				} else {
					AppData appData = Session.dbConnection.appDataLoad(packageName);
					if (appData != null) {
						appData.setStatus(AppData.AppStatus.UNINSTALLED);
						Session.dbConnection.appDataUpsert(appData);
					}
				}
				Utility.logToServer(context);
			} catch (Throwable t) {
				log.Log(t);
			}
		}
	};

	private EventListener<PullMessagesEvent> mMessagesListener = new EventListener<PullMessagesEvent>() {
		public boolean onEvent(PullMessagesEvent event) {
			if (event.getMessages() != null) {
				for (NotificationMsg msg : event.getMessages()) {
					notify(msg);
				}
			}
			return true;
		}

		private void notify(NotificationMsg msg) {
			Intent intent = new Intent(GetJarServiceWorker.this, NotificationUIMsg.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(NotificationUIMsg.INPUT_KEY_MSG, msg.getMessageBody());
			if (msg.getInstallUrl() != null) {
				intent.putExtra(NotificationUIMsg.INPUT_KEY_URL, msg.getInstallUrl());
				intent.putExtra(NotificationUIMsg.INPUT_KEY_IS_UPGRADE, msg.getIsUpgrade());
			}
			int id = ++mNotificationId;
			Notification notification = new Notification.Builder(GetJarServiceWorker.this)
					.setSmallIcon(R.drawable.statusicon)
					.setTicker(msg.getNotificationTickerText())
					.setContentTitle(msg.getNotificationContentTitle())
					.setContentText(msg.getNotificationContentText())
					.setContentIntent(PendingIntent.getActivity(GetJarServiceWorker.this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT))
					.setAutoCancel(true)
					.build();
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, notification);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		Session.setContext(this);
		GetJarWatchDog.getInstance().Init(this);
		try {
			Utility.initMetadataSystem(this, Session.USER_AGENT);
		} catch (Throwable t) {
			log.Log(t);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		registerReceiver(mPackageReceiver, filter);
		Session.getInstance().getEventManager().addEventListener(mMessagesListener);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (mTimer == null) {
			mTimer = new Timer("GetJarServiceWorker");
			mTimer.schedule(new TimerTask() {
				public void run() {
					mHandler.sendEmptyMessage(TICK_EVENT);
				}
			}, Constants.FIRSTTIME, Constants.WAITTIME);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mPackageReceiver);
		Session.getInstance().getEventManager().removeEventListener(mMessagesListener);
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	private void tick() {
		log.debug("tick");
		checkRunningApps();
		doPushWork();
		new PullMessages(this).execute();
		new LogToServerUnsync(this).execute();
		Utility.cleanCaches(this);
	}

	public void doPushWork() {
		new PushEvent(this).execute();
	}

	/**
	 * An installed app seen running that was not at the last check is opened; one kept as running
	 * that no longer runs becomes a launch event with its usage time.
	 */
	private void checkRunningApps() {
		try {
			Set<String> running = new HashSet<String>();
			List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) getSystemService(ACTIVITY_SERVICE))
					.getRunningAppProcesses();
			if (processes != null) {
				for (ActivityManager.RunningAppProcessInfo process : processes) {
					if (process.pkgList != null) {
						Collections.addAll(running, process.pkgList);
					}
				}
			}
			Map<String, Long> known = Session.dbConnectionRunningApps.loadAll();
			long now = System.currentTimeMillis();
			for (AppData appData : Session.dbConnection.appDataLoadAll()) {
				String packageName = appData.getPackageName();
				if (appData.getStatus() != AppData.AppStatus.INSTALLED || Utility.shouldFilterApp(appData)) {
					continue;
				}
				if (running.contains(packageName) && !known.containsKey(packageName)) {
					Session.dbConnection.appDataIncrementLaunchCount(packageName);
					Session.dbConnectionRunningApps.add(packageName, now);
					Utility.logEventOpen(this, appData, Session.USER_AGENT);
				} else if (!running.contains(packageName) && known.containsKey(packageName)) {
					LaunchEvent launch = new LaunchEvent();
					launch.setPackageName(packageName);
					launch.setEventType(Event.EventTypes.OPEN);
					launch.setUsageTime(now - known.get(packageName));
					Session.dbConnection.usageAddLaunchEvent(launch);
					Session.dbConnectionRunningApps.remove(packageName);
				}
			}
		} catch (Throwable t) {
			log.Log(t);
		}
	}
}
