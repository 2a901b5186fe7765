package androidx.startup;

import android.content.Context;

import java.util.List;

/**
 * A component that AppInitializer creates once at app start, after the Initializers it depends on.
 * Implementations need a no-argument constructor.
 */
public interface Initializer<T> {

    T create(Context context);

    List<Class<? extends Initializer<?>>> dependencies();
}
