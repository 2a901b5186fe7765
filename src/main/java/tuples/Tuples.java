package tuples;

public final class Tuples {

    private Tuples() {
    }

    public static ValuePair pairOf(Object first, Object second) {
        return new ValuePair(first, second);
    }
}
