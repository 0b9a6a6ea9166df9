package com.zenrivio.csf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.zenrivio.android.framework.FrameworkManager;
import com.zenrivio.csf.frame.BWItem;
import com.zenrivio.csf.frame.BlackListService;
import com.zenrivio.csf.frame.CallLogService;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.csf.frame.FirewallLogService;
import com.zenrivio.csf.frame.KeywordItem;
import com.zenrivio.csf.frame.KeywordListService;
import com.zenrivio.license.ComponentRegistrar;
import com.zenrivio.utils.log.LogRecord;
import com.zenrivio.utils.refcount.RefHolder;
import com.zenrivio.wsstorage.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallSmsFilterTest {
    private static final String SPAMMER = "15550001111";
    private static final String STRANGER = "15550002222";
    private static final String FRIEND = "15550003333";

    /** The MMS inbox: rows of id and sender. */
    private static final List<String[]> mmsInbox = new ArrayList<String[]>();

    private static class MmsProvider extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            boolean list = "inbox".equals(uri.getPathSegments().get(0));
            for (String[] mms : mmsInbox) {
                if (list ? args == null || Long.parseLong(mms[0]) > Long.parseLong(args[0]) : uri.getPathSegments().get(0).equals(mms[0])) {
                    rows.addRow(new Object[]{list ? mms[0] : mms[1]});
                }
            }
            return rows;
        }

        public int delete(Uri uri, String selection, String[] args) {
            for (int i = mmsInbox.size() - 1; i >= 0; i--) {
                if (mmsInbox.get(i)[0].equals(uri.getLastPathSegment())) {
                    mmsInbox.remove(i);
                }
            }
            return 1;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A GSM SMS-DELIVER PDU from an international number, with a UCS-2 body. */
    private static byte[] pdu(String from, String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        StringBuilder hex = new StringBuilder(String.format("0004%02X91", from.length()));
        for (int i = 0; i < digits.length(); i += 2) {
            hex.append(digits.charAt(i + 1)).append(digits.charAt(i));
        }
        hex.append("0008").append("62214151010000").append(String.format("%02X", body.length));
        for (byte b : body) {
            hex.append(String.format("%02X", b));
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    private static void deliver(Application app, String from, String text) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu(from, text)});
        app.sendOrderedBroadcast(sms, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void licensedFilterBlocksListedSendersKeywordsAndCallsAndLogsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.RECEIVE_SMS", "android.permission.READ_SMS",
                "android.permission.WRITE_SMS", "android.permission.READ_PHONE_STATE", "android.permission.BROADCAST_SMS");
        FrameworkManager.getInstance(app).awaitInitialization();
        ShadowContentResolver.registerProviderInternal("mms", new MmsProvider());

        ConfigManager.getInstance(app).updateSubscription(ConfigManager.LICENSE_PAID, 30, 0, System.currentTimeMillis(), true);
        new ComponentRegistrar(app).notifyLicenseChanged();
        RefHolder<FirewallFrame> ref = FirewallFrame.peekInstance();
        assertNotNull(ref);
        FirewallFrame frame = ref.get();
        int mask = BlackListService.MASK_CALL | BlackListService.MASK_SMS;
        ((BlackListService) frame.getService2(FirewallFrame.Service.BlackList)).add(new BWItem("+" + SPAMMER, "spam", mask));
        ((BlackListService) frame.getService2(FirewallFrame.Service.WhiteList)).add(new BWItem("+" + FRIEND, "friend", mask));
        ((KeywordListService) frame.getService2(FirewallFrame.Service.KeywordList)).add(new KeywordItem("lottery"));

        final List<String> passed = new ArrayList<String>();
        IntentFilter smsInbox = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        smsInbox.setPriority(0);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passed.add(SmsMessage.createFromPdu((byte[]) ((Object[]) intent.getExtras().get("pdus"))[0]).getOriginatingAddress());
            }
        }, smsInbox);

        deliver(app, SPAMMER, "hello");
        deliver(app, STRANGER, "You won the LOTTERY");
        deliver(app, FRIEND, "lottery tickets tonight?");
        deliver(app, STRANGER, "see you");

        List<String> expected = new ArrayList<String>();
        expected.add("+" + FRIEND);
        expected.add("+" + STRANGER);
        assertEquals(expected, passed);

        FirewallLogService log = (FirewallLogService) frame.getService2(FirewallFrame.Service.CallLog);
        for (int i = 0; i < 1000 && log.getCount() < 2; i++) {
            Thread.sleep(20);
        }
        List<String> blocked = new ArrayList<String>();
        for (LogRecord record : log.getAll()) {
            blocked.add(record.args[0] + ": " + record.args[1]);
        }
        List<String> expectedLog = new ArrayList<String>();
        expectedLog.add("+" + STRANGER + ": You won the LOTTERY");
        expectedLog.add("+" + SPAMMER + ": hello");
        assertEquals(expectedLog, blocked);

        // An incoming call from the black list is ended and logged; one from the white list rings on.
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+" + FRIEND);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+" + SPAMMER);
        for (int i = 0; i < 1000 && log.getCount() < 3; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        assertEquals(3, log.getCount());
        LogRecord call = log.getAll().get(0);
        assertEquals(CallLogService.TYPE_INCOMING_CALL, call.type);
        assertEquals("+" + SPAMMER, call.args[0]);

        // A SIM change rebuilds the call monitor's listeners; the next call from the black list is ended too.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+" + SPAMMER);
        for (int i = 0; i < 1000 && log.getCount() < 4; i++) {
            Thread.sleep(20);
        }
        assertEquals(4, log.getCount());

        // An MMS from the black list is deleted from the inbox and logged; one from the white list stays.
        mmsInbox.add(new String[]{"1", "+" + SPAMMER});
        mmsInbox.add(new String[]{"2", "+" + FRIEND});
        app.getContentResolver().notifyChange(Uri.parse("content://mms/inbox"), null);
        for (int i = 0; i < 1000 && log.getCount() < 5; i++) {
            Thread.sleep(20);
        }
        assertEquals(CallLogService.TYPE_MMS, log.getAll().get(0).type);
        assertEquals(1, mmsInbox.size());
        assertEquals("2", mmsInbox.get(0)[0]);
        ref.release();
    }
}
