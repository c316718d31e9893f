/*
 * Activity that shows a WebView whose page and title come from the "url" and "title" intent
 * extras, both at launch and on later intents. The chrome client records each titled URL, newest
 * first, plus a URL-to-title map, so the back button can restore the previous page's title.
 * Full-screen video views replace the WebView below the title bar until hideCustomView removes
 * them. Back first closes such a video, then navigates back in the WebView, and only then leaves
 * the activity. Load errors close the activity, and downloads are handed to an outside viewer.
 */
package com.calsavex.mystyle.abs;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calsavex.mystyle.ktvbox.R;
import com.obtazo.library.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class AbsWebActivity extends FenteriaActivity implements
        View.OnLongClickListener, DownloadListener {
    protected ProgressBar progressBar;
    protected WebView webView;
    protected View videoView;
    private TextView txtTitle;
    /**
     * Page URLs with the newest at index 0; each non-null title report adds one entry, so a URL
     * can appear more than once.
     */
    private ArrayList<String> list=new ArrayList<String>();
    
    protected WebChromeClient.CustomViewCallback myCallback;
    /**
     * Last title seen for each URL, read by goBack.
     */
    private HashMap<String, String> map_title=new HashMap<String, String>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        init();
        // Routing the launch intent through onNewIntent makes the first launch and later intents
        // handle their extras the same way.
        onNewIntent(getIntent());
    }

    protected void init() {
        webView = (WebView) findViewById(R.id.webView);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        progressBar = (ProgressBar) findViewById(android.R.id.progress);
        initWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setUseWideViewPort(true);
        webView.setOnLongClickListener(this);
        // Long presses are turned off here and also consumed in onLongClick.
        webView.setLongClickable(false);
        webView.setDownloadListener(this);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (title != null) {
                    txtTitle.setText(title);
                  
                    list.add(0, view.getUrl());
                    map_title.put(view.getUrl(), title);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (!isFinishing()) {
                    if (progressBar != null) {
                        progressBar.setProgress(newProgress);
                    }
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // If a video view is already held, a second show request only closes the old
                // callback and does not show the new view.
                if (AbsWebActivity.this.myCallback != null) {
                    AbsWebActivity.this.myCallback.onCustomViewHidden();
                    AbsWebActivity.this.myCallback = null;
                } else {
                    RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    // The video goes below the title bar so the title stays visible.
                    layoutParameters.addRule(RelativeLayout.BELOW,
                            com.fenteria.lyric.R.id.titleLay);
                    view.setLayoutParams(layoutParameters);
                    ViewGroup parent = (ViewGroup) webView.getParent();
                    webView.setVisibility(View.GONE);
                    parent.addView(view);
                    AbsWebActivity.this.videoView = view;
                    AbsWebActivity.this.myCallback = callback;
                    // Rotation follows the sensor while video shows; hiding restores portrait.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                    JsResult result) {
                ToastUtil.showOkToast(message);
                result.confirm(); // 解决js action通知后没有执行下去
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mystyle://")) {
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (!isFinishing()) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!isFinishing()) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                Log.i("nero", errorCode + ":" + description);
                ToastUtil.showErrorToast("加载失败");
                // Any load error closes the page, using the finish animation.
                setHasFinishAnimation(true);
                finish();
            }
        });
    }

    /**
     * Returns true only when a video view was present and removed; onBackPressed uses this to
     * decide whether back was consumed.
     */
    protected synchronized boolean hideCustomView() {
        if (videoView == null) {
            return false;
        } else {
            if (myCallback != null) {
                myCallback.onCustomViewHidden();
                myCallback = null;
            }
            ViewGroup parent = (ViewGroup) webView.getParent();
            parent.removeView(videoView);
            webView.setVisibility(View.VISIBLE);
            videoView = null;
            return true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra("title")) {
            txtTitle.setText(intent.getStringExtra("title"));
        }
        if (intent.hasExtra("url")) {
            webView.loadUrl(intent.getStringExtra("url"));
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
            String contentDisposition, String mimetype, long contentLength) {
        setHasFinishAnimation(true);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        // The activity closes only if the downloaded URL is the one it was launched with;
        // downloads started from later pages leave it open.
        if (url.equals(this.getIntent().getStringExtra("url"))) {
            finish();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return true;
    }

    @Override
    public void onBackPressed() {
        if (hideCustomView()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (webView.canGoBack()) {
            goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Drops the newest URL and shows the title mapped to the new head. With [c, b, a], the list
     * becomes [b, a] and the title shown is b's. An empty list throws, and the catch leaves the
     * title unchanged.
     */
    private void goBack() {
        webView.goBack();
        try {
            list.remove(0);
            String title=map_title.get(list.get(0));
            txtTitle.setText(title==null?"":title);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
        // pauseTimers is process-wide and affects every WebView, so onResume must call
        // resumeTimers.
        webView.pauseTimers();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        webView.resumeTimers();
    }
}
