/*
 * Builds a registration form: it inflates its layout, adds two edit boxes created in code for the
 * account and password into placeholder layouts, and fills them with random default values.
 * Pressing the register button runs isVerify on both inputs. On the first failure it turns a tip
 * red or shows a toast. On success it passes the values to the IClick callback. When the account
 * box loses focus, the callback's check receives the name. The callback is set through setClick
 * after construction, and until then clicks and focus changes report nothing.
 */
package cn.selrilor.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.selrilor.applib.utils.PublicValidate;
import cn.selrilor.applib.utils.RP;
import cn.selrilor.applib.utils.RegexUtils;
import cn.selrilor.applib.utils.ToastUtil;
import cn.selrilor.applib.view.HucnEditText;

public class RegisterLayout extends LinearLayout implements
		View.OnFocusChangeListener {
	private Context context;
	private HucnEditText accountView, passwordView;
	private IClick click;

	private TextView accountTip, passwordTip;
	private Button regBtn;

	public void setClick(IClick click) {
		this.click = click;
	}

	public RegisterLayout(Context context) {
		super(context);
		this.context = context;
		// The layout is inflated into this view before init runs, so the findViewById calls below
		// can resolve their ids.
		inflate(context, RP.layout(context, "hucn_user_reg"), this);
		init();
	}

	/**
	 * 初始化view
	 */
	private void initView() {
		accountView = new HucnEditText(context); // 输入框
		passwordView = new HucnEditText(context); // 输入框
		// These are empty containers from the layout; the edit boxes are added to them in code at
		// the end of this method.
		LinearLayout accountLayout = (LinearLayout) findViewById(RP.id(context, "hucn_reg_l1"));
		LinearLayout passwordLayout = (LinearLayout) findViewById(RP.id(context, "hucn_reg_l2"));
		// The cap of 15 matches the upper length bound that isVerify enforces for both fields.
		accountView.setMaxLength(15);
		passwordView.setMaxLength(15);
		accountView.setDeleteEnable(true);
		passwordView.setDeleteEnable(true);
		accountView.setHint(context.getString(RP.string(context,
				"hucn_account_hint")));
		passwordView.setHint(context.getString(RP.string(context,
				"hucn_password_hint")));
		accountLayout.addView(accountView);
		passwordLayout.addView(passwordView);
	}

	/**
	 * 初始化
	 */
	private void init() {
		// accountView and passwordView are created inside initView, so it must run before the default
		// text and listeners are set on them.
		initView();
		regBtn = (Button) findViewById(RP.id(context, "hucn_user_register_btn"));
		accountTip = (TextView) findViewById(RP.id(context, "hucn_reg_tip1"));
		passwordTip = (TextView) findViewById(RP.id(context, "hucn_reg_tip2"));

		// Reads both boxes at click time, so edits to the random defaults are what get validated
		// and passed to reg.
		regBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String account = accountView.getText().toString();
				String password = passwordView.getText().toString();

				if (isVerify(account, password)) {
					if (click != null) {
						click.reg(account, password);
					}
				}
			}
		});
		// 随机生成默认账号(2个字母+7个数字)和密码(6个数字)
		accountView.setText(PublicValidate.getRandomString(
						"abcdefghijklmnopqrstuvwxyz", 2)
				+ PublicValidate.getRandomString(
						"0123456789", 7));
		passwordView.setText(PublicValidate.getRandomString(
				"0123456789", 6));
		accountView.setOnFocusChangeListener(this);
		// Puts the cursor after the generated account text.
		accountView.setSelection(accountView.getText().toString().length());
	}

	/**
	 * 显示提示信息
	 */
	public void showTip(String message, int color) {
		// Writes only to the account tip line, even when the message concerns the password.
		accountTip.setText(message);
		accountTip.setTextColor(color);
	}

	/**
	 * 验证 用户名,密码
	 */
	private boolean isVerify(String name, String password) {

		// Both tips are set back to gray before any check, so a tip that was red from an earlier
		// failure returns to gray on the next press.
		accountTip.setTextColor(context.getResources().getColor(
				RP.color(context, "hucn_text_gray")));
		passwordTip.setTextColor(context.getResources().getColor(
				RP.color(context, "hucn_text_gray")));

		// Checks run in a fixed order and the first failure returns false, so at most one tip
		// turns red per press. For example, account "ab12" (length 4) fails the length check, and
		// the password is not examined.
		if (TextUtils.isEmpty(name)) {
			ToastUtil.showMessage(
					context,
					context.getResources().getString(
							RP.string(context, "hucn_account_hint")));
			return false;
		}
		if (name.length() < 5
				|| name.length() > 15) {
			accountTip.setText(context.getString(RP.string(context,
					"hucn_account_tip")));
			accountTip.setTextColor(Color.RED);
			return false;
		}
		if (!RegexUtils.isAccount(name)) {
			accountTip.setText(context.getString(RP.string(context,
					"hucn_account_tip")));
			accountTip.setTextColor(Color.RED);
			return false;
		}
		if (RegexUtils.isNumeric(name)) {
			accountTip.setText("用户名不能纯数字");
			accountTip.setTextColor(Color.RED);
			return false;
		}
		if (TextUtils.isEmpty(password)) {
			ToastUtil.showMessage(
					context,
					context.getResources().getString(
							RP.string(context, "hucn_password_hint")));
			return false;
		}
		// For example, "12345" has length 5 and fails, while "123456" passes this bound.
		if (password.length() < 6
				|| password.length() > 15) {
			passwordTip.setText(context.getString(RP.string(context,
					"hucn_password_tip")));
			passwordTip.setTextColor(Color.RED);
			return false;
		}
		// The password goes through the same isAccount pattern that is used for the account name.
		if (!RegexUtils.isAccount(password)) {
			passwordTip.setText(context.getString(RP.string(context,
					"hucn_password_tip")));
			passwordTip.setTextColor(Color.RED);
			return false;
		}
		return true;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only accountView has this listener; check runs when it loses focus, only if the callback is
		// set and the box is not empty.
		if (!hasFocus && click != null && !TextUtils.isEmpty(accountView.getText().toString())) {
			// 当失去第一个edittext焦点时
			click.check(accountView.getText().toString());
		}
	}

	/**
	 * reg is called only after isVerify passes; check is called from onFocusChange with a
	 * non-empty account name.
	 */
	public interface IClick {
		void reg(String name, String password);

		void check(String name);
	}
}
