/*
 * Keeps one binding to HUCNService for the whole app and passes its message counts on to keyed
 * listeners. The monitor hands the service only the single dispatcher, which calls every listener
 * in the order first added. stayConnected binds once and afterwards just reattaches the
 * dispatcher, stopConnected halts polling, and unbindService drops the binding.
 */
package cn.selrilor.applib.biz.ser;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 与 HUCNService 的连接：把新消息数交给每个监听者（主线程）
 */
public class HUCNMonitor {

	private static HUCNMonitor instance;

	private final Map<String, IConnectListener> listeners = new LinkedHashMap<String, IConnectListener>();
	private Context context;
	private HUCNService service;
	private boolean bound;

	private final IConnectListener dispatcher = new IConnectListener() {
		@Override
		public void accept(int count) {
			for (IConnectListener l : listeners.values()) {
				l.accept(count);
			}
		}
	};

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if (binder instanceof HUCNService.LocalBinder) {
				service = ((HUCNService.LocalBinder) binder).getService();
				service.setListener(dispatcher);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public static synchronized HUCNMonitor getInstance() {
		if (instance == null) {
			instance = new HUCNMonitor();
		}
		return instance;
	}

	public void addConnectedListener(String key, IConnectListener listener) {
		// A second listener under the same key replaces the first and keeps the first one's place
		// in the order.
		listeners.put(key, listener);
	}

	public void stayConnected(Activity activity) {
		if (!bound) {
			// Binding with the application context keeps the binding from being tied to this
			// activity; if bindService returns false, bound stays false and the next call tries
			// again.
			context = activity.getApplicationContext();
			bound = context.bindService(new Intent(context, HUCNService.class), connection, Context.BIND_AUTO_CREATE);
		} else if (service != null) {
			// Needed because stopQuery clears the service's listener.
			service.setListener(dispatcher);
		}
	}

	/** 停止查询消息 */
	public void stopConnected() {
		if (service != null) {
			service.stopQuery();
		}
	}

	public void unbindService() {
		if (bound) {
			context.unbindService(connection);
			bound = false;
			service = null;
		}
	}

	public interface IConnectListener {
		void accept(int count);
	}
}
