/*
 * A process-wide singleton that keeps a foreground flag for the game. resume and stop call the
 * listener only when the flag actually flips, so repeated calls in the same direction stay silent.
 * A listener set later is not told the current state.
 */
package cn.selrilor.sdk.utils;

/**
 * 记录游戏是否在前台，切换时通知监听者
 */
public class RunningProcess {

	private static final RunningProcess instance = new RunningProcess();

	private boolean running;
	private IListener listener;

	public static RunningProcess getInstance() {
		return instance;
	}

	public void setListener(IListener listener) {
		this.listener = listener;
	}

	/** 游戏界面回到前台 */
	public void resume() {
		if (!running) {
			running = true;
			if (listener != null) {
				listener.runInCurrent();
			}
		}
	}

	/** 游戏界面停止 */
	public void stop() {
		if (running) {
			running = false;
			if (listener != null) {
				listener.runInBackground();
			}
		}
	}

	public boolean isRunning() {
		return running;
	}

	public interface IListener {
		void runInBackground();

		void runInCurrent();
	}
}
