/*
 * Exercises the mod through the stub launcher and through prepareLwjgl2FullscreenPatch directly,
 * steering it with the os.name property and reading what it prints by swapping System.out. The
 * end-to-end run checks three things: that the org.lwjgl. prefix left the launch loader's
 * exclusions, that both LWJGL display classes are therefore defined and transformed by that
 * loader, and that the four messages appear in load order. Each test replaces the static
 * Launch.classLoader and does not put it back; only os.name and System.out are restored after each
 * test.
 */
package evrelia.mods.stopminimizingonfocusloss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Set;

import net.minecraft.launchwrapper.Launch;
import net.minecraft.launchwrapper.LaunchClassLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StopMinimizingOnFocusLossTest {
    private static final String ENABLED = "[Stop Minimizing on Focus Loss] Enabled LWJGL2 display transformation.";

    /**
     * Captured when JUnit creates the instance, which it does per test by default, so restore puts
     * back the values from before that test.
     */
    private final String osName = System.getProperty("os.name");
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @AfterEach
    void restore() {
        System.setProperty("os.name", osName);
        System.setOut(out);
    }

    @Test
    void startLoadsCoremodAndModAndPatchesGameAndLwjgl() throws Exception {
        System.setProperty("os.name", "Linux");
        System.setOut(new PrintStream(printed, true));

        // The build output directory serves as the mod jar, so its manifest must name the coremod
        // and flag the contained @Mod for anything to be patched.
        Launch.main("target/classes");

        assertFalse(exceptions(Launch.classLoader).contains("org.lwjgl."));
        assertSame(Launch.classLoader, Class.forName("org.lwjgl.opengl.LinuxDisplay", false, Launch.classLoader).getClassLoader());
        assertSame(Launch.classLoader, Class.forName("org.lwjgl.opengl.WindowsDisplay", false, Launch.classLoader).getClassLoader());
        String expected = ENABLED + "\n"
            + "[Stop Minimizing on Focus Loss] Patched Minecraft focus-loss fullscreen toggle for Forge 1.8.9.\n"
            + "[Stop Minimizing on Focus Loss] Patched LWJGL2 Unix/X11 NetWM focus-loss iconify.\n"
            + "[Stop Minimizing on Focus Loss] Patched LWJGL2 Windows fullscreen focus-loss minimize.\n";
        // Line endings are normalised so the expectation holds on Windows as well.
        assertEquals(expected, printed.toString().replace(System.lineSeparator(), "\n"));
    }

    @Test
    void lwjglExclusionIsRemovedOnceOnLinuxAndKeptOnMac() throws Exception {
        System.setOut(new PrintStream(printed, true));
        Launch.classLoader = new LaunchClassLoader(new URL[0]);

        System.setProperty("os.name", "Mac OS X");
        StopMinimizingOnFocusLoss.prepareLwjgl2FullscreenPatch();
        assertTrue(exceptions(Launch.classLoader).contains("org.lwjgl."));

        System.setProperty("os.name", "Linux");
        // The repeated Linux call must leave the set as it is and print nothing more, so the
        // output holds one enabled line.
        StopMinimizingOnFocusLoss.prepareLwjgl2FullscreenPatch();
        StopMinimizingOnFocusLoss.prepareLwjgl2FullscreenPatch();
        assertFalse(exceptions(Launch.classLoader).contains("org.lwjgl."));
        assertEquals(ENABLED + System.lineSeparator(), printed.toString());
    }

    @Test
    void failureToReachTheExclusionsIsLoggedAndSwallowed() {
        System.setProperty("os.name", "Windows 10");
        System.setOut(new PrintStream(printed, true));
        // getDeclaredField does not see the field through a subclass that does not redeclare it.
        Launch.classLoader = new LaunchClassLoader(new URL[0]) { };

        StopMinimizingOnFocusLoss.prepareLwjgl2FullscreenPatch();

        // The failure is only printed: had it escaped, the test would fail before this check.
        assertTrue(printed.toString().startsWith("[Stop Minimizing on Focus Loss] Could not prepare LWJGL2 display transformation: java.lang.NoSuchFieldException"));
    }

    @SuppressWarnings("unchecked")
    private static Set<String> exceptions(LaunchClassLoader classLoader) throws ReflectiveOperationException {
        Field field = LaunchClassLoader.class.getDeclaredField("classLoaderExceptions");
        field.setAccessible(true);
        return (Set<String>) field.get(classLoader);
    }
}
