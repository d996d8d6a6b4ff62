/*
 * Shows the help page in a WebView below a title bar. The title bar's back text closes the
 * activity and its two icon buttons are hidden. Umeng analytics is told when the Help page starts
 * and ends around each resume and pause.
 */
package com.bratavik.hyr.manager.main.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratavik.hyr.manager.R;
import com.umeng.analytics.MobclickAgent;

public class HelpActivity extends Activity {
    private RelativeLayout titleLayout;
    private TextView titleTv;
    private ImageButton optional;
    private ImageButton more;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        
        // getView must run before initView, which uses the title views that getView looks up.
        getView();
        initView();
        
        webView = (WebView) findViewById(R.id.help_info);

        WebSettings settings = webView.getSettings();
        // UTF-8 is the fallback encoding for pages that do not declare one, so Chinese text
        // decodes correctly.
        settings.setDefaultTextEncodingName("utf-8");

        WebViewClient webViewClient = new WebViewClient();
        webViewClient.shouldOverrideUrlLoading(webView, "http://faq.example/faq.html");
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to an external browser.
        webView.setWebViewClient(webViewClient);
        webView.loadUrl("http://faq.example/faq.html");
    }

    public void getView() {
        titleLayout = (RelativeLayout)findViewById(R.id.activity_help_title_layout);
        // The title bar's back text doubles as the page title.
        titleTv = (TextView)titleLayout.findViewById(R.id.tv_back);
        titleTv.setText("使用帮助");
        optional = (ImageButton)titleLayout.findViewById(R.id.iv_optional);
        more = (ImageButton)titleLayout.findViewById(R.id.iv_more);
    }
    
    public void initView() {
        titleTv.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // INVISIBLE rather than GONE keeps the buttons' space in the title bar.
        optional.setVisibility(View.INVISIBLE);
        more.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Page start and end calls pair with onPause, so time on the Help page is counted only
        // while it is in the foreground.
        MobclickAgent.onPageStart("Help");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("Help");
        MobclickAgent.onPause(this);
    }

}
