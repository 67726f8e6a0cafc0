package com.oracle.svm.enterprise.gc.g1.hosted;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.oracle.svm.core.heap.Heap;
import com.oracle.svm.enterprise.gc.g1.GcRuntime;
import com.oracle.svm.enterprise.gc.g1.ImageHeapInfo;
import com.oracle.svm.enterprise.gc.g1.RegionType;
import com.oracle.svm.hosted.ImageBuilderStart;

class G1GcFeatureTest {

    @AfterEach
    void hostPlatform() {
        // Clearing the platform property keeps the platform forced on one build from carrying into
        // later tests.
        System.clearProperty(Platform.PLATFORM_PROPERTY_NAME);
    }

    /** The G1 build runs every hook with the native library's constants and lays the image heap out in G1 regions. */
    @Test
    void theG1BuildLaysOutTheImageHeapInRegionsFromTheOffsetOfTheG1Heap(@TempDir Path dir) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The build targets LINUX_AMD64 whatever the host is.
        int status = ImageBuilderStart.run(new String[]{"-D" + Platform.PLATFORM_PROPERTY_NAME + "=" + Platform.LINUX_AMD64.class.getName(), "-H:+UseG1GC", "-H:Path=" + dir},
                        new PrintStream(out, true));
        // The build's output is the failure message, so a failing build shows its log.
        assertEquals(0, status, out.toString());
        // The offset reported by the build must be the one the registered Heap gives for the image
        // heap in the address space.
        assertTrue(out.toString().contains(" bytes from offset " + ImageSingletons.lookup(Heap.class).getImageHeapOffsetInAddressSpace() + ","), out.toString());
        // The closed partitions share the first region; the open partition begins a region of its own.
        ImageHeapInfo info = GcRuntime.getImageHeapInfo();
        assertEquals(RegionType.ClosedImageHeap.getTag(), info.getRegionTypes()[0]);
        assertEquals(RegionType.OpenImageHeap.getTag(), info.getRegionTypes()[info.getRegionCount() - 1]);
    }
}
