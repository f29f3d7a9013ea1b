package com.alsalor.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alsalor.framework.listener.LoginProcessListener;
import com.alsalor.framework.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class WebViewActivity extends Activity implements View.OnClickListener {
	public static final String TAG_URL = "url";

	private WebView webView;
	private ProgressBar progressBar;
	private Button stop;
	private Button refresh;
	private Button forward;
	private Button back;
	private Button navigationBack;
	private String session_invalid_url;
	private String homeHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = null;
		try {
			view = getLayoutInflater().inflate(R.layout.cy_webview, null);
		}
		catch (Throwable e) {
			LogUtil.log(e);
		}

		// Inflation errors are caught above, so a null view means the layout could not be built;
		// the activity then shows an error and closes instead of running initUI, which needs those
		// views.
		if (view == null) {
			Toast.makeText(this, R.string.error_exception, Toast.LENGTH_LONG).show();
			finish();
		}
		else {
			this.setContentView(view);
			initUI();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void initUI() {
		String url = "";
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				url = bundle.getString(TAG_URL);
			}
		}

		// Host of the starting page, used later to accept session-invalid targets only on that
		// host; it is null when no URL was passed.
		homeHost = url != null ? Uri.parse(url).getHost() : null;

		final TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText("");

		back = (Button) findViewById(R.id.webview_back);
		back.setOnClickListener(this);

		forward = (Button) findViewById(R.id.webview_forward);
		forward.setOnClickListener(this);

		refresh = (Button) findViewById(R.id.webview_refresh);
		refresh.setOnClickListener(this);

		stop = (Button) findViewById(R.id.webview_stop);
		stop.setOnClickListener(this);

		navigationBack = (Button) findViewById(R.id.navigation_back);
		navigationBack.setOnClickListener(this);

		progressBar = (ProgressBar) findViewById(R.id.waiting);

		webView = (WebView) findViewById(R.id.web);
		WebSettings setting = webView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setPluginState(WebSettings.PluginState.ON);
		setting.setUseWideViewPort(false);
		setting.setSupportZoom(true);
		setting.setBuiltInZoomControls(true);
		setting.setCacheMode(WebSettings.LOAD_NORMAL);
		setting.setAllowFileAccess(true);
		setting.setNeedInitialFocus(true);
		setting.setJavaScriptCanOpenWindowsAutomatically(true);
		setting.setLoadsImagesAutomatically(true);
		setting.setLightTouchEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				updateButtonState(false);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				LogUtil.log("WebView", "onLoadResource:%s", url);
				updateButtonState(true);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result = false;
				LogUtil.log("WebView", "shouldOverrideUrlLoading:%s", url);
				if (url.startsWith("sccmd://")) {
					int cmdLength = "sccmd://".length();
					int indexCmdEnd = url.indexOf("/", cmdLength);
					if (indexCmdEnd == -1) {
						// With no slash after the command, the command runs to the end of the URL.
						indexCmdEnd = url.length();
					}
					String cmd = url.substring(cmdLength, indexCmdEnd);

					String cmdUrl = null;
					int index = url.indexOf("url=");
					if (index != -1) {
						cmdUrl = url.substring(index + 4);
					}

					if ("ACCOUNT_SESSION_INVALID".equals(cmd) && cmdUrl != null) {
						String decodedUrl = null;
						try {
							decodedUrl = URLDecoder.decode(cmdUrl, "UTF-8");
						}
						catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// Only a target on the starting host starts a re-login; a failed decode
						// leaves decodedUrl null, which isHomeHost rejects.
						if (isHomeHost(decodedUrl)) {
							session_invalid_url = decodedUrl;
							CYPlatform.getInstance().loginForReactive(new PlatformLoginListener());
						}
					}
					result = true;
				}

				if (!result) {
					result = super.shouldOverrideUrlLoading(view, url);
				}

				return result;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);

				titleView.setText(title);
			}
		});
		webView.loadUrl(url);

		updateButtonState(false);
	}

	private boolean isHomeHost(String target) {
		if (target == null || homeHost == null) {
			return false;
		}
		String host = Uri.parse(target).getHost();
		// Hosts are compared case-insensitively; a target without a host never matches.
		return host != null && host.equalsIgnoreCase(homeHost);
	}

	private void updateButtonState(boolean running) {
		progressBar.setVisibility(running ? View.VISIBLE : View.INVISIBLE);
		stop.setVisibility(running ? View.VISIBLE : View.INVISIBLE);
		refresh.setVisibility(running ? View.INVISIBLE : View.VISIBLE);
		// Back and forward enablement follows the WebView history on every update.
		back.setEnabled(webView.canGoBack());
		forward.setEnabled(webView.canGoForward());
	}

	@Override
	public void onClick(View v) {
		if (v == back) {
			webView.goBack();
		}
		else if (v == forward) {
			webView.goForward();
		}
		else if (v == refresh) {
			webView.reload();
		}
		else if (v == stop) {
			webView.stopLoading();
		}
		else if (v == navigationBack) {
			webView.stopLoading();
			finish();
		}
	}

	// 跳转登陆成功之后，重新加载会话失效的页面
	private class PlatformLoginListener implements LoginProcessListener {
		@Override
		public void onPlatformLoginResult(int resultCode, boolean fromRegister) {
			// Only SUCCESS is handled; any other result code leaves the current page as it is.
			switch (resultCode) {
			// 登陆成功直接跳转
			case CyResultCode.SUCCESS:
				StringBuilder builder = new StringBuilder();
				builder.append(session_invalid_url);
				// Separator choice: "a" becomes "a?sessionid=…", "a?" becomes "a?sessionid=…", and
				// "a?b=1" becomes "a?b=1&sessionid=…".
				if (!session_invalid_url.contains("?")) {
					builder.append("?");
				} else if (!session_invalid_url.endsWith("?")) {
					builder.append("&");
				}
				builder.append("sessionid=").append(CYPlatform.getInstance().getSessionID());
				webView.loadUrl(builder.toString());
				break;
			}

		}
	}

}
