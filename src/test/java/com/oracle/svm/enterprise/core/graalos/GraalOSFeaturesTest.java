/*
 * Registers hosted option values that hold only the GraalOS flag, then calls afterRegistration on
 * c and on f. It then checks which JDK library folder and which thread CPU time support are
 * present as singletons for each flag value.
 */
package com.oracle.svm.enterprise.core.graalos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.file.Path;

import org.graalvm.collections.EconomicMap;
import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.core.posix.linux.LinuxThreadCpuTimeSupport;
import com.oracle.svm.core.thread.ThreadCpuTimeSupport;
import com.oracle.svm.enterprise.core.SubstrateEnterpriseOptions;
import com.oracle.svm.hosted.jdk.JDKLibDirectoryProvider;

import jdk.graal.compiler.options.OptionKey;

/** 016's features pick the libraries and CPU time support of the image by the GraalOS option. */
class GraalOSFeaturesTest {

    private static void register(boolean graalOS) {
        // Clears all singletons first, so a second call within the same test starts from nothing
        // rather than keeping entries from the first.
        ImageSingletons.clear();
        EconomicMap<OptionKey<?>, Object> values = EconomicMap.create();
        values.put(SubstrateEnterpriseOptions.GraalOS, graalOS);
        ImageSingletons.add(HostedOptionValues.class, new HostedOptionValues(values));
        // afterRegistration receives null as its argument.
        new c().afterRegistration(null);
        new f().afterRegistration(null);
    }

    @AfterEach
    void clear() {
        // Leaves no singletons behind for the next test.
        ImageSingletons.clear();
    }

    @Test
    void graalOSLinksWithMuslAndTheHostOtherwise() {
        register(true);
        // With the flag on, the library folder is lib/musl under java.home and the CPU time
        // support is the GraalOS class.
        assertEquals(Path.of(System.getProperty("java.home"), "lib", "musl"), ImageSingletons.lookup(JDKLibDirectoryProvider.class).getJDKLibDirectory());
        assertInstanceOf(GraalOSThreadCpuTimeSupport.class, ImageSingletons.lookup(ThreadCpuTimeSupport.class));

        // The same steps with the flag off give lib directly under java.home and exactly the Linux
        // class, not a subclass.
        register(false);
        assertEquals(Path.of(System.getProperty("java.home"), "lib"), ImageSingletons.lookup(JDKLibDirectoryProvider.class).getJDKLibDirectory());
        assertEquals(LinuxThreadCpuTimeSupport.class, ImageSingletons.lookup(ThreadCpuTimeSupport.class).getClass());
    }
}
