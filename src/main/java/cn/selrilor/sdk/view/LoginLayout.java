/*
 * Shows the login form, with account and password fields, a drop-down of saved accounts, an
 * optional ad image and help text. Saved accounts come from the local database, newest first, and
 * the first is filled into the form. When there are none, the accounts linked to the device may be
 * fetched from the server once. Button clicks go to an IClick set by the host. The layout is
 * inflated in the constructor, so init() and every method below it need those inflated ids.
 */
package cn.selrilor.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.applib.biz.HUCNDataCenter;
import cn.selrilor.applib.core.AjaxCallBack;
import cn.selrilor.applib.db.UserInfoDatabase;
import cn.selrilor.applib.model.AppConfig;
import cn.selrilor.applib.model.MobileInfo;
import cn.selrilor.applib.model.User;
import cn.selrilor.applib.service.LibService;
import cn.selrilor.applib.utils.ClipManagerUtils;
import cn.selrilor.applib.utils.DisplayUtils;
import cn.selrilor.applib.utils.FileHelper;
import cn.selrilor.applib.utils.FileNameGenerator;
import cn.selrilor.applib.utils.PreferenceUtils;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.ToastUtil;
import cn.selrilor.applib.view.DropView;
import cn.selrilor.applib.view.HucnEditText;
import cn.selrilor.applib.view.adapter.AccountAdapter;
import cn.selrilor.sdk.DataCenter;
import cn.selrilor.sdk.HUCNSdk;
import cn.selrilor.sdk.domain.SDK_LoginAdv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LoginLayout extends LinearLayout implements View.OnClickListener {
    private Context context;
    private Button regBtn;
    private Button loginBtn;
    private HucnEditText passwordView;
    private HucnEditText accountView;
    private CheckBox checkBox;
    private DropView dropView;
    private ImageView adView;
    private IClick click;
    /**
     * The last account filled in or saved; resume() writes it back into the account field.
     */
    private String account = "";

    public LoginLayout(Context context) {
        this(context, null);
    }

    public void hideDelBtn() {
        accountView.hideDeleteBtn();
        passwordView.hideDeleteBtn();
    }

    /**
     * Portrait and landscape use different layouts, so both must define every id that init() and
     * the other methods look up.
     */
    public LoginLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        int mCurrentOrientation = getResources().getConfiguration().orientation;
        if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            inflate(context, RP.layout(context,
                    "hucn_user_login"), this);
        } else {
            inflate(context, RP.layout(context,
                    "hucn_user_login_land"), this);
        }
        init();
    }

    /**
     * Decodes the ad image from the local cache file named after the URL. Nothing is downloaded
     * here, so when no decoded bitmap is available the ad view is collapsed and hidden.
     */
    private void setAdImage(String url) {
        Bitmap temp = null;
        if (url != null) {
            FileNameGenerator generator = new FileNameGenerator();
            String fileName = generator.generate(url);
            FileHelper fileHelper = FileHelper.getInstance(context);
            String path = fileHelper.getImagePath(fileName);
            try {
                temp = BitmapFactory.decodeFile(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (temp != null) {
            final Bitmap bitmap = temp;
            adView.setImageBitmap(bitmap);
            adView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Posted so the size is computed after layout, when getWidth() has a real value.
            adView.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) adView.getLayoutParams();
                    int width = adView.getWidth();
                    // In the case the check returns false, the measured width is replaced by the
                    // screen width minus 10 dp. The cast requires the context to be an Activity.
                    if (!DisplayUtils.isScreenChange(context)) {
                        width = DisplayUtils.getScreenWH((Activity) context)[0] - DisplayUtils.dp2Px(10);
                    }
                    // Keeps the bitmap's aspect ratio, multiplying before dividing so integer
                    // division keeps precision. For example, a 600x200 bitmap at width 1070 gives
                    // 200*1070/600 = 356.
                    int height = bitmap.getHeight() * width /bitmap.getWidth();
                    params.width = width;
                    params.height = height;
                    adView.setLayoutParams(params);
                }
            });
        } else {
            // Setting the width to 0 as well as GONE keeps the view from taking space.
            adView.getLayoutParams().width = 0;
            adView.setVisibility(View.GONE);
            postInvalidate();
        }

    }

    /**
     * With a null adv the ad view is hidden and gets no click handler. Clicks are passed to the
     * current IClick, read at click time.
     */
    public void initImageView(final SDK_LoginAdv adv) {
        if (adv != null) {
            setAdImage(adv.getImage());
            adView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (click != null) {
                        click.clickAd(adv);
                    }

                }
            });
        } else {
            adView.setVisibility(GONE);
        }
    }

    /**
     * Builds one line from the service QQ and the group number, skipping any empty one. With no
     * config or both empty, the text view is hidden. Tapping the text copies the whole line to the
     * clipboard.
     */
    private void initQQView() {
        String msg = "";
        AppConfig config =DataCenter.getInstance().getAppConfig();
        if (config != null) {
            if (!TextUtils.isEmpty(config.getServiceQQ())) {
                msg += "客服QQ:" + config.getServiceQQ();
            }
            if (!TextUtils.isEmpty(config.getQqGroup())) {
                msg += "          官方群:" + config.getQqGroup();
            }
        }

        TextView tView = (TextView) findViewById(RP.id(context,
                "hucn_qq_num_tv"));
        if (!TextUtils.isEmpty(msg)) {
            tView.setText(msg);
            final String string = msg;
            tView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ClipManagerUtils.copyToBoard(context,string);
                    ToastUtil.showMessage(context,"已成功复制");
                }
            });
        } else {
            tView.setVisibility(View.GONE);
        }
    }

    private void initVersionView() {
        // The version line is filled only when the config says admin. Otherwise the view keeps its
        // layout state. Example output: "name_7_apk12_sdk3".
        if (HUCNDataCenter.getInstance().getConfig() != null && HUCNDataCenter.getInstance().getConfig().isAdmin()) {
            TextView tv = (TextView) findViewById(RP.id(context,"hucn_version_tv"));
            MobileInfo info = HUCNSdk.getInstance().getMobileInfo();
            tv.setText(new StringBuilder().append(info.getChannelName()).append("_").append(info.getChannelId())
                    .append("_apk").append(info.getApkVersionCode()).append("_sdk").append(info.getSDKVersion()).toString());

        }
    }

    /**
     * The database order is reversed, so the entry it returns last is listed first and is the one
     * init() fills into the form.
     */
    private List<User> getAccounts() {
        UserInfoDatabase db = new UserInfoDatabase(context);
        List<User> list = db.getUserInfos();
        Collections.reverse(list);
        return list;
    }

    /**
     * Runs at most while the FIRSTINSALL preference is still true (default true). onFinish sets it
     * to false, so after one finished request it never runs again, even if that request did not
     * succeed.
     */
    public void getAccountsFromWeb() {
        boolean isFirst = PreferenceUtils.getInstance().getSettingBool("FIRSTINSALL", true);

        if (!isFirst) {
            return;
        }
        HUCNDataCenter.getInstance().startTask((Activity) context, new LibService(), "getAccountsOfImei", new AjaxCallBack<Object>() {
            @Override
            public void onFinish(Object t) {
                super.onFinish(t);
                PreferenceUtils.getInstance().SetSettingBoolean("FIRSTINSALL", false);
            }

            @Override
            public void onSuccess(Object t) {
                super.onSuccess(t);
                // Only an exact String[] result is used. Each name becomes a User with only the
                // account set, and those users replace the drop-down list.
                if (t != null && t.getClass().getName().equals(String[].class.getName())) {
                    String[] names = (String[]) t;
                    if (names.length > 0) {
                        ArrayList<User> infos = new ArrayList<User>();
                        for (int i = 0; i < names.length; i++) {
                            User info = new User();
                            info.setAccount(names[i]);
                            infos.add(info);
                        }
                        DropView.IClickListener listener = initDropListener();
                        AccountAdapter adapter = new AccountAdapter(context, infos);
                        adapter.setClickListener(listener);
                        dropView.initData(findViewById(RP.id(context, "hucn_account_layout")), adapter, listener);

                        // Marking the first user recommended makes initData tick the auto-login
                        // box. Its password is null, so setPassword leaves the password field
                        // empty.
                        infos.get(0).setRecommend(1);
                        initData(infos.get(0));
                    }
                }
            }
        }, new Object[0], false, false);
    }

    /**
     * The three field views are created in code and added to container layouts defined in the
     * inflated XML.
     */
    private void initView() {
        dropView = new DropView(context);
        accountView = new HucnEditText(context);
        passwordView = new HucnEditText(context);
        LinearLayout layout1 = (LinearLayout) findViewById(RP.id(context, "hucn_login_l1"));
        LinearLayout layout2 = (LinearLayout) findViewById(RP.id(context, "hucn_login_l2"));
        LinearLayout layout3 = (LinearLayout) findViewById(RP.id(context, "hucn_login_l3"));
        // Both fields are limited to 15 characters. setPassword trims stored values to the same
        // length.
        accountView.setMaxLength(15);
        passwordView.setMaxLength(15);
        accountView.setDeleteEnable(true);
        passwordView.setDeleteEnable(true);
        accountView.setHint(context.getString(RP.string(context, "hucn_account_hint")));
        passwordView.setHint(context.getString(RP.string(context, "hucn_password_hint")));
        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout2.addView(dropView);
        layout1.addView(accountView);
        layout3.addView(passwordView);
    }

    /**
     * checkBox must be found before initData runs, because initData calls setChecked on it. The
     * server fetch starts before the local adapter is bound, and its result replaces the list
     * later when it arrives.
     */
    private void init() {
        initView();
        List<User> infos = getAccounts();
        adView = (ImageView) findViewById(RP.id(context, "hucn_ad_recommend"));
        checkBox = (CheckBox) findViewById(RP.id(context, "hucn_autologin_box"));
        if (infos.size() == 0) {
            getAccountsFromWeb();
        }
        DropView.IClickListener listener = initDropListener();
        AccountAdapter adapter = new AccountAdapter(context, infos);
        adapter.setClickListener(listener);
        dropView.initData(findViewById(RP.id(context, "hucn_account_layout")), adapter, listener);
        regBtn = (Button) findViewById(RP.id(context, "hucn_user_register_btn"));
        loginBtn = (Button) findViewById(RP.id(context, "hucn_user_login_btn"));
        findViewById(RP.id(context, "tv_forget_pwd")).setOnClickListener(this);
        regBtn.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        initQQView();
        initVersionView();
        findViewById(RP.id(context, "hucn_sina_login_tv")).setOnClickListener(this);
        findViewById(RP.id(context, "hucn_qq_login_tv")).setOnClickListener(this);

        if (infos.size() > 0) {
            initData(infos.get(0));
        }
    }

    /**
     * One listener serves both the adapter and the drop view: picking an entry fills the form,
     * removing one clears the fields only if that account is the one shown, and hide closes the
     * list.
     */
    private DropView.IClickListener initDropListener() {
        return new DropView.IClickListener() {
            @Override
            public void click(int position, Object object) {
                User userInfo = (User) object;
                initData(userInfo);
            }

            @Override
            public void clean(Object object) {
                User userInfo = (User) object;
                if (accountView.getText().toString().equals(userInfo.getAccount())) {
                    accountView.setText("");
                    passwordView.setText("");
                }
            }

            @Override
            public void hide() {
                dropView.dismiss();
                dropView.setVisibility(View.GONE);

            }
        };
    }

    /**
     * The password is filled only for users with recommend == 1. Otherwise the field stays empty
     * and the auto-login box is unticked. The cursor is placed at the end of the account text.
     */
    private void initData(User userInfo) {
        boolean check = userInfo.getRecommend() == 1;
        account = userInfo.getAccount();
        checkBox.setChecked(check);
        passwordView.setText("");
        accountView.setText(userInfo.getAccount());
        accountView.setSelection(account.length());
        if (check) {
            setPassword(userInfo.getPassword());
        }
    }

    public void setClick(IClick click) {
        this.click = click;
    }


    /**
     * Only values longer than 15 characters are used. They are cut to 15 characters and then
     * stripped of leading zeros. For example, "0012345678901234" becomes "001234567890123", then
     * "1234567890123". Values of 15 characters or fewer leave the field unchanged, since initData
     * already cleared it.
     */
    private void setPassword(String pass) {
        if (!TextUtils.isEmpty(pass) && pass.length() > 15) {
            String password = pass.substring(0, 15);
            while (password.startsWith("0")) {
                password = password.substring(1);
            }
            passwordView.setText(password);
            passwordView.setSelection(password.length());
            return;
        }
    }

    public String getAccount() {
        return accountView.getText().toString();
    }

    public interface IClick {
        public void login(String account, String pass, String code, boolean check);
        public void reg();
        public void clickAd(SDK_LoginAdv adv);
        public void settingPwd();
        public void forgetPwd();
        public void loginBySina();
        public void loginByQQ();
    }

    @Override
    public void onClick(View v) {
        // Ids are compared one at a time against ids from the layout; a view matching none does
        // nothing.
        final int vid = v.getId();
        if (vid == RP.id(context, "hucn_user_login_btn")) {
            if (click != null) {
                // The login callback always gets null as its code argument, together with the
                // current field texts and the checkbox state.
                click.login(accountView.getText().toString(), passwordView
                        .getText().toString(), null, checkBox.isChecked());
            }
        } else if (vid == RP.id(context, "hucn_user_register_btn")) {
            if (click != null) {
                click.reg();
            }
        } else if (vid == RP.id(context, "tv_forget_pwd")) {
            if (click != null) {
                click.forgetPwd();
            }
        } else if (vid == RP.id(context, "hucn_sina_login_tv")) {
            // Unlike the branches above, the Sina and QQ branches call click without a null check.
            click.loginBySina();
        } else if (vid == RP.id(context, "hucn_qq_login_tv")) {
            click.loginByQQ();
        }
    }

    /**
     * Writes back the account kept by initData or saveAccount, not the password.
     */
    public void resume() {
        accountView.setText(account);
    }

    public void saveAccount() {
        account = accountView.getText().toString();
    }
}
