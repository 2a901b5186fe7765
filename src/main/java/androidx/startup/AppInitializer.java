package androidx.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.tracing.Trace;

/**
 * Finds Initializer classes listed in the InitializationProvider metadata and creates each class
 * at most once, caching the result per class.
 */
public final class AppInitializer {
    private static final Object e = new Object();
    /**
     * Volatile so the unlocked null check in getInstance sees a fully constructed instance.
     */
    private static volatile AppInitializer d;
    final Context c;
    final Set b;
    final Map a;

    AppInitializer(Context context) {
        // Keeps the application context, so a short-lived context passed to getInstance is not
        // held on to.
        this.c = context.getApplicationContext();
        this.b = new HashSet();
        this.a = new HashMap();
    }

    public static AppInitializer getInstance(Context context) {
        if (d == null) {
            // The same lock e also guards c(), so lazy creation there cannot run alongside
            // first-time construction.
            synchronized (e) {
                if (d == null) {
                    d = new AppInitializer(context);
                }
            }
        }
        return d;
    }

    void discoverAndInitialize() {
        try {
            Trace.beginSection("Startup");
            ComponentName componentName = new ComponentName(this.c.getPackageName(), InitializationProvider.class.getName());
            // Flag 128 asks for the provider's meta-data; without it metaData is null and b() does
            // nothing.
            ProviderInfo providerInfo = this.c.getPackageManager().getProviderInfo(componentName, 128);
            b(providerInfo.metaData);
        } catch (PackageManager.NameNotFoundException e) {
            throw new StartupException(e);
        } finally {
            Trace.endSection();
        }
    }

    // Initializes every Initializer class listed in the provider metadata.
    void b(Bundle bundle) {
        String string = this.c.getString(R.string.androidx_startup);
        if (bundle != null) {
            try {
                Set hashSet = new HashSet();
                for (String str : bundle.keySet()) {
                    // Only keys whose value equals the startup marker string count. Each key must
                    // be a fully qualified class name, or the ClassNotFoundException becomes a
                    // StartupException. Classes not implementing Initializer are skipped silently.
                    if (string.equals(bundle.getString(str, null))) {
                        Class cls = Class.forName(str);
                        if (Initializer.class.isAssignableFrom(cls)) {
                            this.b.add(cls);
                        }
                    }
                }
                // One path set is shared by the whole loop. Each successful doInitialize removes
                // its own entry, so the set is empty again before the next class.
                for (Class component : (Set<Class>) this.b) {
                    doInitialize(component, hashSet);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }

    public Object initializeComponent(Class cls) {
        return c(cls);
    }

    // Whether the class was listed in the provider metadata.
    public boolean g(Class cls) {
        return this.b.contains(cls);
    }

    // Returns the cached instance, initializing it first if needed.
    Object c(Class cls) {
        Object obj;
        synchronized (e) {
            obj = this.a.get(cls);
            if (obj == null) {
                // A fresh path set is used here, since no dependency chain is in progress.
                obj = doInitialize(cls, new HashSet());
            }
        }
        return obj;
    }

    private Object doInitialize(Class cls, Set set) {
        boolean isEnabled = Trace.isEnabled();
        try {
            if (isEnabled) {
                Trace.beginSection(cls.getSimpleName());
            }
            // The set holds the classes being created along the current chain. Meeting one again
            // means it depends on itself, directly or indirectly.
            if (set.contains(cls)) {
                throw new IllegalStateException(String.format("Cannot initialize %s. Cycle detected.", new Object[]{cls.getName()}));
            }
            Object obj;
            if (this.a.containsKey(cls)) {
                obj = this.a.get(cls);
            } else {
                set.add(cls);
                try {
                    // Needs a no-argument constructor. Any failure here, in dependencies() or in
                    // create(), is rethrown wrapped, even an inner StartupException.
                    Initializer initializer = (Initializer) cls.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
                    List dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (Class cls2 : (List<Class>) dependencies) {
                            if (!this.a.containsKey(cls2)) {
                                doInitialize(cls2, set);
                            }
                        }
                    }
                    // All dependencies are created and cached before create() runs, so create()
                    // can look them up.
                    obj = initializer.create(this.c);
                    set.remove(cls);
                    this.a.put(cls, obj);
                } catch (Throwable th) {
                    throw new StartupException(th);
                }
            }
            return obj;
        } finally {
            Trace.endSection();
        }
    }
}
