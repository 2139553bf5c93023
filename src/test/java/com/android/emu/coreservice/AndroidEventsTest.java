package com.android.emu.coreservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EmulatorHost.TextToast.class)
public class AndroidEventsTest {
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
     * Looks only at the first matching NEW_TASK broadcast. It passes only when that broadcast was
     * addressed to com.android.launcher3. No match gives false.
     */
    boolean newTaskSentFor(String packageName) {
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            if ("android.intent.action.NEW_TASK".equals(sent.getAction())
                    && packageName.equals(sent.getStringExtra("packageName"))) {
                return "com.android.launcher3".equals(sent.getPackage());
            }
        }
        return false;
    }

    @Test
    public void topActivityIsReportedAndGoogleInstallPackagesGetANewTask() throws Exception {
        host.app.sendBroadcast(new Intent("android.intent.action.TOP_ACTIVITY_CHANGED")
                .putExtra("componentName", "com.android.vending/.Main").putExtra("taskId", 7));
        // Context 0 marks an event that Android sends unasked. Android's org.json writes every
        // slash as \/.
        assertEquals("0 {\"cmd\":101,\"packageName\":\"com.android.vending\",\"componentName\":\"com.android.vending\\/.Main\",\"taskId\":7}",
                host.next(5000));
        assertTrue(newTaskSentFor("com.android.vending"));
        host.app.sendBroadcast(new Intent("android.intent.action.TOP_ACTIVITY_CHANGED")
                .putExtra("componentName", "com.example.game/.Main").putExtra("taskId", 8));
        // substring(2) strips the "0 " prefix, which works because event contexts are always the
        // single digit 0.
        assertEquals(101, new JSONObject(host.next(5000).substring(2)).getInt("cmd"));
        assertFalse(newTaskSentFor("com.example.game"));
    }

    @Test
    public void imeNoticeIsPassedOnWithItsExtras() throws Exception {
        host.app.sendBroadcast(new Intent("android.intent.action.EMU_IME_NOTICE").putExtra("noticeId", 3).putExtra("text", "abc"));
        JSONObject event = new JSONObject(host.next(5000).substring(2));
        assertEquals(102, event.getInt("cmd"));
        assertEquals(3, event.getInt("noticeId"));
        assertEquals("abc", event.getString("text"));
        // Only the lowercase cmd key may reach the host.
        assertFalse(event.has("Cmd"));
    }

    @Test
    public void addedAppIsReportedWithItsLabelAndIcon() throws Exception {
        HostCommandsTest.installGame(host.app);
        // The label and icon are set on the installed package's own info, which the service reads
        // when it reports the package.
        ApplicationInfo app = shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(HostCommandsTest.GAME).applicationInfo;
        app.nonLocalizedLabel = "Game";
        // Any id works if it matches the one given to addDrawableResolution below.
        app.icon = 0x7f010001;
        shadowOf(host.app.getPackageManager()).addDrawableResolution(HostCommandsTest.GAME, 0x7f010001,
                new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE), new ColorDrawable(Color.RED)));
        // The package comes in the intent's data as "package:<name>", as Android sends it.
        new EmuBroadcastReceiver().onReceive(host.app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + HostCommandsTest.GAME)));
        JSONObject event = new JSONObject(host.next(5000).substring(2));
        assertEquals(103, event.getInt("cmd"));
        assertEquals(HostCommandsTest.GAME, event.getString("packageName"));
        assertEquals("Game", event.getString("appName"));
        byte[] png = Base64.decode(event.getString("appIcon"), Base64.DEFAULT);
        // Whatever its size, the icon reaches the host scaled to 64 pixels wide.
        assertEquals(64, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        assertFalse(event.getBoolean("fromHost"));
    }

    @Test
    public void removedAppIsReported() throws Exception {
        new EmuBroadcastReceiver().onReceive(host.app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game")));
        assertEquals("0 {\"cmd\":104,\"packageName\":\"com.example.game\"}", host.next(5000));
    }

    @Test
    public void androidAsksTheHostToOpenAUri() throws Exception {
        host.app.sendBroadcast(new Intent("android.intent.action.OPEN_HOST_URI").putExtra("uri", "https://example.com"));
        assertEquals("0 {\"cmd\":106,\"uri\":\"https:\\/\\/example.com\"}", host.next(5000));
    }

    @Test
    public void weChatTipIsToasted() throws Exception {
        host.app.sendBroadcast(new Intent("android.intent.action.LD_GET_MM_PKG_INFO_EVENT"));
        // Called only to run the main looper so the toast gets shown. No frame is expected.
        host.next(100);
        assertEquals(host.app.getString(R.string.pkg_no_install_mm_tips), ShadowToast.getTextOfLatestToast());
    }
}
