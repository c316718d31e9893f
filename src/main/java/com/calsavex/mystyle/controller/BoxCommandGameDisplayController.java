/*
 * Shows a web game in one WebView. A box command can hide it, show it full-screen, or place it at
 * half the screen size in a corner. init must be called once with the view before display, and the
 * same view is reused for every command.
 */
package com.calsavex.mystyle.controller;

import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.calsavex.mystyle.controller.model.BoxCommandBodyForGameDisplay;
import com.obtazo.library.util.DipUtil;

public class BoxCommandGameDisplayController {

    private WebView webView;

    /**
     * Computed once when the class loads, so later screen size changes are not reflected.
     */
    private final static int HALF_WIDTH = DipUtil.getScreenWidth() / 2;
    private final static int HALF_HEIGHT = DipUtil.getScreenHeight() / 2;

    private static BoxCommandGameDisplayController ourInstance = new BoxCommandGameDisplayController();

    public static BoxCommandGameDisplayController getInstance() {
        return ourInstance;
    }

    private BoxCommandGameDisplayController() {
    }

    public void init(WebView webView) {
        this.webView = webView;
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled, and a plain WebViewClient is set so pages navigate inside this
        // view instead of handing links to another app.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient());
    }

    public void display(BoxCommandBodyForGameDisplay boxCommandBodyForGameDisplay) {
        BoxCommandBodyForGameDisplay.DisplayType displayType = BoxCommandBodyForGameDisplay.DisplayType.getBoxCommandGameDisplayByValue(boxCommandBodyForGameDisplay.getPosition());
        FrameLayout.LayoutParams params;
        switch (displayType) {
            case GAME_DISPLAY_OFF:
                webView.setVisibility(View.INVISIBLE);
                // Loading about:blank drops the current page instead of leaving it loaded behind
                // the hidden view.
                webView.loadUrl("about:blank");
                return;
            case GAME_DISPLAY_TOP_LEFT:
                params = new FrameLayout.LayoutParams(HALF_WIDTH, HALF_HEIGHT);
                // Margins are in pixels; each corner keeps a 20px gap from its two screen edges.
                params.setMargins(20, 20, 0, 0);
                break;
            case GAME_DISPLAY_BOTTOM_LEFT:
                params = new FrameLayout.LayoutParams(HALF_WIDTH, HALF_HEIGHT);
                params.setMargins(20, 0, 0, 20);
                params.gravity = Gravity.BOTTOM;
                break;
            case GAME_DISPLAY_TOP_RIGHT:
                params = new FrameLayout.LayoutParams(HALF_WIDTH, HALF_HEIGHT);
                params.setMargins(0, 20, 20, 0);
                params.gravity = Gravity.END;
                break;
            case GAME_DISPLAY_BOTTOM_RIGHT:
                params = new FrameLayout.LayoutParams(HALF_WIDTH, HALF_HEIGHT);
                params.setMargins(0, 0, 20, 20);
                // Adding the two gravity flags gives the same value as OR-ing them, because their
                // bits do not overlap.
                params.gravity = Gravity.END + Gravity.BOTTOM;
                break;
            default:
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                break;
        }
        webView.setLayoutParams(params);
        // The URL is loaded only when the view was not already showing, so moving a visible game
        // keeps its page and state; a new URL sent while the view is visible is not loaded.
        if (webView.getVisibility() != View.VISIBLE) {
            webView.loadUrl(boxCommandBodyForGameDisplay.getUrl());
        }
        webView.setVisibility(View.VISIBLE);
    }
}
