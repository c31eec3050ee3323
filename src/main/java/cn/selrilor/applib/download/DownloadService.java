/*
 * Runs downloads requested by start intents, at most one per url, and reports on them by
 * broadcast. A start records the target path in AppDatabase and hands the download to HttpManager,
 * keeping its Future under the url; a cancel interrupts that Future. The callbacks broadcast
 * progress, success and failure, record the finished size in DownLoadDatabase for hasDownload, and
 * stop the service when the last task ends.
 */
package cn.selrilor.applib.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.db.AppDatabase;
import cn.selrilor.applib.db.DownLoadDatabase;
import cn.selrilor.applib.https.HttpManager;
import cn.selrilor.applib.utils.FileHelper;

import java.io.File;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * 后台下载：op 0 开始，-5 取消。进度以广播 cn.selrilor.library.DownloadReceiver 发出：
 * op 1 下载中、-3 完成、-1 失败，total、current 为字节数，url 为下载地址
 */
public class DownloadService extends Service {

	public static final String ACTION = "cn.selrilor.library.DownloadReceiver";

	private final Map<String, Future<?>> tasks = new HashMap<String, Future<?>>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String url = intent.getStringExtra("url");
		if (intent.getIntExtra("op", 0) == -5) {
			Future<?> task = tasks.remove(url);
			if (task != null) {
				task.cancel(true);
			}
		} else if (!tasks.containsKey(url)) {
			String path = FileHelper.getInstance(this).getSaveDirectory() + "/" + FileHelper.getFileNameFromUrl(url);
			new AppDatabase(this).save(url, intent.getStringExtra("name"), intent.getStringExtra("icon"), path);
			tasks.put(url, HttpManager.getInstance().download(url, null, path, false, new AjaxCallBack<File>() {
				private long percent = -1;

				@Override
				public void onLoading(long total, long current) {
					// Progress is broadcast only when the whole percent changes; with a total of
					// 200000, the first 8192 bytes give 4 and the next 8192 give 8. With an
					// unknown total every value is -1, so only the first progress call is
					// broadcast.
					long p = total > 0 ? current * 100 / total : -1;
					if (p != percent) {
						percent = p;
						send(1, url, total, current);
					}
				}

				@Override
				public void onSuccess(Object t) {
					long size = ((File) t).length();
					DownLoadDatabase.getInstance(DownloadService.this).save(url, size);
					send(-3, url, size, size);
				}

				@Override
				public void onFailure(Throwable t) {
					// A cancel ends the download with an InterruptedIOException, which is not
					// reported as a failure.
					if (!(t instanceof InterruptedIOException)) {
						send(-1, url, 0, 0);
					}
				}

				@Override
				public void onFinish(Object t) {
					tasks.remove(url);
					if (tasks.isEmpty()) {
						stopSelf();
					}
				}
			}));
		}
		return START_NOT_STICKY;
	}

	private void send(int op, String url, long total, long current) {
		Intent intent = new Intent(ACTION);
		// Limiting the broadcast to this package keeps it inside the app.
		intent.setPackage(getPackageName());
		intent.putExtra("op", op);
		intent.putExtra("total", total);
		intent.putExtra("current", current);
		intent.putExtra("url", url);
		sendBroadcast(intent);
	}

	/**
	 * [总大小, 已下载大小, 百分比]；总大小未知时百分比为 unknown
	 */
	public static String[] getFileSizeAndCompleteString(long current, long total, int unknown) {
		long percent = total > 0 ? current * 100 / total : unknown;
		return new String[] { FileHelper.formatSize(total), FileHelper.formatSize(current), String.valueOf(percent) };
	}

	/** url 已完整下载到 path */
	public static boolean hasDownload(Context context, String url, String path) {
		long total = DownLoadDatabase.getInstance(context).getTotal(url);
		return total > 0 && FileHelper.isExists(new File(path), total);
	}
}
