/*
 * Stand-in for the ROM's android.util.FastPipe, the pipe between Android and the emulator's host
 * program (a device of the emulator). Here the frames go over a loopback TCP connection to
 * localhost, on the port in the system property fastpipe.port, connected on first use and again
 * once its peer has gone: each frame as a 4-byte length, then its bytes.
 */
package android.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class FastPipe {
    private static Socket sSocket;

    private static synchronized Socket connect() throws IOException {
        if (sSocket == null || sSocket.isClosed()) {
            sSocket = new Socket(InetAddress.getLoopbackAddress(), Integer.getInteger("fastpipe.port"));
        }
        return sSocket;
    }

    public static void Send(int type, byte[] data) throws IOException {
        Socket socket = connect();
        synchronized (socket) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }
    }

    public static byte[] Recv(int type) throws IOException {
        Socket socket = connect();
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return data;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }
}
