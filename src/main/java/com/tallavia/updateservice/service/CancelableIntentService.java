package com.tallavia.updateservice.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Variant of IntentService whose pending requests can be cancelled
 * through its handler and whose intents are not redelivered.
 */
public abstract class CancelableIntentService extends Service {

	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 *
	 * @param name Used to name the worker thread.
	 */
	public CancelableIntentService(String name) {
		super();
		mName = name;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// One worker thread per service instance, so intents are handled one at a time in arrival
		// order.
		HandlerThread thread = new HandlerThread("IntentService[" + mName + "]");
		thread.start();

		mLooper = thread.getLooper();
		mHandler = new ServiceHandler(mLooper);
	}

	@Override
	public void onDestroy() {
		// Quitting the looper drops any intents still queued.
		mLooper.quit();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Message msg = mHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		mHandler.sendMessage(msg);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// The service is not restarted and intents are not redelivered after the process is
		// killed.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * 
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	public abstract void onHandleIntent(Intent intent);

	public volatile Looper mLooper;
	/**
	 * Public so that subclasses can remove queued messages and cancel pending requests.
	 */
	public volatile ServiceHandler mHandler;
	public String mName;

	public final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			onHandleIntent((Intent)msg.obj);
			// Stops the service only if no newer start request has arrived since this one.
			stopSelf(msg.arg1);
		}
	}
}
