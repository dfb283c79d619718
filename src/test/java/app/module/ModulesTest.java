/*
 * Checks the module classes' MARKER bindings, and that module constructors store exactly the
 * objects they receive, read back by reflection. Settings, Loader and Store are filled with empty
 * anonymous instances because only identity is checked.
 */
package app.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import data.Settings;
import data.Store;
import inject.Binding;
import inject.Loader;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import sync.Lock;

public class ModulesTest {

    /**
     * Reads a private field declared directly on owner's class. Inherited fields are not found.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void eachMarkerEqualsOnlyItself() {
        List<Binding> markers = Arrays.asList(BaseModule.MARKER, ClientModule.MARKER,
                FallbackModule.MARKER, ServerModule.MARKER, ServiceModule.MARKER);
        // Compares all 25 ordered pairs of the five markers. Each marker must equal itself and
        // differ from the other four.
        for (Binding a : markers) {
            for (Binding b : markers) {
                if (a == b) assertEquals(a, b); else assertNotEquals(a, b);
            }
        }
    }

    @Test
    public void bindingsHoldWhatTheyWereGiven() throws Exception {
        Settings settings = new Settings() {};
        Loader loader = new Loader() {};
        Store store = new Store() {};
        ConfigHolder holder = new ConfigHolder(settings);
        ModuleLoader moduleLoader = new ModuleLoader(settings, loader, store, holder);
        // A null config is accepted and stored as null.
        EnabledModule enabled = new EnabledModule(null, true);

        assertSame(settings, field(holder, "config"));
        assertSame(settings, field(new ConfigModule(settings), "config"));
        assertNull(field(enabled, "config"));
        assertTrue(enabled.enabled);
        assertSame(settings, field(moduleLoader, "config"));
        assertSame(loader, field(moduleLoader, "loader"));
        assertSame(store, field(moduleLoader, "store"));
        assertSame(holder, field(moduleLoader, "holder"));
        // ModuleLoader takes no lock argument, yet its lock field holds the instance from
        // Lock.getInstance().
        assertSame(Lock.getInstance(), field(moduleLoader, "lock"));
    }
}
