/*
 * Part of the stand-in for the player runtime: what the coverage and the profiler agents share on
 * their connection to the tool. Messages are one command byte and big-endian fields; a string
 * goes once as a STRING message (u16 length, UTF-8, then its u32 id) before its id is used.
 */
package player;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

abstract class Agent {
    final Description d;
    final DataOutputStream out;
    private final byte[] swf;
    private final Socket socket;
    private final InputStream in;
    private final int stringCommand;
    private final Map<String, Integer> ids = new HashMap<String, Integer>();

    Agent(Description d, byte[] swf, Socket socket, int stringCommand) throws IOException {
        this.d = d;
        this.swf = swf;
        this.socket = socket;
        this.stringCommand = stringCommand;
        socket.setTcpNoDelay(true); // answers go out at once, as the tool waits for them
        in = socket.getInputStream();
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    abstract void run() throws IOException;

    /** The id of a string; the first time, the STRING message that defines it is sent. */
    int id(String s) throws IOException {
        Integer id = ids.get(s);
        if (id == null) {
            ids.put(s, id = ids.size() + 1);
            byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
            out.write(stringCommand);
            out.writeShort(utf8.length);
            out.write(utf8);
            out.writeInt(id);
            sent("STRING " + id + " \"" + s + "\"");
        }
        return id;
    }

    /** Sends the application's url and SWF. */
    void swf(int command) throws IOException {
        int url = id(d.url);
        out.write(command);
        out.writeInt(url);
        out.writeInt(swf.length);
        out.write(swf);
        sent("SWF url=" + url + " " + swf.length + " bytes");
    }

    /** Ends a message: sends it and prints it. */
    void sent(String message) throws IOException {
        out.flush();
        System.out.println("> " + message);
    }

    void received(String command) {
        System.out.println("< " + command);
    }

    /**
     * The tool's next command byte, waiting at most millis (0: as long as it takes); -1 at the end
     * of the connection, -2 when the time is up.
     */
    int command(long millis) throws IOException {
        socket.setSoTimeout((int) Math.min(millis, Integer.MAX_VALUE));
        try {
            return in.read();
        } catch (SocketTimeoutException e) {
            return -2;
        }
    }

    boolean commandWaiting() throws IOException {
        return in.available() > 0;
    }
}
