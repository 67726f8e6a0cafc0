/*
 * Loads every GeneratedPluginFactory through ServiceLoader and checks that four factories from
 * different packages are among them. provider.get() instantiates each one, so a provider whose
 * constructor fails also fails the test. containsAll allows other factories to be present, and the
 * found list serves as the failure message.
 */
package com.oracle.svm.enterprise.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;

import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;

class GeneratedPluginFactoriesTest {
    @Test
    void theCompilerFindsAndCreatesThePluginFactoriesOfTheParts() {
        List<String> found = ServiceLoader.load(GeneratedPluginFactory.class).stream().map(provider -> provider.get().getClass().getName()).toList();
        assertTrue(found.containsAll(List.of("com.oracle.svm.enterprise.gc.g1.GcRuntimePluginFactory", "com.oracle.svm.enterprise.core.auximage.PluginFactory_AuxiliaryImageHeapImpl",
                        "com.oracle.svm.enterprise.core.monitor.MonitorPluginFactory", "com.oracle.svm.enterprise.core.hybrid.PluginFactory_StringInliningSupport")), found.toString());
    }
}
