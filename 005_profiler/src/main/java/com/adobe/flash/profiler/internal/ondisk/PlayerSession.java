/*
 * Keeps a profiling session's samples in temporary files on disk and answers memory and
 * performance queries by rescanning those files. The sampling callbacks append tagged binary
 * records (a one-byte type, then a timestamp, stack-trace string ids and object fields) to one
 * samples file under the instance lock, and members() writes object member data to a separate file
 * for each mark. Each query flushes the writer inside synchronized(this), opens a fresh reader at
 * the start of the file, and walks the records while counting bytes for the progress meter,
 * skipping the fields it does not need. Most results are cached in maps keyed by a timestamp or by
 * a "start-end" string, and close, removeMembers and the cancel checks decide what stays cached.
 * save copies the members and samples files into a directory, and load points the session back at
 * them.
 */
package com.adobe.flash.profiler.internal.ondisk;

import com.adobe.flash.profiler.IBackReference;
import com.adobe.flash.profiler.IMemoryData;
import com.adobe.flash.profiler.IPerformanceData;
import com.adobe.flash.profiler.IValue;
import com.adobe.flash.profiler.ProgressMeter;
import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.StackTrace;
import com.adobe.flash.profiler.StackTraceFast;
import com.adobe.flash.profiler.StackTraceLine;
import com.adobe.flash.profiler.StackTracePool;
import com.adobe.flash.profiler.internal.AbstractPlayerSession;
import com.adobe.flash.profiler.internal.Client;
import com.adobe.flash.profiler.internal.Function;
import com.adobe.flash.profiler.internal.LongMap;
import com.adobe.flash.profiler.internal.NameValuePairs;
import com.adobe.flash.profiler.internal.QNameUtil;
import com.adobe.flash.profiler.internal.inmemory.PerformanceData;
import com.adobe.flash.profiler.internal.inmemory.PerformanceObject;
import com.adobe.flash.profiler.util.Messages;
import com.adobe.flexbuilder.util.logging.GlobalLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PlayerSession extends AbstractPlayerSession {
	
	/**
	 * Logged by queries that run after close, and thrown by getDataInputStream once samplesFile
	 * has been set to null.
	 */
	private static final String PLAYER_SESSION_CLOSED = Messages.getString("PlayerSession.SessionClosed"); //$NON-NLS-1$

	/** Sample info */

	private static final int SAMPLE = 0;
	/**
	 * Tag for an allocation record: a long timestamp, a stack trace, a long object id, an int type
	 * string id, an int url string id and an int size follow the tag byte.
	 */
	private static final int NEW_OBJECT_SAMPLE = 1;
	/**
	 * Tag for a deallocation record: a long timestamp, a long object id and an int size, so 20
	 * bytes follow the tag byte.
	 */
	private static final int DELETE_OBJECT_SAMPLE = 2;

	/** File name used for sample data */
	private static final String SAMPLES = "flex-profiler-samples";  //$NON-NLS-1$

	/** Prefix used to create file names for members data. */
	private static final String MEMBERS = "flex-profiler-members-";  //$NON-NLS-1$

	/** Signature used in members files. */
	private static final byte[] SIGNATURE = { 'f', 'b', 'p', 'r' };

	/** Version used in members files. */
	private static final int MEMBERS_VERSION = 1;

	/** samplesFile - file where we keep the object live samples */
	private File samplesFile;

	/** membersFile - file in which we keep members data. */
	private File membersFile;

	/** DataOutputStream for samplesFile */
	private DataOutputStream dataOutputStream;

	/** DataOutputStream for membersFile */
	private DataOutputStream membersDataOutputStream;

	/** Map of collect time stamp to members file names, for members data. */
	private Map<Long, String> timestampToMembersFiles = new HashMap<Long, String>(); // <Long, String>

	/** StackTracePool - StackTrace instance pool */
	private StackTracePool tracePool = new StackTracePool();
	/**
	 * Scratch key reused by readStackTrace for line lookups. It is set to null once a new
	 * StackTraceLine keeps it, so a stored key is never mutated afterwards.
	 */
	StackTraceLineKey key = null;
	/**
	 * Scratch trace filled by readStackTrace before it is handed to tracePool. It is dropped when
	 * the pool keeps that very instance, so the next read does not clear a pooled trace.
	 */
	StackTrace fStackTrace = null;

	/** Map containing as key the timestamp interval, and as value a Map between object ids and 
	 * offsets in the DataOutputStream*/
	private Map<String, Map<Long, Long>> tsToLiveObjectsMap = new HashMap<String, Map<Long, Long>>(8, 0.9f); // <String, Map<Long, Long>>
				
	/**
	 * getMembers results for each mark timestamp: object id to its members, with null for objects
	 * recorded with no members.
	 */
	private Map<Long, Map<Long, NameValuePairs>> fTsToMembersMap = new HashMap<Long, Map<Long, NameValuePairs>>(8, 0.9f); // <Long, Map<Long, NameValuePairs>>
	
	/**
	 * getIdToQNameMap results, keyed by the end timestamp of the scan.
	 */
	private Map<Long, LongMap> fTsToIdtoQnameMap = new HashMap<Long, LongMap>(8, 0.9f); // <Long, LongMap>
	
	/**
	 * getIdToStackTraceMap results, keyed by the end timestamp of the scan.
	 */
	private Map<Long, LongMap> fTsToIdToStackTraceMap = new HashMap<Long, LongMap>(8, 0.9f); // <Long, LongMap>
	
	/**
	 * getBackReferences results keyed by end timestamp: referenced object id to the objects and
	 * members that point at it.
	 */
	private Map<Long, Map<Long, List<IBackReference>>> tsTocachedBackReferences = new HashMap<Long, Map<Long, List<IBackReference>>>(8, 0.9f); // <Long, Map<Long, List<IBackReference>>>

	/** LongMap that keeps live all live memory objects*/
	private LongMap idToMemoryObject = new LongMap(); // <long, MemoryObject>
	
	/** ObjectSampleOffsets object that keeps live offsets of object samples in the samplesFile*/
	private ObjectSampleOffsets objectSampleOffsets;

	public LongMap getMemoryObjectMap() {
		return idToMemoryObject;
	}
	
	/**
	 * Builds a session with no samples file and no writer, so the sample callbacks skip their
	 * writes and only forward to the superclass; load supplies the samples file for such a
	 * session.
	 */
	public PlayerSession(Client client) {
		super(client);
	}

	/**
	 * Opens a temp samples file and a buffered writer that the sample callbacks append to.
	 */
	public PlayerSession(Client client, Socket socket) {
		super(client, socket);

		try {
			// The name carries the current time in milliseconds; createTempFile adds its own
			// unique part and, with a null suffix, the default ".tmp" suffix.
			String fileName = new StringBuilder("flex-profiling-session-") //$NON-NLS-1$
					.append(new Date().getTime()).toString();

			samplesFile = File.createTempFile(fileName, null);
			// The file is removed when the JVM exits, so a session has to be saved to keep its
			// samples.
			samplesFile.deleteOnExit();

			//Create dataOutputStream that will be used to write sampleData
			dataOutputStream = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(samplesFile)));
		} catch (IOException ex) {
			// On failure the writer stays null, so every later sample write is skipped while the
			// superclass callbacks still run.
			GlobalLog.log(ex.getLocalizedMessage(), ex);
		}
	}

	public void close() {
		tsToLiveObjectsMap.clear();
		// Closing and nulling inside the lock means a sample callback holding the lock either
		// writes before the close or sees null and skips its write.
		synchronized(this) {
			//Close the dataOutputStream and set it to null
			if (dataOutputStream != null) {
				try {
					dataOutputStream.close();
					dataOutputStream = null;
				} catch (IOException ex) {
				}
			}
		}
		// With samplesFile null, getDataInputStream throws, so any later scan fails at once.
		samplesFile = null;
		objectSampleOffsets = null;
		super.close();
	}

	/**
	 * Closes a reader opened by getDataInputStream, ignoring null and close errors so it can run
	 * inside finally blocks.
	 */
	private void closeDataInputStream(DataInputStream dataInputStream) {
		if (dataInputStream != null) {
			try {
				dataInputStream.close();
				dataInputStream=null;
			} catch (IOException ex) {
			}
		}
	}
	/**
	 * Copies in 1024-byte chunks. Read and write errors propagate to the caller; errors while
	 * closing are not rethrown, with input ones ignored and output ones logged.
	 */
	private void copyFile(File fromFile, File toFile,
			ProgressMeter progressMeter) throws IOException {
		BufferedInputStream bufferedInputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		try {
			bufferedInputStream = new BufferedInputStream(new FileInputStream(
					fromFile));
			bufferedOutputStream = new BufferedOutputStream(
					new FileOutputStream(toFile));
			byte[] bytes = new byte[1024];
			int total;
			while ((total = bufferedInputStream
					.read(bytes, 0, bytes.length)) != -1) {
				bufferedOutputStream.write(bytes, 0, total);
			}
		} finally {
			try {
				if (bufferedInputStream != null) {
					bufferedInputStream.close();
				}
			} catch (IOException ex) {
			}
			try {
				if (bufferedOutputStream != null) {
					bufferedOutputStream.close();
				}
			} catch (IOException ex) {
				GlobalLog.log(null, ex);
			}
		}
	}

	/**
	 * Appends a deallocation record and registers its offset, then notifies the superclass whether
	 * or not the write succeeded.
	 */
	protected void deleteObjectSample(long timestamp, long id, int size) {
		if (!closed) {
			try {
				synchronized(this) {
					if (dataOutputStream != null) {
						dataOutputStream.writeByte(DELETE_OBJECT_SAMPLE);
						// The offsets table is created on first use. The offset stored next is
						// size() taken after the tag byte but before the timestamp, the same
						// position getLiveObjectsMapFromFile and cacheObjectOffsets compute when
						// reading.
						if (objectSampleOffsets == null) {
							objectSampleOffsets = new ObjectSampleOffsets();
						}
						//Set the correct offset in the objectSampleOffsets object, before writing.
						objectSampleOffsets.setOffset(id, ObjectSampleOffsets.SampleType.DeleteObject, dataOutputStream.size(), timestamp);
						dataOutputStream.writeLong(timestamp);
						dataOutputStream.writeLong(id);
						dataOutputStream.writeInt(size);
					}
				}
			} catch (IOException ex) {
				GlobalLog.log(ex.getLocalizedMessage(), ex);
			}
			super.deleteObjectSample(timestamp, id, size);
		}
	}

	/**
	 * Credits, for each sample in [startTS, endTS), the frame just below the outermost frame that
	 * match accepts, walking from the highest index down to 0. Example: trace [0]=draw,
	 * [1]=render, [2]=main with a filter matching main: i=2 sets foundCallee, then i=1 gives
	 * render one cumulative count, and render gets no function time because it is not at index 0.
	 */
	public IPerformanceData getCalleeData(long startTS, long endTS,
			QName[] classNames, QName[] functionNames, ProgressMeter meter) {

		PerformanceData result = null;
		if (!closed) {
			Map<Function, PerformanceObject> performanceObjectMap = new HashMap<Function, PerformanceObject>();
			DataInputStream dataInputStream = null;

			// Set class names and function names if they are not being "accepted
			// all"
			// If some classNames and functionNames were added
			preparePerformanceDataArgs(classNames, functionNames);
			try {
				long bytesRead = 0;
				long fileLength = 0;
				// The lock is held for the whole scan so no record is appended or the writer
				// closed while the file is read; the flush makes buffered records visible to the
				// new reader.
				synchronized(this) {
					if (dataOutputStream != null) {
						dataOutputStream.flush();
					}

					if (meter != null) {
						meter.beginTask();
						meter.worked(0); //Start the meter
						// fileLength is needed only for the percentage, which is computed only
						// when a meter is given.
						fileLength = samplesFile.length();
					}

					// Set up the reader
					dataInputStream = getDataInputStream();

					int sampleType;
					long currentTS = 0;
					// The type byte is read before the end check, so the first record stamped past
					// endTS is still decoded; the timestamp test inside each case keeps it from
					// being counted.
					while (((sampleType = dataInputStream.read()) != -1)
							&& (currentTS <= endTS)) {
						bytesRead++;
						switch (sampleType) {
						case SAMPLE:
							currentTS = dataInputStream.readLong();
							bytesRead += 8;
							// Half-open window: a sample at exactly endTS is not counted, but it
							// still advances currentTS so the loop stops after the next record.
							if ((startTS <= currentTS) && (currentTS < endTS)) {
								StackTrace stackTrace = readStackTrace(dataInputStream);
								// bytesRead mirrors the reader's position; length gives the bytes
								// the trace occupied in the file.
								bytesRead += length(stackTrace);
								boolean foundCallee = false;
								boolean attributedSampleToCallee = false;
								for (int i = stackTrace.getLineCount() - 1; i >= 0; i--) {
									if (foundCallee) {
										QName currentClassName = stackTrace
												.getClassName(i);
										QName currentFunctionName = stackTrace
												.getFunctionName(i);
										Function function = new Function(
												currentClassName,
												currentFunctionName);

										PerformanceObject performanceObject = performanceObjectMap
												.get(function);
										if (performanceObject == null) {
											// We have a new function, so we
											// create a new PerformanceObject
											// for it
											performanceObject = new PerformanceObject(
													currentClassName,
													currentFunctionName,
													stackTrace);
											performanceObjectMap.put(function,
													performanceObject);
										}

										// Each sample credits at most one callee; frames below
										// later matches only get a PerformanceObject entry
										// created.
										if (!attributedSampleToCallee) {
											// Increment the cumulative time
											if (i == 0) {
												// Increment the function time
												performanceObject
														.incrementFunctionTime();
											}
											performanceObject
													.incrementCumulativeTime();
											attributedSampleToCallee = true;
										}
										// if we found the callee then don't
										// look further
										foundCallee = false;
									}
									// Evaluated after the attribution step, so a frame can receive
									// credit and also start a new match, whose callee is the next
									// lower index.
									foundCallee = match(classNames,
											functionNames, stackTrace, i);
								}
							} else {
								// Out-of-window samples skip the trace without resolving its
								// string ids.
								bytesRead += skipStackTrace(dataInputStream);
							}
							break;

						case NEW_OBJECT_SAMPLE:
							currentTS = dataInputStream.readLong();
							bytesRead += 8;
							bytesRead += skipStackTrace(dataInputStream);
							// Skips the id, type id, url id and size, 20 bytes.
							bytesRead += dataInputStream.skipBytes(8 + 4 + 4
									+ 4); //long, String index, String index, int
							break;

						case DELETE_OBJECT_SAMPLE:
							currentTS = dataInputStream.readLong();
							bytesRead += 8; //long
							// A delete record's id and size are skipped together, 12 bytes.
							int skipBytes = 8 + 4;
							dataInputStream.skipBytes(skipBytes);//long, int
							bytesRead += skipBytes;
							break;

						}
						if (meter != null) {
							if (meter.isCanceled()) {
								break;
							}
							// Percent of the samples file consumed; for example 2048 bytes read of
							// 8192 gives worked(25).
							meter.worked((int) ((bytesRead * 100) / fileLength));
						}
					}
				}
			} catch (IOException ioException) {
				GlobalLog.log(ioException.getLocalizedMessage(), ioException);
			} finally {
				closeDataInputStream(dataInputStream);
				// Completion is reported even when an IOException cut the scan short.
				if (meter != null) {
					meter.worked(100);
					meter.done();
				}
			}
			// A cancelled scan yields null instead of partial data.
			if (meter == null || !meter.isCanceled()) {
				result = new PerformanceData(performanceObjectMap, startTS,
						endTS, this, meter, false);
			}
		} else {
			GlobalLog.log(PLAYER_SESSION_CLOSED);
		}
		return result;
	}

	/**
	 * Mirror of getCalleeData walking from index 0 upward: when frame i matches, frame i+1 is
	 * credited, once per sample. Example: trace [0]=draw, [1]=render, [2]=main with a filter
	 * matching draw: i=0 sets foundCaller and i=1 gives render one cumulative count.
	 */
	public IPerformanceData getCallerData(long startTS, long endTS,
			QName[] classNames, QName[] functionNames, ProgressMeter meter) {
		PerformanceData result = null;
		if (!closed) {
			Map<Function, PerformanceObject> performanceObjectMap = new HashMap<Function, PerformanceObject>();
			DataInputStream dataInputStream = null;

			// Set class names and function names if they are not being "accepted
			// all"
			// If some classNames and functionNames were added
			preparePerformanceDataArgs(classNames, functionNames);

			try {
				long bytesRead = 0;
				long fileLength = 0;
				synchronized(this) {
					if (dataOutputStream != null) {
						dataOutputStream.flush();
					}

					if (meter != null) {
						meter.beginTask();
						meter.worked(0); //Start the meter
						fileLength = samplesFile.length();
					}

					// Set up the reader
					dataInputStream = getDataInputStream();

					int sampleType;
					long currentTS = 0;
					while (((sampleType = dataInputStream.read()) != -1)
							&& (currentTS <= endTS)) {
						bytesRead++;
						switch (sampleType) {
						case SAMPLE:
							currentTS = dataInputStream.readLong();
							bytesRead += 8;
							if ((startTS <= currentTS) && (currentTS < endTS)) {
								StackTrace stackTrace = readStackTrace(dataInputStream);
								bytesRead += length(stackTrace);
								boolean foundCaller = false;
								boolean attributedSampleToCaller = false;
								// Walking upward means the caller of the innermost matching frame
								// receives the sample.
								for (int i = 0; i < stackTrace.getLineCount(); i++) {
									if (foundCaller) {
										QName currentClassName = stackTrace
												.getClassName(i);
										QName currentFunctionName = stackTrace
												.getFunctionName(i);
										Function function = new Function(
												currentClassName,
												currentFunctionName);
										PerformanceObject performanceObject = performanceObjectMap
												.get(function);
										if (performanceObject == null) {
											// We have a new function, so we
											// create a new PerformanceObject
											// for it
											performanceObject = new PerformanceObject(
													currentClassName,
													currentFunctionName,
													stackTrace);
											performanceObjectMap.put(function,
													performanceObject);
										}

										if (!attributedSampleToCaller) {
											// Increment the cumulative time
											if (i == 0) {
												// Increment the function time
												performanceObject
														.incrementFunctionTime();
											}
											performanceObject
													.incrementCumulativeTime();
											attributedSampleToCaller = true;
										}
										// if we found the caller then don't look
										// further
										foundCaller = false;
									}
									foundCaller = match(classNames,
											functionNames, stackTrace, i);
								}
							} else {
								bytesRead += skipStackTrace(dataInputStream);
							}
							break;

						case NEW_OBJECT_SAMPLE:
							currentTS = dataInputStream.readLong();
							bytesRead += 8;
							bytesRead += skipStackTrace(dataInputStream);
							bytesRead += dataInputStream
									.skipBytes(8 + 4 + 4 + 4);
							break;

						case DELETE_OBJECT_SAMPLE:
							currentTS = dataInputStream.readLong(); 
							bytesRead += 8;
							int skipBytes = 8 + 4;
							dataInputStream.skipBytes(skipBytes);//long, int
							bytesRead += skipBytes;
							break;
						}

						if (meter != null) {
							if (meter.isCanceled()) {
								break;
							}
							meter.worked((int) ((bytesRead * 100) / fileLength));
						}
					}
				}
			} catch (IOException ioException) {
				GlobalLog.log(ioException.getLocalizedMessage(), ioException);
			} finally {
				if (meter != null) {
					meter.worked(100);
					meter.done();
				}
				closeDataInputStream(dataInputStream);
			}
			if (meter == null || !meter.isCanceled()) {
				result = new PerformanceData(performanceObjectMap, startTS,
						endTS, this, meter, false);
			}
		} else {
			GlobalLog.log(PLAYER_SESSION_CLOSED);
		}
		return result;
	}
	
	/*
	 * Returns a DataInputStream for samplesFile.
	 * @returns The DataInputStream
	 */
	private DataInputStream getDataInputStream() throws IOException {
		// A closed session has no samples file; the exception is unchecked, so it passes through
		// the IOException handlers of the callers.
		if (samplesFile == null) {
			throw new RuntimeException(PLAYER_SESSION_CLOSED);
		}
		// Each call returns a new reader at byte 0, which the caller must close, here through
		// closeDataInputStream in a finally block.
		FileInputStream inputStream = new FileInputStream(samplesFile);
		BufferedInputStream bufferedInputStream = new BufferedInputStream(
				inputStream);
		DataInputStream dataInputStream = new DataInputStream(
				bufferedInputStream);
		return dataInputStream;
	}

	/**
	 * Reads the members recorded for the mark at timeStamp and caches the map, so later calls with
	 * the same timestamp return the same instance without reading the file.
	 */
	public Map<Long, NameValuePairs> getMembers(long timeStamp, ProgressMeter meter) { // Map<Long, NameValuePairs>	
		// If the current mark is in progress, wait until the user clicks
		// the stop button.
		Map<Long, NameValuePairs> result = new HashMap<Long, NameValuePairs>();
		DataInputStream dataInputStream = null;
		try {				
			
			// A cancel while blocked returns the empty map; the return skips the caching step at
			// the end.
			if (currentMark != null) {
				block("Unable to get object references.", meter); //$NON-NLS-1$
				if (meter != null && meter.isCanceled()) {
					return result;
				}
			}
			
			// Cached maps are returned before the closed check, so members read before close stay
			// available.
			if (fTsToMembersMap.containsKey(timeStamp)) {				
				return fTsToMembersMap.get(timeStamp);
			}

			if (!closed) {
				String fileName = timestampToMembersFiles.get(new Long(
						timeStamp));
				// A timestamp with no registered file raises an IOException that the catch below
				// logs, and the method returns the map as it stands.
				if (fileName == null) {
					throw new IOException(new StringBuilder(
							"Missing members file for timestamp: ").append(timeStamp).toString()); //$NON-NLS-1$
				}

				File file = new File(fileName);
				long fileLength = 0;				
				synchronized(this) {
					if (dataOutputStream != null) {
						dataOutputStream.flush();
					}
					if (meter != null) {
						meter.beginTask();
						meter.worked(1); //Start the meter
						fileLength = samplesFile.length();
					}
					
					dataInputStream = new DataInputStream(
							new BufferedInputStream(new FileInputStream(file)));
					// Files written by writeVersion start with the signature and version; files
					// without them read as version 0 and use the older member layout.
					int version = getVersion(dataInputStream);
					int bytesRead = 0;
					while (dataInputStream.available() > 0) {
						// Each record is a long id, an int member count, then that many members; a
						// count of 0 leaves the id mapped to null.
						long id = dataInputStream.readLong();
						bytesRead += 8;
						int size = dataInputStream.readInt();
						bytesRead += 4;
						NameValuePairs nameValuePairs = null;
						if (size > 0) {
							nameValuePairs = new NameValuePairs(size);
							for (int i = 0; i < size; i++) {
								String memberName = getString(dataInputStream
										.readInt());
								bytesRead += 4;
								// A version 1 member is an int name id, an int type, a long object
								// id for non-primitive and string members, and an int value string
								// id for every type except non-primitive. Example: a string member
								// takes 4+4+8+4 = 20 bytes, a non-primitive one 16.
								if (version == MEMBERS_VERSION) {
									int memberType = dataInputStream.readInt();
									bytesRead += 4;
									long memberId = 0;
									String memberValue = null;
									if (memberType == IValue.TYPE_NONPRIMITIVE || memberType == IValue.TYPE_STRING) {
										memberId = dataInputStream.readLong();
										bytesRead += 8;
									}
									if (memberType != IValue.TYPE_NONPRIMITIVE) {
										memberValue = getString(dataInputStream
												.readInt());
										bytesRead += 4;
									}
									nameValuePairs.set(i, memberName,
											memberType, memberId, memberValue);
								} else {
									// A version 0 member is an int name id, a boolean flag and,
									// only when the flag is true, a long id.
									if (dataInputStream.readBoolean()) {
										nameValuePairs.set(i, memberName, dataInputStream.readLong());
										bytesRead += 8;
									} else {
										nameValuePairs.set(i, memberName);
									}
									// The flag byte is counted in both version 0 branches.
									bytesRead += 1; 
								}								
							}
						}
						result.put(new Long(id), nameValuePairs);
	
						if (meter != null) {
							if (meter.isCanceled()) {
								break;
							}
							meter.worked((int) ((bytesRead * 100) / fileLength));
						}
					}					
				}
			} else {
				GlobalLog.log(PLAYER_SESSION_CLOSED);
			}
		} catch (IOException ioException) {
			GlobalLog.log(ioException.getLocalizedMessage(), ioException);
		} finally {
			if (meter != null) {
				meter.worked(100);
			}
			closeDataInputStream(dataInputStream);
		}
		// A map cut short by cancellation is returned but not cached.
		if (meter == null || !meter.isCanceled() ) {
			fTsToMembersMap.put(timeStamp, result);
		}
		
		return result;
	}	
	
	/**
	 * Key for tsToLiveObjectsMap; start 0 and end 5000 give "0-5000", and some callers append
	 * "+deleted".
	 */
	private String generateTSKey(long startTimestamp, long endTimestamp){
		return new String(startTimestamp + "-" + endTimestamp); //$NON-NLS-1$
	}
	
	/**
	 * The positions of the identifiers present in the map; ids not present are left out.
	 */
	private long[] getLiveObjectIndexesArray(Map<Long, Long> liveObjectIndexMap, Set<Long> identifiers, ProgressMeter meter){
		// Sized for every identifier and trimmed to the number found; e.g. identifiers {5, 7, 9}
		// with only 5 and 9 in the map give their two offsets, in the set's iteration order.
		long[] resultIndexes = new long[identifiers.size()];
		int i = 0;
		for (Long identifier : identifiers) {
			if (liveObjectIndexMap.containsKey(identifier)) {
				resultIndexes[i++] = liveObjectIndexMap.get(identifier);
			}
		}
		return Arrays.copyOf(resultIndexes, i);
	}
	
	/**
	 * Live objects from time 0 up to durationBegin. The id-to-offset map is cached under
	 * "0-durationBegin", with "+deleted" when deleted objects are kept, and its offsets go to
	 * MemoryData with the samples file.
	 */
	public IMemoryData getMemoryData(long durationBegin, boolean includeDeletedObjects, ProgressMeter meter) {
		long startTimestamp = 0;
		long endTimestamp = durationBegin;
		IMemoryData result = null;
		String tsKey = generateTSKey(startTimestamp, endTimestamp) + (includeDeletedObjects ? "+deleted" : ""); //$NON-NLS-1$ //$NON-NLS-2$
		Map<Long, Long> liveObjectsMap = tsToLiveObjectsMap.get(tsKey);
		if (liveObjectsMap == null) {
			liveObjectsMap = getLiveObjectsMapFromFile(startTimestamp, endTimestamp, null, includeDeletedObjects, meter);
		}
		if (meter == null || !meter.isCanceled() ) {
			// The map is a TreeMap from getLiveObjectsMapFromFile, so the offsets come out in
			// ascending object id order.
			long[] indexes = toLongArray(liveObjectsMap.values());
			result = new MemoryData(samplesFile, indexes, endTimestamp, this, meter);
			// A cancelled scan returns null and its partial map is not cached.
			tsToLiveObjectsMap.put(tsKey, liveObjectsMap);
		}
		return result;
	}

	/**
	 * Same as the one-argument form for an explicit window; the key is
	 * "startTimestamp-endTimestamp" plus the optional "+deleted", and MemoryData receives
	 * endTimestamp.
	 */
	public IMemoryData getMemoryData(long startTimestamp, long endTimestamp,
			boolean includeDeletedObjects, ProgressMeter meter) {
		IMemoryData result = null;
		String tsKey = generateTSKey(startTimestamp, endTimestamp) + (includeDeletedObjects ? "+deleted" : ""); //$NON-NLS-1$ //$NON-NLS-2$
		Map<Long, Long> liveObjectsMap = tsToLiveObjectsMap.get(tsKey);
		if (liveObjectsMap == null) {
			liveObjectsMap = getLiveObjectsMapFromFile(startTimestamp,
					endTimestamp, null, includeDeletedObjects, meter);
		}

		if (meter == null || !meter.isCanceled() ) {
			long[] indexes = toLongArray(liveObjectsMap.values());
			result = new MemoryData(samplesFile, indexes, endTimestamp, this,
					meter);
			tsToLiveObjectsMap.put(tsKey, liveObjectsMap);
		}
		return result;

	}

	/**
	 * Restricts the live objects from 0 to durationBegin to the given ids. The full map is cached
	 * under "0-durationBegin" without the "+deleted" suffix, and only the offsets of the requested
	 * ids go to MemoryData.
	 */
	public IMemoryData getMemoryData(long durationBegin,
			Set<Long> identifiers, boolean includeDeletedObjects,
			ProgressMeter meter) {
		long startTimestamp = 0;
		long endTimestamp = durationBegin;
		IMemoryData result = null;
		Map<Long, Long> liveObjectsMap = null;
		String tsKey = generateTSKey(startTimestamp, endTimestamp);
		//Will be initialized in the if statement
		long[] liveObjectIndexes;
		
		if (tsToLiveObjectsMap.containsKey(tsKey)) {
			liveObjectsMap = tsToLiveObjectsMap.get(tsKey);
			liveObjectIndexes = getLiveObjectIndexesArray(liveObjectsMap, identifiers, meter);
		} else {
			// Identifiers are passed as null so the cached map covers every live object, not only
			// the requested ones.
			liveObjectsMap = getLiveObjectsMapFromFile(startTimestamp, endTimestamp, null, includeDeletedObjects, meter);
			liveObjectIndexes = getLiveObjectIndexesArray(liveObjectsMap, identifiers, meter);
		}
		if (meter == null || !meter.isCanceled() ) {
			result = new MemoryData(samplesFile, liveObjectIndexes, endTimestamp, this, meter);		
			tsToLiveObjectsMap.put(tsKey, liveObjectsMap);
		}
		
		return result;
	}
	
	/**
	 * Maps object id to the offset of its allocation record, just after the tag byte, for objects
	 * allocated in [startTS, endTS] and, unless includeDeletedObjects is set, not deleted in that
	 * window. With identifiers given, objects are kept whatever their size and the scan ends once
	 * every requested id is found.
	 */
	private Map<Long, Long> getLiveObjectsMapFromFile(long startTS, long endTS, Set<Long> identifiers, boolean includeDeletedObjects, ProgressMeter meter) {
		Map<Long, Long> liveObjectIndexes = new TreeMap<Long, Long>();
		boolean toCalculateForIdentifiers = false;
		
		Set<Long> idCopy = null;
		if (identifiers != null) {
			 toCalculateForIdentifiers = true;
			 // The copy is consumed as ids are found, leaving the caller's set untouched.
			 idCopy = new HashSet<Long>(identifiers);
		}
				
		if (!closed) {
			DataInputStream dataInputStream = null;		
			try {
				long bytesRead = 0;
				long fileLength = 0;				
				long currentTS = 0;
				synchronized(this) {
					if (dataOutputStream != null) {
						dataOutputStream.flush();
					}
					if (meter != null) {
						meter.beginTask();
						meter.worked(0); //Start the meter
						fileLength = samplesFile.length();
					}
					dataInputStream = getDataInputStream();
					
					int sampleType;					
					// Here the end check comes before the read, so reading stops right after the
					// first record stamped past endTS.
					while ((currentTS <= endTS) && ((sampleType = dataInputStream.read()) != -1)) {
						bytesRead++;
						switch (sampleType) {
						case SAMPLE: {
							currentTS = dataInputStream.readLong();
							bytesRead += 8;
							bytesRead += skipStackTrace(dataInputStream);

							break;
						}
						case NEW_OBJECT_SAMPLE: {
							// position is taken after the tag byte was counted, matching the
							// offset newObjectSample stored from size().
							long position = bytesRead;
							currentTS = dataInputStream.readLong();
							bytesRead += 8;
							bytesRead += skipStackTrace(dataInputStream);
							if ((currentTS >= startTS) && (currentTS <= endTS)) {
								long id = dataInputStream.readLong();
								bytesRead += 8;
								bytesRead += dataInputStream.skipBytes(4 + 4);	//String index, String index							
								int size = dataInputStream.readInt();
								bytesRead += 4; //int

								if (!toCalculateForIdentifiers) {
									// Without identifiers, zero-size allocations are left out of
									// the live set.
									if (size > 0) {
										liveObjectIndexes.put(new Long(id), new Long(position));
									}
								} else {
									if (idCopy.contains(id)) {										
										liveObjectIndexes.put(new Long(id), new Long(position));
										idCopy.remove(id);										
									}
								}
							} else {
								// Out of the window: skips the id, type id, url id and size, 20
								// bytes.
								bytesRead += dataInputStream.skipBytes(8 + 4 + 4 + 4); //long, String index, String index, int	
							}
							break;
						}
						case DELETE_OBJECT_SAMPLE: {
							currentTS = dataInputStream.readLong();
							bytesRead += 8;
							//if we need to retrieve this value
							if (!includeDeletedObjects && (currentTS >= startTS) && (currentTS <= endTS)) {
								long id = dataInputStream.readLong();
								bytesRead += 8;								
								liveObjectIndexes.remove(new Long(id));
							} else {
								bytesRead += dataInputStream.skipBytes(8); //long
							}
							// Both branches consume the id, so the trailing 4-byte size is skipped
							// in either case.
							bytesRead += dataInputStream.skipBytes(4); // int
							break;
						}
						}
						
						if (meter != null) {
							if (meter.isCanceled()) {
								break;
							}
							meter.worked((int) ((bytesRead * 100) / fileLength));							
						}
						
						// Ends the scan as soon as every requested id has been found.
						if (toCalculateForIdentifiers && idCopy.size() == 0) {
							break;
						}
					}
				}				
			} catch (IOException e) {
				GlobalLog.log(e.getLocalizedMessage(), e);
			} finally {
				if (meter != null) {
					meter.worked(100);
				}
				closeDataInputStream(dataInputStream);			
			}
		} else {
			GlobalLog.log(PLAYER_SESSION_CLOSED);
		}
		return liveObjectIndexes;
	}
	
	/**
	 * Id mapped to the allocation stack trace for objects created up to endTS. The result is
	 * cached only when a meter is given and not cancelled, so calls with a null meter rescan every
	 * time. Like the other readers, this flushes the output stream first.
	 */
	public LongMap getIdToStackTraceMap(long endTS, boolean includeDeletedObjects, ProgressMeter meter) {
		
		LongMap result = null;
		
		if (fTsToIdToStackTraceMap.containsKey(endTS)) {
			return fTsToIdToStackTraceMap.get(endTS);
		}
		
		if (!closed) {
			DataInputStream dataInputStream = null;
			result = new LongMap();
			try {
				long bytesRead = 0;
				long fileLength = 0;
				synchronized(this) {					
					if (dataOutputStream != null) {
						dataOutputStream.flush();
					}
					if (meter != null) {
						meter.beginTask();
						meter.worked(0); //Start the meter
						fileLength = samplesFile.length();
					}

					// Set up the reader
					dataInputStream = getDataInputStream();

					int sampleType;
					long currentTS = 0;
					// The end check is inclusive here, while getIdToQNameMap uses a strict
					// comparison.
					while (((sampleType = dataInputStream.read()) != -1) && (currentTS <= endTS)) {
						bytesRead++;
						switch (sampleType) {
						case SAMPLE:
							currentTS = dataInputStream.readLong();
							bytesRead += 8;
							bytesRead += skipStackTrace(dataInputStream);
							break;

						case NEW_OBJECT_SAMPLE:
							currentTS = dataInputStream.readLong();
							bytesRead += 8;
							// readStackTrace may return a trace shared through tracePool, so one
							// instance can be stored under several ids.
							StackTrace stackTrace = readStackTrace(dataInputStream);
							bytesRead += length(stackTrace);
							long id = dataInputStream.readLong();
							bytesRead += 8;
							bytesRead += dataInputStream.skipBytes(4 + 4 + 4); //String index, String index, int

							result.put(new Long(id), stackTrace);
							break;

						case DELETE_OBJECT_SAMPLE:
							currentTS = dataInputStream.readLong();
							bytesRead += 8;
							// id was declared in the allocation case; Java switch cases share one
							// scope, so it is reused here.
							id = dataInputStream.readLong();							
							bytesRead += 8;
							bytesRead += dataInputStream.skipBytes(4); 
							if (!includeDeletedObjects) {
								result.remove(new Long(id));
							}
							break;
						}
						if (meter != null) {
							if (meter.isCanceled()) {
								break;
							}
							meter.worked((int) ((bytesRead * 100) / fileLength));
						}
					}
				}
			} catch (IOException e) {
				GlobalLog.log(e.getLocalizedMessage(), e);
			} finally {
				if (meter != null) {
					meter.worked(100);
					meter.done();
				}
				closeDataInputStream(dataInputStream);
			}
		} else {
			GlobalLog.log(PLAYER_SESSION_CLOSED);
		}
		if (meter != null && !meter.isCanceled()){
			fTsToIdToStackTraceMap.put(endTS, result);
		}
		
		return result;
	}

	/**
	 * Maps object id to the QName of its type string for allocations read before the scan passes
	 * endTS, dropping deleted objects unless includeDeletedObjects is set. It returns null when
	 * the meter is cancelled before or during the scan, and caches only when a meter is given and
	 * not cancelled, so a null meter rescans on every call.
	 */
	public LongMap getIdToQNameMap(long endTS, boolean includeDeletedObjects, ProgressMeter meter) {
		
		LongMap result = null;
		
		if (fTsToIdtoQnameMap.containsKey(endTS)) {
			return fTsToIdtoQnameMap.get(endTS);
		}
		
		if (meter != null && meter.isCanceled()) {
			return result;
		}
		
		if (!closed) {
			DataInputStream dataInputStream = null;
			result = new LongMap();
			try {
				long bytesRead = 0;
				long fileLength = 0;
				synchronized(this) {
					if (dataOutputStream != null) {
						dataOutputStream.flush();
					}

					if (meter != null) {
						meter.beginTask();
						meter.worked(1); //Start the meter
						fileLength = samplesFile.length();
					}

					// Set up the reader
					dataInputStream = getDataInputStream();
					
					int sampleType;
					long currentTS = 0;
					// With the strict comparison, scanning stops after the first record stamped at
					// or past endTS, and that record is still applied.
					while (((sampleType = dataInputStream.read()) != -1)
							&& (currentTS < endTS)) {
						bytesRead++;
						switch (sampleType) {
						case SAMPLE:
							currentTS = dataInputStream.readLong();
							bytesRead += 8;
							bytesRead += skipStackTrace(dataInputStream);
							break;

						case NEW_OBJECT_SAMPLE:
							currentTS = dataInputStream.readLong();
							bytesRead += 8;
							bytesRead += skipStackTrace(dataInputStream);
							long id = dataInputStream.readLong();
							bytesRead += 8;
							// The type id and url id are both read, 8 bytes, and then the 4-byte
							// size is skipped.
							int typeId = dataInputStream.readInt();
							dataInputStream.readInt(); // url index, not needed here
							bytesRead += 8;
							bytesRead += dataInputStream.skipBytes(4);
							String type = getString(typeId);
							QName qName = QNameUtil.typeToQName(type);
							result.put(new Long(id), qName);
							break;

						case DELETE_OBJECT_SAMPLE:
							currentTS = dataInputStream.readLong();
							bytesRead += 8;
							id = dataInputStream.readLong();
							bytesRead += 8;
							bytesRead += dataInputStream.skipBytes(4);
							if (!includeDeletedObjects) {
								result.remove(new Long(id));
							}
							break;
						}

						if (meter != null) {
							if (meter.isCanceled()) {
								// A cancelled scan gives null, which the check below keeps out of
								// the cache.
								result = null;
								break;
							}
							meter.worked((int) ((bytesRead * 100) / fileLength));
						}
					}
				}
			} catch (IOException e) {
				GlobalLog.log(e.getLocalizedMessage(), e);
			} finally {
				if (meter != null) {
					meter.worked(100);
				}
				closeDataInputStream(dataInputStream);
			}
		} else {
			GlobalLog.log(PLAYER_SESSION_CLOSED);
		}
		if (meter != null && !meter.isCanceled()) {
			fTsToIdtoQnameMap.put(endTS, result);
		}
		return result;
	}
	
	/**
	 * Inverts the members of the mark at endTS: each member holding an object id adds a
	 * BackReference naming the holding object and member to the list of the referenced id.
	 * Example: object 10 with member child holding 42 adds BackReference(10, child) to the list
	 * for 42.
	 */
	public Map<Long, List<IBackReference>> getBackReferences(long endTS,
			ProgressMeter meter) {

		Map<Long, List<IBackReference>> cachedBackReferences = null;
		
		if (meter != null && meter.isCanceled()) {
			return cachedBackReferences;
		}
		try {
			if (meter != null) {
				meter.beginTask();
				meter.worked(1); //Start the meter				
			}
			cachedBackReferences = tsTocachedBackReferences.get(endTS);
			
			// An empty cached map is treated as missing and rebuilt.
			if (cachedBackReferences != null && !cachedBackReferences.isEmpty()) {
				return cachedBackReferences;				
			} else {				
				 cachedBackReferences = new HashMap<Long, List<IBackReference>>();
			}
			
			
			
			// getMembers may block on an active mark, shares this meter and caches its own result.
			Map<Long, NameValuePairs> idToMembersMap = getMembers(endTS, meter);
			Iterator<Map.Entry<Long, NameValuePairs>> iterator = idToMembersMap
					.entrySet().iterator();
			Map.Entry<Long, NameValuePairs> entry;
			Long referrerKey;
			NameValuePairs nameValuePairs;
			
			// Progress counts entries, not bytes; an empty map never enters the loop, so an
			// iterLen of 0 is never a divisor.
			int iterLen = idToMembersMap.entrySet().size();
			int currentIndex = 0;
			
			while (iterator.hasNext()) {
				entry = iterator.next();
				referrerKey = entry.getKey();
				nameValuePairs = entry.getValue();
				
				// Objects recorded with no members appear as null and contribute nothing.
				if (nameValuePairs != null) {
					for (int i = 0, size = nameValuePairs.size(); i < size; i++) {

						String memberName = nameValuePairs.getName(i);
						QName memberQName = QNameUtil.memberToQName(memberName);
						long referee = nameValuePairs.getId(i);

						// An id of zero or below is no object reference: primitive members carry 0.
						if (referee > 0) {
							Long refereeKey = new Long(referee);
							List<IBackReference> backReferences = cachedBackReferences
									.get(refereeKey);
							if (backReferences == null) {
								backReferences = new ArrayList<IBackReference>();
								cachedBackReferences.put(refereeKey,
										backReferences);
							}
							backReferences.add(new BackReference(referrerKey
									.longValue(), memberQName));
						}
					}
				}
				
				if (meter != null) {
					meter.worked(( currentIndex * 100 / iterLen ));
					
					if (meter.isCanceled()) {
						// Cancellation returns null and the check below keeps it out of the cache.
						cachedBackReferences = null;
						break;
					}					
				}
				currentIndex++;
			}
		} finally {
			if (meter != null) {
				meter.worked(100);				
			}				
		}
		
		// With a null meter the result is always cached.
		if (meter == null || !meter.isCanceled()) {
			tsTocachedBackReferences.put(endTS, cachedBackReferences);			
		}
		return cachedBackReferences;
	}
		
	/**
	 * Counts samples in [startTS, endTS) per function: every function on a sample's stack gets one
	 * cumulative count, and the function at index 0 also gets a function-time count.
	 */
	public IPerformanceData getPerformanceData(long startTS, long endTS,
			ProgressMeter meter) {
		PerformanceData result = null;
		if (!closed) {
			Map<Function, PerformanceObject> performanceObjectMap = new HashMap<Function, PerformanceObject>();
			DataInputStream dataInputStream = null;

			try {
				long bytesRead = 0;
				long fileLength = 0;
				synchronized(this) {
					if (dataOutputStream != null) {
						dataOutputStream.flush();
					}

					if (meter != null) {
						meter.beginTask();
						meter.worked(0); //Start the meter
						fileLength = samplesFile.length();
					}

					// Set up the reader
					dataInputStream = getDataInputStream();				

					int sampleType;
					long currentTS = 0;
					while (((sampleType = dataInputStream.read()) != -1)
							&& (currentTS < endTS)) {
						if (meter != null && meter.isCanceled()) {
							break;
						}
						bytesRead++;
						switch (sampleType) {
						case SAMPLE:
							currentTS = dataInputStream.readLong();
							bytesRead += 8;
							if ((startTS <= currentTS) && (currentTS < endTS)) {
								StackTrace stackTrace = readStackTrace(dataInputStream);
								bytesRead += length(stackTrace);
								
								// handled keeps a function that appears several times in one
								// trace, as in recursion, from being counted more than once per
								// sample.
								Set<Function> handled = new HashSet<Function>();
								for (int i = stackTrace.getLineCount() - 1; i >= 0; i--) {
									QName className = stackTrace.getClassName(i);
									QName functionName = stackTrace.getFunctionName(i);
									// Frames whose function name has an empty local part are left
									// out.
									if (functionName.getLocalPart().length() > 0) {
										Function function = new Function(className, functionName);
										if (!handled.contains(function)) {
											PerformanceObject performanceObject = performanceObjectMap.get(function);									
											if (performanceObject == null) {
												// We have a new function, so we
												// create a new PerformanceObject
												// for it
												performanceObject = new PerformanceObject(
														className,
														functionName, stackTrace);
												performanceObjectMap.put(function,
														performanceObject);
											}									
											if (i == 0) {
												// Increment the function time
												performanceObject.incrementFunctionTime();
											}
											performanceObject.incrementCumulativeTime();
											handled.add(function);
										}
									}
								}
							} else {
								bytesRead += skipStackTrace(dataInputStream);
							}
							break;

						case NEW_OBJECT_SAMPLE:
							currentTS = dataInputStream.readLong();
							bytesRead += 8;
							bytesRead += skipStackTrace(dataInputStream);
							bytesRead += dataInputStream.skipBytes(8 + 4 + 4 + 4); //long, String index, String index, int
							break;

						case DELETE_OBJECT_SAMPLE:
							currentTS = dataInputStream.readLong();
							bytesRead += 8; //long
							int skipBytes = 8 + 4;
							dataInputStream.skipBytes(skipBytes);//long, int
							bytesRead += skipBytes;
							break;
						}

						if (meter != null) {
							if (meter.isCanceled()) {
								break;
							}
							meter.worked((int)(bytesRead * 100 / fileLength));
						}
					}
				}
			} catch (IOException e) {
				GlobalLog.log(e.getLocalizedMessage(), e);
			} finally {
				if (meter != null) {
					meter.worked(100);
					meter.done();
				}
				closeDataInputStream(dataInputStream);
			}
			if (meter == null || !meter.isCanceled() ) {
				result = new PerformanceData(performanceObjectMap, startTS, endTS, this, meter, true);
			}
		} else {
			GlobalLog.log(PLAYER_SESSION_CLOSED);
		}
		return result;
	}

	/**
	 * Bytes a trace took in the file: a 4-byte count plus 12 bytes per line, e.g. 3 lines take 40.
	 * readStackTrace returns null for a zero count, which takes 4 bytes.
	 */
	private int length(StackTrace stackTrace) {
		int result = 0;
		if (stackTrace != null) {
			int length = stackTrace.getLineCount();
			result += 4 + (length * 12);
		} else {
			result += 4;
		}
		return result;
	}

	/**
	 * Loads the superclass data from directory, then points samplesFile at the saved samples file
	 * and registers the saved members files. This method opens no writer.
	 */
	public void load(File directory, ProgressMeter progressMeter)
			throws IOException {
		assert (directory.exists() && directory.isDirectory());

		// Do the super-class file loads
		super.load(directory, progressMeter);

		// And now the rest of it
		samplesFile = new File(directory, SAMPLES);
		if (!samplesFile.exists()) {
			throw new FileNotFoundException(samplesFile.toString());
		}		
		// Read in the file names for the members data.
		readMemberFileNames(directory);		
		
	}

	/**
	 * Extends objectSampleOffsets with allocation and deletion record offsets up to endTimestamp,
	 * resuming from the highest cached offset instead of rescanning from the start. An
	 * endTimestamp of 0 means the whole file.
	 */
	private void cacheObjectOffsets(ProgressMeter meter, long endTimestamp) {
		if (!closed) {
			DataInputStream dataInputStream = null;
			long fileLength = 0;
			if (endTimestamp == 0) {
				endTimestamp =  Long.MAX_VALUE;
			}
			if (meter != null) {
				meter.beginTask();
				meter.worked(0); //Start the meter
				fileLength = samplesFile.length();
			}
			try {
				long bytesRead = 0;
				synchronized(this) {
					if (objectSampleOffsets == null) {
						objectSampleOffsets = new ObjectSampleOffsets();
					}
					long timestamp = objectSampleOffsets.getHighestCachedTimestamp();
					// Entries cached past endTimestamp mean the range is already covered; the
					// finally block still completes the meter.
					if (timestamp > endTimestamp) {
						return;
					}

					dataInputStream = getDataInputStream();
					// Cached offsets point just after a tag byte, so stepping back one byte makes
					// the loop re-read that tag and revisit the last cached record. Example:
					// highest offset 101 skips 100 bytes, the tag at 100 is read and bytesRead
					// becomes 101.
					bytesRead = objectSampleOffsets.getHighestCachedOffset();
					if (bytesRead > 0) {
						bytesRead--;
					}
					dataInputStream.skip(bytesRead);
					int sampleType;
					while (((sampleType = dataInputStream.read()) != -1) && (timestamp <= endTimestamp)) {					
						bytesRead++;
						// position is taken after the tag byte, the same convention the writers
						// use.
						long position = bytesRead;
						switch (sampleType) {
						case SAMPLE:
							// it's a sample, skip it
							bytesRead += skipSample(dataInputStream);
							break;

						case NEW_OBJECT_SAMPLE:
							timestamp = dataInputStream.readLong();
							bytesRead += 8;
							bytesRead += skipStackTrace(dataInputStream);
							long id = dataInputStream.readLong();
							bytesRead += 8;
							objectSampleOffsets.setOffset(id, ObjectSampleOffsets.SampleType.NewObject, (int)position, timestamp);
							bytesRead += dataInputStream.skipBytes(4 + 4 + 4); //String index, String index, int
							break;

						case DELETE_OBJECT_SAMPLE:
							timestamp = dataInputStream.readLong();
							bytesRead += 8;
							id = dataInputStream.readLong();
							bytesRead += 8;
							objectSampleOffsets.setOffset(id, ObjectSampleOffsets.SampleType.DeleteObject, (int)position, timestamp);
							bytesRead += dataInputStream.skipBytes(4);
							break;
						}
						if (meter != null) {
							if (meter.isCanceled()) {
								break;
							}
							meter.worked((int) ((bytesRead * 100) / fileLength));							
						}
					}
				}
			} catch (IOException ioException) {
				GlobalLog.log(ioException.getLocalizedMessage(), ioException);
			} finally {
				if (meter != null) {
					meter.worked(100);
					meter.done();
				}
				closeDataInputStream(dataInputStream);
			}
		} else {
			GlobalLog.log(PLAYER_SESSION_CLOSED);
		}
	}
	
	/**
	 * Returns the version after the signature, or 0 when fewer than 8 bytes are available or the
	 * signature does not match; in the mismatch case reset rewinds to the mark so the first record
	 * is read from its start.
	 */
	private int getVersion(DataInputStream dataInputStream)
			throws IOException {
		int version = 0;
		if (dataInputStream.available() >= SIGNATURE.length + 4) {
			byte[] readSignature = new byte[SIGNATURE.length];
			dataInputStream.mark(SIGNATURE.length);
			dataInputStream.read(readSignature);
			if (Arrays.equals(SIGNATURE, readSignature)) {
				version = dataInputStream.readInt();
			} else {
				dataInputStream.reset();
			}
		}
		return version;
	}

	/**
	 * Members file header: the 4 signature bytes then the int version, the 8 bytes getVersion
	 * checks for.
	 */
	private void writeVersion(DataOutputStream dataOutputStream, int version)
			throws IOException {
		dataOutputStream.write(SIGNATURE);
		dataOutputStream.writeInt(version);
	}

	/**
	 * Appends one object's members to the members file of the current mark. The first call after
	 * membersDone creates a temp file, writes the header and maps currentMark to its path; records
	 * are written only while that mapping exists.
	 */
	public void members(long id, NameValuePairs nameValuePairs) {
		try {
			if (membersDataOutputStream == null) {
				String fileName = new StringBuilder(MEMBERS)
						.append(new Date().getTime()).toString();
				membersFile = File.createTempFile(fileName, null);
				membersFile.deleteOnExit();
				membersDataOutputStream = new DataOutputStream(
						new BufferedOutputStream(new FileOutputStream(
								membersFile)));
				writeVersion(membersDataOutputStream, MEMBERS_VERSION);
				timestampToMembersFiles.put(currentMark, 
						membersFile.getAbsolutePath());
			}

			if (timestampToMembersFiles.containsKey(currentMark)) {
				membersDataOutputStream.writeLong(id);
				if (nameValuePairs != null) {
					int size = nameValuePairs.size();
					membersDataOutputStream.writeInt(size);
					
					for (int i = 0; i < size; i++) {						
						String memberName = nameValuePairs.getName(i);
						int memberType = nameValuePairs.getType(i);
						long memberId = nameValuePairs.getId(i);
						String memberValue = nameValuePairs.getValue(i);
						membersDataOutputStream.writeInt(getStringId(memberName));
						membersDataOutputStream.writeInt(memberType);
						// Matches the version 1 layout in getMembers: string members carry both an
						// id and a value id, non-primitive members only an id, other types only a
						// value id.
						if (memberType == IValue.TYPE_NONPRIMITIVE || memberType == IValue.TYPE_STRING) {
							membersDataOutputStream.writeLong(memberId);
						}
						if (memberType != IValue.TYPE_NONPRIMITIVE) {
							membersDataOutputStream
									.writeInt(getStringId(memberValue));
						}
					} 
				} else {
					// A null set of pairs is written as count 0, which getMembers reads back as
					// null.
					membersDataOutputStream.writeInt(0);
				}				
			}
		} catch (IOException ioException) {
			GlobalLog.log(ioException.getLocalizedMessage(), ioException);
		}
	}

	/**
	 * Closing and nulling the stream makes the next members call open a new file for whatever mark
	 * is current then.
	 */
	public void membersDone() {
		if (membersDataOutputStream != null) {
			try {
				membersDataOutputStream.close();
				membersDataOutputStream = null;
			} catch (IOException ioException) {
				GlobalLog.log(ioException.getLocalizedMessage(), ioException);
			}
		}
		super.membersDone();
	}

	/**
	 * Appends an allocation record and registers its offset, then notifies the superclass whether
	 * or not the write succeeded.
	 */
	protected void newObjectSample(long timestamp, StackTraceFast stackTrace,
			long id, String type, String url, int size) {
		if (!closed) {
			try {
				
				synchronized(this) {
					if (dataOutputStream != null) {
						dataOutputStream.writeByte(NEW_OBJECT_SAMPLE);
						// As with deletions, the offset is size() after the tag byte, the position
						// the readers compute.
						if (objectSampleOffsets == null) {
							objectSampleOffsets = new ObjectSampleOffsets();
						}
						objectSampleOffsets.setOffset(id, ObjectSampleOffsets.SampleType.NewObject, dataOutputStream.size(), timestamp);
						dataOutputStream.writeLong(timestamp);
						writeStackTrace(stackTrace);
						dataOutputStream.writeLong(id);
						dataOutputStream.writeInt(getStringId(type));
						dataOutputStream.writeInt(getStringId(url));
						dataOutputStream.writeInt(size);
					}
				}
			} catch (IOException ioException) {
				GlobalLog.log(ioException.getLocalizedMessage(), ioException);
			}
			super.newObjectSample(timestamp, stackTrace, id, type, url, size);
		}
	}
	
	/**
	 * Creates a map that maps timestamps to members file names.
	 */
	private void readMemberFileNames(File directory) {
		// Files named MEMBERS followed by a number are mapped by that number, e.g.
		// "flex-profiler-members-5000" registers 5000; a non-numeric suffix makes parseLong throw
		// NumberFormatException out of load.
		String fileNames[] = directory.list();
		for (int i = 0; i < fileNames.length; i++) {
			String fileName = fileNames[i];
			if (fileName.startsWith(MEMBERS)) {
				long timestamp = Long.parseLong(fileName.substring(MEMBERS
						.length()));
				File membersFile = new File(directory, fileName);
				timestampToMembersFiles.put(new Long(timestamp), 
						membersFile.getPath());
			}
		}
	}
	
	/**
	 * Reads one trace and returns its pooled instance, or null for a zero-length trace. Lines are
	 * looked up through get and putElement by string ids and line number, so repeated frames share
	 * one StackTraceLine. It uses key and fStackTrace as scratch space, and the callers in this
	 * class call it while holding the instance lock.
	 */
	private StackTrace readStackTrace(DataInputStream dataInputStream)
			throws IOException {
		StackTrace stackTrace = null;
		int length = dataInputStream.readInt();
		if (length != 0) {
			if (fStackTrace == null) {
				fStackTrace = new StackTrace(length);
			} else {
				fStackTrace.clear();
			}
			for (int i = 0; i < length; i++) {
				int nameId = dataInputStream.readInt();
				int fileId = dataInputStream.readInt();
				int lineNumber = dataInputStream.readInt();
				if (key == null) {
					key = new StackTraceLineKey(nameId, fileId, lineNumber);
				} else {					
					key.fNameId = nameId;
					key.fFileNameId = fileId;
					key.fLineNumber = lineNumber;
				}
				StackTraceLine line = get(key);
				if (line == null) {
					line = new StackTraceLine(getString(key.fNameId),
							getString(key.fFileNameId), key.fLineNumber, key);
					putElement(key, line);
					// The key now belongs to the stored line, so a new one is allocated on the
					// next lookup.
					key = null;
				}
				fStackTrace.add(line);
			}
			stackTrace = tracePool
					.getStackTrace(fStackTrace);
			// If the pool kept fStackTrace itself, it must not be cleared for reuse, so a new
			// scratch trace is allocated next time.
			if (stackTrace == fStackTrace) {
				fStackTrace = null;
			}
		}
		return stackTrace;
	}

	/**
	 * Forgets a mark's members file and deletes it from disk, and drops the live-object map cached
	 * under "0-timestamp", clearing it in place so any holder of that map sees it empty.
	 */
	public void removeMembers(long timestamp) {
		Long key = new Long(timestamp);
		String fileName = timestampToMembersFiles.remove(key);
		if (fileName != null) {
			File file = new File(fileName);
			file.delete();
		}
		Map<Long, Long> tmp = tsToLiveObjectsMap.remove(generateTSKey(0, timestamp));
		if (tmp != null) {
			tmp.clear();			
		}
	}

	
	/**
	 * Skips a plain sample's 8-byte timestamp and its trace, returning the bytes skipped.
	 */
	private int skipSample(DataInputStream dataInputStream) throws IOException {
		int result = 0;
		result += dataInputStream.skipBytes(8); // long timestamp
		result += skipStackTrace(dataInputStream);
		return result;
	}

	/**
	 * Consumes the 4-byte count and skips count times 12 bytes, returning 4 plus what skipBytes
	 * reported, e.g. 40 for a 3-line trace.
	 */
	private int skipStackTrace(DataInputStream dataInputStream)
			throws IOException {
		int result = 0;
		int length = dataInputStream.readInt();
		result += 4; // int
		result += dataInputStream.skipBytes(length * (4 + 4 + 4)); // length *
																	// (int,
																	// int, int)
		return result;
	}

	/**
	 * Appends a plain sample: the tag, a long timestamp, then the trace as written by
	 * writeStackTrace. It carries no object id, so no offset is registered.
	 */
	protected void sample(long timestamp, StackTraceFast stackTrace) {
		if (!closed) {
			try {
				synchronized(this) {
					if (dataOutputStream != null) {
						dataOutputStream.writeByte(SAMPLE);
						dataOutputStream.writeLong(timestamp);
						writeStackTrace(stackTrace);
					}
				}
			} catch (IOException ioException) {
				GlobalLog.log(ioException.getLocalizedMessage(), ioException);
			}
			super.sample(timestamp, stackTrace);
		}
	}

	/**
	 * Members files are copied before the samples file. Members copy errors are logged, not thrown,
	 * so a partial save can look successful to the caller.
	 */
	public void save(File directory, ProgressMeter progressMeter)
			throws IOException {
		if (!directory.exists()) {
			throw new FileNotFoundException(directory.toString());
		}
		if (!directory.isDirectory()) {
			throw new IOException(new StringBuilder("Not a directory: ") //$NON-NLS-1$
					.append(directory.toString()).toString());
		}

		// Do the super-class file saves
		super.save(directory, progressMeter);
		
		try {
			// Save the files associated with members data.
			writeMembersFiles(directory, progressMeter);
			// The flush and copy run under the lock so the copy holds every record written so far
			// and no callback appends during it.
			synchronized(this) {
				if (dataOutputStream != null) {
					dataOutputStream.flush();
				}
				// Samples
				File newSamplesFile = new File(directory, SAMPLES);
				copyFile(samplesFile, newSamplesFile, progressMeter);
			}
		} catch (IOException ioException) {
			GlobalLog.log(ioException.getLocalizedMessage(), ioException);
			// Rethrown after logging, so the caller sees the failure.
			throw ioException;
		}
	}

	/**
	 * Unboxes the values in the collection's iteration order.
	 */
	private long[] toLongArray(Collection<Long> values) {
		int size = values.size();
		long[] result = new long[size];
		Iterator<Long> iterator = values.iterator();
		int i = 0;
		while (iterator.hasNext()) {
			Long object = iterator.next();
			result[i++] = object.longValue();
		}
		return result;
	}
	
	/*
	 * Writes out the files associated with members data.
	 */
	private void writeMembersFiles(File directory, ProgressMeter progressMeter) {
		// Copies each members file to MEMBERS plus its mark timestamp, the name
		// readMemberFileNames parses back; a failed copy is logged and the remaining files are
		// still copied.
		Iterator<Map.Entry<Long, String>> iterator = timestampToMembersFiles.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Long, String> entry = iterator.next();
			long timestamp = entry.getKey().longValue();
			String membersFileName = entry.getValue();
			try {
				File membersFile = new File(membersFileName);
				copyFile(membersFile, new File(directory,
						new StringBuilder(MEMBERS).append(timestamp).toString()), progressMeter);
			} catch (IOException ioException) {
				GlobalLog.log(ioException.getLocalizedMessage(), ioException);
			}
		}
	}

	/**
	 * Writes the line count, 0 for a null trace, then name string id, file string id and line
	 * number per line, 12 bytes each, the layout skipStackTrace and readStackTrace read. Callers
	 * hold the lock and have checked dataOutputStream for null.
	 */
	private void writeStackTrace(StackTraceFast stackTrace)
			throws IOException {
		int length = 0;
		if (stackTrace != null) {
			length = stackTrace.getLineCount();
		}
		dataOutputStream.writeInt(length);
		if (stackTrace != null) {
			for (int i = 0; i < length; i++) {
				dataOutputStream.writeInt(getStringId(stackTrace.getName(i)));
				dataOutputStream.writeInt(getStringId(stackTrace
						.getFileName(i)));
				dataOutputStream.writeInt(stackTrace.getLineNumber(i));
			} 
		}
	}
	
	/**
	 * Returns tracePool's instance for trace, the same pool readStackTrace uses.
	 */
	public StackTrace getStackTrace(StackTrace trace) {
		return tracePool.getStackTrace(trace);
	}

	/**
	 * Returns the live map that getMemoryData cached without the "+deleted" suffix for the window
	 * 0 to timeStamp, or null if there is none.
	 */
	public Map<Long, Long> getIndexesMap(long timeStamp) {
		return  tsToLiveObjectsMap.get(generateTSKey(0, timeStamp));		
	}
	
	/**
	 * Extends the offset cache up to timeStamp, with 0 meaning the whole file, without a meter,
	 * and returns the shared table that later sample writes keep updating.
	 */
	public ObjectSampleOffsets getObjectSampleOffsets(long timeStamp) {
		cacheObjectOffsets(null, timeStamp);
		return objectSampleOffsets;
	}
	
}
