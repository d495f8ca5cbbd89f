/*
 * Stand-in for the SWF reading library's decoder, which can't be had: it reads a real SWF
 * (FWS, or CWS with a zlib body), walks the tag stream (short and long tag headers) and hands the
 * EnableDebugger/EnableDebugger2 and DoABC tags to a MovieDecoder. Other tags are skipped.
 */
package flash.swf;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

public class TagDecoder {
    static final int END = 0;
    static final int DO_ABC_OLD = 72;
    static final int ENABLE_DEBUGGER = 58;
    static final int ENABLE_DEBUGGER2 = 64;
    static final int DO_ABC = 82;

    private final InputStream in;

    public TagDecoder(InputStream in) {
        this.in = in;
    }

    public void parse(MovieDecoder handler) throws IOException {
        byte[] head = in.readNBytes(8);
        if (head.length < 8 || head[1] != 'W' || head[2] != 'S' || (head[0] != 'F' && head[0] != 'C')) {
            throw new IOException("not a SWF file");
        }
        handler.header(head[3] & 0xff);
        byte[] body = (head[0] == 'C' ? new InflaterInputStream(in) : in).readAllBytes();
        int pos = ((5 + 4 * ((body[0] & 0xff) >> 3)) + 7) / 8 + 4; // frame RECT, frame rate, frame count
        while (pos + 2 <= body.length) {
            int codeAndLength = u16(body, pos);
            pos += 2;
            int code = codeAndLength >> 6;
            int length = codeAndLength & 0x3f;
            if (length == 0x3f) {
                length = u16(body, pos) | (u16(body, pos + 2) << 16);
                pos += 4;
            }
            if (length < 0 || pos + length > body.length) {
                throw new EOFException("tag " + code + " runs past the end of the SWF");
            }
            byte[] tag = Arrays.copyOfRange(body, pos, pos + length);
            pos += length;
            if (code == END) {
                break;
            } else if (code == ENABLE_DEBUGGER || code == ENABLE_DEBUGGER2) {
                handler.enableDebugger(tag);
            } else if (code == DO_ABC_OLD) {
                handler.doABC(tag);
            } else if (code == DO_ABC) {
                int name = 4;
                while (name < tag.length && tag[name] != 0) {
                    name++;
                }
                handler.doABC(Arrays.copyOfRange(tag, Math.min(name + 1, tag.length), tag.length));
            }
        }
    }

    private static int u16(byte[] b, int pos) {
        return (b[pos] & 0xff) | ((b[pos + 1] & 0xff) << 8);
    }
}
