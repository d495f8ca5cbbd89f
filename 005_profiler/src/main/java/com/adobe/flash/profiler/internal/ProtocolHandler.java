/*
 * Parses the binary agent-to-profiler protocol from an input stream and forwards each decoded
 * event to the player session. It also writes single-byte control commands, some with a one-byte
 * flag, to the agent. process() reads one command byte at a time and hands the rest of the message
 * to a matching read method. Each read method must consume exactly its payload, or every later
 * command is misparsed. Decoded events share three pieces of state: the time offset fixed by the
 * first timestamped event, a reused stack trace and lookup key, and the memory-stack-trace flag,
 * which decides whether new-object samples carry a trace.
 */
package com.adobe.flash.profiler.internal;

import com.adobe.flash.profiler.IValue;
import com.adobe.flash.profiler.StackTraceFast;
import com.adobe.flash.profiler.StackTraceLine;
import com.adobe.flash.profiler.internal.ondisk.StackTraceLineKey;
import com.adobe.flash.profiler.util.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Date;

public class ProtocolHandler
{
	/**
	 * These three values are distinct single bits, so they can be combined with bitwise OR and
	 * tested with AND.
	 */
	static final int BEGIN		= 0x01;
	static final int INIT       = 0x02;
	static final int RUNNING    = 0x04;

    // Agent to profiler commands
	private final static int SAMPLE = 0;
	private final static int NEW_OBJECT_SAMPLE = 1;
	private final static int DELETE_OBJECT_SAMPLE = 2;
	private final static int MEMBERS = 3;
	private final static int SWF = 4;
    private final static int GC = 5;
    private final static int STRING = 6;
    private final static int COUNTS = 7;
    private final static int START_GC = 8;

    // Profiler to agent commands
    private final static int GET_MEMBERS = 2;
    /**
     * These codes reuse numbers from the agent-to-profiler set, for example 2 and 3. That causes
     * no clash because each direction has its own stream. Each code is written as a single byte.
     */
    private final static int PAUSE = 3;
    private final static int RESUME = 4;
    private final static int EXIT = 5;
    private final static int FORCE_GC = 6;
    private final static int MEMORY_PROFILING = 7;
    private final static int MEMORY_PROFILING_STACKTRACES = 8;
    private final static int PERFORMANCE_PROFILING = 9;
    private final static int GET_COUNTS = 10;

	private AbstractPlayerSession playerSession;
	private InputStream in;
	private OutputStream out;
	/**
	 * isTerminated is set only by outExit. isSuspended is changed only by the constructor,
	 * outSuspend and outResume, after a successful write.
	 */
	boolean isTerminated;
	boolean isSuspended;

	/**
	 * Zero means the offset is not yet fixed; see initTimeOffset.
	 */
	private long timeOffset;

    ProtocolHandler(AbstractPlayerSession playerSession, InputStream in, OutputStream out)
    {
        this.playerSession = playerSession;
    	this.in = in;
    	this.out = out;
    	isTerminated = false;
    	// A new handler starts suspended until outResume succeeds.
    	isSuspended = true;
    }

    /**
     * The offset is computed once, from the first agent timestamp and the local clock. For
     * example, if the agent time is 5000 and the clock reads 1000000000000, the offset is
     * 999999995000, so a later agent time of 6000 maps to 1000000001000. If the difference happens
     * to be exactly 0, it is computed again on the next call.
     */
    private void initTimeOffset(long time)
    {
    	if (timeOffset == 0)
    		timeOffset = (new Date().getTime()) - time;
    }

	/**
	 * Loops until end of stream. Each pass reads one command byte and the matching read method
	 * consumes that command's payload. GC and START_GC carry no payload and go straight to the
	 * session.
	 */
	void process() throws IOException
    {
        int command;

        /**
		 * Reader method to read the input stream and parse the messages sent by the avmplus
		 * player.  Each time a command is received, it will be sent off to the appropriate 
		 * routine for parsing, or to the player session itself.
		 */
        for (;;) {
            command = in.read();
            // A clean end of stream is allowed only between commands. End of stream in the middle
            // of a payload makes read(int) throw instead.
            if (command == -1) {
            	// Signal end of stream
            	return;
            }

            switch (command) {
            
                case SAMPLE:
                	readSample();
                	continue;
                	
                case NEW_OBJECT_SAMPLE:
                	readNewObjectSample();
                	continue;
                	
                case DELETE_OBJECT_SAMPLE:
                	readDeleteObjectSample();
                	continue;

                case MEMBERS:
                    readMembers();
                	continue;

                case SWF:
                    readSwf();
                	continue;

                case GC:
                	playerSession.done();
                	continue;
                	
                case STRING:
                    readString();
                	continue;

                case COUNTS:
                    readCounts();
                	continue;

                case START_GC:
                	playerSession.startGC();
                	continue;
                	
                // An unknown byte ends processing, because the size of its payload cannot be
                // known.
                default:
                    throw new IOException("Unknown 'agent -> profiler' command: " + command);
            }
        }
    }

	/*
	 * Wrapper functions around low level reads of the input stream.
	 */

	private byte[] read(int length) throws IOException
    {
        // InputStream.read may return fewer bytes than asked, so the loop keeps reading until the
        // buffer is full. A length of 0 returns an empty array, and a negative length fails when
        // the array is allocated.
        byte[] buffer = new byte[length];

        for (int offset = 0; offset < length; )
        {
            int n = in.read(buffer, offset, length - offset);

            // End of stream inside a message is reported as a SocketException.
            if (n == -1)
                throw new SocketException();

            offset += n;
        }

        return buffer;
    }

    private byte readByte() throws IOException
    {
        return read(1)[0];
    }

    private int read16() throws IOException
    {
        // Big-endian unsigned 16 bits, from 0 to 65535. For example, bytes 01 02 give 258.
        byte[] b = read(2);
        return (((b[0] & 0xFF) << 8) & 0xFF00) | (b[1] & 0xFF);
    }

    private int read32() throws IOException
    {
        // Big-endian 32 bits. A first byte of 0x80 or more gives a negative int, for example FF FF
        // FF FF gives -1.
        byte[] b = read(4);
        return (((b[0] & 0xFF) << 24) & 0xFF000000) | (((b[1] & 0xFF) << 16) & 0x00FF0000) | (((b[2] & 0xFF) << 8) & 0x0000FF00) | (b[3] & 0xFF);
    }

    // The agent sends a big-endian double; its value is truncated to a long
    private long read64() throws IOException
    {
        byte[] b = read(8);
        // Each half is built as a long and its bytes are masked, so a top byte of 0x80 or more in
        // the low half does not sign-extend into the high half.
        long high = ((long) (b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) |  (b[3] & 0xFF);
        long low = ((long) (b[4] & 0xFF) << 24) | ((b[5] & 0xFF) << 16) | ((b[6] & 0xFF) << 8) |  (b[7] & 0xFF);
        long result = (high << 32) | low;
        return (long) Double.longBitsToDouble(result);
    }

    private void readCounts() throws IOException
    {
        // The payload is a class count. Each class has a type string id and a method count, and
        // each method has a string id and a value. A count of zero or less skips its loop.
        final int nclasses = read32();
        for (int i = 0; i < nclasses; i++)
        {
            final String type = playerSession.getString(read32());
        	final int nmethods = read32();
        	for (int j = 0; j < nmethods; j++)
        	{
        		final String method = playerSession.getString(read32());
        		final long data = read64();
        		playerSession.counts(QNameUtil.typeToQName(type), QNameUtil.memberToQName(method), data);
        	}
        }
        // countsDone is called even when no classes were sent, so the session always sees the end
        // of a counts batch.
        playerSession.countsDone();
    }

    private void readDeleteObjectSample() throws IOException
    {
        // Field order on the wire is time, object id, size. Dividing by 1000 truncates toward
        // zero.
        long timeMicrosecond = read64() / 1000;
        int id = read32();
        int size = read32();
        initTimeOffset(timeMicrosecond);
       	playerSession.deleteObjectSample(timeMicrosecond + timeOffset, id, size);
    }
   
    private void readMembers() throws IOException
    {
        // For each class the payload is an id and a member count. Each member is a name id, a type
        // byte, an optional namespace id and an optional value string id, depending on the type.
        final int classCount = read32();
        for (int i = 0; i < classCount; i++)
        {
        	final int classId = read32();
            final int size = read32();
            // Classes with zero or fewer members are read but not passed to members(). membersDone
            // still follows the whole batch.
            if (size > 0)
            {
	            NameValuePairs nameValuePairs = new NameValuePairs(size);
	            for (int j = 0; j < size; j++)
	            {
	                final String name = playerSession.getString(read32());
	                // The byte is signed, so type codes of 128 and above arrive as negative
	                // numbers.
	                final int type = readByte();
	                int namespaceId = 0;
	                String value = null;
	                // Types 1 and 7 carry an id; every type but 1 carries a string value
	                if (type == IValue.TYPE_NONPRIMITIVE || type == IValue.TYPE_STRING)
	                	namespaceId = read32();
	                if (type != IValue.TYPE_NONPRIMITIVE)
	                	value = playerSession.getString(read32());
	                nameValuePairs.set(j, name, type, namespaceId, value);
	            }
	            playerSession.members(classId, nameValuePairs);
            }
        }
        playerSession.membersDone();
    }
	
    private void readNewObjectSample() throws IOException
    {
        long timeMicrosecond = read64() / 1000;
        // The stack trace sits between the time and the object id. This flag must match what the
        // agent was last told by outMemoryProfilingStackTraces, or the following fields are read
        // from the wrong bytes.
        if (memoryStackTracesEnabled)
            stackTrace = readStackTrace(stackTrace);
        else
            stackTrace = null;
        int id = read32();
        String type = playerSession.getString(read32());
        String name = playerSession.getString(read32());
        int size = read32();
        initTimeOffset(timeMicrosecond);
       	playerSession.newObjectSample(timeMicrosecond + timeOffset, stackTrace, id, type, name, size);
    }

    private void readSample() throws IOException
    {
        long timeMicrosecond = read64() / 1000;
        // The same StackTraceFast instance is reused across samples and cleared by the next
        // non-empty read. If the previous new-object sample set it to null, a fresh one is created
        // here.
        stackTrace = readStackTrace(stackTrace);
        initTimeOffset(timeMicrosecond);
       	playerSession.sample(timeMicrosecond + timeOffset, stackTrace);
    }
    
	public int renderTime = 0;
	/**
	 * Reusable probe for session lookups. It is replaced only after it has been stored as the key
	 * of a new line.
	 */
	StackTraceLineKey key = null;
    /**
     * The trace most recently read. It is also returned unchanged for a trace of size 0.
     */
    StackTraceFast stackTrace = null;

    private StackTraceFast readStackTrace(StackTraceFast stackTrace) throws IOException
    {
        final int size = read32();
        // A trace of size 0 returns the previous trace, so such a sample is reported with the last
        // trace read, or with null if none has been read yet.
        if (size == 0)
        	return stackTrace;
        if (stackTrace == null)
            stackTrace = new StackTraceFast();
        else
        	stackTrace.clear();
        for(int i = 0; i < size; i++)
        {
            final int functionNameId = read32();
            final int fileNameId = read32();
            final int lineNumber = read32();
            // Each frame is three 32-bit values: function name id, file name id and line number.
            // The frame is looked up with the mutable key, so no object is allocated when the line
            // is already known.
            if (key == null)
            	key = new StackTraceLineKey(functionNameId, fileNameId, lineNumber);
            else
            {
            	key.fNameId = functionNameId;
            	key.fFileNameId = fileNameId;
            	key.fLineNumber = lineNumber;
            }
            StackTraceLine stackTraceLine = playerSession.get(key);
            if (stackTraceLine == null)
            {
				stackTraceLine = new StackTraceLine(
				        playerSession.getString(key.fNameId),
						playerSession.getString(key.fFileNameId),
						key.fLineNumber,
						key);
				playerSession.putElement(key, stackTraceLine);
				// The key now belongs to the stored entry and to the new StackTraceLine. Clearing
				// it stops the next frame from changing the stored key's fields.
				key = null; // make a new one
            }
            stackTrace.add(stackTraceLine);
        }
        return stackTrace;
    }

    private void readString() throws IOException
    {
        // The payload is a 16-bit length, that many UTF-8 bytes, and then the 32-bit id under
        // which later messages refer to the string.
        final int length = read16();
        final byte[] buf = read(length);
        final String s = new String(buf, "UTF-8");
        int stringId = read32();
        playerSession.addString(stringId, s);
    }

    private void readSwf() throws IOException
    {
        // The payload is the path string id, a 32-bit byte count and the raw SWF bytes.
        final int pathId = read32();
        final String path = playerSession.getString(pathId);
        final int size = read32();
        final byte[] bytes = read(size);
        playerSession.swf(path, bytes);
    }

    // outbound methods

    public void outGetCounts() throws IOException
    {
        // Every outbound method follows the same pattern. With no output stream it throws an
        // IOException carrying a localized message. Otherwise it writes the command, plus a flag
        // byte for some commands, and flushes at once.
        if (out != null)
        {
	        out.write(GET_COUNTS);
	        out.flush();
        }
        else throw new IOException(Messages.getString("ProtocolHandler.UnableToGetCounts"));
    }

    public void outExit() throws IOException
    {
        if (out != null)
        {
		    out.write(EXIT);
		    // A flush failure is ignored so that the handler is still marked terminated.
		    try {
		        out.flush();
		    } catch (IOException e) {
		    	// Ignore and just try to exit
		    }
		    isTerminated = true;
        }
        else throw new IOException(Messages.getString("ProtocolHandler.UnableToTerminate"));
    }

    public void outGetMembers() throws IOException
    {
        if (out != null)
        {
		    out.write(GET_MEMBERS);
		    out.flush();
        }
        else throw new IOException(Messages.getString("ProtocolHandler.UnableToGetReferences"));
    }

    public void outResume() throws IOException
    {
        if (out != null)
        {
		    out.write(RESUME);
		    out.flush();
		    // The flag changes only after the write and flush succeed. An IOException leaves the
		    // previous state in place.
		    isSuspended = false;
        }
        else throw new IOException(Messages.getString("ProtocolHandler.UnableToResumeExecution"));
    }

    public void outForceGC() throws IOException
    {
        if (out != null)
        {
		    out.write(FORCE_GC);
		    out.flush();
        }
        else throw new IOException(Messages.getString("ProtocolHandler.UnableToGC"));
    }

    public void outSuspend() throws IOException
    {
        if (out != null)
        {
		    out.write(PAUSE);
		    out.flush();
		    isSuspended = true;
	    }
        else throw new IOException(Messages.getString("ProtocolHandler.UnableToSuspend"));
    }

    public void outMemoryProfiling(boolean enable) throws IOException
    {
        if (out != null)
        {
            out.write(MEMORY_PROFILING);
            // The flag is sent as a single byte, 1 for enable and 0 for disable.
            out.write(enable ? 1 : 0);
            out.flush();
        }
        else throw new IOException(Messages.getString("ProtocolHandler.UnableToMemoryProfile"));
    }

    /**
     * Defaults to true, so new-object samples are parsed with stack traces until the agent is told
     * otherwise.
     */
    private boolean memoryStackTracesEnabled = true;
    public void outMemoryProfilingStackTraces(boolean enable) throws IOException
    {
        if (out != null)
        {
            out.write(MEMORY_PROFILING_STACKTRACES);
            out.write(enable ? 1 : 0);
            out.flush();
            // The local flag is updated only after the agent has been sent the same setting, which
            // keeps parsing of new-object samples in step with the agent.
            memoryStackTracesEnabled = enable;
        }
        else throw new IOException(Messages.getString("ProtocolHandler.UnableToMemoryProfile"));
    }

    public void outPerformanceProfiling(boolean enable) throws IOException
    {
        if (out != null)
        {
            out.write(PERFORMANCE_PROFILING);
            out.write(enable ? 1 : 0);
            out.flush();
        }
        else throw new IOException(Messages.getString("ProtocolHandler.UnableToPerformanceProfile"));
    }

}
