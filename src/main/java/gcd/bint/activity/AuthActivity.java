/*
 * Runs the web login flow in a WebView and turns its final redirect into app state. Cookies and
 * cache are wiped first, then the auth page for the region is loaded. AuthWebView watches each
 * page start. Once a URL under the success path appears, its query decides between LoginActivity
 * with a ban or error message and MainActivity with a stored session id, and this activity
 * finishes.
 */
package gcd.bint.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import gcd.bint.R;
import gcd.bint.model.User;
import gcd.bint.util.Common;
import gcd.bint.util.DB;

import java.net.MalformedURLException;
import java.net.URL;

import timber.log.Timber;

public class AuthActivity extends AppCompatActivity
{
    private WebView mWebView;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Common.fullScreenNoTitle(this);
        setContentView(R.layout.auth_activity);

        this.mWebView = findViewById(R.id.webview);
        this.mProgressBar = findViewById(R.id.progressbar);

        // Wiping cookies, history and cache before loading makes each visit start a fresh login
        // rather than reuse an earlier web session.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        CookieManager.getInstance().acceptCookie();

        Timber.i("http.agent: %s", System.getProperty("http.agent"));

        this.mWebView.getSettings().setJavaScriptEnabled(true);
        // The user agent is replaced with the fixed string android instead of the WebView default.
        this.mWebView.getSettings().setUserAgentString("android");
        this.mWebView.clearHistory();
        this.mWebView.clearCache(true);
        this.mWebView.setWebViewClient(new AuthWebView());
        this.mWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // The bar is made visible on every progress update and hidden again when loading
                // reaches 100, so it reappears for each new page.
                if (mProgressBar != null)
                {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(newProgress);

                    if (newProgress == 100 && mProgressBar.isShown())
                    {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage)
            {
                return false;
            }
        });
        // The region comes from the launching intent; if the extra is absent, string concatenation
        // puts the text null in its place.
        this.mWebView.loadUrl("https://app.example/api/v3/auth/wg?region=" + getIntent().getStringExtra("region"));
    }

    @Override
    public void onBackPressed()
    {
        // Back first steps through the WebView's own history and leaves the activity only when
        // there is none.
        if (this.mWebView.canGoBack())
        {
            this.mWebView.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }

    private final class AuthWebView extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            try
            {
                URL o = new URL(url);

                // Matched by prefix when the page starts, before the success page renders, so
                // query parameters after the path still match.
                if (o.toString().startsWith("https://app.example/api/v3/auth/wg/success"))
                {
                    // Each value is taken from the query up to the next ampersand.
                    String banned = Common.pattern(o.getQuery(), "banned=([^&]*)");
                    String sid = Common.pattern(o.getQuery(), "sid=([^&]*)");

                    // A non-empty banned value takes priority over sid: the stored session is
                    // removed and LoginActivity shows the ban text formatted with that value.
                    if (banned != null && !banned.equals(""))
                    {
                        DB.user().remove("session_id");
                        startActivity
                                (
                                        new Intent(AuthActivity.this, LoginActivity.class)
                                                .putExtra("message", String.format(getString(R.string.login_user_is_blocked), banned))
                                );
                        finish();
                        return;
                    }

                    // When there is no usable sid, the user goes back to LoginActivity with a
                    // fixed error message.
                    if (sid == null || sid.equals(""))
                    {
                        startActivity
                                (
                                        new Intent(AuthActivity.this, LoginActivity.class)
                                                .putExtra("message", "SID == NULL")
                                );
                    }
                    else
                    {
                        // The sid is saved both in storage and in the User singleton before
                        // MainActivity starts, and MainActivity opens as a new task that clears
                        // the back stack.
                        DB.user().encode("session_id", sid);
                        User.instance().setSessionId(sid);

                        startActivity
                                (
                                        new Intent(AuthActivity.this, MainActivity.class)
                                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                                .putExtra("session_id", sid)


                                );
                    }

                    finish();
                }

            }
            catch (MalformedURLException e)
            {
                Timber.e(e);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Both overloads defer to WebViewClient, so links keep loading inside this WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {

            return super.shouldOverrideUrlLoading(view, request);
        }
    }
}
