/*
 * Unlike launchwrapper's loader, which hands transformers an untransformed and a transformed name,
 * this stub passes the same name twice; excluded prefixes go to the parent untransformed.
 */
package net.minecraft.launchwrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for launchwrapper's class loader: classes under a prefix in classLoaderExceptions come
 * from the parent; every other class is defined here, after its bytes pass each transformer.
 */
public class LaunchClassLoader extends URLClassLoader {
    private final Set<String> classLoaderExceptions = new HashSet<>(Arrays.asList(
        "java.", "org.lwjgl.", "net.minecraft.launchwrapper.", "net.minecraftforge."));
    private final List<IClassTransformer> transformers = new ArrayList<>();

    public LaunchClassLoader(URL[] urls) {
        super(urls, LaunchClassLoader.class.getClassLoader());
    }

    public void registerTransformer(String transformerClassName) throws ReflectiveOperationException {
        transformers.add((IClassTransformer) loadClass(transformerClassName).newInstance());
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : classLoaderExceptions) {
            if (name.startsWith(prefix)) {
                return super.loadClass(name, resolve);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = readClass(name);
                for (IClassTransformer transformer : transformers) {
                    bytes = transformer.transform(name, name, bytes);
                }
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    private byte[] readClass(String name) throws ClassNotFoundException {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new ClassNotFoundException(name, exception);
        }
    }
}
