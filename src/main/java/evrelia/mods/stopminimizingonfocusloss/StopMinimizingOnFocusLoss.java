/*
 * Removes the LWJGL package prefix from the launch class loader's exclusion set when the mod is
 * constructed, so that loader can transform LWJGL classes. The steps are an OS check, then
 * reflection on the launch class and its loader. Any reflective failure is logged and otherwise
 * ignored.
 */
package evrelia.mods.stopminimizingonfocusloss;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Set;

import net.minecraftforge.fml.common.Mod;

@Mod(modid = StopMinimizingOnFocusLoss.MOD_ID, name = StopMinimizingOnFocusLoss.MOD_NAME, version = StopMinimizingOnFocusLoss.VERSION, acceptedMinecraftVersions = "[1.8.9]", acceptableRemoteVersions = "*", clientSideOnly = true)
public final class StopMinimizingOnFocusLoss {
    public static final String MOD_ID = "stop_minimizing_on_focus_loss";
    public static final String MOD_NAME = "Stop Minimizing on Focus Loss";
    public static final String VERSION = "0.1.0+1.8.9-forge";

    /**
     * Resolved by name at runtime, so a missing launch class raises ClassNotFoundException, which
     * is caught below.
     */
    private static final String LAUNCH_CLASS = "net.minecraft.launchwrapper.Launch";
    private static final String LAUNCH_CLASS_LOADER_FIELD = "classLoader";
    private static final String CLASS_LOADER_EXCEPTIONS_FIELD = "classLoaderExceptions";
    /**
     * Must equal the stored exclusion entry exactly, trailing dot included, because Set.remove
     * compares with equals.
     */
    private static final String LWJGL_PACKAGE = "org.lwjgl.";

    public StopMinimizingOnFocusLoss() {
        prepareLwjgl2FullscreenPatch();
    }

    public static void prepareLwjgl2FullscreenPatch() {
        if (!usesTransformableLwjgl2DisplayBackend()) {
            return;
        }

        // Drop the LWJGL package from the launch class loader's exclusions so its classes can be transformed.
        try {
            Class<?> launchClass = Class.forName(LAUNCH_CLASS);
            // The field is static, hence the null receiver; getField finds public fields only.
            Object classLoader = launchClass.getField(LAUNCH_CLASS_LOADER_FIELD).get(null);
            if (classLoader == null) {
                return;
            }

            // getDeclaredField searches only the loader's own runtime class, so a field declared
            // in a superclass throws NoSuchFieldException, which is caught below.
            Field exceptionsField = classLoader.getClass().getDeclaredField(CLASS_LOADER_EXCEPTIONS_FIELD);
            exceptionsField.setAccessible(true);

            Object exceptions = exceptionsField.get(classLoader);
            if (!(exceptions instanceof Set)) {
                return;
            }

            Set<?> exceptionPrefixes = (Set<?>) exceptions;
            // remove returns false when the prefix is already gone, so a repeated call prints
            // nothing.
            if (exceptionPrefixes.remove(LWJGL_PACKAGE)) {
                System.out.println("[" + MOD_NAME + "] Enabled LWJGL2 display transformation.");
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            System.out.println("[" + MOD_NAME + "] Could not prepare LWJGL2 display transformation: " + exception);
        }
    }

    private static boolean usesTransformableLwjgl2DisplayBackend() {
        // The empty default makes a missing property return false; "Windows 10" becomes "windows
        // 10" and matches, while "Mac OS X" matches no prefix.
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return osName.startsWith("windows")
                || osName.startsWith("linux")
                || osName.startsWith("freebsd")
                || osName.startsWith("openbsd")
                || osName.startsWith("sunos")
                || osName.startsWith("unix");
    }
}
