package net.daum.map;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

// Shows the position of a returnPos push ("<lat>@<lng>") on the map site; one on screen moves to a new position
public class Map extends Activity {
    static String lat = "", lng = "";
    static Map shown;

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        shown = this;
        showMap();
    }

    @Override
    protected void onPause() {
        super.onPause();
        shown = null;
    }

    public void setMapLatLngResult(String result) {
        String[] pos = result.trim().split("@");
        lat = pos[0].trim();
        lng = pos[1].trim();
        final Map map = shown;
        if (map != null) {
            map.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    map.showMap();
                }
            });
        }
    }

    void showMap() {
        webView.loadUrl("https://map.kakao.com/link/map/" + lat + "," + lng);
    }
}
