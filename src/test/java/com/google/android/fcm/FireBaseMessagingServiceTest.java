package com.google.android.fcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;

import backend.Backend;
import kr.mudo114.rokisportsnawalacokr.AlimActivity;
import kr.mudo114.rokisportsnawalacokr.MainActivity;
import kr.mudo114.rokisportsnawalacokr.R;
import net.daum.map.Map;

@RunWith(RobolectricTestRunner.class)
public class FireBaseMessagingServiceTest {
    static final String KIM = "%B1%E8%B9%CE%BC%F6"; // 김민수, EUC-KR URL-encoded as the school sends it
    Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.main(new String[0]); // on the port that service_url names
    }

    @Before
    public void setUp() {
        Backend.kept.setLength(0);
        MainActivity.isActivity = false;
    }

    @Test
    public void serviceStartMakesTheChannel() {
        Robolectric.buildService(FireBaseMessagingService.class).create();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("태권도", manager.getNotificationChannel("kr.mudo114.rokisportsnawalacokr").getName());
    }

    @Test
    public void everyPushIsLogged() throws Exception {
        Start.finish(Start.push("position", "7", false), 0);
        assertTrue(Backend.kept.toString().startsWith("/rfcheck_log.php contents=푸시수신 성공 / "));
        assertTrue(Backend.kept.toString().contains("\n/rfcheck_log.php contents=checkMessage 호출 / msg : 7 / url : position\n"));
    }

    @Test
    public void attendanceSmsIsSent() throws Exception {
        ShadowSmsManager.TextSmsParams sms = Start.finish(Start.push("sms_send_check", "OK@" + KIM + "@SMS@1@0101@hi@1@7", false), Activity.RESULT_OK);
        assertEquals("0101", sms.getDestinationAddress());
        assertEquals("hi", sms.getText());
        assertEquals(List.of("김민수님이 출석처리 되었습니다."), Start.toasts(app));
        assertEquals("", Start.rows(app));
    }

    @Test
    public void failedSmsIsKeptToSendAgain() throws Exception {
        Start.finish(Start.push("sms_send_check", "OK@" + KIM + "@SMS@1@0101@hi@2@7", false), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals(List.of("김민수님이 귀가처리 되었습니다."), Start.toasts(app));
        // an empty phone: sendTextMessage throws, the catch keeps the row and the wait ends
        assertNull(Start.finish(Start.push("sms_send_check", "OK@x@SMS@1@@hi@1@8", false), Activity.RESULT_OK));
        assertEquals("DATA_LIST_1: 김민수 / 0101 / 7\nDATA_LIST_1: x /  / 8\n", Start.rows(app));
    }

    @Test
    public void smsPushesWithoutAnSmsOnlyToast() throws Exception {
        String[] bodies = {"OK@" + KIM + "@SMS@1@null@hi@1@7", "REOK", "checkWait", "checkUnknown", "OK@" + KIM + "@NO@1@0101@hi@1@7"};
        for (String body : bodies) {
            assertNull(Start.finish(Start.push("sms_send_check", body, true), Activity.RESULT_OK));
        }
        assertEquals(List.of("김민수님의 「출석시 SMS발송여부」를 체크해주세요.", "이미 출석체크된 회원입니다.",
                "출석후, 10분 경과후 귀가처리 됩니다.\n10분 경과후 이용해 주세요.", "출석번호를 확인 바랍니다.", "김민수님이 출석처리 되었습니다."), Start.toasts(app));
    }

    @Test
    public void positionRequestPostsTheLastLocation() throws Exception {
        Start.gps(app, "37.5,127.0");
        Start.finish(Start.push("position", "7", false), 0);
        Start.runStartedServices(app);
        assertTrue(Backend.kept.toString().contains("/position.php lat=37.5&lng=127.0&msg=7\n"));
    }

    @Test
    public void returnedPositionShowsOnTheMap() throws Exception {
        Map map = Robolectric.buildActivity(Map.class).setup().get();
        Start.finish(Start.push("returnPos", "37.5@127.0", false), 0);
        assertEquals("https://map.kakao.com/link/map/37.5,127.0", Start.url(map));
        assertEquals("https://map.kakao.com/link/map/37.5,127.0", Start.url(Robolectric.buildActivity(Map.class).setup().get()));
    }

    @Test
    public void generalPushNotifiesWhileTheAppIsInFront() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Start.finish(Start.push("https://example.org/a.php", "notice", false), 0);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("태권도 알림", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("새로운 알림이 있습니다.", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("https://example.org/a.php", tap.getStringExtra("url"));
        assertEquals("no", tap.getStringExtra("autoLogin"));
        Start.finish(Start.push("https://example.org/b.php", "notice", false), 0);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            assertEquals(n == notification ? "https://example.org/a.php" : "https://example.org/b.php", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url"));
        }
    }

    @Test
    public void generalPushOpensAlimInTheBackgroundAndNothingWhenOff() throws Exception {
        Start.finish(Start.push("https://example.org/a.php", "notice", false), 0);
        AlimActivity alim = Robolectric.buildActivity(AlimActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("notice", ((TextView) alim.findViewById(R.id.textview)).getText().toString());
        alim.findViewById(R.id.button).performClick();
        assertEquals("https://example.org/a.php", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
        assertTrue(alim.isFinishing());

        app.getSharedPreferences("tkdsetting", Context.MODE_PRIVATE).edit().putString("push_onoff", "0").commit();
        Start.finish(Start.push("https://example.org/a.php", "notice", false), 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void mainActivityIsTheLauncherAndShowsThePushUrlElseTheSite() {
        assertEquals(MainActivity.class.getName(), app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("http://127.0.0.1:8114", Start.url(main.get()));
        assertTrue(MainActivity.isActivity);
        main.pause();
        assertFalse(MainActivity.isActivity);
        Intent push = new Intent(app, MainActivity.class).putExtra("url", "https://example.org/a.php");
        assertEquals("https://example.org/a.php", Start.url(Robolectric.buildActivity(MainActivity.class, push).setup().get()));
    }

    @Test
    public void publicCallsOfTheService() throws Exception {
        FireBaseMessagingService service = Start.push("position", "7", false);
        Start.finish(service, 0);
        service.save_log("x");
        assertTrue(Backend.kept.toString().endsWith("\n/rfcheck_log.php contents=x\n"));
        service.callToast("");
        assertTrue(Start.toasts(app).isEmpty());
        assertFalse(service.isServiceRunningCheck());
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, "ServiceName");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(info));
        assertTrue(service.isServiceRunningCheck());
    }
}
