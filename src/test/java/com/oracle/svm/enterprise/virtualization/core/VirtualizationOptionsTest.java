/*
 * For both the qemu and the firecracker target, writes a minimal configuration, passes its path
 * through the update of the Virtualize option, and checks that consumeTarget returns an instance
 * of the matching target class.
 */
package com.oracle.svm.enterprise.virtualization.core;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.file.Files;
import java.nio.file.Path;

import org.graalvm.collections.EconomicMap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.svm.enterprise.virtualization.vmm.firecracker.FirecrackerTarget;
import com.oracle.svm.enterprise.virtualization.vmm.qemu.QEMUTarget;

class VirtualizationOptionsTest {
    @Test
    void virtualizeFindsTheConfiguredTargetAmongTheServices(@TempDir Path dir) throws Exception {
        for (Class<?> expected : new Class<?>[]{QEMUTarget.class, FirecrackerTarget.class}) {
            String name = expected == QEMUTarget.class ? "qemu" : "firecracker";
            Path config = Files.writeString(dir.resolve(name + ".json"), "{\"target\": \"" + name + "\", \"image\": \"disk.img\", \"image-format\": \"raw\"}");
            // The option's update with the config path is the step that makes a target available
            // to consumeTarget. The map of option values passed in is empty.
            VirtualizationOptions.Virtualize.update(EconomicMap.create(), config.toString());
            // The target is consumed inside the loop, so qemu's target is taken before
            // firecracker's update runs.
            assertInstanceOf(expected, VirtualizationOptions.consumeTarget());
        }
    }
}
