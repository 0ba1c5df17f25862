/*
 * Loads the url extra into a WebView. When the scrap extra is telephone, it also fetches the same
 * page on a background thread and looks for its first tel: link. A found number is stored as the
 * emergency number and the screen closes with RESULT_OK. Otherwise the screen stays open and no
 * result is set.
 */
package com.quamelia;

import android.os.Bundle;
import android.webkit.WebView;

import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shows the page of the extra "url"; with "scrap", stores its tel: number and returns OK. */
public class WebViewActivity extends BasicActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
        if ("telephone".equals(getIntent().getStringExtra("scrap"))) {
            phoneNumberScrap.start();
        }
    }

    Thread phoneNumberScrap = new Thread(() -> {
        String page = NetUtils.executeGetRequest(getIntent().getStringExtra("url"));
        // Prefixing an empty string turns a failed fetch's null into the text null, which cannot
        // match, so the screen stays open.
        Matcher matcher = Pattern.compile("href=[\"']tel:([^\"']+)").matcher("" + page);
        if (matcher.find()) {
            new AppPreferences(this).setEmergencyNumber(matcher.group(1));
            setResult(RESULT_OK);
            runOnUiThread(this::finish);
        }
    });

    @Override
    protected String getBackgroundFileName() {
        return null;
    }

    @Override
    protected boolean hasData() {
        return true;
    }

    @Override
    protected void setupData(String resource) {
    }
}
