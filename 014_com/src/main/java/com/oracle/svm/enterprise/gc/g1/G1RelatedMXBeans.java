package com.oracle.svm.enterprise.gc.g1;

import com.oracle.svm.core.GCRelatedMXBeans;
import com.oracle.svm.shared.singletons.traits.BuiltinTraits;
import com.oracle.svm.shared.singletons.traits.SingletonLayeredInstallationKind;
import com.oracle.svm.shared.singletons.traits.SingletonTraits;
import com.sun.management.GarbageCollectorMXBean;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.util.Collections;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;

/**
 * Provides the GC related {@link java.lang.management.ManagementFactory} beans that are GC
 * dependent. Beans that are not supported with G1 are registered as empty lists.
 */
@SingletonTraits(access = BuiltinTraits.AllAccess.class, layeredCallbacks = BuiltinTraits.NoLayeredCallbacks.class, layeredInstallationKind = SingletonLayeredInstallationKind.Duplicable.class, other = BuiltinTraits.Disallowed.class)
public final class G1RelatedMXBeans extends GCRelatedMXBeans {

    /**
     * Built only while the image is being generated. The bean registrations become part of the
     * image rather than being computed at run time.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public G1RelatedMXBeans() {

        /*
         * Supported beans
         */
        beans.addSingleton(MemoryMXBean.class, new G1MemoryMXBean());

        /*
         * Unsupported beans based on G1 incompatibilities.
         */
        beans.addList(MemoryPoolMXBean.class, Collections.emptyList());
        // Registering empty lists, rather than nothing, means queries for these bean kinds return
        // no beans instead of failing to find a registration.
        beans.addList(BufferPoolMXBean.class, Collections.emptyList());
        // Garbage collector beans are reported as absent under G1, so management clients see zero
        // collectors.
        beans.addList(GarbageCollectorMXBean.class, Collections.emptyList());
    }
}
