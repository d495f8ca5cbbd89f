/*
 * Stand-in for the player runtime that runs an application with the code coverage agent or the
 * profiler agent preloaded and connects back to the tool. The player is a device and isn't
 * rebuilt: this command reads a small text description of an application, writes a debug SWF
 * from it, connects to a port on this machine and speaks the agent's side of the coverage or the
 * profiler protocol, every message computed from the description. It prints one line per
 * message sent (">") or received ("<").
 *
 *   java -jar player.jar <swf|coverage|profiler> <description-file> [-port=N] [-swf=out.swf] [-linger=SECONDS]
 *
 * swf writes the SWF to -swf and stops; coverage connects to localhost:9900 and profiler to
 * localhost:8813 unless -port says otherwise. In profiler mode the player answers the tool's
 * commands after its events until EXIT or the end of the connection, or -linger seconds after
 * the last event.
 *
 * The description: one statement a line, words split by blanks; blank lines and lines starting
 * with '#' are skipped.
 *
 *   url file:///tmp/app/Main.swf     the application's url (STRING, SWF)
 *   version 11                       the player's major version (PLAYER_VERSION)
 *   nodebugger                       write the SWF without its EnableDebugger2 tag
 *   root src                         source folder of the classes below (default: the
 *                                    description's folder); relative to the description's folder
 *   class a.b.Main Main.as [a.b.Base] a class, its source file in root/a/b and its superclass
 *                                    (default Object); its file string is root;a/b;Main.as
 *   constructor 5 6                  the last class's constructor and its source lines
 *   method run 8 9 10                an instance method and its source lines
 *   static create 12                 a static method
 *   private helper 14                an instance method in the class's private namespace
 *
 * What runs, sent in file order after the tool's RESUME. Coverage:
 *   trace a.b.Main 5 6 8*3           one TRACE: lines run in the class's file; LINE*N = N times
 *   call a.b::Main/run               one METHOD: a.b::Main$/create static, a.b::Main constructor
 * Profiler (TIME in microseconds after RESUME, increasing; each event is sent when its time comes):
 *   new TIME ID TYPE SIZE            NEW_OBJECT of object ID, TYPE as the wire names it (a.b::Main)
 *   delete TIME ID                   DELETE_OBJECT, with the size of its new
 *   sample TIME                      SAMPLE
 *   at a.b::Main/run 9               a frame of the stack of the new or sample above, innermost
 *                                    first; its file is the file string of the frame's class. A
 *                                    stack equal to the last one sent, or none, goes as n = 0,
 *                                    which the tool reads as the last stack again
 *   calls TIME a.b::Main/run N       N calls of a method, summed into the COUNTS replies
 *   member ID NAME TYPE VALUE...     a member of object ID, in the MEMBERS replies while ID lives:
 *                                    TYPE 1: VALUE is the object id it refers to; TYPE 7: a string
 *                                    object id, then the text; other types: the text
 */
package player;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;

public class Player {

    static final String USAGE = "usage: java -jar player.jar <swf|coverage|profiler> <description-file>"
            + " [-port=N] [-swf=out.swf] [-linger=SECONDS]";

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || !args[0].matches("swf|coverage|profiler")) {
            throw new IllegalArgumentException(USAGE);
        }
        String mode = args[0];
        int port = mode.equals("profiler") ? 8813 : 9900;
        String swfFile = null;
        long linger = -1;
        for (int i = 2; i < args.length; i++) {
            String[] option = args[i].split("=", 2);
            switch (option[0]) {
                case "-port" -> port = Integer.parseInt(option[1]);
                case "-swf" -> swfFile = option[1];
                case "-linger" -> linger = Long.parseLong(option[1]);
                default -> throw new IllegalArgumentException(USAGE);
            }
        }
        Description description = Description.read(Path.of(args[1]));
        byte[] swf = new SwfWriter().swf(description);
        if (swfFile != null) {
            Files.write(Path.of(swfFile), swf);
            System.out.println("wrote " + swf.length + " bytes to " + swfFile);
        } else if (mode.equals("swf")) {
            throw new IllegalArgumentException(USAGE);
        }
        if (mode.equals("swf")) {
            return;
        }
        try (Socket socket = connect(port)) {
            System.out.println("connected to localhost:" + port);
            if (mode.equals("coverage")) {
                new CoverageAgent(description, swf, socket).run();
            } else {
                new ProfilerAgent(description, swf, socket, linger).run();
            }
        } catch (SocketException | EOFException e) {
            System.out.println("connection ended: " + e);
        }
        System.out.println("closed");
    }

    /** Connects to the tool on this machine, trying for ten seconds while it isn't listening yet. */
    private static Socket connect(int port) throws IOException, InterruptedException {
        for (int tries = 1; ; tries++) {
            try {
                return new Socket("localhost", port);
            } catch (ConnectException e) {
                if (tries == 50) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }
}
