/*
 * Supplies the AMD64 set of generated invocation plugins for the interpreter stubs:
 * getArchitecture reports the string AMD64, and registerPlugins installs eighteen plugins into the
 * given InvocationPlugins. One plugin targets InterpreterStubData. The other seventeen target
 * AMD64InterpreterStubs: OffsetAbiFpArg0 to OffsetAbiFpArg7, OffsetAbiFpRet, OffsetAbiGp0 to
 * OffsetAbiGp5, OffsetAbiGpRet and OffsetAbiSpReg.
 */
package com.oracle.svm.enterprise.core.amd64;

import jdk.graal.compiler.core.ArchitectureSpecific;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginFactory;
import jdk.graal.compiler.nodes.graphbuilderconf.GeneratedPluginInjectionProvider;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;

public class AMD64InterpreterPlugins implements ArchitectureSpecific, GeneratedPluginFactory {

    @Override
    public String getArchitecture() {
        return "AMD64";
    }

    @Override
    public void registerPlugins(InvocationPlugins plugins, GeneratedPluginInjectionProvider injection) {
        // This is the only plugin built with the injection provider, and the only one registered
        // against InterpreterStubData instead of the stubs class.
        plugins.register(AMD64InterpreterStubs.InterpreterStubData.class, new AllocateStubDataSizePlugin(injection));

        // Each plugin in this group and the ones below is created without arguments and registered
        // against the same AMD64InterpreterStubs class.
        plugins.register(AMD64InterpreterStubs.class, new OffsetAbiFpArg0Plugin());
        plugins.register(AMD64InterpreterStubs.class, new OffsetAbiFpArg1Plugin());
        plugins.register(AMD64InterpreterStubs.class, new OffsetAbiFpArg2Plugin());
        plugins.register(AMD64InterpreterStubs.class, new OffsetAbiFpArg3Plugin());
        plugins.register(AMD64InterpreterStubs.class, new OffsetAbiFpArg4Plugin());
        plugins.register(AMD64InterpreterStubs.class, new OffsetAbiFpArg5Plugin());
        plugins.register(AMD64InterpreterStubs.class, new OffsetAbiFpArg6Plugin());
        plugins.register(AMD64InterpreterStubs.class, new OffsetAbiFpArg7Plugin());

        plugins.register(AMD64InterpreterStubs.class, new OffsetAbiFpRetPlugin());

        plugins.register(AMD64InterpreterStubs.class, new OffsetAbiGp0Plugin());
        plugins.register(AMD64InterpreterStubs.class, new OffsetAbiGp1Plugin());
        plugins.register(AMD64InterpreterStubs.class, new OffsetAbiGp2Plugin());
        plugins.register(AMD64InterpreterStubs.class, new OffsetAbiGp3Plugin());
        plugins.register(AMD64InterpreterStubs.class, new OffsetAbiGp4Plugin());
        plugins.register(AMD64InterpreterStubs.class, new OffsetAbiGp5Plugin());

        plugins.register(AMD64InterpreterStubs.class, new OffsetAbiGpRetPlugin());

        plugins.register(AMD64InterpreterStubs.class, new OffsetAbiSpRegPlugin());
    }
}
