/*
 * Unlike launchwrapper's Launch, whose main parses launch arguments and runs tweakers before
 * starting the game, this main takes mod jar paths and does the coremod and @Mod loading itself.
 * It then ends after loading three classes: Minecraft with its initialisers, the two LWJGL display
 * classes without.
 */
package net.minecraft.launchwrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.relauncher.IFMLLoadingPlugin;

/**
 * Stand-in for launchwrapper's entry point with Forge Mod Loader's part in it: loads each mod
 * jar's coremod and registers its transformers, constructs its {@code @Mod} classes, then loads
 * the game's class and LWJGL 2's display classes through the launch class loader.
 */
public class Launch {
    public static LaunchClassLoader classLoader;

    public static void main(String... modJars) throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(Paths.get(entry).toUri().toURL());
        }
        for (String modJar : modJars) {
            urls.add(Paths.get(modJar).toUri().toURL());
        }
        classLoader = new LaunchClassLoader(urls.toArray(new URL[0]));

        for (String modJar : modJars) {
            Manifest manifest = readManifest(Paths.get(modJar));
            String corePlugin = manifest.getMainAttributes().getValue("FMLCorePlugin");
            if (corePlugin != null) {
                IFMLLoadingPlugin plugin = (IFMLLoadingPlugin) Class.forName(corePlugin, true, classLoader).newInstance();
                plugin.injectData(new HashMap<>());
                for (String transformer : plugin.getASMTransformerClass()) {
                    classLoader.registerTransformer(transformer);
                }
            }
            if (Boolean.parseBoolean(manifest.getMainAttributes().getValue("FMLCorePluginContainsFMLMod"))) {
                for (String className : classNames(Paths.get(modJar))) {
                    Class<?> modClass = Class.forName(className, false, classLoader);
                    if (modClass.isAnnotationPresent(Mod.class)) {
                        modClass.newInstance();
                    }
                }
            }
        }

        Class.forName("net.minecraft.client.Minecraft", true, classLoader);
        Class.forName("org.lwjgl.opengl.LinuxDisplay", false, classLoader);
        Class.forName("org.lwjgl.opengl.WindowsDisplay", false, classLoader);
    }

    private static Manifest readManifest(Path modJar) throws IOException {
        try (URLClassLoader jar = new URLClassLoader(new URL[]{modJar.toUri().toURL()}, null);
             InputStream in = jar.getResourceAsStream(JarFile.MANIFEST_NAME)) {
            return in == null ? new Manifest() : new Manifest(in);
        }
    }

    private static List<String> classNames(Path modJar) throws IOException {
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(modJar)) {
            try (Stream<Path> files = Files.walk(modJar)) {
                files.map(file -> modJar.relativize(file).toString().replace(File.separatorChar, '/')).forEach(names::add);
            }
        } else {
            try (JarFile jar = new JarFile(modJar.toFile())) {
                jar.stream().forEach(entry -> names.add(entry.getName()));
            }
        }
        List<String> classNames = new ArrayList<>();
        for (String name : names) {
            if (name.endsWith(".class")) {
                classNames.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
            }
        }
        return classNames;
    }
}
