/*
 * Runs the registration screen. RegisterLayout reports account names to check and completed forms
 * to submit. A name check calls LibService "verifyUserName" and shows either the normal grey tip
 * or a red message suggesting another name. Registration sends an AuthForm through SDKService
 * "regist". A response with user info is saved, loaded into HUCNSdk and reported to the listener
 * as a login, and the host activity then finishes.
 */
package cn.selrilor.sdk.fragment;

import android.text.TextUtils;
import android.view.View;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.db.UserInfoDatabase;
import cn.selrilor.applib.json.JsonUtil;
import cn.selrilor.applib.model.AuthForm;
import cn.selrilor.applib.model.LoginResponse;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.ToastUtil;
import cn.selrilor.sdk.HUCNSdk;
import cn.selrilor.sdk.SDKService;
import cn.selrilor.sdk.view.RegisterLayout;

import java.util.Map;

/**
 * 
 * 注册
 * @ClassName: RegisterFragment
 *
 */
public class RegisterFragment extends HucnFragment implements View.OnClickListener{

	public static final String TAG = RegisterFragment.class.getName();
	private RegisterLayout layout;
	private String accountTip;
	/**
	 * initView resolves these once and the request callbacks read them, so initView must run
	 * before any check or registration.
	 */
	private int errorColor, tipColor;

	@Override
	protected View initView() {
		// The layout and the resources it needs are set up only once.
		if(layout == null){
			// The title gets a back icon on the left; its clicks reach onClick through this
			// fragment.
			setTitleLayout(getString(RP.string(getMainActivity(), "hucn_register")), RP.drawable(getMainActivity(), "hucn_btn_back"), 0, this);
			errorColor = getResources().getColor(RP.color(getMainActivity(), "hucn_red"));
			tipColor = getResources().getColor(RP.color(getMainActivity(), "hucn_text_gray"));
			accountTip = getString(RP.string(getMainActivity(), "hucn_account_tip"));
			layout = new RegisterLayout(this.getActivity());
			layout.setClick(new cn.selrilor.sdk.view.RegisterLayout.IClick() {
				
				@Override
				public void reg(final String account, final String pwd) {
					register(account, pwd);
				}
				
				@Override
				public void check(String userName) {
					checkUserName(userName);
				}
			});
		}
		
		return layout;
	}
	
	private void checkUserName(final String userName) {
		
		HUCNDataCenter.getInstance().startTask(getMainActivity(), new LibService(), "verifyUserName", new AjaxCallBack<Object>() {
			
			
			@Override
			public void onFailure(Throwable t) {
				super.onFailure(t);
				
				// A failed check puts back the normal account tip in grey.
				layout.showTip(accountTip, tipColor);
				
			}
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				// The tip starts empty, so a free name clears the red tip.
				String tip = "";
				if(t != null){
					// The reply is read as JSON, and a returned "name" that differs from the
					// requested one means the name is taken. Example: asking for "abc" and
					// receiving "abc1" shows the suggestion with abc1, while receiving "abc"
					// leaves the tip empty.
					Map<String, Object> maps = JsonUtil.read2Maps(t.toString());
					if(maps != null && maps.containsKey("name")){
						String suggestedName = maps.get("name").toString();
						if(!userName.equals(suggestedName)){
							tip = "该帐号已存在,推荐帐号：" + suggestedName;
						}
					}
					
					// A null result leaves the shown tip unchanged.
					layout.showTip(tip, errorColor);
					
				}
			}
			
		}, new Object[]{userName}, false, false);
	}

	private void register(final String account, final String pwd) {
		
		AuthForm auth = new AuthForm();
		auth.setName(account);
		auth.setPassword(pwd);
		
		HUCNDataCenter.getInstance().startTask(getMainActivity(), new SDKService(), "regist", new AjaxCallBack<Object>(){

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				if(t != null){
					// A null result is reported as a bad format; any other result is cast to
					// LoginResponse.
					LoginResponse r = (LoginResponse)t;
					saveInfo(r, account, pwd, pwd.length());
				} else {
					ToastUtil.showMessage(getMainActivity(), "服务器返回格式错误！");
				}
				
			}

			@Override
			public void onFailure(Throwable t) {
				super.onFailure(t);
				// The error shows in red only when the throwable has a non-empty message.
				if(t != null && !TextUtils.isEmpty(t.getMessage())){
					layout.showTip(t.getMessage()+ "", errorColor);
				}
			}
		}, new Object[]{auth}, true, true);
		
	}
	
	private void saveInfo(LoginResponse r, String account, String pwd, int len){
		// Without user info nothing is saved and only a toast is shown.
		if(r.getUserInfo() != null){
			UserInfoDatabase db = new UserInfoDatabase(this.getActivity());
			// The save flag is always 1 here; in login it follows the user's choice.
			db.saveInfo(this.getActivity(), r, account, pwd, 1);
			HUCNSdk.getInstance().initUserInfo(r, account);
			regSuccess(r);
		}
		else{
			ToastUtil.showMessage(getMainActivity(), "返回用户信息为空");
		}
	}
	
	private void regSuccess(LoginResponse r) {
		
		// The account comes from the SDK user info that initUserInfo set just before this call.
		ToastUtil.showAnimationToast(this.getActivity(), HUCNSdk.getInstance().getLoginUserInfo().getAccount() + "," + "欢迎您回来！");
		
		if(HUCNSdk.getInstance().getSdkListener() != null){
			HUCNSdk.getInstance().getSdkListener().LoginSuccess(r.getUserId() + "", r.getSign(), r.getTimestamp() + "");
		}
		
		// Finishes the host activity directly instead of going back.
		getMainActivity().finish();
	}


	@Override
	public void onClick(View v) {
		// Only the left title button is handled, and it acts as a back press.
		if(v.getId() == RP.id(getMainActivity(), "hucn_left_btn")){
			getMainActivity().onBackPressed();
		}
	}
	
	@Override
	protected String setTag() {
		return TAG;
	}
}
