/*
 * Local service with two commands. Every start command first cancels any pending poll. "query"
 * then sets the interval and session and schedules the poll, which runs on the main handler, makes
 * the network call on a single worker thread, posts positive counts to the bound listener and
 * schedules itself again. "exit" sends the exit notice on the worker thread and then stops the
 * service, whether or not the notice succeeded.
 */
package cn.selrilor.applib.biz.ser;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import cn.selrilor.applib.constants.HUCNConfig;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.utils.L;
import cn.selrilor.sdk.SDKService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 游戏中的后台服务。module "query"：每 interval 毫秒查询一次新消息数，交给绑定的 HUCNMonitor；
 * module "exit"：以 cc 中的会话号通知服务器退出游戏，然后结束
 */
public class HUCNService extends Service {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final LibService libService = new LibService();
	private HUCNMonitor.IConnectListener listener;
	private int interval;

	private final Runnable query = new Runnable() {
		@Override
		public void run() {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						final int count = libService.getMessageCount();
						if (count > 0) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (listener != null) {
										listener.accept(count);
									}
								}
							});
						}
					} catch (Exception e) {
						L.i(">>>query message " + e);
					}
				}
			});
			// The next poll is scheduled before the query has run and regardless of its result, so
			// polling keeps its pace even when queries fail; the single worker thread runs queries
			// one at a time.
			handler.postDelayed(this, interval);
		}
	};

	public class LocalBinder extends Binder {
		public HUCNService getService() {
			return HUCNService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	public void setListener(HUCNMonitor.IConnectListener listener) {
		this.listener = listener;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String module = intent == null ? null : intent.getStringExtra("module");
		handler.removeCallbacks(query);
		if ("query".equals(module)) {
			// Without an interval extra this is HEARTRATE seconds in milliseconds, 60000 while
			// HEARTRATE is 60.
			interval = intent.getIntExtra("interval", HUCNConfig.HEARTRATE * 1000);
			libService.setSessionId(intent.getStringExtra("sessionId"));
			handler.postDelayed(query, interval);
		} else if ("exit".equals(module)) {
			final String sessionId = intent.getStringExtra("cc");
			executor.execute(new Runnable() {
				@Override
				public void run() {
					SDKService service = new SDKService();
					service.setSessionId(sessionId);
					try {
						service.notifyGameExit();
					} catch (Exception e) {
						L.i(">>>exit " + e);
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							stopSelf();
						}
					});
				}
			});
		}
		return START_NOT_STICKY;
	}

	/** 停止查询消息 */
	public void stopQuery() {
		handler.removeCallbacks(query);
		// Clearing the listener also drops any count already posted to the main thread but not yet
		// delivered.
		listener = null;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(query);
		executor.shutdown();
		super.onDestroy();
	}
}
