package com.android.emu.coreservice;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;
import android.widget.ToastPresenter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The emulator's host program, as far as a try needs it: it listens on a free loopback port for
 * the pipe's stand-in, boots Android (here Robolectric) so that CoreService starts, sends each line
 * of a command file as a frame and prints each frame that comes back as "<context> <json>".
 * Run: mvn -q test -Dtest=EmulatorHost -Dcommands=FILE (commands.txt beside this file by default).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EmulatorHost.TextToast.class)
public class EmulatorHost {
    Application app;
    ServiceController<CoreService> service;
    private ServerSocket server;
    private Socket peer;
    private int startId;
    /**
     * Filled by the reader thread in start as "<context> <json>", and drained by next.
     */
    private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();

    @Test
    public void run() throws Exception {
        String file = System.getProperty("commands", "src/test/java/com/android/emu/coreservice/commands.txt");
        start();
        // Each command line gets the next context, from 1 up. That keeps its answer apart from
        // context 0 events.
        int context = 0;
        for (String line : Files.readAllLines(Paths.get(file))) {
            send(++context, line);
            for (String frame = next(10000); frame != null; frame = next(10000)) {
                System.out.println(frame);
                // The space matters: context 1 must not match a frame of context 10.
                if (frame.startsWith(context + " ")) {
                    break;
                }
            }
        }
        // After the last answer, this prints late events until 3 s pass with none.
        for (String frame = next(3000); frame != null; frame = next(3000)) {
            System.out.println(frame);
        }
        stop();
    }

    /** Boots Android, starts CoreService as the boot receiver asks and takes its pipe's connection. */
    void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 takes any free port. The socket listens on loopback only, with a backlog of one.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // accept below fails after 10 s if CoreService never connects.
        server.setSoTimeout(10000);
        // The FastPipe stub reads this property to find the port.
        System.setProperty("fastpipe.port", String.valueOf(server.getLocalPort()));
        File here = new File(".");
        // The data partition reports the real disk's space in ShadowStatFs blocks.
        // HostCommandsTest later shrinks it to get the low-space answer.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (here.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (here.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (here.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the boot receiver, which queues CoreService's start intent.
        shadowOf(Looper.getMainLooper()).idle();
        service = Robolectric.buildService(CoreService.class, shadowOf(app).getNextStartedService()).create();
        service.startCommand(0, ++startId);
        // Blocks until CoreService opens its pipe on first use.
        peer = server.accept();
        new Thread() {
            @Override
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(peer.getInputStream());
                    while (true) {
                        // Each frame is a big-endian length, then a body: a 4-byte context, a
                        // 2-byte JSON length, then the JSON.
                        ByteBuffer frame = ByteBuffer.allocate(in.readInt());
                        in.readFully(frame.array());
                        int context = frame.getInt();
                        byte[] json = new byte[frame.getShort()];
                        frame.get(json);
                        frames.add(context + " " + new String(json, UTF_8));
                    }
                } catch (IOException e) {
                    // the pipe is closed
                }
            }
        }.start();
    }

    /** Stops CoreService, then closes the host's end of the pipe. */
    void stop() throws Exception {
        service.destroy();
        peer.close();
        server.close();
    }

    void send(int context, String json) throws IOException {
        byte[] bytes = json.getBytes(UTF_8);
        // The body is little-endian. The 6 covers the 4-byte context and 2-byte length, so "{}"
        // gives an 8-byte body.
        ByteBuffer frame = ByteBuffer.allocate(bytes.length + 6).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(context).putShort((short) bytes.length).put(bytes);
        write(frame.array());
    }

    void write(byte[] frame) throws IOException {
        DataOutputStream out = new DataOutputStream(peer.getOutputStream());
        // The pipe's own length prefix is big-endian, as DataOutputStream writes it and the stub's
        // readInt reads it.
        out.writeInt(frame.length);
        out.write(frame);
        out.flush();
    }

    /**
     * The next frame from CoreService as "<context> <json>", or null after millis. Meanwhile Android
     * runs: its main looper, pending uninstalls, and the services that its receivers started.
     */
    String next(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        String frame = null;
        while (frame == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(app.getPackageManager()).doPendingUninstallCallbacks();
            // Every started service goes to this one CoreService, whichever component its intent
            // names.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                service.withIntent(intent).startCommand(0, ++startId);
            }
            // A short poll keeps Android stepping while nothing has arrived.
            frame = frames.poll(10, TimeUnit.MILLISECONDS);
        }
        return frame;
    }

    /** Android's text toast has a view below targetSdkVersion 30; Robolectric's has none. */
    @Implements(Toast.class)
    public static class TextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            toast.setView(ToastPresenter.getTextToastView(context, text));
            return toast;
        }
    }
}
