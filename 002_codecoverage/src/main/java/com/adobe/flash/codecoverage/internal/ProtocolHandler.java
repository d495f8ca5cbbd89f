/*
 * Reads the byte protocol coming from the player and sends it one-byte control commands. `process`
 * reads a one-byte command code, then that command's big-endian fields, and passes the decoded
 * values to the owning `PlayerSession`. Ids sent in STRING messages are later used by SWF, TRACE
 * and METHOD messages, so strings must arrive before they are referenced. Because `read` fails
 * with a `SocketException` on a truncated stream, a dropped connection surfaces as that exception
 * in `PlayerSession.run`.
 */
package com.adobe.flash.codecoverage.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

public class ProtocolHandler
{
    static final int BEGIN = 1;
    static final int INIT = 2;
    static final int RUNNING = 4;

    /**
     * Command codes read from the player; the outgoing codes below reuse the same values, but they
     * travel in the other direction.
     */
    private static final int SWF = 0x00;
    private static final int STRING = 0x01;
    private static final int TRACE = 0x02;
    private static final int PLAYER_VERSION = 0x03;
    private static final int METHOD = 0x04;

    private static final int PAUSE = 0x02;
    private static final int RESUME = 0x03;
    private static final int EXIT = 0x04;

    private PlayerSession playerSession;
    private InputStream in;
    private OutputStream out;
    private boolean isSuspended;
    private boolean isTerminated;

    ProtocolHandler (PlayerSession playerSession, InputStream in, OutputStream out)
    {
        this.playerSession = playerSession;
        this.in = in;
        this.out = out;
        // A new session is considered suspended until `outResume` succeeds.
        isSuspended = true;
        isTerminated = false;
    }

    boolean isSuspended()
    {
        return isSuspended;
    }

    boolean isTerminated()
    {
        return isTerminated;
    }

    /**
     * Unlike resume and suspend, a failed flush is ignored here, so the session is marked
     * terminated even if the EXIT byte never left the buffer.
     */
    public void outExit () throws IOException
    {
        if (out != null)
        {
            out.write(EXIT);
            try { out.flush(); } catch (IOException ex) { }
            isTerminated = true;
        }
        else
        {
            throw new IOException("Flash Player connection closed.  Unable to terminate.");
        }
    }

    public void outResume () throws IOException
    {
        if (out != null)
        {
            out.write(RESUME);
            out.flush();
            isSuspended = false;
        }
        else
        {
            throw new IOException("Flash Player connection closed.  Unable to resume execution.");
        }
    }

    public void outSuspend () throws IOException
    {
        if (out != null)
        {
            out.write(PAUSE);
            out.flush();
            isSuspended = true;
        }
        else
        {
            throw new IOException("Flash Player connection closed.  Unable to suspend execution.");
        }
    }

    /**
     * Returns normally only when the player closes the stream at a command boundary; an
     * unrecognised code throws, which ends the session through the exception path in `run`.
     */
    void process () throws IOException
    {
        int command;
        while ((command = in.read()) != -1)
        {
            switch (command)
            {
                case SWF:
                {
                    readSwf();
                    break;
                }
                case STRING:
                {
                    readString();
                    break;
                }
                case TRACE:
                {
                    readTrace();
                    break;
                }
                case PLAYER_VERSION:
                {
                    readPlayerVersion();
                    break;
                }
                case METHOD:
                {
                    readMethod();
                    break;
                }
                default:
                {
                    throw new IOException("Unknown 'agent -> codecoverage' command: " + command);
                }
            }
        }
    }

    /**
     * Keeps reading until exactly `length` bytes have arrived, because a socket read may return
     * fewer. An end of stream partway through throws `SocketException`.
     */
    private byte[] read (int length) throws IOException
    {
        if (length < 0)
            throw new IOException("Invalid length: " + length);
        if (length <= 4)
        {
            byte[] small = new byte[length];
            for (int total = 0; total < length; )
            {
                int read = in.read(small, total, length - total);
                if (read == -1)
                    throw new SocketException();
                total += read;
            }
            return small;
        }
        // Large payloads are copied in chunks of at most 8192 bytes, so memory grows with the data
        // actually received. For example, length 20000 is read as 8192, 8192 and 3616 bytes, or in
        // smaller pieces.
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(chunkSize);
        byte[] buffer = new byte[chunkSize];
        for (int total = 0; total < length; )
        {
            int read = in.read(buffer, 0, Math.min(buffer.length, length - total));
            if (read == -1)
                throw new SocketException();
            bytes.write(buffer, 0, read);
            total += read;
        }
        return bytes.toByteArray();
    }

    /**
     * Big-endian: bytes 0x01 0x02 give 258.
     */
    private int read16 () throws IOException
    {
        byte[] bytes = read(2);
        int result =
            ( ((bytes[0] & 0xff) << 8) & 0xff00 ) |
            ( bytes[1] & 0xff );
        return result;
    }

    /**
     * Big-endian and signed: bytes 0x00 0x00 0x01 0x00 give 256, while 0xFF 0xFF 0xFF 0xFE give
     * -2, which `read` rejects if it is used as a length.
     */
    private int read32 () throws IOException
    {
        byte[] bytes = read(4);
        int result =
            ( ((bytes[0] & 0xff) << 24) & 0xff000000 ) |
            ( ((bytes[1] & 0xff) << 16) & 0xff0000 ) |
            ( ((bytes[2] & 0xff) << 8) & 0xff00 ) |
            ( bytes[3] & 0xff );
        return result;
    }

    /**
     * The text comes before its id in this message: a 16-bit length, that many UTF-8 bytes, then
     * the 32-bit id.
     */
    private void readString () throws IOException
    {
        int length = read16();
        byte[] bytes = read(length);
        playerSession.addString(read32(), new String(bytes, "UTF-8"));
    }

    /**
     * The URL arrives as an id that an earlier STRING message must have defined, followed by a
     * 32-bit byte count and the SWF bytes.
     */
    private void readSwf () throws IOException
    {
        String url = playerSession.getString(read32());
        int length = read32();
        byte[] bytes = read(length);
        playerSession.swf(url, bytes);
    }
    
    /**
     * One file id, a 32-bit count, then that many 32-bit line numbers, each delivered on its own;
     * a count of 0 or less reads no lines.
     */
    private void readTrace () throws IOException
    {
        String fileName = playerSession.getString(read32());
        int length = read32();
        for (int i = 0; i < length; i++)
        {
            int lineNumber = read32();
            playerSession.trace(fileName, lineNumber);
        }
    }

    private void readMethod () throws IOException
    {
        String methodName = playerSession.getString(read32());
        playerSession.traceMethod(methodName);
    }
    
    private void readPlayerVersion () throws IOException
    {
        int playerMajorVersion = read32();
        playerSession.setPlayerMajorVersion(playerMajorVersion);
    }
}
