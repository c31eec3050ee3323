/*
 * Shows a network image in an ImageView through a file cache. The default picture goes in first; a
 * file already in the cache directory is decoded at once, and otherwise the file is downloaded
 * through HttpManager and shown when the download succeeds, while a failed download leaves the
 * default in place.
 */
package cn.selrilor.applib.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.https.HttpManager;
import cn.selrilor.applib.utils.FileHelper;
import cn.selrilor.applib.utils.FileNameGenerator;

import java.io.File;

/**
 * 网络图片：先显示默认图，缓存到保存目录后显示
 */
public class ImageLoader {

	private static ImageLoader instance;

	private String savePath;

	public static void Init(Context context) {
		if (instance == null) {
			instance = new ImageLoader();
		}
	}

	public static ImageLoader getInstance(Context context) {
		Init(context);
		return instance;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public void display(Context context, final ImageView view, final String url, int defaultRes) {
		view.setImageResource(defaultRes);
		// The tag records which url the view wants now; a download that finishes after the view
		// was given another url leaves the view alone.
		view.setTag(url);
		if (TextUtils.isEmpty(url)) {
			return;
		}
		String dir = savePath != null ? savePath : FileHelper.getInstance(context).getSaveDirectory();
		final File file = new File(dir, new FileNameGenerator().generate(url));
		if (file.isFile()) {
			show(view, file);
			return;
		}
		HttpManager.getInstance().download(url, null, file.getPath(), false, new AjaxCallBack<File>() {
			@Override
			public void onSuccess(Object t) {
				if (url.equals(view.getTag())) {
					show(view, file);
				}
			}
		});
	}

	private void show(ImageView view, File file) {
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		// A file that does not decode keeps the default picture.
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		}
	}
}
