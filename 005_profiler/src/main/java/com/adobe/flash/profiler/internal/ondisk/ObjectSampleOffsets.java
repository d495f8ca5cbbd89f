/*
 * Stores an int offset per object id for each sample type, in arrays indexed by id that grow on
 * demand, and tracks the largest offset and timestamp ever stored. Ids never set, or past the
 * array end, read back as 0.
 */
package com.adobe.flash.profiler.internal.ondisk;

public class ObjectSampleOffsets {
    public enum SampleType {
        NewObject,
        DeleteObject
    }

	private int[][] objectOffsets = new int[SampleType.values().length][];
	
	private int highestCachedOffset;
	private long highestCachedTimestamp;

	public int getOffset(long id, SampleType sampleType) {
		int[] offsets = objectOffsets[sampleType.ordinal()];
		if (offsets == null) {
			return 0;
		}
		if (id >= offsets.length) {
			return 0;
		}
		return offsets[(int)id];
	}

	public void setOffset(long id, SampleType sampleType, int offset,
			long timestamp) {
		int sampleTypeIndex = sampleType.ordinal();
		if (objectOffsets[sampleTypeIndex] == null) {
			// First array holds max(id*2, 1024) slots: id 10 gives 1024, id 600 gives 1200.
			objectOffsets[sampleTypeIndex] = new int[
					(int) Math.max(id * 2, 1024)];
		} else if (objectOffsets[sampleTypeIndex].length <= id) {
			// Grows to twice the id, keeping old entries: length 1024 and id 1024 give 2048.
			int[] newOffsets = new int[(int) (id * 2)];
			System.arraycopy(objectOffsets[sampleTypeIndex], 0, newOffsets, 0,
					objectOffsets[sampleTypeIndex].length);
			objectOffsets[sampleTypeIndex] = newOffsets;
		}
		objectOffsets[sampleTypeIndex][(int) id] = offset;
		if (offset > highestCachedOffset) {
			highestCachedOffset = offset;
		}
		if (timestamp > highestCachedTimestamp) {
			highestCachedTimestamp = timestamp;
		}
	}
	
	public int getHighestCachedOffset() {
		return highestCachedOffset;
	}
	
	public long getHighestCachedTimestamp() {
		return highestCachedTimestamp;
	}

}
