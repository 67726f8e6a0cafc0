package com.oracle.svm.enterprise.virtualization.qemu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.graalvm.collections.EconomicMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.svm.core.util.UserError;

class QemuTargetTest {
    private static QemuTarget target(String format, String... sizeOption) {
        EconomicMap<String, Object> options = EconomicMap.create();
        options.put("image-format", format);
        options.put("image", "bzImage");
        if (sizeOption.length > 0) {
            options.put("max-file-system-size", sizeOption[0]);
        }
        QemuTarget target = new QemuTarget();
        target.registerTargetSpecificOptions(options);
        return target;
    }

    @Test
    void validatesTheQemuSettingsAndResolvesIncludesAgainstTheConfigFile(@TempDir Path dir) throws IOException {
        Files.writeString(dir.resolve("app.conf"), "x");
        String configPath = dir.resolve("vm.json").toString();
        QemuTarget target = target("qcow2", "2 m");
        target.registerIncludedFile(configPath, Paths.get("app.conf"), Paths.get("/etc/app.conf"));
        target.validateConfiguration(configPath);
        assertEquals("qemu", target.getConfigName());
        assertEquals("bzImage", target.getKernelPath());
        assertTrue(target.isMaxFileSystemSizeSet());
        assertEquals(2L * 1024 * 1024, target.getMaxFileSystemSize());
        assertEquals(dir.resolve("app.conf").toAbsolutePath(), target.getIncludedFiles().get(0).getLeft());
    }

    @Test
    void rejectsUnsupportedFormatsMissingFilesAndRelativeDestinations(@TempDir Path dir) throws IOException {
        String configPath = dir.resolve("vm.json").toString();
        UserError.UserException format = assertThrows(UserError.UserException.class, () -> target("QCOW2").validateConfiguration(configPath));
        assertTrue(format.getMessage().contains("\"raw\", \"qcow2\""), format.getMessage());

        QemuTarget missing = target("raw");
        missing.registerIncludedFile(configPath, dir.resolve("absent"), Paths.get("/absent"));
        assertThrows(UserError.UserException.class, () -> missing.validateConfiguration(configPath));

        Files.writeString(dir.resolve("data"), "x");
        QemuTarget relative = target("raw");
        relative.registerIncludedFile(configPath, dir.resolve("data"), Paths.get("opt/data"));
        UserError.UserException destination = assertThrows(UserError.UserException.class, () -> relative.validateConfiguration(configPath));
        assertTrue(destination.getMessage().contains("invalid destination"), destination.getMessage());
    }
}
