/*
 * Device stand-in: not a real tracker. It connects to a host and port, sends each frame given in
 * hex on the command line, one after the other, and prints as hex every reply that arrives within
 * a second after each frame.
 *
 * Run: java stubs/DeviceStandIn.java <host> <port> <hex frame> [<hex frame> ...]
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HexFormat;

public class DeviceStandIn {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java stubs/DeviceStandIn.java <host> <port> <hex frame> [<hex frame> ...]");
            System.exit(2);
        }
        try (Socket socket = new Socket(args[0], Integer.parseInt(args[1]))) {
            socket.setSoTimeout(1000);
            OutputStream out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[4096];
            for (int i = 2; i < args.length; i++) {
                byte[] frame = HexFormat.of().parseHex(args[i].replaceAll("\\s", ""));
                out.write(frame);
                out.flush();
                System.out.println("sent:  " + HexFormat.of().formatHex(frame));
                try {
                    for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                        System.out.println("reply: " + HexFormat.of().formatHex(buffer, 0, n));
                    }
                    System.out.println("closed by the server");
                    return;
                } catch (SocketTimeoutException quiet) {
                    // nothing more within a second: next frame
                }
            }
        }
    }
}
