/*
 * Stand-in for the SWF reading library's movie model, which can't be had: only what the
 * project's code reads of a decoded SWF.
 */
package flash.swf;

import java.util.ArrayList;
import java.util.List;

public class Movie {
    /** The SWF file version from the header. */
    public int version;
    /** Body of the EnableDebugger (58) or EnableDebugger2 (64) tag; null when the SWF has neither. */
    public byte[] enableDebugger;
    /** The ABC bytecode of each DoABC (82) and DoABC (72) tag, in tag order. */
    public final List<byte[]> abcBlocks = new ArrayList<byte[]>();
}
