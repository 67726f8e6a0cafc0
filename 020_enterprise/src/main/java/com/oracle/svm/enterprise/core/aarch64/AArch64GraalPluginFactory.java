/*
 * Supplies the AArch64 set of generated invocation plugins. getArchitecture answers "aarch64",
 * which ties the factory to that target. registerPlugins installs one plugin on
 * AArch64InterpreterStubs.InterpreterStubsHelper, namely AllocateStubDataSizePlugin. It also
 * installs eighteen offset plugins on AArch64InterpreterStubs: Fp argument 0 to 7, Fp return, Gp
 * argument 0 to 7, Gp return and Sp register.
 */
package com.oracle.svm.enterprise.core.aarch64;

import jdk.graal.compiler.core.ArchitectureSpecific;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class AArch64GraalPluginFactory implements ArchitectureSpecific, GeneratedPluginFactory {

    @Override
    public String getArchitecture() {
        // This string must match the architecture name the plugin loader compares against, or
        // these plugins are never installed.
        return "aarch64";
    }

    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        // Only this plugin receives the injection provider; the offset plugins below are built
        // with no arguments.
        plugins.register(AArch64InterpreterStubs.InterpreterStubsHelper.class, new AllocateStubDataSizePlugin(injection));
        plugins.register(AArch64InterpreterStubs.class, new OffsetAbiFpArg0Plugin());
        plugins.register(AArch64InterpreterStubs.class, new OffsetAbiFpArg1Plugin());
        plugins.register(AArch64InterpreterStubs.class, new OffsetAbiFpArg2Plugin());
        plugins.register(AArch64InterpreterStubs.class, new OffsetAbiFpArg3Plugin());
        plugins.register(AArch64InterpreterStubs.class, new OffsetAbiFpArg4Plugin());
        plugins.register(AArch64InterpreterStubs.class, new OffsetAbiFpArg5Plugin());
        plugins.register(AArch64InterpreterStubs.class, new OffsetAbiFpArg6Plugin());
        plugins.register(AArch64InterpreterStubs.class, new OffsetAbiFpArg7Plugin());
        plugins.register(AArch64InterpreterStubs.class, new OffsetAbiFpRetPlugin());
        plugins.register(AArch64InterpreterStubs.class, new OffsetAbiGpArg0Plugin());
        plugins.register(AArch64InterpreterStubs.class, new OffsetAbiGpArg1Plugin());
        plugins.register(AArch64InterpreterStubs.class, new OffsetAbiGpArg2Plugin());
        plugins.register(AArch64InterpreterStubs.class, new OffsetAbiGpArg3Plugin());
        plugins.register(AArch64InterpreterStubs.class, new OffsetAbiGpArg4Plugin());
        // The Gp argument 5 to 7, Gp return and Sp plugins use the AbiXxxOffsetPlugin naming
        // instead of OffsetAbiXxx, but they are registered on the same stubs class.
        plugins.register(AArch64InterpreterStubs.class, new AbiGpArg5OffsetPlugin());
        plugins.register(AArch64InterpreterStubs.class, new AbiGpArg6OffsetPlugin());
        plugins.register(AArch64InterpreterStubs.class, new AbiGpArg7OffsetPlugin());
        plugins.register(AArch64InterpreterStubs.class, new AbiGpRetOffsetPlugin());
        plugins.register(AArch64InterpreterStubs.class, new AbiSpRegOffsetPlugin());
    }

}
