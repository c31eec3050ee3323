/*
 * Builds the login screen from a LoginLayout and a popup menu of password-recovery choices, then
 * reacts to the layout's callbacks. A login request first checks both fields. It then sends an
 * AuthForm through HUCNDataCenter's "login" task. A response carrying user info is stored locally
 * and loaded into HUCNSdk, reported to the SDK listener, and followed by closing the host activity
 * and, one second later, an optional pre-pay pop ad. The typed account is restored in onStart and
 * saved in onStop through the layout, and the back key closes the popup first or otherwise reports
 * a cancelled login.
 */
package cn.selrilor.sdk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.biz.PageManager;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.db.UserInfoDatabase;
import cn.selrilor.applib.download.DownloadService;
import cn.selrilor.applib.model.AuthForm;
import cn.selrilor.applib.model.LoginResponse;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.ui.fragment.WebsiteFragment;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.ToastUtil;
import cn.selrilor.applib.view.PopupView;
import cn.selrilor.sdk.DataCenter;
import cn.selrilor.sdk.HUCNSdk;
import cn.selrilor.sdk.SDKService;
import cn.selrilor.sdk.domain.SDK_DownInfo;
import cn.selrilor.sdk.domain.SDK_LoginAdv;
import cn.selrilor.sdk.domain.SDK_PopAdv;
import cn.selrilor.sdk.utils.DialogUtils;
import cn.selrilor.sdk.view.LoginLayout;

/**
 * 
 * 登录
 * @ClassName: LoginFragment
 *
 */
public class LoginFragment extends HucnFragment implements LoginLayout.IClick, View.OnClickListener {

	public static final String TAG = LoginFragment.class.getName();	

	/**
	 * updateView replaces this view with a new instance when the screen changes, so other methods
	 * read the field each time instead of keeping their own reference.
	 */
	private LoginLayout loginLayout;
	/**
	 * Holds the password-recovery menu from createPopMenu; forgetPwd shows it anchored on
	 * loginLayout, and onPause and onKeyBack close it.
	 */
	private PopupView popupView;

	@Override
	protected View initView() {
		// No left or right icon is given (both 0), and this fragment receives the title clicks.
		setTitleLayout(getString(RP.string(getMainActivity(), "hucn_user_login")), 0, 0, this);
		
		loginLayout = new LoginLayout(getActivity());
		loginLayout.setClick(this);
		
		popupView = new PopupView(getActivity());
		popupView.setView(createPopMenu());
		
		// Fills the layout's image area with the login advert already held by DataCenter; clicks
		// on it come back through clickAd.
		loginLayout.initImageView(DataCenter.getInstance().getLoginAdv());
		
		return loginLayout;
	}

	@Override
	public void onResume() {
		// Runs on every return to the foreground, before the base class resumes.
		loginLayout.hideDelBtn();
		
		super.onResume();
	}
	
	private void showPrePayAdv(){
		// The ad is shown only when one exists and a user is logged in; its finish callback
		// ignores the result.
		SDK_PopAdv ad = DataCenter.getInstance().getPrePayPopAdv();
		if(ad != null && HUCNSdk.getInstance().getLoginUserInfo() != null){
			DataCenter.getInstance().showPopAds(HUCNSdk.getInstance().getGameActivity(), ad, 100, new DataCenter.ICallBack() {
				
				@Override
				public void finish(Object result) {
					
				}
			}, null);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private void loginSuccess(LoginResponse r){
		
		// The account comes from the SDK's user info, which initUserInfo fills in saveInfo, so
		// saveInfo must run before this method.
		ToastUtil.showAnimationToast(this.getActivity(), HUCNSdk.getInstance().getLoginUserInfo().getAccount() + "," + "欢迎您回来！");
		
		if(HUCNSdk.getInstance().getSdkListener() != null){
			// User id and timestamp are turned into strings by concatenating them with "", while
			// the sign is passed unchanged.
			HUCNSdk.getInstance().getSdkListener().LoginSuccess(r.getUserId() + "", r.getSign(), r.getTimestamp() + "");
		}
		
		((HucnActivity)getMainActivity()).defaultFinish();
		
		// The ad is posted after the host activity has been told to finish, and showPrePayAdv
		// shows it on the game activity from HUCNSdk rather than on this fragment's activity.
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				showPrePayAdv();
			}
		};
		
		// The single empty message fires once, 1000 ms after login succeeds.
		handler.sendEmptyMessageDelayed(0, 1000);
	}
	
	/**
	 * The save flag is stored as 1 when needSave is true and 0 otherwise; the SDK user state is
	 * loaded only when the response and its user info are both non-null.
	 */
	private void saveInfo(LoginResponse r, String account, String pwd, boolean needSave) {
		UserInfoDatabase db = new UserInfoDatabase(this.getActivity());
		db.saveInfo(this.getActivity(), r, account, pwd, needSave ? 1 : 0);
		
		if (r != null && r.getUserInfo() != null) {
			HUCNSdk.getInstance().initUserInfo(r, account);
		}
	}
	
	/**
	 * Checks the account first and then the password, and stops at the first empty one with its
	 * own hint toast; TextUtils.isEmpty treats null and "" the same.
	 */
	private boolean isVerify(String account, String pwd){
		if (TextUtils.isEmpty(account)) {
			ToastUtil.showMessage(this.getActivity(),getString(RP.string(getMainActivity(), "hucn_account_hint")));
			return false;
		}

		if (TextUtils.isEmpty(pwd)) {
			ToastUtil.showMessage(this.getActivity(),getString(RP.string(getMainActivity(), "hucn_password_hint")));
			return false;
		}
		
		return true;
	}
	
	@Override
	public void login(final String account, final String pwd,  String cc, final boolean select) {
		 if(!isVerify(account, pwd)){
			 return;
		 }
		 
		 AuthForm auth = new AuthForm();
		 auth.setName(account);
		 auth.setPassword(pwd);
		 auth.setCc(cc);
		//隐藏软键盘
		 ((HucnActivity)getMainActivity()).hideSoftInput();
		 // The form is the only task argument, and the result arrives in onSuccess as an Object
		 // that is cast to LoginResponse.
		 HUCNDataCenter.getInstance().startTask(getMainActivity(), new SDKService(), "login", new AjaxCallBack<Object>() {
			 
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				
				// A non-null result without user info still counts as an error, so only responses
				// with user info reach saveInfo and loginSuccess.
				if(t != null && (((LoginResponse)t).getUserInfo() != null)) {
					//登录成功
					LoginResponse r = (LoginResponse)t;
					// The account stored is the name returned by the server, not the text typed,
					// while the password is the one typed.
					saveInfo(r, r.getUserInfo().getName(), pwd, select);
					loginSuccess(r);
				}
				else {
					ToastUtil.showMessage(getMainActivity(), "登录错误！");
				}
			}
		}, new Object[] { auth }, true, true);
		 
	}

	/**
	 * 恢复原有登录的账号密码
	 */
	private void resumeAccount(){
		loginLayout.resume();
	}
	
	/**
	 * 保存账号密码
	 */
	private void saveAccount(){
		loginLayout.saveAccount();
	}
	
	@Override
	protected void changeScreen() {
		super.changeScreen();
		
		updateView();
	}
	
	/**
	 * Detaches the old layout and clears the field so initView builds a new one, then inserts it
	 * into the same parent; the parent is read first because getParent returns null after removal.
	 * initView also rebuilds popupView and resets the title.
	 */
	private void updateView(){
		if(loginLayout != null){
			ViewGroup parent = (ViewGroup) loginLayout.getParent();
			parent.removeView(loginLayout);
			loginLayout = null;
			this.initView();
			parent.addView(loginLayout);
		}
	}
	
	@Override
	public void reg() {
		//隐藏软键盘
		 ((HucnActivity)getMainActivity()).hideSoftInput();
		 ((HucnActivity)getMainActivity()).replace(RegisterFragment.TAG);
	}

	@Override
	public void clickAd(SDK_LoginAdv adv) {
		// An advert with no download info and a positive topic id opens a forum page, one with a
		// download URL starts a download, and any other advert is ignored. Example: topic id 5
		// with no download info opens the BBS host followed by "topic/5" in a new HucnActivity
		// whose module is WebsiteFragment.TAG.
		if(adv.getDownInfo() == null && adv.getTopicId() != null && adv.getTopicId() > 0){
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("module", WebsiteFragment.TAG);
			bundle.putString("url", HUCNDataCenter.getInstance().getConfig().getBbsHost() + "topic/" + adv.getTopicId());
			intent.putExtras(bundle);
			intent.setClass(this.getActivity(), HucnActivity.class);
			this.getActivity().startActivity(intent);
		}else if(adv.getDownInfo() != null && adv.getDownInfo().getUrl() != null){
			download(adv.getDownInfo());
		}
	}

	/**
	 * 开启一个后台服务下载
	 */
	private void download(SDK_DownInfo info){
		// Name and icon are concatenated with "", so a null value becomes the text "null", while
		// the URL is passed as it is.
		Intent intent = new Intent(getMainActivity(), DownloadService.class);
		intent.putExtra("op", 0);
		intent.putExtra("name", info.getName() + "");
		intent.putExtra("icon", info.getIconUrl() + "");
		intent.putExtra("url", info.getUrl());
		getMainActivity().startService(intent);
		
		ToastUtil.showMessage(getMainActivity(), "正在下载...");
	}
	
	@Override
	public void settingPwd() {
		// Passes the account currently typed in the layout and this fragment's TAG.
		PageManager.setSecretQuestion(getMainActivity(), loginLayout.getAccount(), TAG);
	}

	@Override
	public void forgetPwd() {
		 //隐藏软键盘
		 ((HucnActivity)getMainActivity()).hideSoftInput();
		 popupView.show(loginLayout);
	}
	
	@Override
	public void loginBySina() {
	}

	@Override
	public void loginByQQ() {
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
				
	}

	private View createPopMenu(){
		
		// Inflated with no parent, using the inflater field from the base fragment.
		View view = this.inflater.inflate(RP.layout(getMainActivity(), "hucn_pop_menu"), null);
		
		Button bn1 = (Button)view.findViewById(RP.id(getMainActivity(), "hucn_pop_menu1"));
		Button bn2 = (Button)view.findViewById(RP.id(getMainActivity(), "hucn_pop_menu2"));
		Button bn3 = (Button)view.findViewById(RP.id(getMainActivity(), "hucn_pop_menu3"));
		Button bn4 = (Button)view.findViewById(RP.id(getMainActivity(), "hucn_pop_menu4"));
		Button bn5 = (Button)view.findViewById(RP.id(getMainActivity(), "hucn_pop_menu5"));
		
		// All five buttons send their clicks to this fragment's onClick.
		bn1.setOnClickListener(this);
		bn2.setOnClickListener(this);
		bn3.setOnClickListener(this);
		bn4.setOnClickListener(this);
		bn5.setOnClickListener(this);
		
		return view;
	}

	@Override
	public void onClick(View v) {
		// The popup closes first. The chosen recovery action is then only stored on popupView
		// through setClick and is not run here, and the fifth button clears it with null.
		popupView.dismiss();
		if (v.getId() == RP.id(getMainActivity(), "hucn_pop_menu1")) {
			popupView.setClick(new PopupView.IClick() {
				
				@Override
				public void doSomeThing() {
					PageManager.findPwdBySecret(getMainActivity());
				}
			});
		}
		else if(v.getId() == RP.id(getMainActivity(), "hucn_pop_menu2")){
			popupView.setClick(new PopupView.IClick() {
				
				@Override
				public void doSomeThing() {
					PageManager.findPwdByMobile(getMainActivity());
				}
			});
		}
		else if(v.getId() == RP.id(getMainActivity(), "hucn_pop_menu3")){
			popupView.setClick(new PopupView.IClick() {
				
				@Override
				public void doSomeThing() {
					PageManager.findPwdByWeiXin(getMainActivity());
				}
			});
		}
		else if (v.getId() == RP.id(getMainActivity(), "hucn_pop_menu4")) {
			
			popupView.setClick(new PopupView.IClick() {
				
				@Override
				public void doSomeThing() {
					PageManager.go2ResetPass(getMainActivity());
				}
			});
		}
		else if(v.getId() == RP.id(getMainActivity(), "hucn_pop_menu5")){
			popupView.setClick(null);
		}
		
	}
	
	private void showExitDialog(){
		
		// Exit first finishes the host activity, then calls exitApp and HUCNSdk.Exit only when a
		// listener is set.
		DialogUtils.showExitDialog(this.getMainActivity(), new DialogUtils.ICallBack() {
			
			@Override
			public void doSomeThing() {
				((HucnActivity)getMainActivity()).defaultFinish();
				if(HUCNSdk.getInstance().getSdkListener() != null){
					HUCNSdk.getInstance().getSdkListener().exitApp();
					HUCNSdk.Exit();
				}
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		// 当一个Fragment被加入到Activity中时会调用这个函数
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onDetach() {
		// 当Fragment从activity被删除或替换时调用
		super.onDetach();

	}

	@Override
	public void onPause() {
		// 当activity被暂停时调用
		if(popupView != null && popupView.isShowing()){
			popupView.dismiss();
		}

		super.onPause();
	}

	@Override
	public void onStart() {
		// Restores the account from the layout before the fragment becomes visible; onStop pairs
		// with this by saving it.
		this.resumeAccount();
		
		super.onStart();
	}
	
	@Override
	public void onStop() {
		// Saves the typed account every time the fragment stops, before the base class handles the
		// stop.
		this.saveAccount();
		
		super.onStop();
	}

	@Override
	public boolean onKeyBack() {
		// Returning true consumes the back key while the popup is open; otherwise the listener
		// hears of the cancelled login and false lets the host handle the key.
		if(popupView != null && popupView.isShowing()){
			popupView.dismiss();
			
			return true;
		}
		if(HUCNSdk.getInstance().getSdkListener() != null){
			HUCNSdk.getInstance().getSdkListener().cancelLogin();
		}
		
		return false;
	}

	@Override
	protected String setTag() {
		return TAG;
	}
}
