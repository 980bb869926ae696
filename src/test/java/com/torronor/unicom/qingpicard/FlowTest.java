/*
 * Drives MainActivity end to end under Robolectric against a local FlowServer on a free port. Each
 * test starts the server and a fresh activity and points HttpRequest at the server through the
 * server.base property, then stops the server and clears the property afterwards. Answers are
 * applied to the views only when the main looper is idled, so the helpers type, click, and idle
 * until txtOut shows the expected text. Virtual time is advanced with idleFor to reach the
 * countdowns. Codes are taken from the server's sms list and either typed into the code dialog or
 * replayed as an incoming SMS broadcast.
 */
package com.torronor.unicom.qingpicard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubs.FlowServer;

/** The claim flow through MainActivity, against the stand-in service of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class FlowTest {

    private FlowServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which port() reads back.
        server = new FlowServer(0);
        // HttpRequest swaps the scheme and host of every address for this value, so the activity's
        // requests reach the local server.
        System.setProperty("server.base", "http://127.0.0.1:" + server.port());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        server.stop();
        // Cleared so that a later test does not send its requests to this stopped port.
        System.clearProperty("server.base");
    }

    private String out() {
        return ((TextView) activity.findViewById(R.id.txtOut)).getText().toString();
    }

    /** Submits the number, then runs the main looper until the output shows the text. */
    private void submit(String number, String until) {
        ((EditText) activity.findViewById(R.id.textNumber)).setText(number);
        activity.findViewById(R.id.btnSubmit).performClick();
        waitFor(until);
    }

    private void waitFor(String text) {
        // The answer comes over a real socket on another thread, so idling once is not enough. The
        // loop keeps idling until the text shows and fails with the current output after ten
        // seconds of real time.
        for (long end = System.nanoTime() + 10_000_000_000L; !out().contains(text); ) {
            assertTrue("no \"" + text + "\" in:\n" + out(), System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean locked() {
        return !activity.findViewById(R.id.textNumber).isEnabled() && !activity.findViewById(R.id.btnSubmit).isEnabled();
    }

    private String lastCode() {
        // The text holds the six-digit code and, later, the 5 of the validity period. Removing
        // non-digits gives, for example, "0427315", whose first six characters "042731" are the
        // code.
        return server.sms.get(server.sms.size() - 1).replaceAll("\\D", "").substring(0, 6);
    }

    /** Lets the 10 s countdown run out and answers the code dialog. */
    private void typeCode(String code, int button) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The icon check makes sure the latest alert is the code dialog rather than some other
        // alert.
        assertEquals(R.drawable.qd, shadowOf(dialog).getIconId());
        ((EditText) shadowOf(dialog).getView()).setText(code);
        press(button);
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling lets everything the click posted to the main thread run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aGoodNumberPassesTheCheckAndASentCodeLocksTheFormAndCountsDown() {
        submit("13800138000", "验证码发送：成功");
        // The check line carries the server's raw answer after " > ". FlowServer returns code 30
        // for an eleven-digit number.
        assertTrue(out().contains("号码验证：通过 > {\"code\":\"30\"}"));
        assertEquals(1, server.sms.size());
        assertTrue(locked());
        // idleFor advances the looper clock far enough for the countdown's first tick to update
        // the prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView prompt = activity.findViewById(R.id.txtOutPrompt);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertTrue(prompt.getText().toString().endsWith("秒，手动输入验证码"));
    }

    @Test
    public void aFailedCheckAsksBeforeSendingAndARefusedSendUnlocks() {
        submit("1380013800a", "号码验证：失败");
        // Refusing the dialog that follows a failed check stops the flow before any send request
        // is made.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("号码验证失败", ShadowToast.getTextOfLatestToast());
        assertFalse(out().contains("验证码发送"));

        // The same malformed number is submitted again and confirmed this time. The send request
        // is rejected with RespCode 2114 and no text is recorded.
        activity.findViewById(R.id.btnSubmit).performClick();
        waitFor("号码验证：失败 > {\"code\":\"31\"");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("验证码发送：失败 > {\"RespCode\":\"2114\"");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("验证码发送失败\n消息："));
        assertFalse(locked());
        assertTrue(server.sms.isEmpty());
    }

    /** Submits, then claims three times, each with a code that enterCode hands to the app. */
    private void claimThreeTimes(Runnable enterCode) {
        submit("13800138000", "验证码发送：成功");
        for (int claim = 1; claim <= 3; claim++) {
            enterCode.run();
            waitFor("领取状态：成功");
            ((TextView) activity.findViewById(R.id.txtOut)).setText("");
            // Seventy seconds of looper time pass after each claim. After the first two claims the
            // app has sent a fresh code by itself by then, which is why the next round needs no
            // click.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
            if (claim < 3) {
                waitFor("验证码发送：成功");
            }
        }
        assertFalse(out().contains("----- kestrel -----"));
        // One submit yields exactly three codes: the third claim triggers no fourth send and
        // leaves the form unlocked.
        assertEquals(3, server.sms.size());
        assertFalse(locked());
    }

    /** Hands the text to the app as the phone does: an SMS_RECEIVED broadcast with one SMS-DELIVER PDU. */
    private static void receive(String text) {
        // Two bytes per character here, so "流量包已到账" becomes 12 bytes and the PDU becomes 29 bytes.
        byte[] ucs2 = text.getBytes(StandardCharsets.UTF_16BE);
        // The 17 fixed header bytes come first, and the last of them is set to the body's byte
        // length.
        ByteBuffer pdu = ByteBuffer.allocate(17 + ucs2.length)
                .put(new byte[] {0x00, 0x04, 0x05, (byte) 0x81, 0x01, 0x10, (byte) 0xF0, 0x00, 0x08,
                        0x62, 0x21, 0x61, (byte) 0x80, 0x00, 0x00, 0x00, (byte) ucs2.length})
                .put(ucs2);
        // The "format" extra tells getMessagesFromIntent which PDU format to parse.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu.array()})
                .putExtra("format", "3gpp");
        // The broadcast goes out through the application, and the looper is then idled so delivery
        // finishes before the caller asserts.
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void threeTypedCodesClaimThreeTimesASubmit() {
        claimThreeTimes(() -> typeCode(lastCode(), DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void theTextedCodeClaimsOnceAndOtherTextsAreShown() {
        claimThreeTimes(() -> {
            String text = server.sms.get(server.sms.size() - 1);
            receive(text);
            assertTrue(out().contains("验证码：" + lastCode() + "\n"));
            // Delivering the same text twice checks that a used code is reported and ignored
            // rather than claimed again.
            receive(text);
            assertTrue(out().contains("验证码：" + lastCode() + "已使用，忽略本次"));
        });
        // Codes that arrive by SMS must never open the manual-entry dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        receive("流量包已到账");
        assertTrue(out().contains("未知短信：流量包已到账"));
    }

    @Test
    public void aWrongOrCancelledCodeEndsTheRound() {
        submit("13800138000", "验证码发送：成功");
        // Picks a code certain to differ from the sent one: 000002 if the server happened to send
        // 000001, otherwise 000001.
        typeCode("000001".equals(lastCode()) ? "000002" : "000001", DialogInterface.BUTTON_POSITIVE);
        waitFor("领取状态：失败 > {\"respCode\":\"5002\"");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("领取状态\n消息："));
        assertFalse(locked());

        ((TextView) activity.findViewById(R.id.txtOut)).setText("");
        // A new click starts a fresh round after the failed claim, and the cancel button then ends
        // that round with a toast.
        activity.findViewById(R.id.btnSubmit).performClick();
        waitFor("验证码发送：成功");
        typeCode(lastCode(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("取消操作", ShadowToast.getTextOfLatestToast());
        assertFalse(locked());
    }

    @Test
    public void aClosedScreenNeitherTakesTheSmsNorAsksForTheCode() {
        submit("13800138000", "验证码发送：成功");
        // The activity is destroyed before the SMS arrives and before the countdown ends, so
        // neither may write to its views or open a dialog.
        controller.pause().stop().destroy();
        receive(server.sms.get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(out().contains("验证码："));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anAnswerAfterTheScreenClosesIsDropped() {
        // AsyncTask work is held in this executor until runAll, so the check request completes
        // only after the activity is destroyed.
        PausedExecutorService requests = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(requests);
        ((EditText) activity.findViewById(R.id.textNumber)).setText("1380013800a");
        activity.findViewById(R.id.btnSubmit).performClick();
        controller.pause().stop().destroy();
        requests.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(out().contains("号码验证：失败"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withNothingListeningASubmitEndsInTheFailureLine() {
        server.stop();
        // With the server stopped, the connection is refused and HttpRequest's exception text
        // becomes the failure reason.
        submit("13800138000", "号码验证：失败 > java.net.ConnectException");
    }
}
