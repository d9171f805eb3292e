package net.daum.map;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

import java.util.ArrayList;
import java.util.List;

import kr.mudo114.rokisportsnawalacokr.MainActivity;
import kr.mudo114.rokisportsnawalacokr.R;

// Answers a position push: posts the phone's last known location and the push's message to position.php
public class LocationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("lat", String.valueOf(location.getLatitude())));
        params.add(new BasicNameValuePair("lng", String.valueOf(location.getLongitude())));
        params.add(new BasicNameValuePair("msg", MainActivity.mapResult));
        final String url = getResources().getString(R.string.service_url) + "/position.php";

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpPost post = new HttpPost(url);
                    post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                    new DefaultHttpClient().execute(post);
                } catch (Exception e) {
                    Log.d("LocationService", "position.php : " + e.getMessage());
                }
                stopSelf();
            }
        }).start();
        return START_NOT_STICKY;
    }
}
