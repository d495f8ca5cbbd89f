package com.adobe.flash.profiler.internal;

import com.adobe.flash.profiler.ProgressMeter;
import com.adobe.flash.profiler.QName;
import com.adobe.flash.profiler.QNamePool;
import com.adobe.flash.profiler.SessionInfo;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Information about the profiled session. This includes the application
 * profiled, the highlighted views, profiling results, and visibility of certain
 * proposals.
 */
public class Info implements SessionInfo {

	/**
	 * File name where this session information is stored.
	 */
	private static final String INFO = "flex-profiler-info"; //$NON-NLS-1$

	/**
	 * Unique identifier of the profiled session.
	 */
	private int id;
	
	/**
	 * Name of the host on which the application was run.
	 */
	private String hostName;
	
	/**
	 * Name of the SWF that was profiled.
	 */
	private String application;

	/**
	 * Collection of memory snapshots. Keys are the snapshot firendly name, and values the
	 * timestamp when the snapshot was taken.
	 */
	private Map<String, Long> snapshots;
	
	/**
	 * Object allocation profile indexed by its friendly name. This map contains a short array
	 * with two items: "from" timestamp fro the profile, and "to" timestamp.
	 */
	private Map<String, long[]> profiles;
	
	/**
	 * Each entry is a two-element array {primaryID, secondaryID}. Entries are saved and restored
	 * in insertion order, and duplicates are kept.
	 */
	private List<String[]> views;

	/**
	 * Known definitions that may appear in the profile. Stored for easier proposal listing.
	 */
	private SortedSet<String> proposals;

	/**
	 * Known locations for the definitions. The mapping is from QName
	 * (classname) to the location (filename) of the source.
	 */
	private Map<QName,String> locations;
	
	/**
	 * These flags are false on a new Info. They are set through the setters or by load, and they
	 * are written by save.
	 */
	private boolean memoryProfilingEnabled;
	private boolean performanceProfilingEnabled;
	private boolean stackTracesEnabled;

	/**
	 * The last project which launched using this info.
	 */
	private IActionScriptProject project;
	
	Info(int id, String hostName) {
		this();
		this.id = id;
		this.hostName = hostName;
	}
	
	/**
	 * load uses this constructor before filling fields from the file. The LinkedHashMaps keep
	 * snapshots and profiles in recording order across save and load. The TreeSet keeps proposals
	 * sorted and without duplicates.
	 */
	Info() {
		snapshots = new LinkedHashMap<String, Long>();
		profiles = new LinkedHashMap<String, long[]>();
		views = new ArrayList<String[]>();
		proposals = new TreeSet<String>();
		locations = new HashMap<QName,String>();
	}
	
	/* (non-Javadoc)
	 * @see com.adobe.flash.profiler.SessionInfo#getApplication()
	 */
	public String getApplication() {
		
		// The stored name is URL-decoded with the platform file.encoding, so '+' becomes a space.
		// A null name is returned as null, and an unsupported encoding returns the raw stored
		// string.
		if(application != null) {
			try {
				return URLDecoder.decode(application, System.getProperty("file.encoding")); //$NON-NLS-1$
			} catch (UnsupportedEncodingException e) {
				// Encoding not supported; fall back to the raw name.
			}
		}
		
		return application;
	}
	
	/* (non-Javadoc)
	 * @see com.adobe.flash.profiler.SessionInfo#getHostName()
	 */
	public String getHostName() {
		return hostName;
	}
	
	/* (non-Javadoc)
	 * @see com.adobe.flash.profiler.SessionInfo#getIdentifier()
	 */
	public int getIdentifier() {
		return id;
	}
	
	public void setApplication(String application) {
		this.application = application;
	}

	/**
	 * Record a memory snapshot specified by its friendly name and its
	 * timestamp.
	 */
	public void setMemorySnapshot(String key, long ts) {
		snapshots.put(key, new Long(ts));
	}

	/**
	 * Retrieve names of all memory snapshots.
	 */
	public Iterator<String> getMemorySnapshots() {
		return snapshots.keySet().iterator();
	}

	/**
	 * Retrieve timestamp of the specified snapshot.
	 */
	public long getMemorySnapshot(String key) {
		Long ts = snapshots.get(key);
		// -1 means no snapshot has that name, so a snapshot stored with timestamp -1 cannot be
		// told apart from a missing one.
		return ts != null ? ts.longValue() : -1;
	}
	
	/**
	 * Remove specified snapshot.
	 * @return the timestamp that was assigned to the snapshot or -1 if
	 * 			specified snapshot did not exist
	 */
	public long removeMemorySnapshot(String key) {
		Long ts = snapshots.remove(key);
		return ts != null ? ts.longValue() : -1;
	}

	/**
	 * Re-using an existing key replaces its timestamps but keeps the profile's original position
	 * in iteration order.
	 */
	public void setPerformanceProfile(String key, long ts1, long ts2) {
		profiles.put(key, new long[] { ts1, ts2 });
	}
	
	public Iterator<String> getPerformanceProfiles() {
		return profiles.keySet().iterator();
	}
	
	/**
	 * Returns the stored array itself, so changing it changes the profile that save writes.
	 * Returns null when the key is unknown.
	 */
	public long[] getPerformanceProfile(String key) {
		return profiles.get(key);
	}
	
	/**
	 * Remove specified performance profile.
	 * @return specified profile or null if it did not exist
	 */
	public long[] removePerformanceProfile(String key) {
		return profiles.remove(key);
	}

	/**
	 * The id is already a unique number, so it serves as the hash code.
	 */
	public int hashCode() {
		return id;
	}

	public void addView(String primaryID, String secondaryID) {
		views.add(new String[] { primaryID, secondaryID });
	}
	
	public Iterator<String[]> getViews() {
		return views.iterator();
	}
	
	/**
	 * Each class or function with a non-empty namespace adds a "namespace.*" proposal, and the set
	 * drops repeats. Top-level definitions add nothing.
	 */
	void processDefinitions(MovieMetaData movieData) {
		Iterator<QName> classIterator = movieData.getClassNames().iterator();
		while(classIterator.hasNext()) {
			QName def = classIterator.next();
			String packageName = def.getNamespaceURI();
			if(packageName != null && packageName.length() > 0) {
				proposals.add(packageName + ".*"); //$NON-NLS-1$
			}
		}
		Iterator<MovieMetaData.Function> functionIterator = movieData.getFunctionNames().iterator();
		while(functionIterator.hasNext()) {
			MovieMetaData.Function def = functionIterator.next();
			
			String packageName = def.name.getNamespaceURI();
			if(packageName != null && packageName.length() > 0) {
				proposals.add(packageName + ".*"); //$NON-NLS-1$
			}
		}
		Iterator<QName> locationIterator = movieData.getLocations().keySet().iterator();
		while(locationIterator.hasNext()) {
			QName def = locationIterator.next();
			// The first location recorded for a QName is kept, and later movies never overwrite
			// it.
			if(!locations.containsKey(def)) {
				locations.put(def, movieData.getLocations().get(def));
			}
		}
	}

	/**
	 * Proposals come back in sorted order.
	 */
	public String[] getDefinitionProposals() {
		String[] result = new String[proposals.size()];
		return proposals.toArray(result);
	}
	
	public String getDefinitionLocation(QName definition) {
		return locations.get(definition);
	}
	
	/**
	 * Get flag indicating whether memory profiling was enabled for this session.
	 * @return true if memory profiling was enabled for this session; false otherwise
	 */
	public boolean isMemoryProfilingEnabled() {
		return memoryProfilingEnabled;
	}
	
	/**
	 * Get flag indicating whether performance profiling was enabled for this session.
	 * @return true if performance profiling was enabled for this session; false otherwise
	 */
	public boolean isPerformanceProfilingEnabled() {
		return performanceProfilingEnabled;
	}
	
	/**
	 * Get flag indicating whether object allocation traces were enabled for this session.
	 * @return true if object allocation traces were enabled for this session; false otherwise
	 */
	public boolean isObjectAllocationTraceEnabled() {
		return stackTracesEnabled;
	}
	
	/**
	 * Load from the indicated directory.
	 */
	void load(File directory, ProgressMeter progressMeter)
		throws IOException
	{
		// This is checked only when assertions are enabled.
		assert directory.exists() && directory.isDirectory();
		DataInputStream dataInputStream = null;
		try {
			File file = new File(directory, INFO);
			// The explicit check makes a missing file fail with its absolute path in the message.
			if(!file.exists()) {
				throw new FileNotFoundException(file.getAbsolutePath());
			}
			dataInputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			// The stream has no field tags, so these reads must match the write order in save
			// exactly.
			id = dataInputStream.readInt();
			hostName = dataInputStream.readUTF();
			application = dataInputStream.readUTF();
			memoryProfilingEnabled = dataInputStream.readBoolean();
			performanceProfilingEnabled = dataInputStream.readBoolean();
			stackTracesEnabled = dataInputStream.readBoolean();
			readSnapshots(dataInputStream);
			readProfiles(dataInputStream);
			readViews(dataInputStream);
			readProposals(dataInputStream);
			// load adds to the existing collections instead of clearing them, so loading into a
			// populated Info merges the two.
			readLocations(dataInputStream);
		} finally {
			 if(dataInputStream != null) {
				 try { dataInputStream.close(); }
				 catch(IOException e) { /* Ignore. */ }
			 }
		}
	}
	
	/**
	 * Read map between class name and its source such as file name.
	 */
	private void readLocations(DataInputStream dataInputStream) throws IOException {
		int size = dataInputStream.readInt();
		for(int i = 0; i < size; i++) {
			// Java evaluates arguments left to right, so the namespace is read before the local
			// part, matching writeLocations.
			QName def = QNamePool.getQName(dataInputStream.readUTF(), dataInputStream.readUTF());
			locations.put(def, dataInputStream.readUTF());
		}
	}

	/**
	 * Read from the data stream for each stored profile: profile name and timestamps.
	 */
	private void readProfiles(DataInputStream dataInputStream)
		throws IOException
	{
		int size = dataInputStream.readInt();
		for(int i = 0; i < size; i++) {
			String key = dataInputStream.readUTF();
			long[] timestamps = new long[2];
			timestamps[0] = dataInputStream.readLong();
			timestamps[1] = dataInputStream.readLong();
			profiles.put(key, timestamps);
		}
	}

	/**
	 * Read from the data stream all definition names which are known and may be proposed to the user
	 * whenever definition filtering is available.
	 */
	private void readProposals(DataInputStream dataInputStream) throws IOException {
		int size = dataInputStream.readInt();
		for(int i = 0; i < size; i++) {
			proposals.add(dataInputStream.readUTF());
		}
	}

	/**
	 * Read from the data stream for each stored memory snapshot: snapshot name and timestamp.
	 */
	private void readSnapshots(DataInputStream dataInputStream)
		throws IOException
	{
		int size = dataInputStream.readInt();
		for(int i = 0; i < size; i++) {
			snapshots.put(dataInputStream.readUTF(), new Long(dataInputStream.readLong()));
		}
	}

	private void readViews(DataInputStream dataInputStream)
		throws IOException
	{
		int size = dataInputStream.readInt();
		for(int i = 0; i < size; i++) {
			// The reads run left to right: primary ID first, then secondary ID.
			views.add(new String[] { dataInputStream.readUTF(), dataInputStream.readUTF() });
		}
	}

	/**
	 * Save information.
	 */
	void save(File directory, ProgressMeter progressMeter)
		throws IOException
	{
		assert directory.exists() && directory.isDirectory();
		DataOutputStream dataOutputStream = null;
		try {
			File file = new File(directory, INFO);
			// An existing file is truncated and fully rewritten.
			dataOutputStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			dataOutputStream.writeInt(id);
			// hostName and application must be non-null here, because writeUTF rejects null. Each
			// string is also limited to 65535 encoded bytes.
			dataOutputStream.writeUTF(hostName);
			dataOutputStream.writeUTF(application);
			dataOutputStream.writeBoolean(memoryProfilingEnabled);
			dataOutputStream.writeBoolean(performanceProfilingEnabled);
			dataOutputStream.writeBoolean(stackTracesEnabled);
			writeSnapshots(dataOutputStream);
			writeProfiles(dataOutputStream);
			writeViews(dataOutputStream);
			writeProposals(dataOutputStream);
			writeLocations(dataOutputStream);
		} finally {
			 // Closing flushes whatever is still buffered.
			 if(dataOutputStream != null) {
				 try { dataOutputStream.close(); }
				 catch(IOException e) { /* Ignore. */ }
			 }
		}
	}
	
	public void setMemoryProfilingEnabled(boolean memoryProfilingEnabled) {
		this.memoryProfilingEnabled = memoryProfilingEnabled;
	}
	
	public void setPerformanceProfilingEnabled(boolean performanceProfilingEnabled) {
		this.performanceProfilingEnabled = performanceProfilingEnabled;
	}
	
	public void setObjectAllocationTraceEnabled(boolean stackTracesEnabled) {
		this.stackTracesEnabled = stackTracesEnabled;
	}
	
	/**
	 * Write map between class name and its source such as file name.
	 */
	private void writeLocations(DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.writeInt(locations.size());
		Iterator<Map.Entry<QName, String>> iterator = locations.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<QName, String> entry = iterator.next();
			QName def = entry.getKey();
			// The namespace is written before the local part, which is the order readLocations
			// expects.
			dataOutputStream.writeUTF(def.getNamespaceURI());
			dataOutputStream.writeUTF(def.getLocalPart());
			dataOutputStream.writeUTF(entry.getValue());
		}
	}

	/**
	 * Write all performance profile names and timestamps.
	 */
	private void writeProfiles(DataOutputStream dataOutputStream)
		throws IOException
	{
		dataOutputStream.writeInt(profiles.size());
		Iterator<Map.Entry<String, long[]>> iterator = profiles.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, long[]> entry = iterator.next();
			dataOutputStream.writeUTF(entry.getKey());
			long[] timestamps = entry.getValue();
			// The "from" timestamp is written first, then the "to" timestamp.
			dataOutputStream.writeLong(timestamps[0]);
			dataOutputStream.writeLong(timestamps[1]);
		}
	}

	/**
	 * Write all definition names which are known and may be proposed to the user whenever definition
	 * filtering is available.
	 */
	private void writeProposals(DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.writeInt(proposals.size());
		Iterator<String> iterator = proposals.iterator();
		while(iterator.hasNext()) {
			dataOutputStream.writeUTF(iterator.next());
		}
	}

	/**
	 * Write all snapshot names and timestamps.
	 */
	private void writeSnapshots(DataOutputStream dataOutputStream)
		throws IOException
	{
		dataOutputStream.writeInt(snapshots.size());
		Iterator<Map.Entry<String, Long>> iterator = snapshots.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, Long>entry = iterator.next();
			dataOutputStream.writeUTF(entry.getKey());
			dataOutputStream.writeLong(entry.getValue().longValue());
		}
	}
	
	private void writeViews(DataOutputStream dataOutputStream)
		throws IOException
	{
		dataOutputStream.writeInt(views.size());
		Iterator<String[]> iterator = views.iterator();
		while(iterator.hasNext()) {
			String[] ids = iterator.next();
			dataOutputStream.writeUTF(ids[0]);
			dataOutputStream.writeUTF(ids[1]);
		}
	}

	/**
	 * The project is kept only in memory; save does not write it.
	 */
	public void setProject(IActionScriptProject lastProject) {
		this.project = lastProject;
	}

	public IActionScriptProject getProject() {
		return project;
	}
}
