/*
 * Provides two byte-copy foreign call stubs, a disjoint one and a conjoint one, each killing any
 * location, and picks between them in its method a. The static block resolves both descriptors
 * from the stub method names. CopyStubFeature registers those descriptors and the image singleton,
 * which the array copy plugins pass into their nodes. Each stub delegates to e.copyRawMemory with
 * kind Byte and a flag that is true only for the disjoint stub.
 */
package com.oracle.svm.enterprise.stubs;

import com.oracle.graal.enterprise.c.e;
import com.oracle.graal.enterprise.c.n;
import com.oracle.svm.core.Uninterruptible;
import com.oracle.svm.core.snippets.SnippetRuntime;
import com.oracle.svm.core.snippets.SnippetRuntime.SubstrateForeignCallDescriptor;
import com.oracle.svm.core.snippets.SubstrateForeignCallTarget;

import jdk.vm.ci.meta.JavaKind;

import jdk.graal.compiler.core.common.spi.ForeignCallDescriptor;
import jdk.graal.compiler.word.Word;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.LocationIdentity;

/**
 * Stubs for copying data between arrays, memory or other objects.
 */
@Platforms(Platform.AMD64.class)
public class ByteCopyStubs implements n {

    private static final SubstrateForeignCallDescriptor copyDisjointDescriptor;
    private static final SubstrateForeignCallDescriptor copyConjointDescriptor;
    static final SubstrateForeignCallDescriptor[] copyDescriptors;

    static {
        copyDisjointDescriptor = findCopyDescriptor("copyDisjoint");
        copyConjointDescriptor = findCopyDescriptor("copyConjoint");
        // Built after both fields are assigned; moving this line above them would leave null
        // entries in the array that CopyStubFeature registers.
        copyDescriptors = new SubstrateForeignCallDescriptor[]{copyDisjointDescriptor, copyConjointDescriptor};
    }

    private static SubstrateForeignCallDescriptor findCopyDescriptor(String methodName) {
        LocationIdentity any = LocationIdentity.any();
        // The stub is found by method name, so these strings must keep matching copyDisjoint and
        // copyConjoint.
        return SnippetRuntime.findForeignCall(ByteCopyStubs.class, methodName, false, any);
    }

    public ForeignCallDescriptor a(boolean disjointBytes, LocationIdentity killedLocations) {
        // Only the any location is accepted, matching the killed location both descriptors were
        // created with; true selects the disjoint stub and false the conjoint one.
        assert killedLocations != null && killedLocations.isAny();
        return (disjointBytes) ? copyDisjointDescriptor : copyConjointDescriptor;
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void copyDisjoint(Word src, Word dst, Word size) {
        e.copyRawMemory(JavaKind.Byte, true, src, dst, size);
    }

    @SubstrateForeignCallTarget(stubCallingConvention = false, fullyUninterruptible = true)
    @Uninterruptible(reason = "Raw memory reads and writes.")
    private static void copyConjoint(Word src, Word dst, Word size) {
        e.copyRawMemory(JavaKind.Byte, false, src, dst, size);
    }
}
