/*
 * Account management screen for the logged-in user. The layout is inflated and wired once, then
 * cached in view. Every initView call re-applies the account name, user id, avatar and binding
 * status from HUCNSdk's login user info, which must be non-null throughout. Menu taps open
 * PageManager pages for changing the password, binding a mobile and setting a secret question.
 * onActivityResult copies what those pages return into the cached user info and redraws the status
 * through resetInit. All resource ids are looked up by name through RP.
 */
package cn.selrilor.sdk.fragment;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selrilor.applib.bitmap.ImageLoader;
import cn.selrilor.applib.biz.PageManager;
import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.DisplayUtils;
import cn.selrilor.applib.utils.L;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.sdk.HUCNSdk;

public class AccountFragment extends HucnFragment implements View.OnClickListener {

    /**
     * The class name serves as the fragment tag and is passed to PageManager so result pages know
     * where to return.
     */
    public static final String TAG = AccountFragment.class.getName();
    private View view;

    @Override
    protected View initView() {
        // Inflation, the title bar and the click listeners are set up only on the first call.
        // Everything after this block runs on every call, so the texts follow the current user.
        if (view == null) {
            view = inflater.inflate(
                    RP.layout(getMainActivity(), "hucn_account_layout"), null);
            // The back icon set here is what produces clicks on hucn_left_btn in onClick.
            setTitleLayout(
                    getString(RP.string(getMainActivity(),
                            "hucn_account_manager")), RP.drawable(getMainActivity(), "hucn_btn_back"), 0,
                    this);
            view.findViewById(
                    RP.id(getMainActivity(),
                            "hucn_account_menu1")).setOnClickListener(
                    this);
            view.findViewById(
                    RP.id(getMainActivity(),
                            "hucn_account_menu2")).setOnClickListener(
                    this);
            view.findViewById(
                    RP.id(getMainActivity(),
                            "hucn_account_menu3")).setOnClickListener(
                    this);
        }
        resetInit();
        setBottomLayout();
        ((TextView) view.findViewById(
                RP.id(getMainActivity(),
                        "hucn_account_tv")))
                .setText(HUCNSdk.getInstance().getLoginUserInfo()
                        .getAccount());
        ((TextView) view.findViewById(
                RP.id(getMainActivity(),
                        "hucn_account_id_tv")))
                .setText(HUCNSdk.getInstance().getLoginUserInfo()
                        .getUserId() + "");
        ImageView imageView = (ImageView) view
                .findViewById(RP.id(getMainActivity(),
                        "hucn_user_iv"));
        String avatar = HUCNSdk.getInstance().getLoginUserInfo()
                .getPhotoUrl();
        // Passes the default avatar drawable id along with the photo URL.
        ImageLoader.getInstance(getMainActivity()).display(
                getMainActivity(),
                imageView,
                avatar,
                RP.drawable(getMainActivity(), "hucn_default_avator"));
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == RP.id(getMainActivity(), "hucn_left_btn")) {
            getMainActivity().onBackPressed();
        } else if (id == RP.id(getMainActivity(),
                "hucn_account_menu1")) {
            PageManager.updatePass(getMainActivity(), HUCNSdk
                    .getInstance().getLoginUserInfo().getAccount());
        } else if (id == RP.id(getMainActivity(),
                "hucn_account_menu2")) {

            // The binding page opens only when no mobile is stored, so tapping this row does
            // nothing once a mobile is bound.
            if (TextUtils.isEmpty(HUCNSdk.getInstance()
                    .getLoginUserInfo().getMobile())) {
                L.i(HUCNSdk.getInstance().getLoginUserInfo()
                        .getAccount());
                PageManager.bindingMobile(
                        getMainActivity(),
                        HUCNSdk.getInstance().getLoginUserInfo()
                                .getAccount(), TAG);
            }
        } else if (id == RP.id(getMainActivity(),
                "hucn_account_menu3")) {
            // Same pattern: the secret-question page opens only while password protection is
            // unset.
            if (!HUCNSdk.getInstance().getLoginUserInfo()
                    .isHasPasswordProtection()) {
                PageManager
                        .setSecretQuestion(
                                getMainActivity(),
                                HUCNSdk.getInstance()
                                        .getLoginUserInfo().getAccount(),
                                TAG);
            }
        }
    }

    /**
     * Redraws the protection and mobile rows from the cached user info. It needs view to be
     * inflated, so it is only called from initView and after a result arrives.
     */
    private void resetInit() {

        if (HUCNSdk.getInstance().getLoginUserInfo()
                .isHasPasswordProtection()) {
            view.findViewById(RP.id(getMainActivity(), "hucn_account_has_setsecret_tv")).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(
                    RP.id(getMainActivity(), "hucn_account_menu3"))).setCompoundDrawables(null, null, null, null);
        } else {
            view.findViewById(RP.id(getMainActivity(), "hucn_account_has_setsecret_tv")).setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(HUCNSdk.getInstance().getLoginUserInfo()
                .getMobile())) {
            TextView tv = (TextView) view.findViewById(RP.id(
                    getMainActivity(), "hucn_account_mobile_tv"));
            String mobile = HUCNSdk.getInstance().getLoginUserInfo()
                    .getMobile();
            if (!TextUtils.isEmpty(mobile) && mobile.length() > 7) {
                // Masks the middle digits, e.g. "13812345678" becomes "138" + "****" + "5678".
                // Numbers of 7 characters or fewer are shown unmasked.
                mobile = mobile.substring(0, 3) + "****"
                        + mobile.substring(7);
            }
            tv.setText(mobile);
            ((TextView) view.findViewById(
                    RP.id(getMainActivity(), "hucn_account_menu2"))).setCompoundDrawables(null, null, null, null);
            tv.setVisibility(View.VISIBLE);
            view.findViewById(
                    RP.id(getMainActivity(),
                            "hucn_account_mobile_tip_tv")).setVisibility(
                    View.GONE);
        } else {
            view.findViewById(
                    RP.id(getMainActivity(),
                            "hucn_account_mobile_tv")).setVisibility(
                    View.GONE);
            view.findViewById(
                    RP.id(getMainActivity(),
                            "hucn_account_mobile_tip_tv")).setVisibility(
                    View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of the mobile binding / secret question pages
        if (requestCode == PageManager.REQUEST_CODE && resultCode == 989) {
            // Each field is filled only if it is still missing locally, so an existing value is
            // never overwritten. A missing "protection" extra reads as false.
            if (TextUtils.isEmpty(HUCNSdk.getInstance()
                    .getLoginUserInfo().getMobile())) {
                HUCNSdk.getInstance().getLoginUserInfo()
                        .setMobile(data.getStringExtra("mobile"));
            }
            if (!HUCNSdk.getInstance().getLoginUserInfo()
                    .isHasPasswordProtection()) {
                HUCNSdk.getInstance().getLoginUserInfo()
                        .setHasPasswordProtection(
                                data.getBooleanExtra("protection", false));
            }
            resetInit();
        }
    }

    @Override
    protected String setTag() {
        return TAG;
    }

    private void setBottomLayout() {
        if (view != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view
                    .findViewById(
                            RP.id(getMainActivity(),
                                    "hucn_account_container"))
                    .getLayoutParams();
            // Container height = second value from getScreenWH minus dp2Px(70); e.g. a 1920 px
            // value and a 210 px result give 1710 px.
            params.height = DisplayUtils.getScreenWH(getMainActivity())[1]
                    - DisplayUtils.dp2Px(70);
            view.findViewById(
                    RP.id(getMainActivity(),
                            "hucn_account_container")).setLayoutParams(
                    params);
        }
    }

    @Override
    protected void changeScreen() {
        super.changeScreen();
        // Recomputes the height after changeScreen, since the screen dimensions it reads may have
        // changed.
        setBottomLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
