package com.google.android.fcm;

import static java.lang.System.getProperty;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

import kr.mudo114.rokisportsnawalacokr.DBManager;
import kr.mudo114.rokisportsnawalacokr.MainActivity;
import kr.mudo114.rokisportsnawalacokr.R;
import net.daum.map.LocationService;
import net.daum.map.Map;

/**
 * The host's part, Android being Robolectric here: starts the app, delivers one push as the push system does,
 * answers as the phone's radio and GPS, then prints what the app did. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    // A push as the push stand-in takes it: an Intent whose extras are the message (notification or data-only).
    static FireBaseMessagingService push(String title, String body, boolean data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        String prefix = data ? "" : "gcm.notification.";
        intent.putExtra(prefix + "title", title);
        intent.putExtra(prefix + "body", body);
        return Robolectric.buildService(FireBaseMessagingService.class, intent).create().startCommand(0, 1).get();
    }

    // Runs the main thread until the service stops itself; the radio answers each SMS with smsResult.
    // Returns the SMS that the radio answered, if any.
    static ShadowSmsManager.TextSmsParams finish(Service service, int smsResult) throws Exception {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams answered = null;
        while (!shadowOf(service).isStoppedBySelf()) {
            ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
            if (sent != null) {
                System.out.println("SMS to " + sent.getDestinationAddress() + ": " + sent.getText() + " (radio answers " + smsResult + ")");
                sent.getSentIntent().send(service, smsResult, null);
                sms.clearLastSentTextMessageParams();
                answered = sent;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return answered;
    }

    // The GPS's last known location, "lat,lng".
    static void gps(Context context, String position) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(position.split(",")[0]));
        location.setLongitude(Double.parseDouble(position.split(",")[1]));
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    // Runs the services that the app started (LocationService) until each stops itself.
    static void runStartedServices(Application app) throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("service started: " + intent.getComponent().getClassName());
            finish(Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1).get(), 0);
        }
    }

    static String rows(Context context) {
        Cursor cursor = new DBManager(context, "ErrorDataTable.db", null, 1).getReadableDatabase().rawQuery("select name, phone, smshis_num from DATA_LIST_1", null);
        String rows = "";
        while (cursor.moveToNext()) {
            rows += "DATA_LIST_1: " + cursor.getString(0) + " / " + cursor.getString(1) + " / " + cursor.getString(2) + "\n";
        }
        cursor.close();
        return rows;
    }

    static List<String> toasts(Application app) {
        List<String> texts = new ArrayList<String>();
        for (Toast toast : shadowOf(app).getShownToasts()) {
            texts.add(((TextView) toast.getView().findViewById(R.id.textview)).getText().toString());
        }
        return texts;
    }

    static String url(Activity activity) {
        return shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (getProperty("push_onoff") != null) {
            app.getSharedPreferences("tkdsetting", Context.MODE_PRIVATE).edit().putString("push_onoff", getProperty("push_onoff")).commit();
        }
        if (getProperty("gps") != null) {
            gps(app, getProperty("gps"));
        }
        if (getProperty("background") == null) {
            System.out.println("MainActivity shows " + url(Robolectric.buildActivity(MainActivity.class).setup().get()));
        }

        finish(push(getProperty("title"), getProperty("body"), getProperty("data") != null), Integer.parseInt(getProperty("sms", "-1")));
        runStartedServices(app);
        for (String toast : toasts(app)) {
            System.out.println("toast: " + toast);
        }
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT)
                    + " / tap opens url " + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("activity started: " + intent.getComponent().getClassName() + " url=" + intent.getStringExtra("url") + " msg=" + intent.getStringExtra("msg"));
        }
        System.out.print(rows(app));
        if (getProperty("map") != null) {
            System.out.println("Map shows " + url(Robolectric.buildActivity(Map.class).setup().get()));
        }
    }
}
