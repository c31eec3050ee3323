/*
 * Shows a platform web page under a title bar with a back button. Links are checked before
 * loading: any address with a mobile or protection query parameter ends the screen with result
 * code 989 instead of loading. Back and the title button first walk back through the page history.
 */
package cn.selrilor.applib.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.selrilor.applib.ui.base.HucnFragment;
import cn.selrilor.applib.utils.RP;

/**
 * 平台网页，extra "url"、"title"。绑定手机、密保页面转到带 mobile 或 protection 参数的地址时，
 * 以结果码 989 带回这两个值并关闭
 */
public class WebsiteFragment extends HucnFragment implements View.OnClickListener {

	public static final String TAG = WebsiteFragment.class.getName();

	private WebView webView;

	@Override
	protected View initView() {
		setTitleLayout(getArguments().getString("title", ""), RP.drawable(getMainActivity(), "hucn_btn_back"), 0, this);
		webView = new WebView(getMainActivity());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				String mobile = uri.getQueryParameter("mobile");
				String protection = uri.getQueryParameter("protection");
				// Returning false lets the WebView load ordinary links itself.
				if (mobile == null && protection == null) {
					return false;
				}
				Intent data = new Intent();
				data.putExtra("mobile", mobile);
				// parseBoolean gives false for a missing value or any value other than "true", so
				// "?mobile=x" returns protection false.
				data.putExtra("protection", Boolean.parseBoolean(protection));
				getMainActivity().setResult(989, data);
				getMainActivity().finish();
				return true;
			}
		});
		webView.loadUrl(getArguments().getString("url"));
		return webView;
	}

	@Override
	public void onClick(View v) {
		// Goes through the activity so that onKeyBack first gets the chance to step back in the
		// page history.
		getMainActivity().onBackPressed();
	}

	@Override
	public boolean onKeyBack() {
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	@Override
	protected String setTag() {
		return TAG;
	}
}
