/*
 * Runs the web sign-in inside a WebView and hands the resulting session to the PIN step.
 * onCreateView enables JavaScript and popups, wipes history, form data, cache and all cookies,
 * then loads either the reauthentication page or the normal sign-in page. The reauthentication
 * page carries the minimum level held by PretinacApplication. Popups open as extra WebViews
 * stacked in the fragment's FrameLayout. When a page that starts loading is the mailbox page, the
 * client reads its cookie, stops loading and has the LoginActivity switch to a PinFragment
 * carrying it. Load errors go to the activity's failure handler, and retry reloads the normal
 * page.
 */
package hr.obderia.u03.kp.login;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import hr.obderia.u03.kp.LoginActivity;
import hr.obderia.u03.kp.PretinacApplication;
import hr.obderia.u03.kp.R;

public class NiasFragment extends Fragment implements LoginActivity.Retryable {

    private final static String TAG = "NiasFragment";

    private WebView webview;

    /**
     * Set in onResume. The web client callbacks below read it to drive the progress overlay and
     * the switch to the PIN step.
     */
    private LoginActivity activity;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_nias, null);

        webview = viewGroup.findViewById(R.id.nias_webView);

        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        // No-cache mode, together with the clearing below, starts each sign-in without stored
        // pages, form data or cookies from an earlier session.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webview.setWebChromeClient(new NiasChromeClient());
        webview.setWebViewClient(new NiasWebClient());

        webview.clearHistory();
        webview.clearFormData();
        webview.clearCache(true);
        webview.clearDisappearingChildren();
        webview.clearMatches();
        // Created here because CookieSyncManager.getInstance, which is called when the session
        // cookie is read, throws if no instance was created first.
        CookieSyncManager.createInstance(getActivity());
        CookieManager.getInstance().removeAllCookie();
        // A non-null reauthentication level selects the reauth page, with that level as the query
        // parameter; otherwise the normal sign-in page loads.
        if (((PretinacApplication) getActivity().getApplication()).getReauthenticationMinSecurityLevel() != null) {
            webview.loadUrl("https://pretinac.gov.hr/KorisnickiPretinac/secure/home/reauth.html?minAuthnLevel=" + ((PretinacApplication) getActivity().getApplication()).getReauthenticationMinSecurityLevel());
        } else {
            webview.loadUrl("https://pretinac.gov.hr/KorisnickiPretinac/secure/home/eGradani.html");
        }
        return viewGroup;
    }

    @Override
    public void onResume() {
        super.onResume();
        activity = (LoginActivity) getActivity();
    }

    private class NiasChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                                      Message resultMsg) {

            // The popup gets only JavaScript enabled, not the cache or multi-window settings of
            // the main view. Sharing this chrome client lets a popup open further popups the same
            // way.
            WebView newWebView = new WebView(getActivity());

            WebSettings settings = newWebView.getSettings();
            settings.setJavaScriptEnabled(true);

            newWebView.setWebChromeClient(this);
            newWebView.setWebViewClient(new NiasWebClient());
            newWebView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            ((FrameLayout) getView()).addView(newWebView);

            ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
            // The new view is handed back through the WebViewTransport in resultMsg, and sending
            // the message lets the engine load the popup into it. Returning true reports that a
            // window was created.
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            ((FrameLayout) getView()).removeView(window);
        }
    }

    private class NiasWebClient extends WebViewClient {

        /**
         * Set once the mailbox page is reached. After that, this client no longer shows the
         * progress overlay at page start or hides it at page finish while the PIN step takes over.
         * Each popup has its own client, so its own flag starts false.
         */
        private boolean isLoadingUser;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i(TAG, "Page started: " + url);
            if (!isLoadingUser) {
                activity.getProgressLayout().setVisibility(View.VISIBLE);
            }
            // Detected at page start rather than page finish, so loading can be stopped before the
            // mailbox page renders. Both the mobile and the plain mailbox paths match.
            if (url.endsWith("home/mobile/userMailbox.html") || url.endsWith("home/userMailbox.html")) {
                CookieSyncManager.getInstance().sync();
                // The cookie is read after the sync so it reflects the just-completed sign-in for
                // this URL.
                String cookie = CookieManager.getInstance().getCookie(url);
                webview.stopLoading();
                isLoadingUser = true;
                PinFragment pinFragment = new PinFragment();
                Bundle bundle = new Bundle(1);
                bundle.putString("kpCookie", cookie);
                pinFragment.setArguments(bundle);
                activity.switchToPinFragment(pinFragment);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error, in the main view or a popup, is reported to the activity with a null
            // argument, and the activity owns the error display and retry.
            activity.onRequestFailure(null);
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            // An invalid certificate is never accepted, so the sign-in page and its session cookie
            // are never sent over a connection that could be intercepted.
            handler.cancel();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i(TAG, "Page finish: " + url);
            // The overlay stays visible while the activity reports an error or while the PIN step
            // is being loaded.
            if (!isLoadingUser && !activity.isError()) {
                activity.getProgressLayout().setVisibility(View.GONE);
            }
            // The cache is cleared after every page, so pages from the sign-in are not kept in it.
            webview.clearCache(true);
        }
    }

    @Override
    public void retry() {
        // Retry always loads the normal sign-in page, even when the first load was the
        // reauthentication page.
        webview.loadUrl("https://pretinac.gov.hr/KorisnickiPretinac/secure/home/eGradani.html");
    }
}
