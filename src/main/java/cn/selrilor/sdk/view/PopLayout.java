/*
 * Shows a promotional popup built from an SDK_PopAdv inside a dialog, and acts on its click by
 * downloading, opening an app or forum topic, or starting a recharge. show() builds the dialog
 * once and registers a download broadcast receiver right away. After the requested delay it
 * inflates the layout, picks image-only or text mode, sizes the image and widens the dialog to the
 * display. For download adverts a second progress dialog is driven by a Handler, and the receiver
 * forwards DownloadService broadcasts into that Handler. The receiver field is shared by show,
 * showLoadingDialog and dismiss, so showLoadingDialog depends on show having registered it first.
 */
package cn.selrilor.sdk.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.biz.PageManager;
import cn.selrilor.applib.db.AppDatabase;
import cn.selrilor.applib.db.DownLoadDatabase;
import cn.selrilor.applib.download.DownloadService;
import cn.selrilor.applib.https.NetUtil;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.ui.fragment.WebsiteFragment;
import cn.selrilor.applib.utils.AppHelper;
import cn.selrilor.applib.utils.DisplayUtils;
import cn.selrilor.applib.utils.FileHelper;
import cn.selrilor.applib.utils.FileNameGenerator;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.ToastUtil;
import cn.selrilor.sdk.HUCNSdk;
import cn.selrilor.sdk.domain.SDK_DownInfo;
import cn.selrilor.sdk.domain.SDK_PopAdv;

import java.io.File;

/**
 * 弹出界面
 */
public class PopLayout extends RelativeLayout implements View.OnClickListener{

	// 内容类型-图片类型
	private byte imageType = 0;
	
	/**
	 * Created on the first show() call and reused on later calls; it holds this view as its
	 * content.
	 */
	private Dialog dialog;
	
	/**
	 * Null when the view is inflated from XML; show() then only reports dismissal to its listener.
	 */
	private SDK_PopAdv popAdv = null;
	/**
	 * Stays null when the advert has no image url or the cached file cannot be decoded; if the
	 * advert also has no text content, the delayed show step dismisses the popup.
	 */
	private Bitmap bitmap = null;
	/**
	 * Copied from the advert in init; it decides whether a close control is shown and, for type 1
	 * adverts, whether the back key is handed to the listener.
	 */
	private boolean isAllowclose = false;
	
	private Context context;
	
	/**
	 * Assigned by registerReceiver and cleared by unregisterReceiver, so a later unregister call
	 * does nothing.
	 */
	private DownloadReceiver receiver;
	
	/**
	 * Inflation from XML supplies no advert, so popAdv stays null.
	 */
	public PopLayout(Context _context, AttributeSet attrs) {
		super(_context, attrs);
		init(_context,null);
	}

	public PopLayout(Context context, SDK_PopAdv _popAdv) {
		super(context);
		init(context, _popAdv);
	}
	
	
	private void init(Context context, SDK_PopAdv _popAdv) {
		this.popAdv = _popAdv;
		this.context = context;
		if (popAdv == null) return;
		isAllowclose = popAdv.isAllowClose();
	}
	
	
	/**
	 * Non-empty content text selects mode 2 (content block with a small image and a button);
	 * otherwise mode 1 (big image only). It must run before initLayout and initImageSize, which
	 * both branch on imageType.
	 */
	private void initImageType() {
		if (!TextUtils.isEmpty(popAdv.getContent())) {
			imageType = 2;
		}else {
			imageType = 1;
		}
	}
	
	/**
	 * The file name comes from FileNameGenerator applied to the url, so the image must already be
	 * stored under that name in the image path; BitmapFactory.decodeFile returns null rather than
	 * throwing for a missing file.
	 */
	private void initBitmap() {
		String url = popAdv.getImageUrl();
		if (url != null) {
			FileNameGenerator generator = new FileNameGenerator();
			String name = generator.generate(url);
			String path = FileHelper.getInstance(context).getImagePath(name);
			try {
				bitmap = BitmapFactory.decodeFile(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Types 1, 2 and 4 return before dismiss(), so the popup stays open behind the progress
	 * dialog, the app or the forum page; only type 3 and unlisted types fall through to dismiss().
	 * For types 2 and 4 a positive topic id takes precedence. An installed app with a lower
	 * versionCode is downloaded again: installed 5 against advertised 6 downloads, while 6 against
	 * 6 opens the app.
	 */
	private void click() {
		if (popAdv.getType() == 1) { //下载
			showLoadingDialog(popAdv.getDownInfo());
			return;
		}else if (popAdv.getType() == 2 || popAdv.getType() == 4) { // 打开论坛或打开应用
			if (popAdv.getTopicId() != null && popAdv.getTopicId() > 0) { // 论坛
				go2BBS();
			}else if (popAdv.getDownInfo() != null && AppHelper.checkApkInstall(context, popAdv.getDownInfo().getPackageName())) { // 应用
				PackageInfo p = AppHelper.getPackageInfo(context, popAdv.getDownInfo().getPackageName());
				if (p.versionCode < popAdv.getDownInfo().getVersionCode()) {
					download(popAdv.getDownInfo());
				}else {
					AppHelper.openApk(context, popAdv.getDownInfo().getPackageName());
				}
			}else { // 下载
				download(popAdv.getDownInfo());
			}
			return;
		}else if (popAdv.getType() == 3) { //充值
			Bundle bundle = new Bundle();
			bundle.putBoolean("prepay", true);
			// The configured game id is narrowed to int for the bundle.
			bundle.putInt("gameId",(int) HUCNDataCenter.getInstance().getConfig().getGameId());
			bundle.putString("username", HUCNSdk.getInstance().getLoginUserInfo().getAccount());
			PageManager.recharge((Activity)context, bundle);
		}
		dismiss();
	}
	
	public void go2BBS(){
		Bundle bundle = new Bundle();
		Intent intent = new Intent();
		bundle.putString("module", WebsiteFragment.TAG);
		bundle.putString("title", "示例论坛");
		// With topic id 42 the url becomes the bbs host, then "topic/42?cc=", then the NetUtil
		// value.
		bundle.putString("url", HUCNDataCenter.getInstance().getConfig().getBbsHost()+"topic/"+popAdv.getTopicId()+"?cc="+NetUtil.getInstance().getCc());
		intent.putExtras(bundle);
		intent.setClass(context, HucnActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * Returns null when the advert has no download info or that info has no url.
	 */
	public String getDownloadUrl() {
		if (popAdv.getDownInfo() != null && popAdv.getDownInfo().getUrl() != null) {
			return popAdv.getDownInfo().getUrl();
		}else {
			return null;
		}
	}
	
	
	/**
	 * 显示界面
	 */
	@SuppressLint("HandlerLeak")
	public void show(final IDismissListener listener,long delay){
		// With no advert, the listener is told at once that the popup is gone, so a caller waiting
		// on it can carry on; no dialog is created and no receiver is registered.
		if (popAdv == null) {
			if (listener != null) {
				listener.onDismiss();
			}
			return;
		}
		if (dialog == null) {
			dialog = new HucnDialog(context, RP.style(context, "HUCNCustomDialog"));
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(popAdv.isAllowClose());
            dialog.setContentView(this);
			
			// Runs for every way the dialog closes. It recycles the bitmap before notifying, so
			// the bitmap is unusable after dismissal.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					recycle();
					if (listener != null) {
						listener.onDismiss();
					}
				}
			});
			
			// Cancelling (back key or touch outside) only unregisters the receiver here; Android
			// then dismisses the dialog, so the dismiss listener still runs.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					unregisterReceiver();
				}
			});
			
			// Only a non-closable download advert hands the back key to the listener; without a
			// listener the handler returns false.
			if (popAdv.getType() == 1 && !isAllowclose) {
				((HucnDialog)dialog).setOnKeyBackListener(new HucnDialog.OnKeyBackListener() {
					@Override
					public boolean back() {
						if (listener != null) {
							return listener.onKeyBack();
						}else {
							return false;
						}
					}
				});
			}
		}
		
		// The Handler binds to the calling thread's Looper, so show() must be called on a thread
		// that has one, normally the UI thread.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// If the activity is finishing, the popup is not shown, but the receiver
				// registered below is still released.
				if (!((Activity)context).isFinishing()) {
					initImageType();
					initLayout();
					// Content is set again after initLayout has inflated children into this view.
					dialog.setContentView(PopLayout.this);
					dialog.show();
					
					WindowManager m = ((Activity) context).getWindowManager();
		            Display d = m.getDefaultDisplay();
		            
		            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		            // Width is applied after show(), so the dialog spans the full display width.
		            params.width = d.getWidth();
		            dialog.getWindow().setAttributes(params);
				} else {
					unregisterReceiver();
				}
				
				// This check also runs after the dialog has been shown, so a popup with neither a
				// cached image nor text is closed at once.
				if (bitmap == null && TextUtils.isEmpty(popAdv.getContent())) { // 如果图片未缓存
					dismiss();
				}
				
				if (popAdv.getAutoClose() > 0) {
					// autoClose is in seconds; a value of 5 closes the popup after 5000 ms.
					autoDismiss(popAdv.getAutoClose()*1000);
				}
			};
		};
		handler.sendMessageDelayed(handler.obtainMessage(0), delay);
		// The receiver is registered at once rather than after the delay, so it already exists
		// whenever a click reaches showLoadingDialog.
		registerReceiver();
	}
	
	@SuppressLint("HandlerLeak")
	private void autoDismiss(int time){
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					dismiss();
					break;
				}
			}
		};
		handler.sendMessageDelayed(handler.obtainMessage(1), time);
	}
	
	/**
	 * 关闭界面
	 */
	public void dismiss(){
		// dialog.dismiss() fires the dismiss listener, which recycles the bitmap and notifies the
		// caller. The receiver is released even when the dialog was never shown.
		if (dialog != null && dialog.isShowing()) {
			if (!((Activity)getContext()).isFinishing()) {
				dialog.dismiss();
			}
		}
		unregisterReceiver();
	}
	
	
	public boolean isAllowclose() {
		return isAllowclose;
	}
	
	
	/**
	 * 释放图片资源内存
	 */
	public void recycle(){
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	
	/**
	 * 初始化布局
	 */
	private void initLayout(){
		// Children are inflated into this view itself. Mode 1 reveals only the big image; mode 2
		// fills in the title, margins, button and HTML content.
		inflate(context, RP.layout(context,"hucn_pop_layout"), this);
		if (imageType == 1) {
			View v = findViewById(RP.id(context,"hucn_pop_big_iv"));
			v.setVisibility(View.VISIBLE);
		}else {
			LinearLayout contentLayout = (LinearLayout) findViewById(RP.id(context,"hucn_pop_content_layout"));
			contentLayout.setVisibility(View.VISIBLE);
			
			if (!TextUtils.isEmpty(popAdv.getTitle())) {
				TextView titleTv = (TextView) findViewById(RP.id(context,"hucn_pop_title_tv"));
				titleTv.setText(popAdv.getTitle());
			}
			
			if (popAdv.getPadding() > 0) {
				// The padding is converted from dp for the side margins, while the top and bottom
				// margins are a fixed 10 pixels.
				int px = DisplayUtils.dp2Px(popAdv.getPadding());
				LayoutParams params = (LayoutParams) contentLayout.getLayoutParams();
				params.width = LayoutParams.MATCH_PARENT;
				params.leftMargin = px;
				params.rightMargin = px;
				params.topMargin = 10;
				params.bottomMargin = 10;
				contentLayout.setLayoutParams(params);
			}
			
			if (!TextUtils.isEmpty(popAdv.getSubmitName())) {
				// The label text is split on "|": the first part is the default, and the second
				// part is used for a type 4 app that is installed at or above the advertised
				// version. For example, "Get|Open" shows "Open" when the app is up to date; with
				// no second part, the built-in open text is used.
				String[] strs = popAdv.getSubmitName().split("\\|");
				
				Button bt = (Button) findViewById(RP.id(context,"hucn_pop_goto_btn"));
				String buttonText = strs[0];
				
				if (popAdv.getDownInfo() != null && popAdv.getType() == 4) { // 打开应用
					if (AppHelper.checkApkInstall(context, popAdv.getDownInfo().getPackageName())) {
						PackageInfo p = AppHelper.getPackageInfo(context, popAdv.getDownInfo().getPackageName());
						if (p.versionCode < popAdv.getDownInfo().getVersionCode()) {
							buttonText = strs[0];
						}else {
							if (strs.length >= 2) {
								buttonText = strs[1];
							}else {
								buttonText = "立即打开";
							}
						}
					}
				}
				bt.setText(buttonText);
				bt.setOnClickListener(this);
			}else {
				// Without a submit name the button row is hidden, so in mode 2 no click action is
				// reachable.
				View v = findViewById(RP.id(context,"hucn_pop_submit_layout"));
				v.setVisibility(View.GONE);
			}
			
			TextView midTv = (TextView) findViewById(RP.id(context,"hucn_pop_content_tv"));
			midTv.setText(Html.fromHtml(popAdv.getContent()));
		}
		// Runs after inflation because it looks up the image views by id.
		initImageSize();
		if (isAllowclose) {
			if (imageType == 1) {
				View v = findViewById(RP.id(context,"hucn_pop_close_layout1"));
				v.setVisibility(View.VISIBLE);
				findViewById(RP.id(context,"hucn_pop_close_layout1")).setOnClickListener(this);
			}else {
				View v = findViewById(RP.id(context,"hucn_pop_close_layout2"));
				v.setVisibility(View.VISIBLE);
				findViewById(RP.id(context,"hucn_pop_close_layout2")).setOnClickListener(this);
			}
		}
	}
	

	/**
	 * 初始化图片大小
	 */
	private void initImageSize(){
		initBitmap();
		if (bitmap != null) {
			if (imageType == 1) {
				final ImageView imageView = (ImageView) findViewById(RP.id(context,"hucn_pop_big_iv"));
				imageView.setVisibility(View.VISIBLE);
				setImageViewSize(imageView);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						click();
					}
				});
			}else {
				final ImageView imageView = (ImageView) findViewById(RP.id(context,"hucn_pop_small_iv"));
				setImageViewSize(imageView);
			}
		}
	}
	
	
	/**
	 * 设置图片大小随手机屏幕进行变换尺寸
	 */
	private void setImageViewSize(final ImageView imageView){
		// Posting defers the sizing until the view has been laid out, so getWidth() returns a real
		// width. Height keeps the bitmap's aspect ratio: a 600x300 bitmap at width 1070 gets
		// height 535. In mode 1 the width is the screen width minus 10 dp.
		imageView.post(new Runnable() {
			@Override
			public void run() {
				int width = imageView.getWidth();
				if (imageType == 1) {
					int[] wh = DisplayUtils.getScreenWH((Activity)context);
					width = wh[0] - DisplayUtils.dp2Px(10);
				}
				int height = bitmap.getHeight() * width / bitmap.getWidth();
				if (imageType == 1) {
					// The cast matches the parent layout type of each image view: RelativeLayout
					// for the big image, LinearLayout for the small one.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
					params.width = width;
					params.height = height;
					imageView.setLayoutParams(params);
				}else {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
					params.width = width;
					params.height = height;
					imageView.setLayoutParams(params);
				}
			}
		});
		// The bitmap is attached at once; the size set in the posted Runnable is applied later.
		imageView.setImageBitmap(bitmap);
	}

	
	
	@Override
	public void onClick(View v) {
		if (v.getId() == RP.id(context,"hucn_pop_close_layout1") || v.getId() == RP.id(context,"hucn_pop_close_layout2")) {
			dismiss();
		}else if (v.getId() == RP.id(context,"hucn_pop_goto_btn")) {
			click();
		}
	}
	
	/**
	 * 下载
	 */
	private void download(SDK_DownInfo downAdv) {
		// Starts the service and opens the download center; the popup itself stays open.
		startDownloadTask(downAdv);
		PageManager.go2DownloadCenter((Activity)context, null);
	}
	
	
	/**
	 * 更新下载进度
	 */
	private void updateProgressView(Handler handler,TextView tv,TextView percentTv
			,ProgressBar pb,String url,boolean isFinish,Message msg){
		// On completion the size text shows the saved file's size on both sides of the slash.
		// Otherwise arg1 is the total and arg2 the downloaded bytes. The third string is parsed as
		// the percent, and the second and first strings form the size text.
		if (isFinish) { // 下载完成
			percentTv.setText("100%");
			pb.setProgress(100);
			String name = FileHelper.getFileNameFromUrl(url);
			String dir = FileHelper.getInstance(context).getSaveDirectory();
			String path = dir + "/" + name;
			String sizeString = FileHelper.getAutoFileOrFilesSize(path);
			tv.setText(sizeString+"/"+sizeString);
		}else { 
			int totalBytes = msg.arg1; // 文件总大小
			int downloadBytes = msg.arg2; // 已取得文件大小
			
			String[] strs = DownloadService.getFileSizeAndCompleteString(downloadBytes, totalBytes,-1);
			int percent = Integer.parseInt(strs[2]);
			if (percent >= 0 && percent <= 100) {
				pb.setProgress(percent);
				percentTv.setText(percent + "%");
			}else if(percent > 100){
				// A percent above 100 is treated as finished: message -3 makes the handler run the
				// completion branch, and the size text is left as it was.
				handler.sendEmptyMessage(-3);
				return;
			}
			tv.setText(strs[1]+"/"+strs[0]);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private void showLoadingDialog(final SDK_DownInfo adv){
		final String url = adv.getUrl();
		
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View v = layoutInflater.inflate(RP.layout(context,"hucn_dialog_progress_layout"), null);
		final TextView sizeTv = (TextView) v.findViewById(RP.id(context,"hucn_dialog_size_tv"));
		final TextView percentTv = (TextView) v.findViewById(RP.id(context,"hucn_dialog_precent_tv"));
		final ProgressBar pb = (ProgressBar) v.findViewById(RP.id(context,"hucn_dialog_pb"));
		final Button installBtn = (Button)v.findViewById(RP.id(context,"hucn_dialog_button_ok"));
		
		 final HucnDialog d = createProgressDialog(v,url);
		final Handler handler = createHandler(d, adv, v, installBtn, sizeTv, percentTv, pb);
		checkFileExists(handler,url);
		receiver.setHandler(handler);
		startDownloadTask(adv);
		installBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				d.cancel();
			}
		});
		d.show();
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler(final HucnDialog d, final SDK_DownInfo adv,
			final View contentView, final Button installBtn, final TextView sizeTv, final TextView percentTv,
			final ProgressBar pb) {
		// The message codes match the "op" values broadcast by DownloadService: -3 means complete,
		// 1 means progress and -1 means failure. Other codes are ignored.
		return new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case -3: // 下载完成
					// The path is built the same way as in checkFileExists and reload: save
					// directory, a slash, then the file name taken from the url.
					String path = FileHelper.getInstance(context).getSaveDirectory()+"/"+FileHelper.getFileNameFromUrl(adv.getUrl());
					installBtn.setText("安装");
					initInstallBtn(d, this, adv, contentView, path);
					updateProgressView(this, sizeTv, percentTv, pb, adv.getUrl(), true,msg);
					break;

				case 1: // 下载中
					updateProgressView(this, sizeTv, percentTv, pb, adv.getUrl(), false,msg);
					break;
				case -1: // 下载失败
					ToastUtil.showMessage(context, "下载更新失败");
					break;
				}
			}
		};
	}
	
	
	private void startDownloadTask(SDK_DownInfo downAdv) {
		Intent intent = new Intent(context, DownloadService.class);
		// Op 0 with the name, icon and url is what this class sends to start a download.
		intent.putExtra("op", 0);
		intent.putExtra("name", downAdv.getName());
		intent.putExtra("icon", downAdv.getIconUrl());
		intent.putExtra("url", downAdv.getUrl());
		context.startService(intent);
	}

	private HucnDialog createProgressDialog(View v,final String url){
		HucnDialog dialog = new HucnDialog.Builder(context).setTitle("下载更新").setContentView(v).create();
		dialog.setCancelable(true);
		// Cancelling the progress dialog sends op -5 with the url to DownloadService.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Intent intent = new Intent(context, DownloadService.class);
				intent.putExtra("op", -5);
				intent.putExtra("url", url);
				context.startService(intent);
			}
		});
		return dialog;
	}
	
	
	/**
	 * Reveals the tip and reload controls. It also replaces the cancel action on the ok button
	 * with installing the file at the given path.
	 */
	private void initInstallBtn(final HucnDialog d,final Handler handler, final SDK_DownInfo adv, final View v,final String path){
		v.findViewById(RP.id(context,"hucn_dialog_tip_tv")).setVisibility(View.VISIBLE);
		v.findViewById(RP.id(context,"hucn_dialog_button_reload")).setVisibility(View.VISIBLE);
		v.findViewById(RP.id(context,"hucn_dialog_button_reload")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View vv) {
				reload(d,v,adv,handler);
			}
		});
		v.findViewById(RP.id(context,"hucn_dialog_button_ok")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppHelper.install(context, path);
			}
		});
	}
	
	
	/**
	 * Resets the progress UI and turns the button back into a cancel. It then deletes the file and
	 * its records in both databases before starting again, so the new task starts with no earlier
	 * data.
	 */
	private void reload(final HucnDialog d,View v, final SDK_DownInfo adv,Handler handler){
		v.findViewById(RP.id(context,"hucn_dialog_tip_tv")).setVisibility(View.GONE);
		v.findViewById(RP.id(context,"hucn_dialog_button_reload")).setVisibility(View.GONE);
		
		TextView percentTv = (TextView) v.findViewById(RP.id(context,"hucn_dialog_precent_tv"));
		ProgressBar pb = (ProgressBar) v.findViewById(RP.id(context,"hucn_dialog_pb"));
		percentTv.setText("0%");
		pb.setProgress(0);
		
		Button installBtn = (Button)v.findViewById(RP.id(context,"hucn_dialog_button_ok"));
		installBtn.setText("取消");
		installBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				d.cancel();
			}
		});
		
		// 删除下载的文件
		String path = FileHelper.getInstance(context).getSaveDirectory()+"/"+FileHelper.getFileNameFromUrl(adv.getUrl());
		File file = new File(path);
		if (file != null && file.exists()) {
			file.delete();
		}
		new AppDatabase(context).delete(adv.getUrl());
		DownLoadDatabase.getInstance(context).delete(adv.getUrl());
		
		startDownloadTask(adv);
	}
	
	// 检测文件是否存在
	private void checkFileExists(Handler handler, String url){
		String saveDir = FileHelper.getInstance(context).getSaveDirectory();
		String path = saveDir+"/"+FileHelper.getFileNameFromUrl(url);
		
		AppDatabase db = new AppDatabase(context);
		db.getInfoByUrl(url);
		if (DownloadService.hasDownload(context, url, path)) {
			FileHelper.getAutoFileOrFilesSize(path);
			handler.sendMessage(handler.obtainMessage(-3,path));
		}
	}
	
	
	private void unregisterReceiver(){
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			// 避免重复注销
			receiver = null;
		}
	}
	
	private void registerReceiver(){
		// Each call creates a new receiver filtered on DownloadService.ACTION. From API level 33
		// up it is registered as not exported.
		receiver = new DownloadReceiver();
		IntentFilter ift = new IntentFilter(DownloadService.ACTION);
		// 应用内的广播：目标 SDK 34 在 Android 14 上须注明不接收其它应用的广播
		if (android.os.Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, ift, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, ift);
		}
	}
	
	/**
	 * Forwards each broadcast to the current progress Handler, and ignores broadcasts until
	 * setHandler has been called.
	 */
	private class DownloadReceiver extends BroadcastReceiver{
		
		private Handler handler;
		
		public void setHandler(Handler _handler){
			handler = _handler;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null && handler != null) {
				int op = bundle.getInt("op");
				// The "op" extra becomes the message code. The long total and current values are
				// cast to int to fit the message's arg1 and arg2 fields, and the url becomes its
				// object.
				handler.sendMessage(handler.obtainMessage(op, (int)bundle.getLong("total"),
						(int)bundle.getLong("current"),bundle.getString("url")));
			}
		}
	}
	
	
	/**
	 * 浮动是否消失监听
	 *
	 */
	public interface IDismissListener {
		
		/**
		 * Called when the popup closes, or at once when there is no advert to show.
		 */
		void onDismiss();
		
		/**
		 * Its return value is passed back from the dialog's back-key hook for non-closable
		 * download adverts.
		 */
		boolean onKeyBack();

    }
}
