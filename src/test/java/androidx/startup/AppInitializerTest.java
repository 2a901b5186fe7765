/*
 * Tests AppInitializer through the real InitializationProvider under Robolectric. Each test first
 * resets the singleton by reflection; startProvider then rewrites the provider's manifest
 * meta-data to list initializer class names and starts the provider as the system would. The
 * nested Initializers record their simple class names in one shared static list, so tests can
 * check which were created, in what order and how often. The tests cover dependency order,
 * one-time creation, skipping of entries without the marker value, and StartupException for an
 * unknown class, a cycle and a throwing create.
 */
package androidx.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {

    /**
     * Static, so every Initializer instance writes to it; newProcess clears it before each test.
     */
    static final List<String> created = new ArrayList<>();

    public static class Base implements Initializer<Object> {
        public Object create(Context context) {
            // getClass gives the runtime subclass, so an inherited create still records
            // "Dependent" or "CycleA".
            created.add(getClass().getSimpleName());
            return new Object();
        }

        public List<Class<? extends Initializer<?>>> dependencies() {
            return List.of();
        }
    }

    public static class Dependent extends Base {
        public List<Class<? extends Initializer<?>>> dependencies() {
            return List.of(Base.class);
        }
    }

    public static class CycleA extends Base {
        public List<Class<? extends Initializer<?>>> dependencies() {
            return List.of(CycleB.class);
        }
    }

    public static class CycleB extends Base {
        public List<Class<? extends Initializer<?>>> dependencies() {
            return List.of(CycleA.class);
        }
    }

    /**
     * startProvider always lists this class, but with a value other than the marker, so eager
     * start skips it and only the explicit initializeComponent call reaches this create.
     */
    public static class Failing extends Base {
        public Object create(Context context) {
            throw new IllegalStateException("no");
        }
    }

    /** A new process: no AppInitializer yet, nothing created. */
    @Before
    public void newProcess() throws Exception {
        // Clears the static singleton so getInstance builds a fresh AppInitializer with no memory
        // of earlier tests; the field name must match AppInitializer's.
        Field instance = AppInitializer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        created.clear();
    }

    /** Starts the manifest's InitializationProvider with the given meta-data, as at app start. */
    private static void startProvider(String... names) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // 128 is PackageManager.GET_META_DATA, so the returned info carries a meta-data bundle to
        // replace.
        ProviderInfo info = pm.getProviderInfo(new ComponentName(app, InitializationProvider.class), 128);
        info.metaData = new Bundle();
        for (String name : names)
            info.metaData.putString(name, "androidx.startup");
        info.metaData.putString(Failing.class.getName(), "not the marker");
        // Registers the edited ProviderInfo, so discovery reads this meta-data from the package
        // manager.
        shadowOf(pm).addOrUpdateProvider(info);
        // Creating the provider runs onCreate and so discovery at once; any StartupException
        // reaches the caller.
        Robolectric.setupContentProvider(InitializationProvider.class);
    }

    @Test
    public void providerCreatesListedInitializersOnceDependenciesFirst() throws Exception {
        // String is listed with the marker but is no Initializer; the test expects it to be
        // skipped rather than to fail the start.
        startProvider(Dependent.class.getName(), String.class.getName());

        // Base is created first because Dependent depends on it, and only once.
        assertEquals(List.of("Base", "Dependent"), created);
        AppInitializer initializer = AppInitializer.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(initializer.isEagerlyInitialized(Dependent.class));
        assertFalse(initializer.isEagerlyInitialized(String.class));
        // A second request returns the cached instance; the size check confirms create ran no
        // third time.
        assertSame(initializer.initializeComponent(Base.class), initializer.initializeComponent(Base.class));
        assertEquals(2, created.size());
    }

    @Test
    public void unknownClassCycleOrFailingCreateEndsInStartupException() throws Exception {
        assertThrows(StartupException.class, () -> startProvider("com.obtaren.connect.NoSuchInitializer"));
        AppInitializer initializer = AppInitializer.getInstance(RuntimeEnvironment.getApplication());
        // CycleA and CycleB depend on each other, so no order can be found and neither is created.
        assertThrows(StartupException.class, () -> initializer.initializeComponent(CycleA.class));
        assertThrows(StartupException.class, () -> initializer.initializeComponent(Failing.class));
        // Empty because the failed discovery, the cycle and the throwing create record nothing.
        assertEquals(List.of(), created);
    }
}
