/*
 * Checks that the method slot order recorded by the registry matches the slot index each generated
 * proxy method uses. The registry is primed with the host JVMCI meta access and its method names
 * are read back. Then every substituted proxy method is checked to carry its own name's position
 * in that list.
 */
package com.oracle.svm.jnr.ffi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;

import java.util.List;

import org.graalvm.nativeimage.hosted.Feature;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

import com.oracle.svm.jnr.MetaAccessUtil;
import com.oracle.svm.jnr.proxy.ProxySubstitution;
import com.oracle.svm.jnr.proxy.ProxyType;

import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.runtime.JVMCI;

class FfiRegistryTest {
    interface Process {
        int getpid();
    }

    interface LibC extends Process {
        int abs(int value);

        long strlen(String text);
    }

    @Test
    void theLoaderSlotsAreTheSlotsTheProxyCallsThrough() throws ReflectiveOperationException {
        // The test runs on the host JVM, so the host backend's meta access stands in for what the
        // image builder would supply.
        MetaAccessProvider metaAccess = JVMCI.getRuntime().getHostJVMCIBackend().getMetaAccess();
        FfiRegistry registry = new FfiRegistry();
        registry.registerClass(LibC.class);
        // The static mock applies only inside this try block, so MetaAccessUtil.metaAccess returns
        // the host provider just while onBeforeAnalysis runs.
        try (MockedStatic<MetaAccessUtil> util = mockStatic(MetaAccessUtil.class)) {
            util.when(MetaAccessUtil::metaAccess).thenReturn(metaAccess);
            registry.onBeforeAnalysis(mock(Feature.BeforeAnalysisAccess.class));
        }
        List<String> slots = registry.getMetadata(LibC.class).getMethodNames();
        // The slots are in name order and include getpid, which LibC inherits from Process.
        assertEquals(List.of("abs", "getpid", "strlen"), slots);

        ProxyType proxy = (ProxyType) new ProxySubstitution(metaAccess).lookup(metaAccess.lookupJavaType(registry.allocateProxy(LibC.class).getClass()));
        for (ResolvedJavaMethod method : proxy.getDeclaredMethods()) {
            if (slots.contains(method.getName())) {
                Object call = proxy.getSubstitutionMethod(method);
                // fieldIndex is read reflectively because the substitution object exposes no
                // accessor for it.
                var fieldIndex = call.getClass().getDeclaredField("fieldIndex");
                fieldIndex.setAccessible(true);
                assertEquals(slots.indexOf(method.getName()), fieldIndex.get(call), method.getName());
            }
        }
    }
}
