/*
 * Checks MainActivity's screen on its own, without any server. It covers the first-start tips, the
 * intents launched by tapping the tips, the permission button and joinQQGroup, the local length
 * check on submit, and the double back press that saves the number and exits. Each test builds a
 * fresh activity through start(), and launched intents are read back in order from the
 * application's shadow.
 */
package com.torronor.unicom.qingpicard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Activities started from the screen are recorded on this application's shadow, which is where
     * the tests read their intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start, resume and visible, so its views are live.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String out(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.txtOut)).getText().toString();
    }

    @Test
    public void firstStartWritesTheTips() {
        MainActivity activity = start();
        assertTrue(out(activity).contains("程序正常运行时，需要权限如下："));
        assertTrue(out(activity).contains("博客：http://blog.example"));
        // A first start has no saved number, so the field stays empty.
        assertEquals("", ((EditText) activity.findViewById(R.id.textNumber)).getText().toString());
    }

    @Test
    public void tappingTheTipsOpensTheBlog() {
        start().findViewById(R.id.txtOut).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://blog.example"), intent.getData());
    }

    @Test
    public void censorToastsAndOpensTheAppSettings() {
        // Besides the toast, the click must launch this app's settings details page, with the
        // new-task flag set.
        start().findViewById(R.id.btnCensor).performClick();
        assertEquals("需要权限如下\n1、读取短信\n2、通知类短信", ShadowToast.getTextOfLatestToast());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.parse("package:com.torronor.unicom.qingpicard"), intent.getData());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void submitWithAShortNumberFailsWithoutARequest() {
        // A ten-digit number is rejected before any request is made, which is why this test needs
        // no server.
        MainActivity activity = start();
        ((EditText) activity.findViewById(R.id.textNumber)).setText("1380013800");
        activity.findViewById(R.id.btnSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(out(activity).contains("号码验证：失败 > 长度不够"));
        assertEquals("号码验证：失败 > 长度不够", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.findViewById(R.id.btnSubmit).isEnabled());
    }

    @Test
    public void backTwiceSavesTheNumberAndExitsAndTheNextStartShowsIt() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MainActivity activity = start();
        ((EditText) activity.findViewById(R.id.textNumber)).setText("13800138000");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The second press ends the process with System.exit. This manager allows every permission
        // but turns the exit into an exception carrying the status, so the test JVM keeps running
        // and can check for status 0.
        SecurityManager exitGuard = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(exitGuard);
        try {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            // Reached only when the second press returned without calling exit.
            throw new AssertionError("the app did not exit");
        } catch (SecurityException exited) {
            assertEquals("exit 0", exited.getMessage());
        } finally {
            // Removed in finally so later tests run without the guard.
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
        // A fresh start after exiting must read back the saved number and skip the first-start
        // tips.
        MainActivity next = start();
        assertEquals("13800138000", ((EditText) next.findViewById(R.id.textNumber)).getText().toString());
        assertFalse(out(next).contains("第一次使用软件的提示"));
    }

    @Test
    public void joinQQGroupAnswersWhetherAnAppTookIt() {
        MainActivity activity = start();
        // Without activity checks, any startActivity succeeds, so joinQQGroup answers true. The
        // launched URI carries the key, percent-encoded, at the end of the url parameter.
        assertTrue(activity.joinQQGroup("abc"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue(intent.getDataString().startsWith("mqqopensdkapi://bizAgent/qm/qr?url="));
        assertTrue(intent.getDataString().endsWith("%26k%3Dabc"));

        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // handles the intent, and joinQQGroup must turn that into false.
        shadowOf(app).checkActivities(true);
        assertFalse(activity.joinQQGroup("abc"));
    }
}
