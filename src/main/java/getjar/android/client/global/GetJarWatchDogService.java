/*
 * Keeps the app's service running through a partial wake lock and a periodic check. onCreate
 * points the GetJarWatchDog singleton at this service, refreshes its device information and
 * creates a non-counted wake lock. Each start acquires the lock and, if no timer exists yet,
 * schedules one that fires after 5 minutes and then every 10 minutes. Each tick posts LIVE_EVENT
 * to mHandler, which calls GetJarServiceWorker.ensureServiceIsRunning. onDestroy releases the lock
 * and cancels the timer, and START_STICKY asks the system to restart the service if it is killed.
 */
package getjar.android.client.global;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import java.util.Timer;
import java.util.TimerTask;

public class GetJarWatchDogService extends ServiceEx {
	private static final int LIVE_EVENT = 1;
	/**
	 * Static, so one timer is shared by all instances; null means nothing is scheduled, which
	 * onStartCommand checks and onDestroy restores.
	 */
	private static Timer keepServiceLiveTimer = null;
	private static TimerTask keepServiceLiveTask = null;
	private static long keepServiceLiveDelayMills = 5 * 60 * 1000l; //5 min
	private static long keepServiceLiveIntervalMills =  10 * 60 * 1000l; // 10min
	private GetJarWatchDog mWatchDog;
	PowerManager.WakeLock wl;
	private Logger log = new Logger(this);
    /**
     * Moves each timer tick from the Timer thread onto the looper of the thread that built the
     * service before the worker is called.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case LIVE_EVENT: {
				GetJarServiceWorker.ensureServiceIsRunning(getApplicationContext());
                break;
            }
            default:
                break;
            }//switch
        }//handleMessage
    };//mHandler

	public GetJarWatchDogService() {

	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		log.debug("on Create:" + getPackageName());
		mWatchDog = GetJarWatchDog.getInstance().setContext(this);
		mWatchDog.collectInformation(this);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);  
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,  "StoreClient"); 
        // Not reference counted, so the single release in onDestroy frees the lock however many
        // times onStartCommand acquired it.
        wl.setReferenceCounted(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		log.debug("on Destroy");
		wl.release(); 
		if (keepServiceLiveTimer != null) {
			keepServiceLiveTimer.cancel();
			keepServiceLiveTimer = null;
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Forwards to onStartCommand so both start paths run the same wake lock and timer setup.
		onStartCommand(intent, 0, startId);
	}

    private void isAlive()
    {
		log.debug("Is Alive");
        Message msg = new Message();
        msg.what = LIVE_EVENT;
        mHandler.sendMessage(msg);
    }//isAlive()

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		wl.acquire(); 
		// Repeated start requests only reacquire the lock; the timer is created once until
		// onDestroy clears it.
		if (keepServiceLiveTimer == null) {
			keepServiceLiveTask = new TimerTask() {
				public void run() {
					isAlive();
				}
			};
			keepServiceLiveTimer = new Timer("GetJarWatchDogService");
			keepServiceLiveTimer.schedule(keepServiceLiveTask, keepServiceLiveDelayMills, keepServiceLiveIntervalMills);
		}

		/** 
		 *  We want this service to continue running till it is explicitly stopped.
		 */
		return START_STICKY;
	}

}
