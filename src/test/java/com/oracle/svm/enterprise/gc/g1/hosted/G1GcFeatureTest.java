package com.oracle.svm.enterprise.gc.g1.hosted;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.oracle.svm.core.feature.InternalFeature;
import com.oracle.svm.core.heap.Heap;
import com.oracle.svm.enterprise.gc.g1.G1Constants;
import com.oracle.svm.enterprise.gc.g1.RegionType;
import com.oracle.svm.hosted.ImageBuilderStart;

class G1GcFeatureTest {

    /** Hands in the constants of the native G1 library, which a build reads from that library. */
    public static final class NativeG1Constants implements InternalFeature {
        @Override
        public void onRegistration(OnRegistrationAccess access) {
            ImageSingletons.add(G1Constants.class, new G1Constants(0, 0, 512, 9, 0, 0, 20, 0, 0, 0, 0, 0, 0));
        }
    }

    @AfterEach
    void hostPlatform() {
        System.clearProperty(Platform.PLATFORM_PROPERTY_NAME);
    }

    @Test
    void theImageHeapRegionsStartAtTheOffsetOfTheG1Heap() {
        ImageBuilderStart.run(new String[]{"-D" + Platform.PLATFORM_PROPERTY_NAME + "=" + Platform.LINUX_AMD64.class.getName(), "-H:+UseG1GC",
                        "--features=" + NativeG1Constants.class.getName(), "-H:Path=target"}, new PrintStream(OutputStream.nullOutputStream()));
        HeapRegionLayout layout = new HeapRegionLayout();
        layout.setRegionKind(RegionType.ClosedImageHeap);
        HeapRegionLayoutTest.Obj first = new HeapRegionLayoutTest.Obj(64);
        layout.addObject(first);
        assertEquals(ImageSingletons.lookup(Heap.class).getImageHeapOffsetInAddressSpace(), first.offset);
    }
}
