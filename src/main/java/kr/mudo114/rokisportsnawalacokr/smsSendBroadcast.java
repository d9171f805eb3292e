package kr.mudo114.rokisportsnawalacokr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

// Receives SENT_SMS_ACTION: a failed SMS is kept in DATA_LIST_1 to be sent again; the service's wait ends
public class smsSendBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (getResultCode() != Activity.RESULT_OK) {
            SQLiteDatabase db = new DBManager(context, "ErrorDataTable.db", null, 1).getWritableDatabase();
            db.execSQL("insert into DATA_LIST_1 values(null, ?, ?, ?);", new Object[]{
                    intent.getStringExtra("sendChildName"), intent.getStringExtra("sendPhoneNumber"), intent.getStringExtra("sendSmshisNum")});
            db.close();
        }
        VariableHandler.sms_recieved = true; // 대기 루프 종료
    }
}
