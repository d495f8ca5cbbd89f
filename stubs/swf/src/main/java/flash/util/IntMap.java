/*
 * Stand-in for the SWF library's int-keyed map: int to Object, as the project calls it.
 */
package flash.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IntMap {
    private final Map<Integer, Object> map = new HashMap<Integer, Object>();

    public Object put(int key, Object value) {
        return map.put(key, value);
    }

    public Object get(int key) {
        return map.get(key);
    }

    public int size() {
        return map.size();
    }

    /** Iterates the entries, as Map.Entry with Integer keys. */
    public Iterator<Map.Entry<Integer, Object>> iterator() {
        return map.entrySet().iterator();
    }
}
