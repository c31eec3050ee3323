/*
 * Shows a start-up logo, using a cached image whose name is generated from "startlogo" and falling
 * back to a drawable that ships with the app. getAppConfigFromWeb sends device info through the
 * "init" task and arms a Timer that, after four seconds, posts to a Handler which opens a loading
 * dialog. When the task finishes, a message is posted and a failure dialog appears for any result
 * that is not an AppConfig. onDestroy cancels the timer and recycles the decoded bitmap, and the
 * back key is always consumed.
 */
package cn.selrilor.sdk.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.constants.URLs;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.model.AppConfig;
import cn.selrilor.applib.model.MobileInfo;
import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.DialogUtils;
import cn.selrilor.applib.utils.FileHelper;
import cn.selrilor.applib.utils.FileNameGenerator;
import cn.selrilor.applib.utils.L;
import cn.selrilor.applib.utils.MobileInfoHelper;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.sdk.SDKService;
import cn.selrilor.sdk.view.HucnDialog;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * @ClassName: LogoFragment
 *
 */
public class LogoFragment extends HucnFragment{
	
	public static final String TAG = LogoFragment.class.getName();
	private ImageView logoView;
	private Bitmap logoBitmap;
	private RelativeLayout layout;
	/**
	 * One Timer serves the whole fragment; once onDestroy cancels it, it cannot schedule any more
	 * tasks.
	 */
	private Timer timer = new Timer();
	private Dialog loadDialog;
	
	@Override
	protected View initView() {
		// The view is built only once, and later calls return the same layout.
		if(layout == null){
			layout = (RelativeLayout) LayoutInflater.from(getMainActivity()).inflate(RP.layout(getMainActivity(), "hucn_logo_layout"), null);
			logoView = (ImageView) layout.findViewById(RP.id(getMainActivity(), "hucn_logo_iv"));
			
			FileHelper fileHelper = FileHelper.getInstance(getMainActivity());
			FileNameGenerator nameGenerator = new FileNameGenerator();
			String fileName = nameGenerator.generate("startlogo");
			String startLogoPath = fileHelper.getImagePath(fileName);
			File file = new File(startLogoPath);
			// The file is decoded only when FileHelper reports it exists; a decode exception is
			// printed and leaves logoBitmap null, which selects the fallback drawable.
			if(FileHelper.isExists(file, 0)){
				try{
					logoBitmap = BitmapFactory.decodeFile(startLogoPath);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			
			if(logoBitmap != null){
				logoView.setImageBitmap(logoBitmap);
			}
			else{
				// The fallback is set as the view's background, not as its image.
				logoView.setBackgroundResource(RP.drawable(getMainActivity(), "hucn_startlogo"));
			}
		}
		
		return layout;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		L.i(">>> logo destroy");
		// Cancelling keeps a pending loading-dialog task from firing after the fragment is gone.
		timer.cancel();
		// Only a bitmap this fragment decoded and has not yet recycled is recycled.
		if(null != logoBitmap && !logoBitmap.isRecycled()){
			logoBitmap.recycle();
		}
	}
	
	/**
	 * 获取配置文件
	 */
	private void getAppConfigFromWeb() {
		MobileInfo info = MobileInfoHelper.getMobileInfo(getMainActivity(), (byte)0);
		HUCNDataCenter.getInstance().startTask(getMainActivity(), new SDKService(), "init", new AjaxCallBack<Object>(){

			@Override
			public void onFinish(Object object) {
				super.onFinish(object);
				// Message 0 falls into the handler's default branch.
				handler.sendEmptyMessage(0);
				// Any result that is not an AppConfig, including null, counts as a failed
				// initialisation.
				if(!(object instanceof AppConfig)){
					showInitFailDialog();
				}
			}
			
		
		}, new Object[]{info}, false, false);
		// The four-second timer is armed right after the task is started.
		showInitLoadingDialog();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				loadDialog = DialogUtils.showLoadingDialog(getMainActivity());
				break;

			default:
				break;
			}
		}
	};
	
	private void showInitLoadingDialog(){
		// The task fires once, 4000 ms after scheduling.
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				handler.sendEmptyMessage(1);
			}
		}, 4000);
	}
	
	private void showInitFailDialog(){
		
		HucnDialog.Builder builder = new HucnDialog.Builder(getMainActivity())
        .setTitle("提示").setMessage("初始化失败")
        .setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Retry only assigns a new value to the shared URLs.SERVER field.
            	URLs.SERVER = "http://server2.example/";
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cancel closes the dialog and ends the whole process with status 0.
                System.exit(0);
                System.gc();
            }
        });
		HucnDialog dialog = builder.create(); 
		dialog.show();
	}
	
	@Override
	public boolean onKeyBack() {
		 //拦截按键
		return true;
	}
	
	@Override
	protected String setTag() {
		return TAG;
	}
}
