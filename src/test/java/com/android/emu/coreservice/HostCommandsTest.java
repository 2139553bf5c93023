package com.android.emu.coreservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EmulatorHost.TextToast.class)
public class HostCommandsTest {
    /**
     * AndroidEventsTest uses this package too.
     */
    static final String GAME = "com.example.game";
    final EmulatorHost host = new EmulatorHost();

    @Before
    public void start() throws Exception {
        host.start();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /**
     * Installs package info only, with no activities. A start then answers 3 until a launcher
     * activity is added.
     */
    static void installGame(Context context) {
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GAME;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Returns the first frame within 5 s. That may be a context 0 event rather than the answer.
     */
    String ask(int context, String json) throws Exception {
        host.send(context, json);
        return host.next(5000);
    }

    @Test
    public void malformedFrameLeavesTheServiceServing() throws Exception {
        // Three bytes are shorter than the 6-byte body header. The service must drop them and
        // still answer the next frame.
        host.write(new byte[3]);
        assertEquals("1 {\"result\":0}", ask(1, "{\"cmd\":207,\"text\":\"hi\"}"));
    }

    @Test
    public void uninstallRemovesAKnownPackageOnly() throws Exception {
        installGame(host.app);
        // Answer 0 means the package was uninstalled.
        assertEquals("1 {\"result\":0}", ask(1, "{\"cmd\":201,\"packageName\":\"" + GAME + "\"}"));
        assertNull(shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(GAME));
        // A package that is not installed answers 1.
        assertEquals("2 {\"result\":1}", ask(2, "{\"cmd\":201,\"packageName\":\"com.example.none\"}"));
    }

    @Test
    public void startLaunchesAnAppOrAnswersWhyNot() throws Exception {
        installGame(host.app);
        // With no launcher activity the answer is 3, and nothing is started.
        assertEquals("1 {\"result\":3}", ask(1, "{\"cmd\":202,\"packageName\":\"" + GAME + "\"}"));
        ComponentName main = new ComponentName(GAME, GAME + ".Main");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        assertEquals("2 {\"result\":0}", ask(2, "{\"cmd\":202,\"packageName\":\"" + GAME + "\"}"));
        assertEquals(main, shadowOf(host.app).getNextStartedActivity().getComponent());
        // An intent: URI is parsed and started as it stands, keeping its action and package.
        assertEquals("3 {\"result\":0}", ask(3, "{\"cmd\":202,\"packageName\":\"intent:#Intent;action=a.b;package=" + GAME + ";end\"}"));
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals("a.b", opened.getAction());
        assertEquals(GAME, opened.getPackage());
        // Leaves 10 of 100 blocks free, which makes the start answer 2 and launch nothing.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
        assertEquals("4 {\"result\":2}", ask(4, "{\"cmd\":202,\"packageName\":\"" + GAME + "\"}"));
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void stopKillsGooglePlayInTheBackgroundAndForceStopsOthers() throws Exception {
        ActivityManager am = (ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE);
        // Google Play is killed in the background rather than force-stopped.
        assertEquals("1 {\"result\":0}", ask(1, "{\"cmd\":203,\"packageName\":\"com.android.vending\"}"));
        assertEquals("com.android.vending", shadowOf(am).getBackgroundPackage());
        assertFalse(shadowOf(am).isPackageForceStopped("com.android.vending"));
        assertEquals("2 {\"result\":0}", ask(2, "{\"cmd\":203,\"packageName\":\"" + GAME + "\"}"));
        assertTrue(shadowOf(am).isPackageForceStopped(GAME));
    }

    @Test
    public void toastShowsHtmlTextOnTheToastFrame() throws Exception {
        // Gravity 17 is Gravity.CENTER. The x offset goes unchecked.
        assertEquals("1 {\"result\":0}", ask(1, "{\"cmd\":204,\"text\":\"<b>Hi</b>\",\"gravity\":17,\"x\":3,\"y\":4,\"duration\":1}"));
        // Lets the main looper show the toast.
        host.next(100);
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(Gravity.CENTER, toast.getGravity());
        assertEquals(4, toast.getYOffset());
        TextView text = toast.getView().findViewById(android.R.id.message);
        // The HTML is rendered, so only its text is left.
        assertEquals("Hi", text.getText().toString());
        assertEquals(R.drawable.toast_frame, shadowOf(toast.getView().getBackground()).getCreatedFromResId());
    }

    @Test
    public void imeActionIsBroadcastToTheInputService() throws Exception {
        assertEquals("1 {\"result\":0}", ask(1, "{\"cmd\":206,\"actionId\":6,\"text\":\"go\"}"));
        // The action is the latest broadcast sent.
        Intent sent = shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1);
        assertEquals("android.intent.action.EMU_IME_ACTION", sent.getAction());
        assertEquals("com.android.emu.inputservice", sent.getPackage());
        assertEquals(6, sent.getIntExtra("actionId", 0));
        assertEquals("go", sent.getStringExtra("text"));
    }

    @Test
    public void clipboardIsSetCutAndNotEchoedWhileAndroidsOwnChangeIsReported() throws Exception {
        // 8001 characters show the clip being cut to its first 8000.
        String text = "x".repeat(8001);
        assertEquals("1 {\"result\":0}", ask(1, "{\"cmd\":207,\"text\":\"" + text + "\"}"));
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text.substring(0, 8000), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A clip set by the host must not come back to it as an event.
        assertNull(host.next(300));
        clipboard.setText("copied in Android");
        // A change made in Android is reported unasked as cmd 105.
        assertEquals("0 {\"cmd\":105,\"text\":\"copied in Android\"}", host.next(5000));
    }

    @Test
    public void openUriStartsItsActivityOrAnswersOne() throws Exception {
        assertEquals("1 {\"result\":0}", ask(1, "{\"cmd\":208,\"uri\":\"https://example.com/a\"}"));
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals("https://example.com/a", opened.getDataString());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // An int extra whose value is not a number cannot be parsed. The answer is 1 and nothing
        // is started.
        assertEquals("2 {\"result\":1}", ask(2, "{\"cmd\":208,\"uri\":\"intent:#Intent;i.n=x;end\"}"));
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void googlePlayLinkOpensInTheBrowserOrInGooglePlay() throws Exception {
        // Answers go unchecked here. With browser true, no package is set on the intent.
        ask(1, "{\"cmd\":210,\"uri\":\"https://play.google.com/a\",\"browser\":true,\"packageName\":\"" + GAME + "\"}");
        Intent browser = shadowOf(host.app).getNextStartedActivity();
        assertEquals("https://play.google.com/a", browser.getDataString());
        assertNull(browser.getPackage());
        // Without a directLink, Google Play gets the package's details page.
        ask(2, "{\"cmd\":210,\"uri\":\"https://play.google.com/a\",\"browser\":false,\"packageName\":\"" + GAME + "\"}");
        Intent store = shadowOf(host.app).getNextStartedActivity();
        assertEquals("market://details?id=" + GAME, store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        // directLink wins over the package name.
        assertEquals("3 {\"result\":0}", ask(3, "{\"cmd\":210,\"uri\":\"https://play.google.com/a\",\"browser\":false,\"directLink\":\"market://x\"}"));
        assertEquals("market://x", shadowOf(host.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void noticeOpensItsLinksAndReportsItsCloseOnce() throws Exception {
        assertEquals("1 {\"result\":0}", ask(1, "{\"cmd\":209,\"text\":\"<b>News</b>\",\"duration\":1500,"
                + "\"hostUri\":\"host:news\",\"androidUri\":\"https://example.com/news\"}"));
        CoreServiceUI ui = host.service.get().mCoreServiceUI;
        // Pumps Android in 10 ms steps until the notice is on screen.
        while (ui.mNoticeView == null) {
            host.next(10);
        }
        TextView text = ui.mNoticeView.findViewById(R.id.text);
        assertEquals("News", text.getText().toString());
        // Clicking the text sends hostUri to the host as cmd 106 and opens androidUri in Android.
        text.performClick();
        assertEquals("0 {\"cmd\":106,\"uri\":\"host:news\"}", host.next(1000));
        assertEquals("https://example.com/news", shadowOf(host.app).getNextStartedActivity().getDataString());
        ((CheckBox) ui.mNoticeView.findViewById(R.id.hide)).setChecked(true);
        // With hide checked, the close report carries dntRepeat true.
        ui.mNoticeView.findViewById(R.id.close).performClick();
        assertEquals("0 {\"cmd\":109,\"text\":\"<b>News<\\/b>\",\"dntRepeat\":true}", host.next(1000));
        // The close is reported once. No second report comes even after the 1500 ms duration has
        // passed.
        assertNull(host.next(2000));
        assertNull(ui.mNoticeView);
    }

    @Test
    public void noticesAreQueuedAndEachTimeoutReportsItsClose() throws Exception {
        long asked = System.currentTimeMillis();
        ask(1, "{\"cmd\":209,\"text\":\"first\",\"duration\":2500,\"hostUri\":\"\",\"androidUri\":\"\"}");
        // Though its duration is shorter, the second notice waits until the first closes.
        ask(2, "{\"cmd\":209,\"text\":\"second\",\"duration\":200,\"hostUri\":\"\",\"androidUri\":\"\"}");
        assertEquals("0 {\"cmd\":109,\"text\":\"first\",\"dntRepeat\":false}", host.next(4000));
        assertEquals("0 {\"cmd\":109,\"text\":\"second\",\"dntRepeat\":false}", host.next(3000));
        assertTrue(System.currentTimeMillis() - asked >= 3700);
    }
}
