// Stand-in for the NAT traversal server: answers a serial's version type and the address of its device
// (a little-endian int, then a 66-byte Nat_Server_Info), or 0 for an unknown serial.
// Args: port serial=version@host:port ...
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class TraversalStandIn {
    public static void main(String[] args) throws IOException {
        try (ServerSocket iServer = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            while (true) {
                try (Socket iClient = iServer.accept()) {
                    String strSerial = new BufferedReader(
                            new InputStreamReader(iClient.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    ByteBuffer answer = ByteBuffer.allocate(70).order(ByteOrder.LITTLE_ENDIAN);
                    for (int index = 1; index < args.length; index++) {
                        String[] entry = args[index].split("[=@:]");
                        if (entry[0].equalsIgnoreCase(strSerial)) {
                            answer.putInt(Integer.parseInt(entry[1]))
                                    .put(Arrays.copyOf(entry[2].getBytes(StandardCharsets.UTF_8), 64))
                                    .putShort((short) Integer.parseInt(entry[3]));
                        }
                    }
                    iClient.getOutputStream().write(answer.array(), 0, Math.max(answer.position(), 4));
                } catch (IOException e) {
                    // the client went away
                }
            }
        }
    }
}
