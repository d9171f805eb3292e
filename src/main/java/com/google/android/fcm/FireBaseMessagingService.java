/*
 * Handles incoming Firebase Cloud Messaging pushes and routes each one by its title, which is kept
 * in url. A title containing "position" starts LocationService and passes the body to a
 * MainActivity instance, and "returnPos" passes it to a Map. "sms_send_check" parses an
 * '@'-separated attendance reply, may send an SMS through SmsManager, and then shows the result as
 * a custom toast through handlerloading. Any other title raises a notification or opens
 * AlimActivity when push is enabled in the "tkdsetting" preferences. Progress is reported to the
 * server's rfcheck_log.php through save_log, which reuses the client and post created at the start
 * of onMessageReceived. SMS jobs are queued in VariableHandler's static lists and sent one at a
 * time, each waiting until VariableHandler.sms_recieved is true.
 */
package com.google.android.fcm;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import kr.mudo114.rokisportsnawalacokr.AlimActivity;
import kr.mudo114.rokisportsnawalacokr.DBManager;
import kr.mudo114.rokisportsnawalacokr.MainActivity;
import kr.mudo114.rokisportsnawalacokr.R;
import kr.mudo114.rokisportsnawalacokr.VariableHandler;
import kr.mudo114.rokisportsnawalacokr.smsSendBroadcast;

import net.daum.map.LocationService;
import net.daum.map.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class FireBaseMessagingService extends FirebaseMessagingService {
    /**
     * SENT_SMS_ACTION is the action of each send's result PendingIntent and also the one action
     * smsReceiver is registered for while an sms_send_check reply is handled.
     */
    String SENT_SMS_ACTION = "SENT_SMS_ACTION";
    String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";

    /**
     * Request code for the sent PendingIntent, taken from the clock at each send so consecutive
     * sends get different PendingIntents.
     */
    private int pend_times = 0;
    smsSendBroadcast smsReceiver;

    PendingIntent sentPI_sms, deliverPI_sms;
    /**
     * Copies of the queue entry currently being sent by the loop in checkMessage, refreshed on
     * every pass.
     */
    String phoneNum_sms = "", smsHisNum_sms = "", child_name_sms = "", arrayResult_sms = "";

    private static final String TAG = "FCMReceiver";
    public static final String ME = "FCMReceiver";
    /**
     * Static, so it is shared by every instance; it serves as the foreground id, the notification
     * id and the PendingIntent request code, and grows after each use.
     */
    public static int count = 0;
    public FireBaseMessagingService() {
    }

    /**
     * msg and url hold the body and title of the latest push; check, rfcheck and phoneNum hold
     * fields parsed from an sms_send_check reply.
     */
    String msg = "", check = "", rfcheck = "", url = "", phoneNum = "";
    /**
     * Created anew in onMessageReceived; save_log depends on both being set.
     */
    HttpClient client;
    HttpPost post;

    @Override
    public void onCreate() {
        super.onCreate();

        // On Android O and later only the channel is created here; below O the service goes to the
        // foreground with a blank notification, and count is incremented first so the id is 1
        // rather than the disallowed 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            count++;
            startForeground(count, new Notification());
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        // The repeated API check keeps the O-only channel classes from being reached on older
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the app_package_name string resource, the same id sendNotification
            // posts to and checks for.
            String NOTIFICATION_CHANNEL_ID = getResources().getString(R.string.app_package_name);
            String channelName = getResources().getString(R.string.app_name);
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
        }
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(ME, "From: " + remoteMessage.getFrom());

        // A fresh client and a POST to the log endpoint are built for each message, and this has
        // to happen before the save_log call that follows.
        client = new DefaultHttpClient();
        post = new HttpPost(getResources().getString(R.string.service_url) + "/rfcheck_log.php");
        save_log("푸시수신 성공 / FireBaseMessagingService의 onMessageReceived호출");

        if (remoteMessage.getData().size() > 0) {
                Log.d(ME, "Message data payload: " + remoteMessage.getData());
        }

        // A notification payload wins over data: its title becomes url and its body msg; otherwise
        // the data keys "title" and "body" are used, and either may be null.
        if (remoteMessage.getNotification() != null) {
            url = remoteMessage.getNotification().getTitle();
            msg = remoteMessage.getNotification().getBody();
            checkMessage(msg, url);
        } else if (remoteMessage.getData() != null) {
            url = remoteMessage.getData().get("title");
            msg = remoteMessage.getData().get("body");
            checkMessage(msg, url);
        } else {
            Log.d("test", "remoteMessage.getNotification(), remoteMessage.getData() 둘 다 리턴 값이 null ");
        }
    }

    private void checkMessage(String msg, String url) {
        try {
            // Both values are decoded as EUC-KR only for this log line; a null msg or url makes
            // decode throw, and the catch lets routing continue.
            save_log("checkMessage 호출" +
                    " / msg : " + URLDecoder.decode(msg, "EUC_KR") + " / url : " + URLDecoder.decode(url, "EUC_KR")
            );
        } catch (Exception e) {
            Log.d("test", e.getMessage());
        }
        // Opens the local error table, which is written only when sendTextMessage throws.
        final DBManager dbManager = new DBManager(getApplicationContext(), "ErrorDataTable.db", null, 1);
        // Routing uses substring tests checked in order, so the first matching keyword wins; the
        // "position" branch alone also requires a non-null body.
        if (msg != null && url != null && url.contains("position")) {
            Intent service = new Intent(getApplicationContext(), LocationService.class);
            service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(service);

            MainActivity mainActivity = new MainActivity();
            mainActivity.setMapResult(msg);
        } else if(url != null && url.contains("returnPos")) {
            Map map = new Map();
            map.setMapLatLngResult(msg);
        } else if (url != null && url.contains("sms_send_check")) {
            // The receiver for SENT_SMS_ACTION stays registered for the whole of this branch and
            // is released by unregisterReceiver further down.
            smsReceiver = new smsSendBroadcast();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(SENT_SMS_ACTION);

            registerReceiver(smsReceiver, intentFilter);
            try {
                // The body arrives EUC-KR encoded; if decoding fails, the encoded text is split as
                // it is.
                msg = URLDecoder.decode(msg, "EUC_KR");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Fields of an OK reply: 0 status, 1 name, 2 mode "SMS", 3 send flag "1", 4 phone or
            // "null", 5 SMS text, 6 "1" for attendance else going home, 7 history number; e.g.
            // "OK@A@SMS@1@P@hello@1@42" sends "hello" to P and toasts that A was marked present.
            String[] resArr = msg.trim().split("@");
            // Needs at least seven fields when the status is OK, and eight once an SMS is sent;
            // the other status words are compared against the whole trimmed body.
            if (resArr[0].trim().equals("OK")) {
                if (resArr[6].trim().equals("1")) {
                    msg = resArr[1].trim() + "님이 출석처리 되었습니다.";
                } else {
                    msg = resArr[1].trim() + "님이 귀가처리 되었습니다.";
                }

                check = resArr[2].trim();
                if (check.trim().equals("SMS")) {
                    rfcheck = resArr[3].trim();

                    if (rfcheck.trim().equals("1")) {
                        phoneNum = resArr[4].trim();
                        // The literal text "null" marks a member without a number; then no SMS is
                        // sent and the toast asks to check the SMS-on-attendance setting.
                        if (!phoneNum.trim().equals("null")) {
                            Log.i("phoneNum", "phoneNum : " + phoneNum);

                            String sendChildName = resArr[1].trim();
                            String sendSmshisNum = resArr[7].trim();

                            // The cast keeps only the low 32 bits of the clock, which may be
                            // negative; it only has to differ between sends.
                            pend_times = (int) System.currentTimeMillis();

                            SmsManager smsManager = SmsManager.getDefault();

                            Intent sentIntent = new Intent(SENT_SMS_ACTION);
                            sentIntent.putExtra("result", msg.trim());
                            sentIntent.putExtra("sendChildName", sendChildName);
                            sentIntent.putExtra("sendPhoneNumber", phoneNum); // 내가 보내는 번호 인텐트로 이동
                            sentIntent.putExtra("sendSmshisNum", sendSmshisNum);

                            // FLAG_UPDATE_CURRENT together with a distinct request code gives each
                            // send its own PendingIntent carrying these four extras.
                            final PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), pend_times, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            Intent  deliveredIntent = new Intent(DELIVERED_SMS_ACTION);
                            // Request code 0 with the same plain intent each time, so every send
                            // shares one delivery PendingIntent.
                            PendingIntent deliverPI = PendingIntent.getBroadcast(getApplicationContext(), 0, deliveredIntent, 0 );

                            String LogTag = "[ClassName:GCMIntentService] [Method:onMessage]" + "[폰번호:" + phoneNum + "]" + "[메세지내용]:" + resArr[5].trim();
                            LogTag = LogTag + "폰번호:" + phoneNum;

                            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                            params.add(new BasicNameValuePair("LogTag", LogTag));

                            // Index i across all six static lists describes one SMS, so every
                            // append must go to all six lists together to keep them aligned.
                            VariableHandler.phoneNumber_list.add(this.phoneNum);
                            VariableHandler.arrayResult_list.add(resArr[5].trim());

                            VariableHandler.sendPI_list.add(sentPI);
                            VariableHandler.deliverPI_list.add(deliverPI);
                            VariableHandler.smshisNum_list.add(sendSmshisNum);
                            VariableHandler.smschil_list.add(sendChildName);

                            // Sends every queued entry in turn: reset the flag, copy the entry,
                            // send it, then wait for the flag before the next one.
                            for (int cnt = 0; cnt < VariableHandler.phoneNumber_list.size(); cnt++) {
                                // Cleared before each send so the wait below tracks only this
                                // entry's result.
                                VariableHandler.sms_recieved = false;
                                phoneNum_sms = VariableHandler.phoneNumber_list.get(cnt);
                                arrayResult_sms = VariableHandler.arrayResult_list.get(cnt);
                                sentPI_sms = VariableHandler.sendPI_list.get(cnt);
                                deliverPI_sms = VariableHandler.deliverPI_list.get(cnt);
                                smsHisNum_sms = VariableHandler.smshisNum_list.get(cnt);
                                child_name_sms = VariableHandler.smschil_list.get(cnt);

                                save_log("smsManager.sendTextMessage() 호출 전 변수 체크" +
                                        "  phoneNum_sms : " + phoneNum_sms +
                                        " / arrayResult_sms : " + arrayResult_sms +
                                        " / sentPI_sms : " + sentPI_sms +
                                        " / deliverPI_sms : " + deliverPI_sms);
                                try {
                                    smsManager.sendTextMessage(phoneNum_sms, null, arrayResult_sms, sentPI_sms, deliverPI_sms);
                                } catch (final Exception e) {
                                    // A failed send is recorded in DATA_LIST_1 with single quotes
                                    // doubled for the SQL literal, and the flag is set so the wait
                                    // ends at once.
                                    dbManager.insert("insert into DATA_LIST_1 values(null, '" + child_name_sms.replace("'", "''") + "', '" + phoneNum_sms.replace("'", "''") + "', '" + smsHisNum_sms.replace("'", "''") + "');");
                                    Log.d("DataBase Success", "[DataBase Success] (Try Catch)");
                                    VariableHandler.sms_recieved = true; // 대기 루프 종료

                                    save_log("smsManager.sendTextMessage() 돌다가 에러 발생 : " + e.getMessage());
                                }

                                // 발송 결과를 받을 때까지 대기
                                while (true) {
                                    try {
                                        // Polls every 500 ms on the message thread; the loop ends
                                        // only once VariableHandler.sms_recieved is true, so each
                                        // send holds back the next.
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    if (VariableHandler.sms_recieved) {
                                        System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@:BREAK WHILE...");
                                        break;
                                    }
                                }
                            }
                            // 특정 배열 전체 삭제 (초기화)
                            VariableHandler.phoneNumber_list.clear();
                            // All six lists are emptied together after the loop, so they start
                            // aligned for the next push.
                            VariableHandler.arrayResult_list.clear();
                            VariableHandler.sendPI_list.clear();
                            VariableHandler.deliverPI_list.clear();
                            VariableHandler.smshisNum_list.clear();
                            VariableHandler.smschil_list.clear();
                        } else {
                            msg = resArr[1].trim() + "님의 「출석시 SMS발송여부」를 체크해주세요.";
                        }
                    }
                }
            } else if (msg.trim().equals("REOK")) {
                msg = "이미 출석체크된 회원입니다.";
            } else if (msg.trim().equals("checkWait")) {
                msg = "출석후, 10분 경과후 귀가처리 됩니다.\n10분 경과후 이용해 주세요.";
            } else if (msg.trim().equals("checkUnknown")) {
                msg = "출석번호를 확인 바랍니다.";
            }
            // Matches the registerReceiver above and is reached for every reply status.
            unregisterReceiver(smsReceiver);

            // The toast is posted through handlerloading so it is shown on the handler's thread
            // rather than the thread delivering the message.
            Message msg2 = handlerloading.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString("msg", msg);
            msg2.setData(bundle);
            handlerloading.sendMessage(msg2);
        } else {
            SharedPreferences pref = getSharedPreferences("tkdsetting", MODE_PRIVATE);
            // Defaults to "1", so pushes are shown unless the setting was stored as anything else.
            String p_onoff = pref.getString("push_onoff", "1");
            if (p_onoff.equals("1")) {
                try {
                    // Built only for the log line that follows.
                    JSONObject json = new JSONObject().put("event", "message");
                    json.put("message", msg);
                    Log.d(ME, "247라인 json : " + json.toString());

                    // When MainActivity.isActivity is true, a notification with fixed text and the
                    // url is raised; otherwise AlimActivity is opened directly with the raw body
                    // and url.
                    if (MainActivity.isActivity == true) {
                        String title = getResources().getString(R.string.title_activity_main);
                        Log.d(ME, "254 라인 sendNotification 호출 / " + title + " / 새로운 알림이 있습니다. / " + url);
                        sendNotification(title, "새로운 알림이 있습니다.", url);
                        VariableHandler.AppLive = false;
                    } else {
                        Log.d(ME, "261 라인 AlimActivity 호출 / " + msg + " / " + url);
                        Intent intent = new Intent(getApplicationContext(), AlimActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("msg", msg);
                        // NEW_TASK is required to start an activity from a service context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts contents as a UTF-8 form field "contents" on the caller's thread, so it blocks until
     * the server answers; any failure is only logged and never reaches the caller.
     */
    public void save_log(String contents) {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("contents", contents));

        String result = "";
        try {
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            post.setEntity(ent);
            HttpResponse responsePOST = client.execute(post);
            HttpEntity resEntity = responsePOST.getEntity();
            result = EntityUtils.toString(resEntity).trim();
        } catch (Exception e) {
            Log.d("test", e.getMessage());
        }
    }
    /**
     * Create and show a notification that opens MainActivity with the given url.
     * @param title notification title.
     */
    private void sendNotification(String title, String msg, String url) {
        // The notification opens MainActivity with url and autoLogin "no" extras.
        Log.d(ME, "sendNotification() 호출");
        try {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("url", url);
            intent.putExtra("autoLogin", "no"); // 알림 발생시 MainActivity에서 자동로그인을 막기 위해 인텐트를 보냄.
            // Using count as the request code keeps each notification's PendingIntent separate;
            // FLAG_ONE_SHOT lets it fire only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, count, intent, PendingIntent.FLAG_ONE_SHOT);

            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            String NOTIFICATION_CHANNEL_ID = getResources().getString(R.string.app_package_name);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.push_icon)
                    .setContentTitle(title)
                    .setTicker(msg)
                    .setContentText(msg)
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                    .setAutoCancel(true)
                    .setPriority(4)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setContentIntent(pendingIntent)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

            // Built before the preference-based defaults below, so the startForeground path keeps
            // sound plus vibrate, while the notify path rebuilds after the adjustment.
            Notification notification = notificationBuilder.build();

            // On O and later a missing channel is created; the else branch runs before O or when
            // the channel already exists, e.g. sound "1" and vibration "0" leaves sound only, and
            // both "0" keeps the initial defaults.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                String channelName = getResources().getString(R.string.app_name);
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                SharedPreferences pref = getSharedPreferences("tkdsetting", MODE_PRIVATE);
                String sound_onoff = pref.getString("sound_onoff", "1");
                String vibration_onoff = pref.getString("vibration_onoff", "1");

                if (sound_onoff.equals("1") && vibration_onoff.equals("0")) {
                    notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
                } else if (sound_onoff.equals("0") && vibration_onoff.equals("1")) {
                    notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                } else if (sound_onoff.equals("1") && vibration_onoff.equals("1")) {
                    notificationBuilder.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE);
                }
            }

            Log.d(ME, "메시지 : " + title + " / " + msg + " / " + url);
            if (MainActivity.isActivity == true) {
                // The notify path and the startForeground path both use count as the id, and count
                // then grows so the next notification gets a new id.
                notificationManager.notify(count, notificationBuilder.build());
            } else {
                // When MainActivity.isActivity is false, the notification becomes the service's
                // foreground notification instead of a plain post.
                startForeground(count, notification);
            }
            count++;

        } catch (Exception e) {
            Log.d(ME, "에러메시지 : " + e.getMessage());
        }
    }

    public boolean isServiceRunningCheck() {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans every running service and returns true at the first one whose class name equals
        // "ServiceName"; if none matches, it returns false.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("ServiceName".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the service; it
     * reads the "msg" string from the message bundle.
     */
    Handler handlerloading = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle bun = msg.getData();
            String message = bun.getString("msg");
            callToast(message);
        }
    };

    public void callToast(String message) {
        // An empty message shows nothing; otherwise the toast_view layout with the app icon and
        // the text is shown centered for the long duration.
        if (message.equals("") == false) {
            System.out.println("toast");
            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.toast_view, null);

            ImageView toast_imageview = layout.findViewById(R.id.imageview);
            toast_imageview.setImageResource(R.drawable.tkdkoreaicon);

            TextView toast_textView = layout.findViewById(R.id.textview);
            toast_textView.setText(message);

            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }
    }
}
