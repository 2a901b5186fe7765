package runtime;

/**
 * Marks a constructor overload that only forwards to a private one. Never created; callers pass
 * null.
 */
public final class ConstructorMarker {

    private ConstructorMarker() {
    }
}
