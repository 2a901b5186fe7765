/*
 * Runs app startup Initializer classes once each and caches what they create. A single instance,
 * built lazily under a shared lock, reads the meta-data of the InitializationProvider component,
 * keeps the keys whose value matches the androidx_startup string and whose class implements
 * Initializer, then initializes each one. Initialization is depth-first: every dependency an
 * Initializer lists is created before its own create call, and results are stored in initialized
 * so later requests reuse them.
 */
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

public final class AppInitializer {
    private static final Object lock = new Object();
    /**
     * Volatile so the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile AppInitializer instance;
    final Context context;
    final Set discovered;
    /**
     * Maps each class to what its create returned; an entry, even one holding null, means that
     * class is done.
     */
    final Map initialized;

    AppInitializer(Context context) {
        this.context = context.getApplicationContext();
        this.discovered = new HashSet();
        this.initialized = new HashMap();
    }

    public static AppInitializer getInstance(Context context) {
        if (instance == null) {
            // The same lock also guards doInitialize(Class), so lazy creation there cannot run
            // alongside first-time construction.
            synchronized (lock) {
                // Checked again under the lock, since another thread may have created the instance
                // after the first check.
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }

    void discoverAndInitialize() {
        try {
            Trace.beginSection("Startup");
            ComponentName componentName = new ComponentName(this.context.getPackageName(), InitializationProvider.class.getName());
            // GET_META_DATA asks for the provider's meta-data; without it metaData is null and
            // discoverAndInitialize(Bundle) does nothing.
            ProviderInfo providerInfo = this.context.getPackageManager().getProviderInfo(componentName, PackageManager.GET_META_DATA);
            discoverAndInitialize(providerInfo.metaData);
        } catch (PackageManager.NameNotFoundException e) {
            throw new StartupException(e);
        } finally {
            Trace.endSection();
        }
    }

    // Initializes every Initializer class listed in the provider metadata.
    void discoverAndInitialize(Bundle bundle) {
        String string = this.context.getString(R.string.androidx_startup);
        if (bundle != null) {
            try {
                // One in-progress set serves every root below; each successful create removes its
                // class, so the set is empty again before the next root.
                Set hashSet = new HashSet();
                for (String str : bundle.keySet()) {
                    // getString with a null default gives null for missing or non-string values,
                    // so such keys never match.
                    if (string.equals(bundle.getString(str, null))) {
                        Class cls = Class.forName(str);
                        if (Initializer.class.isAssignableFrom(cls)) {
                            this.discovered.add(cls);
                        }
                    }
                }
                // Includes classes discovered by earlier calls; ones already in initialized are
                // returned from the cache, not created again.
                for (Class component : (Set<Class>) this.discovered) {
                    doInitialize(component, hashSet);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }

    public Object initializeComponent(Class cls) {
        return doInitialize(cls);
    }

    // Whether the class was listed in the provider metadata.
    public boolean isEagerlyInitialized(Class cls) {
        return this.discovered.contains(cls);
    }

    // Returns the cached instance, initializing it first if needed.
    Object doInitialize(Class cls) {
        Object obj;
        synchronized (lock) {
            obj = this.initialized.get(cls);
            if (obj == null) {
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
            if (set.contains(cls)) {
                throw new IllegalStateException(String.format("Cannot initialize %s. Cycle detected.", cls.getName()));
            }
            Object obj;
            // Uses containsKey rather than a null check, so a component whose create returned null
            // is not created again.
            if (this.initialized.containsKey(cls)) {
                obj = this.initialized.get(cls);
            } else {
                set.add(cls);
                try {
                    Initializer initializer = (Initializer) cls.getDeclaredConstructor().newInstance();
                    List dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        // Dependencies are created first, depth-first; e.g. if A lists B and B
                        // lists C, create runs for C, then B, then A.
                        for (Class cls2 : (List<Class>) dependencies) {
                            if (!this.initialized.containsKey(cls2)) {
                                doInitialize(cls2, set);
                            }
                        }
                    }
                    obj = initializer.create(this.context);
                    set.remove(cls);
                    this.initialized.put(cls, obj);
                } catch (Throwable th) {
                    // Every failure is wrapped here, including reflection errors and a cycle found
                    // deeper down; with A listing B and B listing A, the cycle error raised for A
                    // inside B is wrapped at B's level and again at A's.
                    throw new StartupException(th);
                }
            }
            return obj;
        } finally {
            Trace.endSection();
        }
    }
}
