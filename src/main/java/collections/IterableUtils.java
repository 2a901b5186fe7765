package collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tuples.Tuples;

public final class IterableUtils {

    private IterableUtils() {
    }

    /**
     * Pairs elements by position; the result is as long as the shorter input.
     */
    public static List zip(Iterable first, Iterable second) {
        List pairs = new ArrayList();
        Iterator a = first.iterator();
        Iterator b = second.iterator();
        while (a.hasNext() && b.hasNext()) {
            pairs.add(Tuples.pairOf(a.next(), b.next()));
        }
        return pairs;
    }
}
