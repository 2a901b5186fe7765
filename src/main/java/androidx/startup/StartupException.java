package androidx.startup;

/**
 * Thrown when an Initializer cannot be found, created or ordered.
 */
public final class StartupException extends RuntimeException {

    public StartupException(Throwable cause) {
        super(cause);
    }
}
