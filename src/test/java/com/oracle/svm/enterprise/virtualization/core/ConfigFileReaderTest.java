/*
 * Writes JSON configuration files into a temporary folder and feeds them to ConfigFileReader: open
 * reads the target name, and applyTo then moves the image format and the included files onto a
 * VirtualizationTarget. Each bad file must end in a UserException, thrown by open or by applyTo.
 */
package com.oracle.svm.enterprise.virtualization.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.svm.core.util.UserError;

class ConfigFileReaderTest {
    @TempDir
    Path dir;

    private String config(String json) throws IOException {
        // Files.writeString returns the path it wrote, so the helper hands back the path of
        // vm.json as the string that open takes.
        return Files.writeString(dir.resolve("vm.json"), json).toString();
    }

    @Test
    void appliesIncludesAndTargetOptions() throws IOException {
        // The include names this file by a relative src, and the check below expects it resolved
        // against the config file's folder into an absolute path.
        Files.writeString(dir.resolve("data.txt"), "payload");
        ConfigFileReader reader = ConfigFileReader.open(config("""
                        {"target": "qemu", "image-format": "raw", "image": "disk.img",
                         "include": [{"src": "data.txt", "dest": "/srv/data.txt"}]}"""));
        // targetName can be read right after open, before any target is given.
        assertEquals("qemu", reader.targetName);

        VirtualizationTarget target = new VirtualizationTarget() {
            @Override
            public String getConfigName() {
                return "qemu";
            }
        };
        reader.applyTo(target);
        assertEquals("raw", target.getImageFormat());
        assertEquals(dir.resolve("data.txt").toAbsolutePath(), target.getFilesForTransfer().get(0).getLeft());
        // The dest is kept exactly as written in the include.
        assertEquals(Path.of("/srv/data.txt"), target.getFilesForTransfer().get(0).getRight());
    }

    @Test
    void rejectsBadConfigurations() throws IOException {
        String noTarget = config("{\"image\": \"disk.img\"}");
        UserError.UserException e = assertThrows(UserError.UserException.class, () -> ConfigFileReader.open(noTarget));
        // The message has to name the missing target field.
        assertTrue(e.getMessage().contains("target"));
        String noDest = config("{\"target\": \"qemu\", \"include\": [{\"src\": \"a\"}]}");
        // Both calls sit inside the lambda, so the failure for the missing dest may come from
        // either open or applyTo.
        assertThrows(UserError.UserException.class, () -> ConfigFileReader.open(noDest).applyTo(null));
        // A file that does not exist also ends in a UserException, not an IOException.
        assertThrows(UserError.UserException.class, () -> ConfigFileReader.open(dir.resolve("missing.json").toString()));
    }
}
