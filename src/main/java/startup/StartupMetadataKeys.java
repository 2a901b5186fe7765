package startup;

import com.obtaren.connect.R;

/**
 * The field is not final, so callers read it at run time instead of inlining it.
 */
public abstract class StartupMetadataKeys {
    public static int androidx_startup;

    static {
        // The string whose value marks a provider meta-data entry as an Initializer.
        androidx_startup = R.string.androidx_startup;
    }
}
