/*
 * Forwards screen-on, screen-off and unlock broadcasts to one listener through a receiver
 * registered on the given context. Call requestScreenStateUpdate before stopScreenStateUpdate,
 * because unregistering a receiver that is not registered throws.
 */
package cn.selrilor.applib.utils;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 监听亮屏、灭屏和解锁
 */
public class ScreenObserver {

	private final Context context;
	private ScreenStateListener listener;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				// The listener is set before the receiver is registered, so it is not null when
				// broadcasts arrive.
				listener.onScreenOn();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				listener.onScreenOff();
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				listener.onUserPresent();
			}
		}
	};

	public ScreenObserver(Context context) {
		this.context = context;
	}

	/**
	 * A new call replaces the listener for the same receiver object.
	 */
	public void requestScreenStateUpdate(ScreenStateListener listener) {
		this.listener = listener;
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		context.registerReceiver(receiver, filter);
	}

	public void stopScreenStateUpdate() {
		context.unregisterReceiver(receiver);
	}

	public static boolean isScreenLocked(Context context) {
		// Reports whether the keyguard is currently locked, through the system KeyguardManager.
		return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
	}

	public interface ScreenStateListener {
		void onScreenOn();

		void onScreenOff();

		void onUserPresent();
	}
}
