/*
 * Checks that the manifest's label and description point at string resources and that each string
 * R names is declared in strings.xml.
 */
package io.github.torratia.homeindicator;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

public class ManifestTest {
    @Test
    public void manifestTakesItsIdentityFromTheStringsThatRNames() throws Exception {
        String manifest = Files.readString(Path.of("src/main/AndroidManifest.xml"));
        assertTrue(manifest.contains("android:label=\"@string/app_name\""));
        assertTrue(manifest.contains("android:description=\"@string/description\""));
        String strings = Files.readString(Path.of("src/main/res/values/strings.xml"));
        // Each public field of R.string must appear as a string entry; otherwise its name is the
        // failure message.
        for (Field field : R.string.class.getFields()) {
            String name = field.getName();
            assertTrue(name, strings.contains("<string name=\"" + name + "\">"));
        }
    }
}
