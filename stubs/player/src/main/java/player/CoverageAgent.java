/*
 * Part of the stand-in for the player runtime: the code coverage agent's side of its connection.
 * It sends STRING (the url), SWF and PLAYER_VERSION, waits for the tool's RESUME, sends one TRACE
 * (file id, n, n lines) or METHOD (name id) message per described trace or call, and closes the
 * connection, which is what tells the tool that the run is over. PAUSE holds the messages until
 * the next RESUME; EXIT closes at once.
 */
package player;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;

final class CoverageAgent extends Agent {
    // agent to tool
    private static final int SWF = 0x00, STRING = 0x01, TRACE = 0x02, PLAYER_VERSION = 0x03, METHOD = 0x04;
    // tool to agent
    private static final int PAUSE = 0x02, RESUME = 0x03, EXIT = 0x04;

    private boolean running;

    CoverageAgent(Description d, byte[] swf, Socket socket) throws IOException {
        super(d, swf, socket, STRING);
    }

    @Override
    void run() throws IOException {
        swf(SWF);
        out.write(PLAYER_VERSION);
        out.writeInt(d.version);
        sent("PLAYER_VERSION " + d.version);
        if (!obey()) {
            return;
        }
        for (Description.Step step : d.steps) {
            String[] w = step.words();
            if (w[0].equals("trace")) {
                int file = id(w[1]);
                out.write(TRACE);
                out.writeInt(file);
                out.writeInt(w.length - 2);
                for (int i = 2; i < w.length; i++) {
                    out.writeInt(Integer.parseInt(w[i]));
                }
                sent("TRACE file=" + file + " lines=" + Arrays.asList(w).subList(2, w.length));
            } else if (w[0].equals("call")) {
                int name = id(w[1]);
                out.write(METHOD);
                out.writeInt(name);
                sent("METHOD " + name + " " + w[1]);
            } else {
                continue;
            }
            if (!obey()) {
                return;
            }
        }
    }

    /** Reads the tool's commands: waits while paused (and for the first RESUME); false at EXIT or the end. */
    private boolean obey() throws IOException {
        while (!running || commandWaiting()) {
            switch (command(0)) {
                case PAUSE -> {
                    received("PAUSE");
                    running = false;
                }
                case RESUME -> {
                    received("RESUME");
                    running = true;
                }
                case EXIT -> {
                    received("EXIT");
                    return false;
                }
                case -1 -> {
                    received("end of connection");
                    return false;
                }
                default -> received("unknown command");
            }
        }
        return true;
    }
}
