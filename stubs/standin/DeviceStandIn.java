// Stand-in for a DVR/NVR/IP camera: answers the HTTP probe with its server type and ports,
// and the login on its command port with its channel count and MAC.
// Args: httpPort cmdPort dataPort serverType user password serial channelCount mac
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Serves the fixed probe text over HTTP on loopback, and handles each command-port connection on
 * its own thread, skipping non-login packets. A login answers 3 when a non-empty serial differs
 * from args[6] (case ignored). It answers 0 with channels and MAC when user and password match,
 * otherwise 1. Any answer except 0 ends the connection.
 */
public class DeviceStandIn {
    public static void main(String[] args) throws IOException {
        InetAddress iLoopback = InetAddress.getLoopbackAddress();
        byte[] probe = ("ServerType=" + args[3] + "\nCmdPort=" + args[1] + "\nDataPort=" + args[2] + "\n")
                .getBytes(StandardCharsets.UTF_8);
        HttpServer iHttp = HttpServer.create(new InetSocketAddress(iLoopback, Integer.parseInt(args[0])), 0);
        iHttp.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, probe.length);
            exchange.getResponseBody().write(probe);
            exchange.close();
        });
        iHttp.start();

        try (ServerSocket iServer = new ServerSocket(Integer.parseInt(args[1]), 50, iLoopback)) {
            while (true) {
                Socket iSocket = iServer.accept();
                new Thread(() -> Serve(iSocket, args)).start();
            }
        }
    }

    // packets [type][length][body]: login (1) "user\npassword\nserial", answer (2) "code[\nchannels\nmac]"
    private static void Serve(Socket iSocket, String[] args) {
        try (Socket iClient = iSocket) {
            DataInputStream iInput = new DataInputStream(iClient.getInputStream());
            DataOutputStream iOutput = new DataOutputStream(iClient.getOutputStream());
            while (true) {
                int itype = iInput.readInt();
                byte[] databuf = new byte[iInput.readInt()];
                iInput.readFully(databuf);
                if (itype != 1) {
                    continue;
                }
                String[] login = new String(databuf, StandardCharsets.UTF_8).split("\n", -1);
                String answer = "1";
                if (!login[2].isEmpty() && !login[2].equalsIgnoreCase(args[6])) {
                    answer = "3";
                } else if (login[0].equals(args[4]) && login[1].equals(args[5])) {
                    answer = "0\n" + args[7] + "\n" + args[8];
                }
                byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
                iOutput.writeInt(2);
                iOutput.writeInt(reply.length);
                iOutput.write(reply);
                iOutput.flush();
                if (!answer.startsWith("0")) {
                    return;
                }
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }
}
