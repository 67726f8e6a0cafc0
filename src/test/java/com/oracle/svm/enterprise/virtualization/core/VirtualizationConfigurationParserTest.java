/*
 * Runs the configuration parser in its two steps on files in a temporary folder. preParse reads
 * the file and its target name, and finishParsing, given a QEMUTarget, fills in the image path and
 * the files to transfer. The failing cases check that a missing file, a missing target and an
 * include without dest each end in a UserException.
 */
package com.oracle.svm.enterprise.virtualization.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.virtualization.vmm.qemu.QEMUTarget;

class VirtualizationConfigurationParserTest {
    @Test
    void readsTheTargetThenItsIncludesAndOptions(@TempDir Path dir) throws Exception {
        // app.conf must exist next to vm.json, because the include below names it by a relative
        // path.
        Files.writeString(dir.resolve("app.conf"), "x");
        Path config = Files.writeString(dir.resolve("vm.json"), """
                        {"target": "qemu", "image": "disk.img", "image-format": "raw",
                         "include": [{"src": "app.conf", "dest": "/etc/app.conf"}]}""");
        VirtualizationConfigurationParser parser = VirtualizationConfigurationParser.preParse(config.toString());
        // The target name is known after preParse alone, before any target object exists.
        assertEquals("qemu", parser.targetName);
        QEMUTarget target = new QEMUTarget();
        parser.finishParsing(target);
        // The image path keeps the relative string from the file unchanged.
        assertEquals("disk.img", target.getImagePath());
        // The include's src comes back as an absolute path, resolved against the folder that holds
        // vm.json.
        assertEquals(dir.resolve("app.conf").toAbsolutePath(), target.getFilesForTransfer().getFirst().getLeft());
    }

    @Test
    void rejectsAMissingFileTargetOrIncludeField(@TempDir Path dir) throws Exception {
        assertThrows(UserError.UserException.class, () -> VirtualizationConfigurationParser.preParse(dir.resolve("absent.json").toString()));
        Path noTarget = Files.writeString(dir.resolve("a.json"), "{\"image\": \"disk.img\"}");
        assertThrows(UserError.UserException.class, () -> VirtualizationConfigurationParser.preParse(noTarget.toString()));
        Path noDest = Files.writeString(dir.resolve("b.json"), "{\"target\": \"qemu\", \"include\": [{\"src\": \"a\"}]}");
        // The missing dest may be caught in either step, since both run inside the lambda.
        assertThrows(UserError.UserException.class, () -> VirtualizationConfigurationParser.preParse(noDest.toString()).finishParsing(new QEMUTarget()));
    }
}
