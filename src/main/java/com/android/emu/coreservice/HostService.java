/*
 * Bridges the core service and a host peer over a Connection by exchanging framed JSON messages.
 * Outgoing events (top activity, clipboard text, package changes, notices, URIs) are JSON objects
 * with a numeric "cmd" and are sent with context 0, while replies reuse the context of the request
 * they answer. Incoming frames go from the Connection.Receiver to onData, which unframes them,
 * then to onReceived, which dispatches on "cmd" to CoreService and usually answers through
 * respondCode. Each frame is a 4-byte context, a 2-byte JSON length and the UTF-8 JSON bytes. The
 * connection is only started by init().
 */
package com.android.emu.coreservice;

import android.content.Intent;
import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;

import org.json.JSONObject;

public class HostService {
    private CoreService mCore;
    private Connection mConnection;
    /**
     * Set on the first init() and never cleared, so calling init() again after uninit() does not
     * restart the connection.
     */
    private boolean initted = false;

    HostService(CoreService core) {
        mCore = core;
        // Every frame the connection delivers is handed to onData; anything onData throws goes
        // back to the connection's receive code.
        mConnection = new Connection(new Connection.Receiver() {
            @Override
            public void onReceive(byte[] data) throws Exception {
                onData(data);
            }
        });
    }

    void init() {
        if (!initted) {
            initted = true;
            mConnection.init();
        }
    }

    void uninit() {
        mConnection.uninit();
    }

    void onTopActivity(String packageName, String componentName, int taskId) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 101);
            json.put("packageName", packageName);
            json.put("componentName", componentName);
            json.put("taskId", taskId);
            send(0, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onTextNoticeClose(String text, boolean dntRepeat) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 109);
            json.put("text", text);
            json.put("dntRepeat", dntRepeat);
            send(0, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onClipboardText(String text) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 105);
            json.put("text", text);
            send(0, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every extra of the intent into the cmd 102 message except the "Cmd" key, so the host
     * sees the same key/value pairs.
     */
    void onImeNotice(Intent intent) {
        try {
            intent.getIntExtra("noticeId", -1);
            JSONObject json = new JSONObject();
            json.put("cmd", 102);
            Set<String> set = intent.getExtras().keySet();
            for (String k : set) {
                if ("Cmd".equals(k)) {
                    continue;
                }

                json.put(k, intent.getExtras().get(k));
            }
            send(0, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onPackageAdded(String packageName, String appName, Bitmap appIcon, boolean fromHost) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 103);
            json.put("packageName", packageName);
            json.put("appName", appName);
            json.put("appIcon", ImageUtil.convert(appIcon));
            json.put("fromHost", fromHost);
            send(0, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onPackageRemoved(String packageName) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 104);
            json.put("packageName", packageName);
            send(0, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onOpenUri(String uri) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", 106);
            json.put("uri", uri);
            send(0, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reply to a host request: it carries only a "result" field and no "cmd", and uses the
     * request's context so the host can pair it with the command it sent.
     */
    void respondCode(int context, int result) {
        try {
            JSONObject json = new JSONObject();
            json.put("result", result);
            send(context, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendData(byte[] data) {
        mConnection.send(data);
    }

    /**
     * Parses one incoming frame as a 4-byte int context, then a 16-bit length, then that many JSON
     * bytes, all little-endian. Example: 07 00 00 00 | 0C 00 | 12 JSON bytes gives context 7 and a
     * 12-byte JSON payload.
     */
    private void onData(byte[] data) throws Exception {
        ByteBuffer buff = ByteBuffer.wrap(data);
        buff.order(ByteOrder.LITTLE_ENDIAN);

        int context = buff.getInt();
        // getShort is signed, so a length field of 0x8000 or more reads as negative and is
        // rejected below; accepted lengths are 0 to 32767.
        int lenJson = buff.getShort();
        if (lenJson < 0) {
            throw new Exception("Json length negtive");
        }
        byte[] jsonBuff = new byte[lenJson];
        // Throws BufferUnderflowException if the frame holds fewer bytes than the length claims;
        // any bytes past the length are ignored.
        buff.get(jsonBuff);
        onReceived(context, jsonBuff);
    }

    /**
     * Builds a frame of 6 header bytes plus the UTF-8 JSON. Example: a 100-byte JSON gives a
     * 106-byte array holding the context int, the length short 100, then the JSON. Any failure is
     * printed and the message is dropped.
     */
    private void send(int context, JSONObject json) {
        String str = json.toString();

        byte[] jsonBuff = null;
        try {
            jsonBuff = str.getBytes("UTF-8");
            // Caps the payload at 32766 bytes so its length always fits the signed short that the
            // receiving side reads.
            if (jsonBuff.length >= Short.MAX_VALUE) {
                throw new Exception("Sendding json too long");
            }

            // 4 bytes for the context plus 2 for the length.
            ByteBuffer buff = ByteBuffer.allocate(jsonBuff.length + 6);
            buff.putInt(context);
            buff.putShort((short)jsonBuff.length);
            buff.put(jsonBuff);
            sendData(buff.array());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the JSON and dispatches on "cmd". A missing or mistyped required field throws
     * JSONException, which is printed, and no reply is sent. Unknown cmd values are ignored
     * without a reply.
     */
    private void onReceived(int context, byte[] jsonBuff) {
        try {
            String str = new String(jsonBuff, "UTF-8");
            JSONObject json = new JSONObject(str);

            int cmd = json.getInt("cmd");
            switch (cmd) {
            case 200: {
                String packageFile = json.getString("packageFile");
                // Install and uninstall hand the request context to the core instead of replying
                // here.
                mCore.installPackage(context, packageFile);
            }
            break;

            case 201: {
                String packageName = json.getString("packageName");
                mCore.uninstallPackage(context, packageName);
            }
            break;

            case 202: {
                String packageName = json.getString("packageName");
                int result = mCore.startApp(packageName);
                respondCode(context, result);
            }
            break;

            case 203: {
                String packageName = json.getString("packageName");
                int result = mCore.stopApp(packageName);
                respondCode(context, result);
            }
            break;

            case 204: {
                int gravity = json.getInt("gravity");
                int x = json.getInt("x");
                int y = json.getInt("y");
                String text = json.getString("text");
                int duration = json.getInt("duration");
                int result = mCore.showTextToast(gravity, x, y, text, duration);
                respondCode(context, result);
            }
            break;

            case 206: {
                int actionId = json.getInt("actionId");
                String text = json.getString("text");
                int result = mCore.sendImeAction(actionId, text);
                respondCode(context, result);
            }
            break;

            case 207: {
                String text = json.getString("text");
                int result = mCore.setClipboardText(text);
                respondCode(context, result);
            }
            break;

            case 208: {
                String uri = json.getString("uri");
                int result = mCore.openUri(uri);
                respondCode(context, result);
            }
            break;

            case 209: {
                String text = json.getString("text");
                int duration = json.getInt("duration");
                String hostUri = json.getString("hostUri");
                String androidUri = json.getString("androidUri");
                int result = mCore.showTextNotice(text, duration, hostUri, androidUri);
                respondCode(context, result);
            }
            break;

            case 210: {
                String uri = json.getString("uri");
                boolean browser = json.getBoolean("browser");
                // Both keys are optional, so their absence does not abort the command; note that
                // directLink is passed before packageName.
                String packageName = json.optString("packageName");
                String directLink = json.optString("directLink");
                int result = mCore.openGoogleUri(uri, browser, directLink, packageName);
                respondCode(context, result);
            }
            break;

            default:
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
