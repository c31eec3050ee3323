/*
 * Shows a full-screen logo dialog using a start-logo image cached on disk, decoded once when the
 * object is built. show() opens the dialog only when the bitmap is usable, and records in hasLogo
 * whether it did. dismiss() closes the dialog and recycles the bitmap, so after a dismiss a later
 * show() finds it recycled and shows nothing. Any message sent to the handler triggers dismiss().
 */
package cn.selrilor.sdk.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.selrilor.applib.utils.FileHelper;
import cn.selrilor.applib.utils.FileNameGenerator;
import cn.selrilor.applib.utils.L;
import cn.selrilor.applib.utils.RP;

import java.io.File;

@SuppressLint("HandlerLeak")
public class LogoLayout {
	private ImageView logoView;
	private Bitmap logoBitmap;
	private RelativeLayout layout;
	private CustomDialog dialog;
	private Activity activity;
	private boolean hasLogo;
	public LogoLayout(Context context) {
		init(context);
	}

	private void init(final Context context) {
		// The context must be an Activity: the inflater and the dialog both come from it.
		activity = (Activity) context;
		layout = (RelativeLayout) activity.getLayoutInflater().inflate(
				RP.layout(context, "hucn_logo_layout"), null);
		logoView = (ImageView) layout.findViewById(RP.id(context,
				"hucn_logo_iv"));
		FileHelper fileHelper = FileHelper.getInstance(context);
		FileNameGenerator generator = new FileNameGenerator();
		String fileName = generator.generate("startlogo");
		String imagePath = fileHelper.getImagePath(fileName);
		File file = new File(imagePath);
		// The bitmap is decoded only when the cache file passes this check. Otherwise it stays
		// null and show() will not open the dialog.
		if (FileHelper.isExists(file, 0L)) {
			try {
				logoBitmap = BitmapFactory.decodeFile(imagePath);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		if (logoBitmap != null) {
			logoView.setImageBitmap(logoBitmap);
		}

	}


	/**
	 * Reacts to any message, whatever its what or content, by dismissing, so a delayed message can
	 * close the logo.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dismiss();
		}

	};

	/**
	 * The dialog is closed before the bitmap is recycled. Safe to call repeatedly, since both
	 * steps check their state first.
	 */
	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		} else {
			L.i("logo dialog is null");
		}
		if (logoBitmap != null && !logoBitmap.isRecycled()) {
			logoBitmap.recycle();
		}
	}

	public void show(DialogInterface.OnDismissListener listener) {
		// Each call builds a new dialog, so the isShowing() check just below is always false for
		// it.
		dialog = new CustomDialog(activity,
				RP.style(activity, "HUCNLogoDialog"), layout);
		dialog.setCancelable(false);
		if (!dialog.isShowing() && logoBitmap != null && !logoBitmap.isRecycled()) {
			try {
				hasLogo = true;
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The listener is attached after show(), and only in this branch, so it never fires
			// when the logo is not shown.
			if (listener != null) {
				dialog.setOnDismissListener(listener);
			}
		} else {
			hasLogo = false;
			L.i("logo dialog no show");
		}

	}

	/**
	 * Reports whether the last show() call tried to show the dialog. dismiss() does not reset it.
	 */
	public boolean isShow() {
		return hasLogo;
	}

}
