package kr.mudo114.rokisportsnawalacokr;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// The school's web site in a WebView: the url of a push when one is given, else service_url
public class MainActivity extends Activity {
    public static boolean isActivity = false;
    // the message of a position push, posted by LocationService
    public static String mapResult = "";

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url != null ? url : getResources().getString(R.string.service_url));
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActivity = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActivity = false;
    }

    public void setMapResult(String result) {
        mapResult = result;
    }
}
