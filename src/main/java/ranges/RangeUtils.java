package ranges;

public final class RangeUtils {

    private RangeUtils() {
    }

    public static int atLeast(int value, int minimum) {
        return Math.max(value, minimum);
    }
}
