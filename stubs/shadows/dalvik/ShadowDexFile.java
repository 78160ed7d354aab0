/*
 * Lists zip .class entries rather than dex contents, unlike Android's DexFile, so an APK holding
 * only classes.dex yields no class names.
 */
package shadows.dalvik;

import dalvik.system.DexFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for Android's dex reading, which Robolectric lacks: a Robolectric shadow of DexFile
 * that lists the classes of an APK from its .class entries.
 */
@Implements(value = DexFile.class, isInAndroidSdk = false)
public class ShadowDexFile {
    private final List<String> classNames = new ArrayList<>();

    @Implementation
    protected void __constructor__(String fileName) throws IOException {
        try (ZipFile apk = new ZipFile(fileName)) {
            for (ZipEntry entry : Collections.list(apk.entries())) {
                String name = entry.getName();
                if (name.endsWith(".class")) {
                    classNames.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
                }
            }
        }
    }

    @Implementation
    protected Enumeration<String> entries() {
        return Collections.enumeration(classNames);
    }
}
