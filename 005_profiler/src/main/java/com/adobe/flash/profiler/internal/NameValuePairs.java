package com.adobe.flash.profiler.internal;

/**
 * Holds a fixed number of entries as four parallel arrays that share an index, so each position
 * carries a name, id, type and value. The set overloads fill only some of these columns, and
 * columns left unset keep 0 or null.
 */
public class NameValuePairs {

	private String[] names;
    private long[] ids;
    private int[] types;
    private String[] values;
    
    public NameValuePairs(int size) {
   		names = new String[size];
   		ids = new long[size];
   		types = new int[size];
   		values = new String[size];
	}
    
    public long getId(int index) {
    	return ids[index];
    }
    
    public String getName(int index) {
    	return names[index];
    }

    public int getType(int index) {
    	return types[index];
    }
    
    public String getValue(int index) {
    	return values[index];
    }

    public void set(int index, String name) {
    	names[index] = name;
    }

    public void set(int index, String name, long id) {
    	names[index] = name;
    	ids[index] = id;
    }

    public void set(int index, String name, int type, long id, String value) {
    	names[index] = name;
    	types[index] = type;
    	ids[index] = id;
    	values[index] = value;
    }
    
    /**
     * Returns the capacity fixed at construction, not the number of positions that were set.
     */
    public int size() {
    	return names.length;
    }
	
}
