package kr.mudo114.rokisportsnawalacokr;

import android.app.PendingIntent;

import java.util.ArrayList;

public class VariableHandler {
    // set by smsSendBroadcast when the sent result arrives; ends the service's wait loop
    public static volatile boolean sms_recieved = false;
    public static boolean AppLive = false;

    public static ArrayList<String> phoneNumber_list = new ArrayList<String>();
    public static ArrayList<String> arrayResult_list = new ArrayList<String>();
    public static ArrayList<PendingIntent> sendPI_list = new ArrayList<PendingIntent>();
    public static ArrayList<PendingIntent> deliverPI_list = new ArrayList<PendingIntent>();
    public static ArrayList<String> smshisNum_list = new ArrayList<String>();
    public static ArrayList<String> smschil_list = new ArrayList<String>();
}
