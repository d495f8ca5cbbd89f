/*
 * Gives cursor-style access to the objects live at one snapshot timestamp of a profiling session,
 * reading each record on demand from the session file through a RandomAccessFile. first() resets
 * the cursor, and next() loads the record at the next offset in liveObjectPositions into the
 * single currentObject that the getters read. Members, class names, record indexes and back
 * references come from the PlayerSession for this timestamp; getBackReferences loads them and must
 * run before getShortestPaths or getStackTraceForId. getShortestPaths walks backwards along back
 * references, breadth first, to objects with no referrers and rebuilds the paths through Node
 * parent sets. Retained sizes add up the objects reachable through properties that have exactly
 * one referrer.
 */
package com.adobe.flash.profiler.internal.ondisk;

import com.adobe.flash.profiler.IBackReference;
import com.adobe.flash.profiler.IMemoryData;
import com.adobe.flash.profiler.INode;
import com.adobe.flash.profiler.IValue;
import com.adobe.flash.profiler.ProgressMeter;
import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.StackTrace;
import com.adobe.flash.profiler.StackTraceLine;
import com.adobe.flash.profiler.internal.LongMap;
import com.adobe.flash.profiler.internal.NameValuePairs;
import com.adobe.flash.profiler.internal.QNameUtil;
import com.adobe.flash.profiler.util.DummyProgressMeter;
import com.adobe.flexbuilder.util.logging.GlobalLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemoryData implements IMemoryData {
	
	/**
	 * Appended after each path in printPaths output.
	 */
	public static final String PATH_SEPARATOR = "#";
	/**
	 * Appended after each node's instance name in printPath output; for example, nodes A and B
	 * give "A:B:".
	 */
	public static final Object PATH_ELEM_SEPARATOR = ":";
	
	/**
	 * Immutable IValue that getProperties builds from one member entry: the referenced id, the
	 * type code and the string value.
	 */
	static private class Value implements IValue
	{
		public Value(long id, int type, String value)
		{
			this.id = id;
			this.type = type;
			this.value = value;
		}
		
		public long getId()
		{
			return id;
		}
		public int getType()
		{
			return type;
		}
		public String getValue()
		{
			return value;
		}
		
		private long id;
		private int type;
		private String value;
	}
	/**
	 * Decoded fields of one object record. fStackTraceRead is cleared on every record read because
	 * allocationTrace is only filled lazily.
	 */
	public static class MemoryObject
	{
		public long identifier;
		public long creationTime;
		public boolean fStackTraceRead;
		public StackTrace allocationTrace;
		public QName className;
		public String url;
		public int size;
	}
	
	/**
	 * Reused as the lookup probe in readStackTrace, and set to null once a cached StackTraceLine
	 * takes it, so a stored key is never changed afterwards.
	 */
	StackTraceLineKey key = null;
	
	/**
	 * Overwritten by each next(); the getters return whatever record was read last.
	 */
	private MemoryObject currentObject = new MemoryObject();
	/**
	 * Back-reference lists by object id, filled by getBackReferences; getShortestPaths and the
	 * retained-size code read it without loading it.
	 */
	private Map<Long,List<IBackReference>> cachedBackReferences;
	
	/**
	 * Index in liveObjectPositions of the record next() reads next, so index - 1 is the current
	 * record.
	 */
	private int index;
	private Map<Long, Long> idToIndexesMap;
	private Map<Long,NameValuePairs> idToMembersMap;
	private LongMap idToQNameMap;
	
	private long timestamp;
	/**
	 * File offsets of the live object records, in the order next() visits them.
	 */
	private long[] liveObjectPositions;
	
	private RandomAccessFile sessionFile;

	private PlayerSession playerSession;
	
	private ProgressMeter meter;
	private int progressCount;	

	public MemoryData()
	{
	}
	
	/**
	 * Opens the file read-only. If that fails, the error is logged, sessionFile stays null, and
	 * next() then throws.
	 */
	public MemoryData(File file, long[] liveObjectPositions, long timestamp, 
			PlayerSession playerSession, ProgressMeter meter) {
		this.liveObjectPositions = liveObjectPositions;
		this.timestamp = timestamp;
		this.playerSession = playerSession;
		this.meter = meter;
		try {
            sessionFile = new RandomAccessFile(file, "r");
        }
        catch (IOException ioException) {
            GlobalLog.log(ioException.getLocalizedMessage(), ioException);
        }
		// first() also replaces a null meter with a DummyProgressMeter, so the meter is non-null
		// after this constructor.
		first();
	}
	
	/**
	 * Closes the session file when the object is collected; after that, next() and
	 * getStackTraceForId throw because sessionFile is null.
	 */
	public void finalize()
	{
		if (sessionFile != null)
		{
			try {
				sessionFile.close();
                sessionFile = null;
			} catch (IOException e) {
				// ignore it
			}
		}
	}
	
	public void first() {
		index = 0;
		progressCount = 0;
		currentObject.fStackTraceRead = false;
		if (meter != null)
			meter.beginTask();
		else
			meter = new DummyProgressMeter();
	}

	/**
	 * Looks up the NewObject record offset for id at this timestamp. Offset 0, meaning no offset
	 * table or no entry, makes readObjectFromPosition clear outObject and return false.
	 */
	private boolean readObjectFromId(long id, MemoryObject outObject) {
		long position = 0;
		ObjectSampleOffsets objectSampleOffsets = playerSession.getObjectSampleOffsets(timestamp);
		if (objectSampleOffsets != null)
		{
			position = objectSampleOffsets.getOffset(id, ObjectSampleOffsets.SampleType.NewObject);
		}
		boolean retval = readObjectFromPosition(position, outObject);
		assert !retval || id == outObject.identifier;

		return retval;
	}
	
	private boolean readObjectFromPosition(long position, MemoryObject outObject)
	{
		try {
			// The seek and the reads after it are locked together so that another thread's seek on
			// the same file cannot move the pointer mid-record.
			synchronized (sessionFile)
			{
				if (position != 0)
				{
					sessionFile.seek(position);
					
					// Record layout: creation time (long), stack trace, id (long), type string id,
					// URL string id, size (each int).
					outObject.creationTime = sessionFile.readLong();
					outObject.fStackTraceRead = false;
					
					int length = sessionFile.readInt();
					
					// Skips the allocation trace, which holds length frames of three ints (name
					// id, file id, line) at 12 bytes each; for example, 4 frames skip 48 bytes.
					// getAllocationTrace reads the trace later if it is asked for.
					sessionFile.skipBytes(length * 12);
					
					outObject.identifier = sessionFile.readLong();
					// Type and URL are stored as ids resolved through playerSession.getString; the
					// type string is then turned into a QName.
					String type = playerSession.getString(sessionFile.readInt());
					outObject.className = QNameUtil.typeToQName(type);
					outObject.url = playerSession.getString(sessionFile.readInt());
					outObject.size = sessionFile.readInt();
	
					return true;
				}
				else
				{
					// Offset 0 means there is no record, so the holder is cleared rather than left
					// with the previous object's data.
					outObject.creationTime = 0;
					outObject.fStackTraceRead = false;
					outObject.identifier = 0;
					outObject.className = null;
					outObject.url = null;
					outObject.size = 0;
				}
			}
		}
		catch (IOException ioException) {
            GlobalLog.log(ioException.getLocalizedMessage(), ioException);
        }
		
		return false;
	}
	

	public boolean next() {
		boolean result = false;
		// Cancellation ends the iteration just like running out of records, and calls
		// meter.done().
		boolean isCancelled = meter != null && meter.isCanceled();
		if (sessionFile == null)
		{
			throw new RuntimeException("MemoryData closed");
		}
		else if (index < liveObjectPositions.length && !isCancelled) {
			long position = liveObjectPositions[index++];
			boolean read = readObjectFromPosition(position, currentObject);
			assert read;
			if (meter != null) {
				// Reports the share already done before this record; for example, the third of 8
				// records has progressCount 2, giving rint(25.0) = 25.
				int p = (int)Math.rint(progressCount * 100.0 / liveObjectPositions.length);
				meter.worked(p);
			}
			progressCount++;
			result = true;
		} else {
			if (meter != null)
				meter.done();
		}		
	    return result;
	}

	public long getIdentifier() {
		return currentObject.identifier;
	}

	public void setIdentifier(long id) {
		currentObject.identifier = id;
	}

	public QName getClassName() {
		return currentObject.className;
	}

	public void setClassName(QName className) {
		currentObject.className = className;
	}

	public String getURL() {
		return currentObject.url;
	}

	public long getCreationTime() {
		return currentObject.creationTime;
	}

	public long getGarbageCollectionTime() {
		// not available
		return -1;
	}

	public int getSize() {
		return currentObject.size;
	}

	/**
	 * Reads the trace lazily from the current record at liveObjectPositions[index - 1], because
	 * next() has already advanced index. It therefore needs a successful next() first.
	 */
	public StackTrace getAllocationTrace() {
		if (!currentObject.fStackTraceRead) {
			long position = liveObjectPositions[index - 1];
			try {
				synchronized (sessionFile)
				{
					sessionFile.seek(position);
					// The trace follows the creation time, so reading past that long leaves the
					// file at the trace length.
					sessionFile.readLong(); // skip creation time
					currentObject.allocationTrace = readStackTrace();
					currentObject.fStackTraceRead = true;
				}
			} catch (IOException e) {
				GlobalLog.log(null, e);
			}
		}
		return currentObject.allocationTrace;
	}

	public Map<String, Long> getReferences() {
		return getReferences(currentObject.identifier);
	}
	
	/**
	 * Returns null when the object has no member entry. A negative referenced id is stored as a
	 * null value so the member name still appears.
	 */
	private Map<String, Long> getReferences(long id) {
		if (idToMembersMap == null)
			idToMembersMap = playerSession.getMembers(timestamp, meter);
		Map<String, Long> result = null;
		NameValuePairs nameValuePairs = idToMembersMap.get(new Long(id));
		if (nameValuePairs != null)
		{
			int size = nameValuePairs.size();
			result = new HashMap<String, Long>(size);
			for (int i = 0; i < size; i++)
			{
				String name = nameValuePairs.getName(i);
				long refId = nameValuePairs.getId(i);
				if (refId >= 0)
					result.put(name, new Long(refId));
				else
					result.put(name, null);
			}
		}
		return result;
	}	
	
	public Map<String, IValue> getProperties()
	{
		return getProperties(currentObject.identifier);
	}
	
	private Map<String, IValue> getProperties(long id)
	{
		// Loads the member map on first use, here without a progress meter; with no session there
		// is nothing to load, so null is returned.
		if (idToMembersMap == null)
		{
			if (this.playerSession == null)
				return null;
			
			idToMembersMap = playerSession.getMembers(timestamp, null);
			
		}
		
		Map<String, IValue> result = null;

		NameValuePairs nameValuePairs = idToMembersMap.get(new Long(id));
		if (nameValuePairs != null) {
			int size = nameValuePairs.size();
			// size / 0.75 is to avoid rehashing
			int hashMapBucketSize = (int) (size / 0.75 + 1);
			result = new HashMap<String, IValue>(hashMapBucketSize);
			for (int i = 0; i < size; i++) {
				String name = nameValuePairs.getName(i);
				long refId = nameValuePairs.getId(i);
				int type = nameValuePairs.getType(i);
				String value = nameValuePairs.getValue(i);
				result.put(name, new Value(refId, type, value));
			}
		}

		return result;
	}

	/**
	 * Loads the members, id-to-QName, index and back-reference maps, giving each a slice of the
	 * progress range (5–40, 41–70, 71–75, 76–99). It returns null if cancelled; otherwise it
	 * returns the current object's list, or null if nothing refers to it.
	 */
	public List<IBackReference> getBackReferences() {
		try
		{
			meter.setTaskRange(5,40);
			idToMembersMap = playerSession.getMembers(timestamp, meter);
			
			meter.setTaskRange(41,70);
			idToQNameMap = playerSession.getIdToQNameMap(timestamp, true, meter);	
			
			meter.setTaskRange(71,75);
			idToIndexesMap = playerSession.getIndexesMap(timestamp);
			
			meter.setTaskRange(76,99);
			cachedBackReferences = playerSession.getBackReferences(timestamp, meter);	
		} finally
		{
			// done() runs even when a load throws, so the meter is always closed out.
			if (meter!=null) meter.done();
		}
		
		if(meter!=null && meter.isCanceled())
			return null;
		
		Long identifierKey = new Long(currentObject.identifier);
		
		return cachedBackReferences.get(identifierKey);
	}

	/**
	 * Reads a length-prefixed list of frames at the current file position; a length of 0 gives
	 * null rather than an empty trace.
	 */
	private StackTrace readStackTrace() throws IOException {
		int length = sessionFile.readInt();
		StackTrace result = null;

		if (length != 0) {
			result = new StackTrace(length);

			for (int i = 0; i < length; i++) {
				int nameId = sessionFile.readInt();
				int fileId = sessionFile.readInt();
				int lineNumber = sessionFile.readInt();

				if (key == null) {
					key = new StackTraceLineKey(nameId, fileId, lineNumber);
				} else {
					key.fNameId = nameId;
					key.fFileNameId = fileId;
					key.fLineNumber = lineNumber;
				}

				// Frames are shared through the session cache, so repeated frames map to one
				// StackTraceLine.
				StackTraceLine line = playerSession.get(key);

				if (line == null) {
					line = new StackTraceLine(playerSession
							.getString(key.fNameId), playerSession
							.getString(key.fFileNameId), key.fLineNumber,
							key);
					playerSession.putElement(key, line);
					// The key now belongs to the cached line, so the next frame must allocate a
					// fresh probe instead of overwriting it.
					key = null;
				}

				result.add(line);
			}
		}

		return result;
	}

    /**
     * An object with no back-reference list has no known referrer and ends a path.
     */
    private boolean isRoot(INode node) {
        Node myNode = (Node)node;
        if (myNode.backReferences == null)
            return true;
        else
            return false;
    }

	public String printPaths(Set<List <INode>> paths) {
		StringBuilder pathsStr = new StringBuilder();
		Iterator<List <INode>> pathsIterator = paths.iterator();
		while (pathsIterator.hasNext()) {
			List<INode> path = pathsIterator.next();			
			pathsStr = pathsStr.append(printPath(path));
			pathsStr = pathsStr.append(PATH_SEPARATOR);
		}
		return pathsStr.toString();
	}
	
	public String printPath(List<INode> path) {
		StringBuilder pathStr = new StringBuilder();
		for (int i = 0; i < path.size(); i++) {
			Node node = (Node)path.get(i);
			pathStr = pathStr.append(node.getInstanceName());
			pathStr = pathStr.append(PATH_ELEM_SEPARATOR);
		}
		return pathStr.toString();		
	}
	
    public QName getPathMemberName(INode node) {
    	return node.getMemberName();
    }
	
    public long getPathMemberId(INode node) {
    	return node.getIdentifier();
    }
	
    public QName getPathInstanceName(INode node) {
    	return node.getInstanceName();
    }
    
    public StackTrace getPathStackTrace(INode node) {
    	return node.getInstanceStackTrace();
    }
    
    public boolean isTheRoot(INode node) {
    	Node myNode = (Node)node;
    	return myNode.isRoot(); 	
    }

    /**
     * Lookup is by node identifier, so a different Node object for the same id counts as present.
     */
    private boolean mapHas(HashMap<Long, Node> map, Node node) {
        if (map.get(node.getIdentifier()) == null)
            return false;
        else
            return true;
    }
    
	/**
	 * Breadth-first search from the current object backwards along back references. Each node's
	 * weight is its hop count, and parents record the nodes one hop nearer the start. Paths are
	 * then built from the reached roots, or from "Function" instances if no root was reached.
	 */
	public HashSet<List <INode>> getShortestPaths(int num, boolean toFindAllPaths2GC) {
	    if (toFindAllPaths2GC)
	        num = Integer.MAX_VALUE;
	    LinkedHashSet<List <INode>> shortestPaths = new LinkedHashSet<List <INode>>();
	    LinkedList<INode> closedList = new LinkedList<INode>();
	    LinkedList<INode> openList = new LinkedList<INode>();
        HashMap<Long, Node> openHash = new HashMap<Long, Node>();
        HashMap<Long, Node> closedHash = new HashMap<Long, Node>();
        
		Long identifierKey = new Long(currentObject.identifier);
		ArrayList<IBackReference> backReferences = (ArrayList<IBackReference>)cachedBackReferences.get(identifierKey);
		Node startNode = new Node(backReferences, this.getProperties(), null, identifierKey, null, 
		        currentObject.className, getAllocationTrace(), currentObject.size);
		
		startNode.retainedSize = calculateRetainedSize(startNode);
		openList.add(startNode);
		openHash.put(identifierKey, startNode);
        // The null parent marks the start object; addToShortestPaths ends a path when it reaches
        // it.
        startNode.addToParentsSet(null);
		startNode.setWeight(0);
		int shortestPath2GCLen = Integer.MAX_VALUE;
	    List<Node> rootNodesList = new ArrayList<Node>();
	    List<Node> alternateRootNodesList = new ArrayList<Node>();
	    
		while (!openList.isEmpty()) {
		    // FIFO removal keeps the weights in nondecreasing order, so the first root found has
		    // the shortest distance.
		    Node node = (Node)openList.removeFirst();	
		    openHash.remove(node.getIdentifier());
		    int currentNodeWt = node.getWeight();		    
		    // Once the shortest root distance is known, longer nodes cannot give shortest paths,
		    // so the search stops.
		    if ((!toFindAllPaths2GC) && (currentNodeWt > shortestPath2GCLen))
		        break;
		    // "Function" instances are kept as fallback roots
		    if (isAlternateRootNode(node)) {
	            alternateRootNodesList.add(node);
		    }		    
		    if (!isRoot(node)) {
			    // A node already closed is expanded again but not re-added to the closed list.
			    if (!mapHas(closedHash, node)) {
			    	closedList.add(node);
			    	closedHash.put(node.getIdentifier(), node);
			    	
			    }
			    for(Iterator<IBackReference> i = node.backReferences.iterator(); i.hasNext();) {
					IBackReference adjBackRef = i.next();
					Long backRefId = new Long(adjBackRef.getIdentifier());
				    ArrayList<IBackReference> neighborBackRefs = (ArrayList<IBackReference>)cachedBackReferences.get(backRefId);
				    QName instanceName = (QName)idToQNameMap.get(backRefId);
				    
				    StackTrace insStackTrace = getStackTraceForId(backRefId);
			        
					int size = 0;
				    // Uses the cached or freshly read record for the referrer; an unreadable
				    // record leaves size 0.
				    MemoryObject backRefObject = readObjectFromId(backRefId.longValue());
				    if (backRefObject != null)
						size = backRefObject.size;

				    Node neighborNode = new Node(neighborBackRefs, this.getProperties(backRefId.longValue()), null, 
				            backRefId, adjBackRef.getMemberName(), instanceName, insStackTrace, size);
				    
					neighborNode.retainedSize = calculateRetainedSize(neighborNode);
				    boolean inOpenHash = mapHas(openHash, neighborNode);
				    // Reuses the node already waiting in the open list so its weight and parents
				    // are updated in place. In all-paths mode a root keeps its fresh node, so each
				    // route into it gets a separate node.
				    if (inOpenHash &&
				        (!toFindAllPaths2GC || !neighborNode.isRoot()))
				        neighborNode = openHash.get(backRefId);
				    int neighbourNodeWeight = currentNodeWt + 1;
				    // In all-paths mode every route into a root is queued, bypassing the weight
				    // check.
				    if (toFindAllPaths2GC && neighborNode.isRoot()) {
				        neighborNode.addToParentsSet(node);
                        openList.add(neighborNode);
                        openHash.put(neighborNode.getIdentifier(), neighborNode);
                        continue;
				    }
                    // A shorter route replaces the node's parents, while an equal one adds a
                    // parent so equal-length paths are all kept; for example, two weight-1
                    // referrers both reaching X give X two parents at weight 2.
                    if (!mapHas(closedHash, neighborNode) && 
                        neighbourNodeWeight <= neighborNode.getWeight()) {
                        if (inOpenHash && 
                            neighbourNodeWeight < neighborNode.getWeight())
                            neighborNode.removeAllParents();
                        neighborNode.setWeight(neighbourNodeWeight);
                        neighborNode.addToParentsSet(node);
                        if (!openHash.containsKey(neighborNode.getIdentifier()))
                        {
                            openList.add(neighborNode);
                            openHash.put(neighborNode.getIdentifier(), neighborNode);
                        }
                    }
				}
		    } else {		    
                // Records the distance of the nearest root seen so far for the cut-off test above.
                if(shortestPath2GCLen >  currentNodeWt)
                    shortestPath2GCLen = currentNodeWt;
		    	if(!toFindAllPaths2GC && shortestPaths.size() >= num)
			    	break;
		    	else
		    		rootNodesList.add(node);
		    }
		}
                // Without real roots, fall back to the alternate roots
                if (!rootNodesList.isEmpty()) {
                    // Alternate roots are used only when no node without back references was
                    // reached.
                    constructAndAddPaths(shortestPaths, rootNodesList, num);
                }
                else {
                    constructAndAddPaths(shortestPaths, alternateRootNodesList, num);
                }
		constructAndAddPaths(shortestPaths, rootNodesList, num);
		return shortestPaths;
	}

    /**
     * Matches on the string form of the instance name; the result is used only as a fallback root.
     */
    private boolean isAlternateRootNode(Node node) {
        if (node.getInstanceName().toString().equals("Function")) {
            return true;
        }
        return false;
    }

    /**
     * Caches each record read in the session's memory object map, shared across lookups. It
     * returns null when there is no session or no record, and such misses are not cached.
     */
    public MemoryObject readObjectFromId(long id) {
        MemoryObject backRefObject;
        if (playerSession == null) {
            return null;
        }
        LongMap idToMemoryObject = playerSession.getMemoryObjectMap();
        backRefObject = (MemoryObject) idToMemoryObject.get(id);
        if (backRefObject == null) {
            backRefObject = new MemoryObject();
            if (readObjectFromId(id, backRefObject))
                idToMemoryObject.put(id, backRefObject);
            else
                backRefObject = null;
        }
        return backRefObject;
    }

    /**
     * Reads the allocation trace at the record index loaded by getBackReferences. It returns null
     * if those indexes are not loaded or the id has none.
     */
    public StackTrace getStackTraceForId(long longValue) {
        StackTrace stackTrace = null;
        if (idToIndexesMap == null)
            return null;
        if (sessionFile == null) {
            throw new RuntimeException("MemoryData closed");
        }
        if (idToIndexesMap.containsKey(longValue))
        {
            long position = idToIndexesMap.get(longValue).longValue();
            try {
                synchronized (sessionFile)
                {
                    sessionFile.seek(position);
                    sessionFile.readLong(); // skip creation time
                    stackTrace = readStackTrace();
                }
            }
            catch (IOException ioException) {
                GlobalLog.log(ioException.getLocalizedMessage(), ioException);
            }
        }
        return stackTrace;
    }    
	/**
	 * Starts an empty path at each root node and lets addToShortestPaths walk back through its
	 * parents.
	 */
	private void constructAndAddPaths(LinkedHashSet<List <INode>> shortestPaths, List<Node> rootNodesList, int maxValue) {
		for (Node n : rootNodesList) {
			LinkedList<INode> path = new LinkedList<INode>();
			n.setIsRoot(true);
			addToShortestPaths(shortestPaths, path, n, maxValue);
		}
	}
	
    /**
     * Recursive backtracking from a root toward the start. Each step prepends the node, so root R
     * reached from start S through X yields [S, X, R]. Recursion stops once maxSPLen paths are
     * collected.
     */
    private void addToShortestPaths(LinkedHashSet<List <INode>> shortestPaths, 
            LinkedList<INode> path, Node node, int maxSPLen) {
        if (shortestPaths.size() >= maxSPLen)
            return;
        if (node == null && !shortestPaths.containsAll(path)){
            // The clone is needed because path keeps changing as the recursion backtracks.
            shortestPaths.add((List<INode>) path.clone());
            return;
        } 
        Node myNode = node;
        Iterator<Node> iter = myNode.getParentsSet().iterator();
        while(iter.hasNext()) {
            path.addFirst(myNode);
            addToShortestPaths(shortestPaths, path, iter.next(), maxSPLen);
            path.removeFirst();
        }
    }
	/**
	 * Shallow size plus the sizes of property-reachable objects with a single referrer. The node's
	 * own id is pre-marked as visited, so cycles back to it are not counted.
	 */
	public int calculateRetainedSize(Node node) {
		int retainedSize = node.getShallowSize();
		Map<String,IValue> nodeProperties = node.getProperties();
		Set<Long> iValuesMap = new HashSet<Long>();
		iValuesMap.add(node.getIdentifier());
		if (nodeProperties != null)
			retainedSize += getRetainedSize(nodeProperties.values(), iValuesMap);
		return retainedSize;
	}
	
	/**
	 * Loads back references first; if none exist at all, it returns 0 instead of a size.
	 */
	public int getRetainedSize() {
		getBackReferences();
		if ((cachedBackReferences == null) || (cachedBackReferences.isEmpty()))
			return 0;
		int retainedSize = getSize();
		Map<String, IValue> properties = getProperties();
		
		Set<Long> iValuesMap = new HashSet<Long>();
		iValuesMap.add(getIdentifier());
		if (properties != null) {
			retainedSize += getRetainedSize(properties.values(), iValuesMap);
		}
		
		return retainedSize;
	}
	
	/**
	 * Adds the size of each non-primitive, nonzero, unvisited referenced object that has exactly
	 * one back reference, then recurses into its properties. For example, if A→B (1 referrer, 20
	 * bytes) and B→C (2 referrers), B adds 20 and C adds nothing.
	 */
	private int getRetainedSize(Collection<IValue> values, Set<Long> iValuesMap) {
		int retainedSize = 0;
		for (IValue item : values) {
			
			if (item.getType() == IValue.TYPE_NONPRIMITIVE && item.getId() != 0L && !iValuesMap.contains(item.getId())) {
				// Marked visited before any check, so an object is considered at most once per
				// calculation even if it is skipped.
				iValuesMap.add(item.getId());
				
				MemoryObject object = readObjectFromId(item.getId());
				
				if (object == null || !cachedBackReferences.containsKey(object.identifier) 
						|| cachedBackReferences.get(object.identifier).size() != 1 )
					continue;

				retainedSize += object.size;
				
				Map<String,IValue> properties = getProperties(object.identifier);
				
				if (properties != null)
					retainedSize += getRetainedSize(properties.values(), iValuesMap);
				
			}
		}
		return retainedSize;
	}

}
