/*
 * Registers the enterprise Truffle feature on an emptied singleton registry. It then checks what a
 * new SubstrateTruffleRuntime gets from the installed support when no compiler isolates are set:
 * the compiler and the background compile queue.
 */
package com.oracle.svm.enterprise.truffle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.oracle.svm.truffle.TruffleSupport;
import com.oracle.svm.truffle.api.SubstrateTruffleCompiler;
import com.oracle.svm.truffle.api.SubstrateTruffleCompilerImpl;
import com.oracle.svm.truffle.api.SubstrateTruffleRuntime;
import org.graalvm.nativeimage.ImageSingletons;
import org.junit.jupiter.api.Test;

/** The enterprise Truffle feature installs the support that the image's Truffle runtime uses. */
class EnterpriseTruffleFeatureTest {

    @Test
    void installsEnterpriseSupport() {
        // Clearing first leaves only what afterRegistration adds for the lookup below to find.
        ImageSingletons.clear();
        new EnterpriseTruffleFeature().afterRegistration(null);
        TruffleSupport support = ImageSingletons.lookup(TruffleSupport.class);
        assertInstanceOf(EnterpriseSupport.class, support);

        // Without compiler isolates the runtime gets the plain compiler and the plain queue.
        SubstrateTruffleRuntime runtime = new SubstrateTruffleRuntime();
        SubstrateTruffleCompiler compiler = runtime.getTruffleCompiler(null);
        assertInstanceOf(SubstrateTruffleCompilerImpl.class, compiler);
        // The second call must return the same instance, so the runtime keeps one compiler rather
        // than making a new one for each call.
        assertSame(compiler, runtime.getTruffleCompiler(null));
        assertFalse(support.createBackgroundCompileQueue(runtime) instanceof EnterpriseIsolateAwareBackgroundCompileQueue);
        // Cleared again so the registered support does not reach other tests that run in the same
        // JVM.
        ImageSingletons.clear();
    }
}
