/*
 * Shows a full-screen phone-app overlay on top of the activity's content, with a title, subtitle,
 * body, icon and two buttons whose text and actions depend on the selected app id. showApp stores
 * the id, rebinds the panel through bindCurrentApp and then shows the overlay. The button handlers
 * branch on that same stored id: the config app hides the menu and sends a chat command through
 * the activity, and the other choices show in-game notifications or return to the phone home
 * screen. A WebView sits in the panel and is paused and resumed alongside the overlay. The visible
 * flag decides whether show runs the animated path or only re-displays the overlay.
 */
package com.norvatia.game.main.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvatia.game.R;
import com.norvatia.game.launcher.util.Util;
import com.norvatia.game.main.SAMP;

import java.nio.charset.StandardCharsets;

public class MobileExtraAppMenu {

    /**
     * App ids stored in currentApp; any other value is treated as the config app by the default
     * branches of every switch.
     */
    public static final int APP_CONFIG = 1;
    public static final int APP_YOUTUBE = 2;
    public static final int APP_TWITTER = 3;

    private static final String YOUTUBE_URL = "https://m.youtube.com/";
    /**
     * Encoded once as UTF-8 and passed unchanged to sendCommandV by the config primary action.
     */
    private static final byte[] CMD_CONFIG = "/configuracoes".getBytes(StandardCharsets.UTF_8);

    private final SAMP activity;
    private final ConstraintLayout rootLayout;
    private final ConstraintLayout panelLayout;
    private final TextView titleView;
    private final TextView subtitleView;
    private final TextView bodyView;
    private final TextView primaryButton;
    private final TextView secondaryButton;
    private final ImageView iconView;
    private final LinearLayout bodyContainer;
    private final View iconBackgroundView;
    private final WebView webView;
    private final View speakerView;

    /**
     * Set true only by show and false by hide and release; the WithoutReset methods leave it
     * untouched, so show after hideWithoutReset takes the quick re-show branch.
     */
    private boolean visible;
    /**
     * Defaults to config, so the button handlers have a defined branch even before showApp is
     * called.
     */
    private int currentApp = APP_CONFIG;

    public MobileExtraAppMenu(SAMP activity) {
        this.activity = activity;

        // Inflated without a parent and then added with MATCH_PARENT params, so the overlay covers
        // the whole content area.
        rootLayout = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.mobile_extra_app_menu, null);
        activity.addContentView(rootLayout, new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
        ));

        panelLayout = rootLayout.findViewById(R.id.mobile_extra_app_panel);
        titleView = rootLayout.findViewById(R.id.mobile_extra_app_title);
        subtitleView = rootLayout.findViewById(R.id.mobile_extra_app_subtitle);
        bodyView = rootLayout.findViewById(R.id.mobile_extra_app_text);
        primaryButton = rootLayout.findViewById(R.id.mobile_extra_app_primary);
        secondaryButton = rootLayout.findViewById(R.id.mobile_extra_app_secondary);
        iconView = rootLayout.findViewById(R.id.mobile_extra_app_icon);
        bodyContainer = rootLayout.findViewById(R.id.mobile_extra_app_body);
        iconBackgroundView = rootLayout.findViewById(R.id.mobile_extra_app_icon_bg);
        webView = rootLayout.findViewById(R.id.mobile_extra_app_webview);
        speakerView = rootLayout.findViewById(R.id.mobile_extra_app_speaker);

        rootLayout.setVisibility(View.GONE);
        // A tap on the backdrop goes home; the empty panel listener consumes taps inside the panel
        // so they never reach the backdrop.
        rootLayout.setOnClickListener(v -> activity.returnToMobilePhoneHome());
        panelLayout.setOnClickListener(v -> {});

        View backButton = rootLayout.findViewById(R.id.mobile_extra_app_back);
        // The back button is optional in the layout; it first tries WebView history and falls back
        // to the home screen only when handleBackPressed returns false.
        if (backButton != null) {
            backButton.setOnClickListener(v -> {
                if (!handleBackPressed()) {
                    activity.returnToMobilePhoneHome();
                }
            });
        }
        if (primaryButton != null) {
            primaryButton.setOnClickListener(v -> handlePrimaryAction());
        }
        if (secondaryButton != null) {
            secondaryButton.setOnClickListener(v -> handleSecondaryAction());
        }

        configureWebView();
        Util.HideLayout(rootLayout, false);
    }

    /**
     * Binding happens before show so the overlay never appears with the previous app's texts.
     */
    public void showApp(int appId) {
        currentApp = appId;
        bindCurrentApp();
        show();
    }

    private void bindCurrentApp() {
        // If any of these six views is missing, binding stops here and the panel keeps whatever it
        // showed before.
        if (titleView == null || subtitleView == null || bodyView == null || primaryButton == null || secondaryButton == null || iconView == null) {
            return;
        }

        // Resets to the text layout first: WebView hidden, text widgets visible and 12dp padding
        // restored, before the texts are filled in.
        setYoutubeMode(false);
        switch (currentApp) {
            case APP_YOUTUBE:
                titleView.setText("YOUTUBE");
                subtitleView.setText("Em desenvolvimento");
                bodyView.setText("O aplicativo do YouTube para o celular ainda esta em desenvolvimento e vai entrar em uma proxima atualizacao.");
                primaryButton.setText("EM BREVE");
                secondaryButton.setText("VOLTAR");
                iconView.setImageResource(R.drawable.ic_mobile_youtube);
                break;
            case APP_TWITTER:
                titleView.setText("TWITTE");
                subtitleView.setText("Rede social");
                bodyView.setText("O Twitter do celular esta sendo migrado para a interface nativa. O aplicativo ja esta pronto para receber a nova versao.");
                primaryButton.setText("VER STATUS");
                secondaryButton.setText("TWITTER EM BREVE");
                iconView.setImageResource(R.drawable.ic_mobile_twitter);
                break;
            case APP_CONFIG:
            default:
                titleView.setText("CONFIG");
                subtitleView.setText("Preferencias");
                bodyView.setText("Abra as configuracoes do personagem e do servidor. As configuracoes nativas do celular vao entrar depois.");
                primaryButton.setText("ABRIR CONFIG");
                secondaryButton.setText("CELULAR EM BREVE");
                iconView.setImageResource(android.R.drawable.ic_menu_manage);
                break;
        }
    }

    /**
     * For config the menu is hidden first and then the command bytes are sent; the other apps only
     * post a notification.
     */
    private void handlePrimaryAction() {
        switch (currentApp) {
            case APP_YOUTUBE:
                activity.showInGameNotification("YouTube em desenvolvimento.");
                break;
            case APP_TWITTER:
                activity.showInGameNotification("Twitter nativo disponivel em breve.");
                break;
            case APP_CONFIG:
            default:
                activity.hideMobileExtraAppMenu();
                activity.sendCommandV(CMD_CONFIG);
                break;
        }
    }

    /**
     * Only the YouTube branch leaves the app; twitter and config answer with a notification and
     * stay open.
     */
    private void handleSecondaryAction() {
        switch (currentApp) {
            case APP_YOUTUBE:
                activity.returnToMobilePhoneHome();
                break;
            case APP_TWITTER:
                activity.showInGameNotification("Migracao do Twitter em andamento.");
                break;
            case APP_CONFIG:
            default:
                activity.showInGameNotification("Configuracoes do celular disponiveis em breve.");
                break;
        }
    }

    /**
     * When already visible it only resumes the WebView, restores alpha and raises the view;
     * otherwise it runs the animated show, raises the view, requests focus and marks it visible.
     */
    public void show() {
        if (visible) {
            showWithoutReset();
            return;
        }
        Util.ShowLayout(rootLayout, true);
        rootLayout.bringToFront();
        rootLayout.requestFocus();
        visible = true;
    }

    /**
     * No-op when not visible; the WebView is paused before the layout is hidden.
     */
    public void hide() {
        if (!visible) return;
        if (webView != null) {
            webView.onPause();
        }
        Util.HideLayout(rootLayout, true);
        visible = false;
    }

    /**
     * Forces alpha back to 1 because hideWithoutReset drops it to 0; the visible flag is not
     * changed.
     */
    public void showWithoutReset() {
        if (webView != null) {
            webView.onResume();
        }
        rootLayout.setAlpha(1f);
        rootLayout.setVisibility(View.VISIBLE);
        rootLayout.bringToFront();
    }

    /**
     * Hides instantly without animation and without touching the visible flag.
     */
    public void hideWithoutReset() {
        if (webView != null) {
            webView.onPause();
        }
        rootLayout.setAlpha(0f);
        rootLayout.setVisibility(View.GONE);
    }

    /**
     * Stops and destroys the WebView, hides the overlay and clears visible so a later show takes
     * the full path.
     */
    public void release() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        hideWithoutReset();
        visible = false;
    }

    private void configureWebView() {
        // Nothing is configured when the layout has no WebView.
        if (webView == null) return;

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // A fixed mobile Chrome user-agent string, so pages see a mobile Chrome browser.
        settings.setUserAgentString("Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/123.0.0.0 Mobile Safari/537.36");

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled for this WebView only.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.setBackgroundColor(Color.WHITE);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // Keep every navigation inside the embedded WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A null request or URL returns false, leaving the WebView to handle that
                // navigation itself.
                if (request != null && request.getUrl() != null) {
                    view.loadUrl(request.getUrl().toString());
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // This callback fires for any failed resource, not only the main page, so one
                // broken subresource is enough to show this notification.
                activity.showInGameNotification("Nao foi possivel carregar o YouTube.");
            }
        });
    }

    /**
     * Enabled hides every text widget and the icon background, shows the WebView at full size and
     * removes padding; disabled does the reverse with 12dp padding. The speaker view is made
     * visible in both modes.
     */
    private void setYoutubeMode(boolean enabled) {
        if (speakerView != null) {
            speakerView.setVisibility(View.VISIBLE);
        }
        if (titleView != null) {
            titleView.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
        if (subtitleView != null) {
            subtitleView.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
        if (iconBackgroundView != null) {
            iconBackgroundView.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
        if (bodyView != null) {
            bodyView.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
        if (primaryButton != null) {
            primaryButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
        if (secondaryButton != null) {
            secondaryButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
        if (webView != null) {
            webView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
        if (bodyContainer != null) {
            bodyContainer.setPadding(
                    enabled ? 0 : dp(12),
                    enabled ? 0 : dp(12),
                    enabled ? 0 : dp(12),
                    enabled ? 0 : dp(12)
            );
        }
        if (webView != null) {
            // The cast requires the WebView's parent to be a LinearLayout. The text mode uses
            // height 0 with weight 1, and the web mode uses MATCH_PARENT with weight 0.
            LinearLayout.LayoutParams webParams = (LinearLayout.LayoutParams) webView.getLayoutParams();
            webParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            webParams.height = enabled ? LinearLayout.LayoutParams.MATCH_PARENT : 0;
            webParams.weight = enabled ? 0f : 1f;
            webParams.topMargin = 0;
            webView.setLayoutParams(webParams);
        }
        if (bodyContainer != null) {
            ViewGroup.LayoutParams params = bodyContainer.getLayoutParams();
            // Margins change only when the container sits directly in a ConstraintLayout: 6dp top
            // and bottom in web mode, 12dp top and 8dp bottom otherwise.
            if (params instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams bodyParams = (ConstraintLayout.LayoutParams) params;
                bodyParams.topMargin = enabled ? dp(6) : dp(12);
                bodyParams.bottomMargin = enabled ? dp(6) : dp(8);
                bodyContainer.setLayoutParams(bodyParams);
            }
        }
    }

    private void loadYoutubeHome() {
        // Without a WebView this returns without loading anything.
        if (webView == null) return;
        webView.loadUrl(YOUTUBE_URL);
    }

    /**
     * Returns true only for the YouTube app with a visible WebView that has history; callers treat
     * false as "leave the app".
     */
    public boolean handleBackPressed() {
        if (currentApp == APP_YOUTUBE && webView != null && webView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Converts dp to pixels and truncates: at density 2.75, dp(12) is 33 and dp(6) is 16.5, which
     * becomes 16.
     */
    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density);
    }
}
