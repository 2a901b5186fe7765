package collections;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import tuples.ValuePair;

public final class MapUtils {

    private MapUtils() {
    }

    public static Map emptyMap() {
        return Collections.emptyMap();
    }

    /**
     * A hash map capacity that holds expectedSize entries without rehashing at the default load
     * factor of 0.75.
     */
    public static int mapCapacity(int expectedSize) {
        return expectedSize < 3 ? expectedSize + 1 : (int) (expectedSize / 0.75f + 1.0f);
    }

    /**
     * Keeps the pairs' order; a later pair with the same first value replaces the earlier one.
     */
    public static Map toMap(Iterable pairs) {
        Map map = new LinkedHashMap();
        for (Object item : pairs) {
            ValuePair pair = (ValuePair) item;
            map.put(pair.getFirst(), pair.getSecond());
        }
        return map;
    }
}
