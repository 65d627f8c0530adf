/*
 * On each change to the SMS store, reads the newest inbox body and takes its first run of 4 to 8
 * digits as the code. verifyNum is set before message 10 is sent, so the handler's receiver can
 * read it when it handles that message.
 */
package com.qc.xxk.ui.ucenter.activities;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.qc.xxk.component.MyApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Watches the SMS store; when the newest inbox message holds a code, keeps it in verifyNum and
 * sends message 10 to the handler.
 */
public class SmsObserver extends ContentObserver {
    public static final int MSG_VERIFY_CODE = 10;
    private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");
    /**
     * The lookarounds stop matches inside longer numbers: in 13812345678 no slice matches, while
     * in 验证码是 482913，5分钟 the match is 482913 and the lone 5 is too short.
     */
    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{4,8}(?!\\d)");
    private final Handler handler;
    public String verifyNum;

    public SmsObserver(Handler handler) {
        super(handler);
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        try (Cursor cursor = MyApplication.getAppContext().getContentResolver()
                .query(SMS_INBOX, new String[] {"body"}, null, null, "date desc")) {
            // Only the first row, the newest by date, is examined. An empty inbox or a null cursor
            // leaves verifyNum unchanged and sends no message.
            if (cursor != null && cursor.moveToFirst()) {
                Matcher matcher = CODE.matcher(cursor.getString(0));
                if (matcher.find()) {
                    verifyNum = matcher.group();
                    handler.sendEmptyMessage(MSG_VERIFY_CODE);
                }
            }
        }
    }
}
