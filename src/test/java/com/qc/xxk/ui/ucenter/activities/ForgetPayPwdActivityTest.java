package com.qc.xxk.ui.ucenter.activities;

import static com.qc.xxk.TestSupport.putPreference;
import static com.qc.xxk.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.qc.xxk.R;
import com.qc.xxk.controls.TitleView;
import com.qc.xxk.events.RefreshUIEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ForgetPayPwdActivityTest {

    private static ForgetPayPwdActivity open(String loginName) {
        putPreference("Uname", loginName);
        return Robolectric.buildActivity(ForgetPayPwdActivity.class).setup().get();
    }

    @Test
    public void opensWithTitleBackAndStoredLoginNameLocked() {
        ForgetPayPwdActivity activity = open("13812345678");
        EditText phone = activity.findViewById(R.id.et_phone_number);
        assertEquals("138 1234 5678", phone.getText().toString());
        assertFalse(phone.isFocusable());
        TitleView title = activity.findViewById(R.id.title);
        assertEquals("找回交易密码", ((TextView) title.getChildAt(1)).getText().toString());
        title.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());

        assertTrue(open("").findViewById(R.id.et_phone_number).isFocusable());
    }

    @Test
    public void submitIsEnabledOnlyWhileNoFieldIsBlank() {
        ForgetPayPwdActivity activity = open("13812345678");
        View submit = activity.findViewById(R.id.tv_submit);
        ((EditText) activity.findViewById(R.id.et_real_name)).setText("张三");
        ((EditText) activity.findViewById(R.id.et_idcard_num)).setText("110101199003070011");
        assertFalse(submit.isEnabled());
        EditText code = activity.findViewById(R.id.et_verification);
        code.setText("123456");
        assertTrue(submit.isEnabled());
        code.setText(" ");
        assertFalse(submit.isEnabled());
    }

    /** The phone's SMS store, which the device provides. */
    public static class SmsInbox extends ContentProvider {
        private static String body;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"body"});
            cursor.addRow(new Object[] {body});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            body = values.getAsString("body");
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void newSmsCodeFillsTheCodeFieldUntilDestroyed() {
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
        putPreference("Uname", "13812345678");
        ActivityController<ForgetPayPwdActivity> controller = Robolectric.buildActivity(ForgetPayPwdActivity.class).setup();
        ContentValues sms = new ContentValues();
        sms.put("body", "【信用卡】您的验证码是 482913，5分钟内有效");
        controller.get().getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        shadowOf(Looper.getMainLooper()).idle();
        EditText code = controller.get().findViewById(R.id.et_verification);
        assertEquals("482913", code.getText().toString());
        assertEquals(6, code.getSelectionStart());

        controller.destroy();
        assertTrue(shadowOf(controller.get().getContentResolver()).getContentObservers(Uri.parse("content://sms/")).isEmpty());
    }

    @Test
    public void idCardFieldUsesTheCustomKeyboard() {
        ForgetPayPwdActivity activity = open("13812345678");
        EditText idCard = activity.findViewById(R.id.et_idcard_num);
        ViewGroup keyboard = activity.findViewById(R.id.llCustomerKb);
        shadowOf(activity).setCurrentFocus(idCard);
        touch(idCard, 5);
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        ViewGroup keys = (ViewGroup) keyboard.getChildAt(0);
        for (int key : new int[] {0, 9, 10, 11}) { // 1, X, 0, delete
            keys.getChildAt(key).performClick();
        }
        assertEquals("1X", idCard.getText().toString());

        touch(idCard, idCard.getWidth() - idCard.getPaddingRight() - 1);
        assertEquals("", idCard.getText().toString());

        activity.findViewById(R.id.tv_submit).performClick();
        assertEquals(View.GONE, keyboard.getVisibility());
    }

    @Test
    public void onlyRefreshOfTypeFourClosesTheScreen() {
        ForgetPayPwdActivity activity = open("13812345678");
        EventBus.getDefault().post(new RefreshUIEvent(3));
        assertFalse(activity.isFinishing());
        EventBus.getDefault().post(new RefreshUIEvent(4));
        assertTrue(activity.isFinishing());
    }
}
