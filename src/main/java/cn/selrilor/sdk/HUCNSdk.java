/*
 * Acts as the entry point a game calls to start the SDK, log a user in, report game events and
 * open recharge, website and forum pages. Init or Login builds a fresh static instance, runs the
 * "init" task for an app config, shows queued pop-up ads one at a time, then tries auto-login for
 * the most recent saved user after a 4-second prompt, falling back to the login page. After
 * ServerLogin succeeds it starts the screen observer, the floating menu, the monitor connection
 * and a polling service. Many later calls use the static currentActivity as their context, so
 * onResume must have run first. GameExit and Exit take these pieces down again.
 */
package cn.selrilor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selrilor.applib.bitmap.ImageLoader;
import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.biz.PageManager;
import cn.selrilor.applib.biz.ser.HUCNMonitor;
import cn.selrilor.applib.biz.ser.HUCNService;
import cn.selrilor.applib.constants.HUCNConfig;
import cn.selrilor.applib.constants.URLs;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.db.UserInfoDatabase;
import cn.selrilor.applib.https.NetUtil;
import cn.selrilor.applib.model.AppConfig;
import cn.selrilor.applib.model.LoginResponse;
import cn.selrilor.applib.model.MobileInfo;
import cn.selrilor.applib.model.User;
import cn.selrilor.applib.ui.HucnActivity;
import cn.selrilor.applib.ui.fragment.WebsiteFragment;
import cn.selrilor.applib.utils.AppHelper;
import cn.selrilor.applib.utils.DisplayUtils;
import cn.selrilor.applib.utils.FileHelper;
import cn.selrilor.applib.utils.L;
import cn.selrilor.applib.utils.MobileInfoHelper;
import cn.selrilor.applib.utils.PreferenceUtils;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.ReflexHelper;
import cn.selrilor.applib.utils.ScreenObserver;
import cn.selrilor.applib.utils.ToastUtil;
import cn.selrilor.applib.view.ToastView;
import cn.selrilor.sdk.domain.SDK_PopAdv;
import cn.selrilor.sdk.fragment.AccountFragment;
import cn.selrilor.sdk.fragment.LoginFragment;
import cn.selrilor.sdk.utils.DialogUtils;
import cn.selrilor.sdk.utils.NetTools;
import cn.selrilor.sdk.utils.RunningProcess;
import cn.selrilor.sdk.view.FloatView;
import cn.selrilor.sdk.view.HucnDialog;
import cn.selrilor.sdk.view.LogoLayout;

import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HUCNSdk {

	/**
	 * Set by initUserInfo after a successful login and cleared by both GameExit variants; most
	 * login-only features check it for null first.
	 */
	private User				loginUser;// 登录的用户

	/**
	 * Set when the screen goes off or is found locked, and cleared on user unlock; while true the
	 * float view is not recreated.
	 */
	private boolean				isScreenOff;

	private RunningProcess		process;

	private FloatView			floatView;

	/**
	 * Replaced on every init and set to null by the init-failure dialog, so any held reference can
	 * point at an older instance.
	 */
	private static HUCNSdk		instance;

	/**
	 * The activity passed to init; the delayed loading dialog is shown on it.
	 */
	private Activity			gameActivity;

	/**
	 * Built only when the constructor gets a non-null activity, so public methods use a null value
	 * here to mean the SDK was never initialised.
	 */
	private SDKService			sdkService;

	private MobileInfo			mobileInfo;

	private DataCenter			dataCenter;

	private HUCNSDkListener		sdkListener;

	/**
	 * The activity from the latest onResume; ServerLogin, Recharge, GameExit, the update calls and
	 * failLogin all use it as their context.
	 */
	private static Activity		currentActivity;

	private static ObserverListener	observer;

	private static ScreenObserver	mScreenObserver;

	/**
	 * True only between a successful notifyGameLogin and exit; it gates the screen observer and
	 * every float view creation.
	 */
	private boolean				isGameLogin;

	/**
	 * True from the start of the init task until its onFinish; Init ignores calls while it is set.
	 */
	private boolean				isIniting;

	/**
	 * Cleared when the user picks switch account or cancels the prompt, so the 4-second auto-login
	 * handler then does nothing.
	 */
	private boolean				isAutoLogin;													// 是否自动登录

	/**
	 * Stays 0 until ServerLogin runs, and the one-argument update methods reuse it.
	 */
	private int					serverId;														// 最后一次登录的游戏serverId

	/**
	 * Created by initHandler and used to show or dismiss the init loading dialog.
	 */
	private Handler		handler;
	
	private Dialog		loadDialog;

	/**
	 * method-HUCNSDK对象
	 * 
	 * @return
	 */

	public static HUCNSdk getInstance() {
		// Lazily built with a null activity, so the constructor skips all setup and sdkService
		// stays null; guarded methods then return early until Init or Login runs.
		if (instance == null) {
			instance = new HUCNSdk(null);
		}
		return instance;
	}

	/**
	 * method-初始化触屏SDK
	 * 
	 * @param aty 游戏界面的Activity引用
	 * @param l SDK回调接口，游戏登录成功后返回UID
	 */
	public static void Init(final Activity aty, final HUCNSDkListener l) {
		// A second Init while the config task is pending is dropped; after it finishes, Init
		// rebuilds the instance from scratch.
		if (instance != null && instance.isIniting) {
			return;
		}
		init(aty, l, false);
	}

	public static void Login(final Activity aty, final HUCNSDkListener l) {
		// With no network nothing happens. If the SDK is not yet initialised, init runs with
		// login=true so the login page opens once ads and auto-login are done; otherwise the login
		// page opens directly.
		boolean isNetOpen = NetTools.checkTheNetwork(aty);
		if ((instance == null || instance.sdkService == null) && isNetOpen) {// 如果没初始化
			init(aty, l, true);
		} else if (instance != null && instance.sdkService != null) {
			if (isNetOpen) {
				go2Login(aty);
			}
		}

	}

	/**
	 * method-触屏SDK初始化
	 * 
	 * @param aty
	 * @param l
	 * @param login
	 */
	private static void init(final Activity aty, final HUCNSDkListener l, boolean login) {
		// The previous instance and its login state are discarded; a non-null activity makes the
		// constructor build sdkService, the float view and the process listener used below.
		instance = new HUCNSdk(aty);
		instance.sdkListener = l;
		ImageLoader.Init(aty);

		PreferenceUtils.init(aty.getApplicationContext());// 初始化sp组件

		instance.mobileInfo = MobileInfoHelper.getMobileInfo(aty, (byte) 0);

		NetUtil.initServerUrl();

		instance.gameActivity = aty;

		ImageLoader.getInstance(aty).setSavePath(FileHelper.getInstance(aty).getSaveDirectory());

		// The session id comes from the mobile info's parameter string and is set before the
		// config call and the init task that rely on it.
		instance.sdkService.setSessionId(MobileInfoHelper.getSdkSessionId(ReflexHelper
				.getFieldsInfo(instance.mobileInfo).getParamString()));
		instance.sdkService.config(aty, "init", false, false);

		// The logo layout is threaded through the ad and auto-login chain, and each ending path
		// dismisses it.
		LogoLayout logoLayout = instance.showLogo(aty);
		instance.init(aty, instance.mobileInfo, logoLayout, l, login);
	}

	/**
	 * constructure-创建一个对象，并初始化组件
	 * 
	 * @param aty
	 */
	private HUCNSdk(Activity aty) {
		// getInstance passes null, leaving every component null.
		if (aty != null) {
			HUCNMonitor.getInstance();
			sdkService = new SDKService();
			observer = new ObserverListener();
			floatView = FloatView.getInstance(aty);
			process = RunningProcess.getInstance();
			dataCenter = DataCenter.getInstance();

			process.setListener(new RunningProcessListener());
			setFloatViewClickListener(aty);
		}
	}

	public Activity getGameActivity() {
		return gameActivity;
	}

	public HUCNSDkListener getSdkListener() {
		return sdkListener;
	}

	/**
	 * method-初始化用户信息
	 * 
	 * @param response 服务器返回对象
	 * @param account 登录的用户名
	 */
	public void initUserInfo(LoginResponse response, String account) {
		// loginUser becomes the response's own user object; its account is overwritten with the
		// user's name and the cc is also handed to NetUtil so later website and forum URLs can
		// append it.
		loginUser = response.getUserInfo();
		loginUser.setAccount(response.getUserInfo().getName());
		loginUser.setUserId(response.getUserId());
		loginUser.setCc(response.getCc());
		loginUser.setHasPasswordProtection(response.getUserInfo().isHasPasswordProtection());
		loginUser.setMobile(response.getUserInfo().getMobile());
		NetUtil.getInstance().setCc(response.getCc());
	}

	/**
	 * method-开始执行监控屏幕操作
	 * 
	 * @param activity
	 */
	private static void startObserver(Activity activity) {
		// Starts only once and only after game login, so an onResume before ServerLogin does not
		// start it; ServerLogin's success path starts it instead.
		if (mScreenObserver == null && instance != null && instance.isGameLogin) {
			mScreenObserver = new ScreenObserver(activity);
			mScreenObserver.requestScreenStateUpdate(observer);
		}
	}

	/**
	 * method-结束监控屏幕操作
	 */
	private static void stopObserver() {
		if (mScreenObserver != null) {
			mScreenObserver.stopScreenStateUpdate();
			mScreenObserver = null;
		}
	}

	/**
	 * method-游戏界面生命周期-Resume,产生监控屏幕操作
	 * 
	 * @param activity
	 */
	public static void onResume(Activity activity) {
		
		Log.d("HUCN", ">>>onResume");
		
		startObserver(activity);
		// Recorded on every resume so later calls act on the visible activity.
		currentActivity = activity;
		if (instance != null && instance.sdkService != null) {
			// Skipped on an uninitialised instance, where process is null.
			instance.process.resume();// 记录程序在前台运行
		}
	}

	/**
	 * method-游戏界面声明周期-Stop,记录程序后台运行，结束监控屏幕操作
	 * 
	 * @param context
	 */
	public static void onStop(Activity context) {
		Log.d("HUCN", ">>>onStop");
		if (instance != null && instance.sdkService != null) {
			instance.process.stop();// 记录后台运行
		}
		stopObserver();
	}

	/**
	 * method-退出触屏SDK，结束对象
	 */
	public static void Exit() {
		if (instance != null) {
			// The monitor connection is stopped only if the game had logged in; the unbind call
			// below runs whether or not an instance exists.
			if (instance.isGameLogin) {
				instance.isGameLogin = false;
				HUCNMonitor.getInstance().stopConnected();
				HUCNMonitor.getInstance().unbindService();
			}
			if (instance.floatView != null) {
				instance.floatView.removeView();
			}
		}
		HUCNMonitor.getInstance().unbindService();
	}

	/**
	 * method-设置连接监控服务的连接监听
	 * 
	 * @param activity
	 */
	private void setConnectionListener(final Activity activity) {
		// Registered under the key "sdk"; each new message count shows a clickable toast while a
		// user is logged in, and clicking hides the float view's flag.
		HUCNMonitor.getInstance().addConnectedListener("sdk", new HUCNMonitor.IConnectListener() {
			@Override
			public void accept(final int count) {
				if (loginUser != null) {
					final ToastView view = new ToastView(activity);

					// The user id is the cc minus its last 12 characters, parsed as a long; for an
					// 18-character cc the first 6 characters are parsed. cc must be longer than 12
					// characters with a numeric prefix, or parsing throws.
					String uid = loginUser.getCc().substring(0, loginUser.getCc().length() - 12);
					view.show("你有" + count + "条新消息！", Long.parseLong(uid), new ToastView.OnClickListener() {
						@Override
						public void onClick() {
							floatView.hideFlagView();
						}
					});

				}
			}
		});
	}

	/**
	 * method-显示初始化失败提示框
	 * 
	 * @param activity
	 * @param layout 初始化过程启动的提示界面
	 * @param l
	 */
	private static void showInitFailDialog(final Activity activity, final LogoLayout layout,
			final HUCNSDkListener l) {

		// Retry drops the instance and resets the server address, so Login sees no instance and
		// re-initialises with login=true. Cancel finishes the activity and ends the process.
		Dialog dialog = new HucnDialog.Builder(activity).setTitle("提示").setMessage("初始化失败")
				.setPositiveButton("重试", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						layout.dismiss();
						if (instance != null) {
							instance = null;
						}
						URLs.SERVER = "http://server.example/";
						HUCNSdk.Login(activity, l);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						layout.dismiss();
						if (instance != null) {
							instance = null;
						}
						activity.finish();
						System.exit(0);
						System.gc();
					}
				}).create();
		dialog.show();

	}

	/**
	 * method-显示广告
	 * 
	 * @param activity
	 * @param logoLayout LOGO提示界面
	 * @param delay 弹出广告前，先暂停的时间
	 * @param login 显示广告后是否需要跳转到登录界面
	 */
	@SuppressLint("HandlerLeak")
	private void showPopAdv(final Activity activity, final LogoLayout logoLayout, long delay, final boolean login) {
		// Ads are shown one at a time. Each ad's finish callback calls this again with a 100 ms
		// delay, until getFirstPopAdv returns null. Only then does the auto-login step run, after
		// delay ms.
		SDK_PopAdv ad = dataCenter.getFirstPopAdv();
		if (ad != null) {
			// Back on an ad opens the exit confirmation.
			dataCenter.showPopAds(activity, ad, delay, new DataCenter.ICallBack() {
				@Override
				public void finish(Object object) {
					showPopAdv(activity, logoLayout, 100, login);
				}
			}, new DataCenter.OnKeyBackListener() {
				@Override
				public boolean onKeyBack() {
					showExitDialog(activity);
					return false;
				}
			});
		} else {
			// Runs the auto-login step on the calling thread's looper after the given delay, 100
			// ms when it follows the last ad.
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					initUserInfo(activity, logoLayout, null, login);
				}
			};
			handler.sendEmptyMessageDelayed(0, delay);
		}
	}

	/**
	 * method-显示退出底框
	 * 
	 * @param activity
	 */
	private void showExitDialog(final Activity activity) {
		// Confirming notifies the game through exitApp, if a listener is set, and then kills the
		// SDK's own process.
		DialogUtils.showExitDialog(activity, new DialogUtils.ICallBack() {
			@Override
			public void doSomeThing() {
				if (HUCNSdk.getInstance().getSdkListener() != null) {
					HUCNSdk.getInstance().getSdkListener().exitApp();
				}
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}

	/**
	 * method-显示LOGO提示界面
	 * 
	 * @param context
	 * @return
	 */
	private LogoLayout showLogo(final Activity context) {
		final LogoLayout logoLayout = new LogoLayout(context);
		logoLayout.show(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

			}
		});
		return logoLayout;
	}

	/**
	 * method-获取最近一次可自动登录的用户
	 * 
	 * @param activity
	 * @return
	 */
	private User getAutoLoginUser(final Activity activity) {
		// Only the last user the database returns is checked after reversal. It qualifies only
		// with recommend 1, a non-null account and a stored password longer than 15 characters;
		// otherwise null is returned even if an older user would qualify.
		UserInfoDatabase db = new UserInfoDatabase(activity);
		List<User> list = db.getUserInfos();
		Collections.reverse(list);
		if (list.size() > 0) {
			if (list.get(0).getRecommend() == 1 && list.get(0).getAccount() != null) {
				if (list.get(0).getPassword() != null && list.get(0).getPassword().length() > 15) {
					return list.get(0);
				}
			}
		}
		return null;
	}

	public User getLoginUserInfo() {
		return loginUser;
	}

	/**
	 * method-触屏SDK初始化
	 * 
	 * @param activity
	 * @param info 用户手机信息
	 * @param logoLayout logo提示界面
	 * @param l 回调接口
	 * @param login
	 */
	private void init(final Activity activity, MobileInfo info, final LogoLayout logoLayout, final HUCNSDkListener l,
			final boolean login) {
		// Set before the task starts so Init can detect an in-flight init; onFinish clears it.
		isIniting = true;
		Log.i(getClass().getName(), "SV_" + info.getSDKVersion() + "_AC_" + info.getApkVersionCode() + "_CD_"
				+ info.getChannelId());

		HUCNDataCenter.getInstance().startTask(activity, sdkService, "init", new AjaxCallBack<Object>() {
			@Override
			public void onFinish(Object t) {
				super.onFinish(t);
				isIniting = false;
				// Message 0 dismisses the loading dialog if shown and cancels the timer, so a
				// result within 4 seconds stops the dialog from appearing at all.
				handler.sendEmptyMessage(0);
				// Any result that is not an AppConfig, including null, leads to the failure
				// dialog.
				if (t instanceof AppConfig) {
					AppConfig config = (AppConfig) t;
					dataCenter.setAppConfig(config);
					dataCenter.saveLogo(activity);
					HUCNDataCenter.getInstance().setConfig(config);
					dataCenter.saveAd(activity, new DataCenter.ICallBack() {
						@Override
						public void finish(Object object) {
							// If the logo is still visible the first ad or auto-login waits 2000
							// ms, so the logo stays up a further 2 seconds; otherwise it waits 100
							// ms.
							int time = 100;
							if (logoLayout.isShow()) {
								time = 2000;
							}
							showPopAdv(activity, logoLayout, time, login);
						}
					});

				} else {
					showInitFailDialog(activity, logoLayout, l);
				}
			}
		}, new Object[] { info }, false, false);
		// The task's onFinish posts to handler, so this must be in place before that callback is
		// delivered; the loading dialog is then scheduled for 4 seconds later.
		initHandler();
		showInitLoadingDialog();
	}

	/**
	 * method-初始化用户信息，如果非自动登录状态 login=true,跳转登陆界面；自动登录时显示登录窗口，停留 4 秒
	 * 
	 * @param activity
	 * @param logoLayout
	 * @param autoType
	 * @param login
	 */
	@SuppressLint("HandlerLeak")
	private void initUserInfo(final Activity activity, final LogoLayout logoLayout, String autoType,
			final boolean login) {
		final User info = getAutoLoginUser(activity);
		// The only shown caller passes null for autoType. The auto path shows a prompt and waits
		// 4000 ms; the other path opens the login page only when login is true and dismisses the
		// logo.
		if (info != null && !TextUtils.isEmpty(info.getPassword()) && autoType == null) {
			isAutoLogin = true;
			final HucnDialog dialog = showLoginDialog(activity, info.getAccount(), logoLayout);
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (!isAutoLogin) {
						return;
					}
					String cc = null;
					if (info.getPassword() != null && info.getPassword().length() > 15) {
						// The first 15 characters of the stored password are skipped and the rest
						// is sent as the cc; a 24-character password sends its last 9 characters.
						cc = info.getPassword().substring(15);
						autoLogin(activity, dialog, logoLayout, cc, info);
					} else {
						dialog.dismiss();
						if (login) {
							go2Login(activity);
						}
					}
				}
			};
			handler.sendMessageDelayed(handler.obtainMessage(0), 4000);
		} else {
			if (login) {
				go2Login(activity);
			}
			logoLayout.dismiss();
		}
	}

	/**
	 * method-执行自动登录操作
	 * 
	 * @param activity
	 * @param dialog 自动登录提示框
	 * @param logoLayout 提示LOGO
	 * @param cc cc码
	 * @param info 上次登录的用户信息
	 */
	private void autoLogin(final Activity activity, final HucnDialog dialog, final LogoLayout logoLayout,
			String cc, final User info) {
		// The cc is the task's only argument. A response with user info finishes the login; an
		// empty response or a failure opens the login page whatever the login flag was, and
		// dismisses the logo.
		HUCNDataCenter.getInstance().startTask(activity, sdkService, "autoLogin", new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				// The result is cast to LoginResponse without a type check.
				if (t != null && ((LoginResponse) t).getUserInfo() != null) {
					LoginResponse response = (LoginResponse) t;
					afterLogin(activity, response, logoLayout, info);
				} else {
					go2Login(activity);
					logoLayout.dismiss();
				}
			}

			@Override
			public void onFailure(Throwable t) {
				super.onFailure(t);
				go2Login(activity);
				logoLayout.dismiss();
			}

			@Override
			public void onFinish(Object t) {
				super.onFinish(t);
				dialog.dismiss();
			}
		}, new Object[] { cc }, false, true);

	}

	/**
	 * method-登录成功后得到用户的登陆信息 1、Toast提示 2、调用sdkListener回调接口
	 * 
	 * @param activity
	 * @param response
	 * @param info
	 */
	private void loginSuccess(Activity activity, LoginResponse response, User info) {
		// Reads the account from loginUser, so initUserInfo must run first, as afterLogin does.
		// The listener gets the user id, sign and timestamp as strings.
		ToastUtil.showAnimationToast(activity,
				String.valueOf(getInstance().getLoginUserInfo().getAccount()) + "," + "欢迎您回来！");
		if (sdkListener != null) {
			sdkListener.LoginSuccess(response.getUserId() + "", response.getSign(), response.getTimestamp() + "");
		}
	}

	/**
	 * method-登录操作完成后，判断Activity状态
	 * 
	 * @param activity
	 * @param response
	 * @param logoLayout
	 * @param info
	 */
	@SuppressLint("HandlerLeak")
	private void afterLogin(final Activity activity, final LoginResponse response, final LogoLayout logoLayout,
			final User info) {
		// User state is filled before the toast needs it; 500 ms later the pre-pay ad goes to this
		// activity, or to currentActivity if this one is finishing, or is skipped if both are.
		initUserInfo(response, info.getAccount());
		logoLayout.dismiss();
		loginSuccess(activity, response, info);
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (activity != null && !activity.isFinishing()) {
					showPrePayAds(activity, response, logoLayout, info);
				} else if (currentActivity != null && !currentActivity.isFinishing()) {
					showPrePayAds(currentActivity, response, logoLayout, info);
				}
			}
		};
		handler.sendEmptyMessageDelayed(0, 500);
	}

	/**
	 * method-显示预付费广告
	 * 
	 * @param activity
	 * @param response
	 * @param logoLayout
	 * @param info
	 */
	private void showPrePayAds(final Activity activity, final LoginResponse response, final LogoLayout logoLayout,
			final User info) {
		SDK_PopAdv adv = dataCenter.getPrePayPopAdv();
		// Shown only when a pre-pay ad exists and a user is logged in; nothing follows when it
		// closes and back is not handled.
		if (adv != null && loginUser != null) {
			dataCenter.showPopAds(activity, adv, 100, new DataCenter.ICallBack() {
				@Override
				public void finish(Object object) {
				}
			}, null);
		}
	}

	/**
	 * method-显示自动登录提示框
	 * 
	 * @param activity
	 * @param account
	 * @param logoLayout
	 * @return
	 */
	private HucnDialog showLoginDialog(final Activity activity, String account, final LogoLayout logoLayout) {
		HucnDialog dialog = new HucnDialog.Builder(activity).setButtonMargin(DisplayUtils.dp2Px(20))
				.setNegativeButton("切换帐号", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Acts only before auto-login has set loginUser; clearing isAutoLogin
						// makes the pending 4-second handler return without logging in.
						if (loginUser == null) {
							isAutoLogin = false;
							logoLayout.dismiss();
							go2Login(activity);
						}
					}
				}).setContentView(getDialogContentView(activity, account))
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (loginUser == null) {
							isAutoLogin = false;
							logoLayout.dismiss();
							go2Login(activity);
						}
					}
				}).create();
		dialog.show();
		return dialog;
	}

	/**
	 * method-启动HucnActivity使用LoginFragment fragment显示登录界面
	 */
	private static void go2Login(Activity activity) {
		// The "module" extra tells HucnActivity to show LoginFragment.
		Intent intent = new Intent();
		intent.putExtra("module", LoginFragment.TAG);
		intent.setClass(activity, HucnActivity.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * method-设置显示界面
	 * 
	 * @param activity
	 * @param account
	 * @return
	 */
	private View getDialogContentView(Activity activity, String account) {
		// Layout, ids and animation are resolved at run time through RP; the image spins and the
		// account is shown as the title.
		View view = LayoutInflater.from(activity).inflate(RP.getLayoutLoginDialog(activity), null);
		ImageView img_loading = (ImageView) view.findViewById(RP.getIdImgLoading(activity));
		img_loading.setAnimation(AnimationUtils.loadAnimation(activity, RP.getAnimRefreshRotate(activity)));
		TextView tv = (TextView) view.findViewById(RP.getIdDialogTitle(activity));
		tv.setText(account);
		return view;
	}

	public byte getShowServerListMode() {
		// Always 0.
		return 0;
	}

	/**
	 * method-game server login
	 * 
	 * @param serverId
	 */
	public void ServerLogin(final int serverId) {
		// Stored so updateLevel and updateNickName can reuse it; the activity is captured now, not
		// when the reply arrives.
		this.serverId = serverId;
		final Activity activity = currentActivity;
		Log.d(getClass().getSimpleName(), ">>> hucnsdk server login");
		HUCNDataCenter.getInstance().startTask(activity, sdkService, "notifyGameLogin", new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);

				// Marked logged in and foreground first, because the observer start and the float
				// view check both read these flags.
				isGameLogin = true;
				process.resume();

				startObserver(activity);

				showFloatView(5000);

				HUCNMonitor.getInstance().stayConnected(activity);
				setConnectionListener(activity);
				int pushFrequency = HUCNDataCenter.getInstance().getConfig().getPushFrequency();
				// Clamped to at least 60 seconds: a configured 30 becomes 60 and a 60000 ms
				// interval, while 120 gives 120000 ms.
				pushFrequency = pushFrequency < 60 ? 60 : pushFrequency;
				HUCNConfig.HEARTRATE = pushFrequency;
				L.i(">>>HUCNSDK pushFrequency=" + pushFrequency);
				Intent intent = new Intent(activity, HUCNService.class);
				intent.putExtra("module", "query");
				intent.putExtra("interval", pushFrequency * 1000);
				intent.putExtra("sessionId", sdkService.getSessionId());
				activity.startService(intent);

			}
		}, new Object[] { serverId }, false, false);

	}

	/**
	 * method-显示浮点
	 * 
	 * @param delayMillis 显示浮点的延迟时间
	 */
	@SuppressLint("HandlerLeak")
	private void showFloatView(int delayMillis) {
		// new Handler() needs a looper on the calling thread, so one is prepared on non-main
		// threads.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Looper.prepare();
		}
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				L.i(">>> running " + process.isRunning() + ",game is login ?" + isGameLogin);
				// Both checks are repeated after the delay, so going to the background or exiting
				// within the 5 seconds means no float view.
				if (process.isRunning() && isGameLogin) {
					floatView.createFloatView();
				}
			}
		};
		handler.sendEmptyMessageDelayed(0, delayMillis);
	}

	/**
	 * method-打开游戏网站页面
	 * 
	 * @param page 页面路径
	 */
	public void openWebsite(String page) {
		if (sdkService != null) {
			Intent intent = new Intent();
			intent.putExtra("title", "游戏中心");
			// With game id 7 and page "news" this gives SERVER + "game/7/news?cc=" followed by the
			// current cc.
			String url = URLs.SERVER + "game/" + dataCenter.getAppConfig().getGameId() + "/" + page;
			url = url + "?cc=" + NetUtil.getInstance().getCc();
			intent.putExtra("url", url);
			intent.putExtra("module", WebsiteFragment.TAG);
			intent.setClass(currentActivity, HucnActivity.class);
			currentActivity.startActivity(intent);
			currentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	/**
	 * method-打开充值界面，进行充值
	 * 
	 * @param serverId 用户选定充值的游戏service的id
	 */
	public void Recharge(String serverId) {
		// No extra info and amount 0, so the page opens with the default amount "100".
		Recharge(serverId, (String) null);
	}

	/**
	 * method-指定充值金额的充值界面操作
	 * 
	 * @param serverId 用户选定充值的游戏service的id
	 * @param amount 指定的充值金额，可不指定
	 */
	public void Recharge(String serverId, double amount) {
		Recharge(serverId, null, null, amount);
	}

	/**
	 * method-自定义服务器返回的Extrainfo数据
	 * 
	 * @param serverId 用户选定充值的游戏service的id
	 * @param extraInfo 用户定义的服务器数据，可不指定
	 */
	public void Recharge(String serverId, String extraInfo) {
		Recharge(serverId, extraInfo, null);
	}

	/**
	 * method-自定义服务器返回的Extrainfon和支付结果回调的url路径
	 * 
	 * @param serverId 用户选定充值的游戏service的id
	 * @param extraInfo extraInfo 用户定义的服务器数据，可不指定
	 * @param notifyUrl 支付结果回调的URL路径
	 */
	public void Recharge(String serverId, String extraInfo, String notifyUrl) {
		Recharge(serverId, extraInfo, notifyUrl, 0.0d);
	}

	/**
	 * method-自定义服务器返回的Extrainfo数据
	 * 
	 * @param serverId 用户选定充值的游戏service的id
	 * @param recharge extraInfo回调函数回，可不指定
	 * @param amount 指定的充值金额，可不指定
	 */
	public void Recharge(String serverId, final IRecharge recharge, double amount) {
		Recharge(serverId, null, null, amount);
		// Registers a global IRecharge on HUCNDataCenter, replacing any previous one; with a null
		// recharge the extra info is null.
		HUCNDataCenter.getInstance().setIRecharge(new HUCNDataCenter.IRecharge() {
			@Override
			public String getExtraInfo(double amount) {
				if (recharge != null) {
					return recharge.getExtraInfo(amount);
				}
				return null;
			}
		});
	}

	/**
	 * method-fianl,充值请求操作
	 * 
	 * @param serverId 用户选定充值的游戏service的id
	 * @param extraInfo extraInfo
	 * @param notifyUrl 回调URL路径
	 * @param amount 指定的充值金额，可为0
	 */
	public void Recharge(String serverId, String extraInfo, String notifyUrl, double amount) {
		if (sdkService == null) {
			return;
		}
		Activity context = currentActivity;
		AppHelper.hideSoftInput(context);
		Bundle bundle = new Bundle();
		// serverId must parse as an int or NumberFormatException is thrown.
		bundle.putInt("serverId", Integer.parseInt(serverId));
		if (!TextUtils.isEmpty(extraInfo)) {
			bundle.putString("extraInfo", extraInfo);
		}
		if (!TextUtils.isEmpty(notifyUrl)) {
			bundle.putString("notifyUrl", notifyUrl);
		}
		// 0 sends the default "100". Values from 1 to 99999 are sent as text with a trailing ".0"
		// removed: 50.0 becomes "50" and 12.5 stays "12.5". Any other value, such as 0.5 or
		// 100000, returns without opening the page.
		if (amount != 0) {
			if (amount >= 1 && amount <= 99999) {
				String temp = amount + "";
				if (temp.endsWith(".0")) {
					temp = temp.replace(".0", "");
				}
				bundle.putString("amount", temp);
			} else {
				return;
			}
		} else {
			bundle.putString("amount", "100");
		}
		// Requires a logged-in user; loginUser is read without a null check.
		bundle.putString("username", loginUser.getAccount());
		bundle.putInt("payType", dataCenter.getAppConfig().getPayType());
		PageManager.recharge(context, bundle);
	}

	/**
	 * method-退出游戏后，结束游戏Service并清除与HUCN Server的连接
	 * 
	 * @param handler
	 */
	public void GameExit(final Handler handler) {
		// The handler gets message 1 both here and after the server call finishes, so a caller can
		// wait on what == 1 either way.
		if (sdkService == null) {
			if (handler != null) {
				handler.sendEmptyMessage(1);
			}
			return;
		}
		final Activity activity = currentActivity;
		HUCNDataCenter.getInstance().startTask(activity, sdkService, "notifyGameExit", new AjaxCallBack<Object>() {
			@Override
			public void onFinish(Object t) {
				super.onFinish(t);
				// Local state is cleared only after the exit call finishes, then Exit removes the
				// float view and unbinds the monitor.
				stopObserver();
				loginUser = null;
				isGameLogin = false;
				floatView.removeView();
				HUCNMonitor.getInstance().stopConnected();
				Exit();
				Log.d("HUCNSdk", ">>> exit Server Game");
				if (handler != null) {
					handler.sendEmptyMessage(1);
				}
			}
		}, new Object[] {}, false, false);
	}

	/**
	 * method-执行退出游戏及结束游戏Service操作（结束后会通知HUCN server）
	 */
	public void GameExit() {
		// Unlike the handler variant this clears state at once and leaves the exit notice to
		// HUCNService with the session id, without waiting for a reply.
		if (sdkService != null && currentActivity != null) {
			loginUser = null;
			isGameLogin = false;
			floatView.removeView();
			HUCNMonitor.getInstance().stopConnected();

			Intent intent = new Intent(currentActivity, HUCNService.class);
			intent.putExtra("module", "exit");
			intent.putExtra("cc", sdkService.getSessionId());
			currentActivity.startService(intent);
			Exit();
		}
	}

	/**
	 * method-自定义上传用户的游戏等级
	 * 
	 * @param level 游戏等级
	 */
	public void updateLevel(int level) {
		UpdateLevel(serverId, level);
	}

	/**
	 * method-上传制定用户的游戏等级
	 * 
	 * @param level 游戏等级
	 * @param sid 游戏server ID
	 */
	public void UpdateLevel(final int sid, int level) {
		if (sdkService == null) {
			return;
		}
		// A sid of 0 is rejected, which includes updateLevel called before ServerLogin has stored
		// a server id.
		if (sid == 0) {
			throw new IllegalArgumentException("serverId must be not 0");
		}
		Log.d(getClass().getSimpleName(), ">>> hucnsdk update game level:" + sid);
		HUCNDataCenter.getInstance().startTask(currentActivity, sdkService, "notifyUpdateLevel",
				new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
					}
				}, new Object[] { sid, level }, false, false);
	}

	/**
	 * method-返回当前用户的昵称
	 * 
	 * @return
	 */
	public String getNickName() {
		if (loginUser != null) {
			return loginUser.getNickName();
		}
		return null;
	}

	/**
	 * method-更新服务器用户昵称
	 * 
	 * @param nickName
	 */
	public void updateNickName(String nickName) {
		UpdateNickName(serverId, nickName);
	}

	/**
	 * method-更新指定服务器用户的昵称
	 * 
	 * @param sid 游戏server ID
	 * @param nickName 昵称
	 */
	public void UpdateNickName(final int sid, final String nickName) {
		if (sdkService == null) {
			return;
		}
		if (sid == 0) {
			throw new IllegalArgumentException("serverId must be not 0 ");
		}
		Log.d(getClass().getSimpleName(), ">>> hucnsdk update nickname :" + sid + "  " + nickName);
		HUCNDataCenter.getInstance().startTask(currentActivity, sdkService, "notifyUpdateNickName",
				new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
					}
				}, new Object[] { nickName, sid }, false, false);
	}

	/**
	 * method-反馈充值结果
	 * 
	 * @param result 充值结果
	 * @param message 反馈信息
	 */
	public void rechargeReceive(boolean result, String message) {
		if (sdkService == null) {
			return;
		}
		Log.d(getClass().getSimpleName(), ">>> hucnsdk recharge receive");
		HUCNDataCenter.getInstance().startTask(currentActivity, sdkService, "notifyRechargeReceive",
				new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
					}
				}, new Object[] { result, message }, false, false);
	}

	/**
	 * method-监控进程后台运行事件
	 * 
	 */
	private class RunningProcessListener implements RunningProcess.IListener {
		/**
		 * Moving to the background removes the float view; coming back recreates it only with a
		 * logged-in user, game login and an unlocked screen.
		 */
		@Override
		public void runInBackground() {
			floatView.removeView();

		}

		@Override
		public void runInCurrent() {
			if (loginUser != null) {
				isScreenOff = ScreenObserver.isScreenLocked(currentActivity);
				L.i(">>>runInCurrent screen =" + isScreenOff + " ,and login=  " + isGameLogin);
				if (isGameLogin && !isScreenOff) {
					floatView.createFloatView();
				}
			} else {
				L.i("user is null");
			}
		}
	};

	/**
	 * 
	 * class-监听屏幕状态事件
	 */
	private class ObserverListener implements ScreenObserver.ScreenStateListener {

		@Override
		public void onScreenOn() {
		}

		@Override
		public void onScreenOff() {
			// Turning the screen off always removes the float view; onScreenOn does nothing, so
			// recreation waits for the user to unlock.
			isScreenOff = true;
			floatView.removeView();
		}

		@Override
		public void onUserPresent() {
			// Acts only if a screen-off was seen first, so an unlock without a prior screen-off
			// does not create a second float view.
			if (isScreenOff) {
				isScreenOff = false;
			} else {
				return;
			}
			if (loginUser != null && isGameLogin) {
				if (process.isRunning()) {
					floatView.createFloatView();
				}
			}
		}
	}

	/**
	 * @param context
	 */
	private void setFloatViewClickListener(final Activity context) {
		// Service and message entries derive the user id from the cc as the toast does, so they
		// need a logged-in user with a usable cc.
		floatView.setClickListener(new FloatView.IClickMenu() {
			@Override
			public void go2Gift() {
				PageManager.go2Gifts(context, (int) dataCenter.getAppConfig().getGameId(), "礼包列表", false);
			}

			@Override
			public void go2Service() {
				String uid = loginUser.getCc().substring(0, loginUser.getCc().length() - 12);
				PageManager.sendMessage(context, Long.parseLong(uid), 1, "客服", true);
			}

			@Override
			public void go2Account() {
				Intent intent = new Intent();
				intent.putExtra("module", AccountFragment.TAG);
				intent.setClass(context, HucnActivity.class);
				context.startActivity(intent);
				context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}

			@Override
			public void go2Message() {
				String uid = loginUser.getCc().substring(0, loginUser.getCc().length() - 12);
				PageManager.getMessageList(context, Long.parseLong(uid));
			}

			@Override
			public void go2BBS() {
				Intent intent = new Intent();
				intent.putExtra("title", "游戏中心论坛");
				// With forum id 3 this gives the forum host + "topic/3/1?cc=" followed by the
				// current cc.
				String url = HUCNDataCenter.getInstance().getConfig().getBbsHost();
				url += "topic/" + dataCenter.getAppConfig().getForumId() + "/1";
				url = url + "?cc=" + NetUtil.getInstance().getCc();
				intent.putExtra("url", url);
				intent.putExtra("module", WebsiteFragment.TAG);
				intent.setClass(context, HucnActivity.class);
				context.startActivity(intent);
				context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
	}

	/**
	 * @param status
	 * @param reason
	 *            void
	 */
	public void failLogin(int status, String reason) {
		// Not cancelable, so the user must choose: retry calls Login with the same listener, and
		// exit only calls exitApp on the game.
		AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
		builder.setCancelable(false);
		builder.setTitle(null);
		builder.setMessage(reason);
		builder.setPositiveButton("重新登陆", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				HUCNSdk.Login(currentActivity, sdkListener);
			}
		});
		builder.setNegativeButton("退出游戏", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				if (sdkListener != null) {
					sdkListener.exitApp();
				}

			}
		});
		builder.create().show();
	}

	public String getRecordUrl(String mgUrl) {
		// Returns its argument unchanged.
		return mgUrl;
	}

	public void setAccountBtn(Button v) {

	}

	/**
	 * 
	 * class-监听充值请求后的回调方法
	 */
	public interface IRecharge {
		/**
		 * method-充值请求的回调方法
		 * 
		 * @param amount 充值金额
		 * @return 用户指定的服务器参数
		 */
		public String getExtraInfo(double amount);
	}

	/**
	 * Created with each instance and cancelled by the first handler message; a cancelled
	 * java.util.Timer cannot schedule again, and each init creates a new instance, so each
	 * instance carries a fresh timer.
	 */
	private Timer timer = new Timer();
	@SuppressLint("HandlerLeak")
	private void initHandler(){
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Looper.prepare();
		}
		if(null == handler){
			handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					// 0 is sent when init finishes and 1 by the timer; either one cancels the
					// timer so at most one loading dialog is shown per init.
					switch (msg.what) {
					case 0:
						if(loadDialog != null && loadDialog.isShowing()){
							loadDialog.dismiss();
						}
						break;
					case 1:
						loadDialog = cn.selrilor.applib.utils.DialogUtils.showLoadingDialog(gameActivity);
						break;
					default:
						break;
					}
					timer.cancel();
				}
			};
		}
	}
	
	private void showInitLoadingDialog(){
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The timer task runs on the Timer's own thread, so the dialog is shown through
				// the handler's thread instead.
				handler.sendEmptyMessage(1);
			}
		}, 4000);
	}
	
	

	public MobileInfo getMobileInfo() {
		return mobileInfo;
	}



	/**
	 * method-返回默认的game service id号
	 * 
	 * @return
	 */
	public int getDefaultServerId() {
		// Always 0, a value UpdateLevel and UpdateNickName reject.
		return 0;
	}

}
