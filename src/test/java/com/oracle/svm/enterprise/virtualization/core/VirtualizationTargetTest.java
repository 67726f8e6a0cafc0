/*
 * Gives an anonymous VirtualizationTarget option maps built from key-value pairs and checks what
 * registerTargetSpecificOptions and validateConfiguration accept. Registration fails on a missing
 * image or a fractional size. An image format of vmdk passes registration and is refused only by
 * validation.
 */
package com.oracle.svm.enterprise.virtualization.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.graalvm.collections.EconomicMap;
import org.junit.jupiter.api.Test;

import com.oracle.svm.core.util.UserError;

class VirtualizationTargetTest {
    private static VirtualizationTarget target() {
        return new VirtualizationTarget() {
            @Override
            public String getConfigName() {
                return "test";
            }
        };
    }

    private static EconomicMap<String, Object> options(String... keyValues) {
        EconomicMap<String, Object> map = EconomicMap.create();
        // The arguments alternate key and value, so they must come in pairs.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    void readsTargetSpecificOptions() {
        VirtualizationTarget target = target();
        // "120 m" is read as mebibytes, with a space and a lower-case unit allowed: 120 × 1024 ×
        // 1024 = 125829120 bytes.
        target.registerTargetSpecificOptions(options("image-format", "qcow2", "image", "disk.img", "max-file-system-size", "120 m"));
        target.validateConfiguration("vm.json");
        assertEquals("disk.img", target.getImagePath());
        assertEquals(120L * 1024 * 1024, target.getFileSystemSizeInBytes());
    }

    @Test
    void rejectsMissingOrInvalidValues() {
        // There is no image key, so registration itself fails.
        assertThrows(UserError.UserException.class, () -> target().registerTargetSpecificOptions(options("image-format", "raw")));
        // A fractional size such as 1.5G is refused at registration.
        assertThrows(UserError.UserException.class, () -> target().registerTargetSpecificOptions(options("image-format", "raw", "image", "a", "max-file-system-size", "1.5G")));
        VirtualizationTarget vmdk = target();
        vmdk.registerTargetSpecificOptions(options("image-format", "vmdk", "image", "a"));
        // vmdk is accepted when the options are registered and is refused only by
        // validateConfiguration, which is given the name of the config file.
        assertThrows(UserError.UserException.class, () -> vmdk.validateConfiguration("vm.json"));
    }
}
