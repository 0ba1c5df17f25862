package com.quamelia;

import android.os.AsyncTask;
import android.os.Bundle;
import android.webkit.WebView;

import butterknife.ButterKnife;

import com.quamelia.net.NetUtils;
import com.quamelia.storage.AppPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the page of the extra "url". With "scrap" = "telephone" it stores the number of the page's
 * first tel: link and finishes with RESULT_OK.
 */
public class WebViewActivity extends BasicActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        setTitle(getIntent().getStringExtra("title"));
        String url = getIntent().getStringExtra("url");
        WebView webView = new WebView(this);
        mainLayout.addView(webView);
        webView.loadUrl(url);
        if ("telephone".equals(getIntent().getStringExtra("scrap"))) {
            phoneNumberScrap.execute(url);
        }
    }

    AsyncTask<String, Void, String> phoneNumberScrap = new AsyncTask<String, Void, String>() {
        @Override
        protected String doInBackground(String... urls) {
            Matcher matcher = Pattern.compile("href=[\"']tel:([^\"']+)").matcher("" + NetUtils.executeGetRequest(urls[0]));
            return matcher.find() ? matcher.group(1) : null;
        }

        @Override
        protected void onPostExecute(String number) {
            if (number != null) {
                new AppPreferences(WebViewActivity.this).setEmergencyNumber(number);
                setResult(RESULT_OK);
                finish();
            }
        }
    };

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
