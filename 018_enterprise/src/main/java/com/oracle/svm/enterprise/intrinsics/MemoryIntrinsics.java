/*
 * Registers graph-builder plugins that replace calls to memory helpers in UnmanagedMemoryUtil and
 * JavaMemoryUtil with single graph nodes. registerIntrinsics adds the two fill plugins only when
 * supportsVectorizedFill approves. It adds the seven copy plugins only on AMD64 with the LLVM
 * backend off. Each plugin builds its node from the call's arguments and returns true to mark the
 * call handled. The two JavaMemoryUtil plugins read the ByteCopyStubs image singleton when they
 * run, so that singleton must already be registered.
 */
package com.oracle.svm.enterprise.intrinsics;

import static org.graalvm.word.LocationIdentity.any;

import com.oracle.graal.enterprise.ah.b;
import com.oracle.graal.enterprise.at.ae;
import com.oracle.graal.enterprise.av.a;
import com.oracle.graal.enterprise.c.d;
import com.oracle.graal.enterprise.c.e;
import com.oracle.graal.vector.replacements.q;
import com.oracle.svm.core.JavaMemoryUtil;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.UnmanagedMemoryUtil;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.stubs.ByteCopyStubs;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.NodeView;
import jdk.graal.compiler.nodes.ValueNode;
import jdk.graal.compiler.nodes.calc.IntegerConvertNode;
import jdk.graal.compiler.nodes.calc.UnsignedDivNode;
import jdk.graal.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugin;
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins;
import jdk.graal.compiler.nodes.memory.MemoryAnchorNode;
import jdk.graal.compiler.nodes.memory.OnHeapMemoryAccess;
import jdk.graal.compiler.nodes.memory.address.OffsetAddressNode;
import jdk.graal.compiler.nodes.spi.LoweringProvider;
import jdk.graal.compiler.phases.util.Providers;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

final class MemoryIntrinsics {
    static void registerIntrinsics(Providers providers, InvocationPlugins plugins) {
        InvocationPlugins.Registration utilRegistration = new InvocationPlugins.Registration(plugins, UnmanagedMemoryUtil.class);
        InvocationPlugins.Registration javaRegistration = new InvocationPlugins.Registration(plugins, JavaMemoryUtil.class);
        if (supportsVectorizedFill(providers)) {
            registerFillIntrinsics(utilRegistration);
        }
        // This condition matches the one under which CopyStubFeature is in the configuration and
        // adds the ByteCopyStubs singleton that the array copy plugins look up.
        if (Platform.includedIn(Platform.AMD64.class)) {
            if (!SubstrateOptions.useLLVMBackend()) {
                registerCopyIntrinsics(utilRegistration, javaRegistration);
            }
        }
    }

    /**
     * Returns true only when the hosted Vectorization option is set, the lowerer is an instance of
     * b, and the value its l().a(...) gives for a long stamp is greater than 1; in every other
     * case no fill plugin is registered.
     */
    private static boolean supportsVectorizedFill(Providers providers) {
        if (q.c.Vectorization.getValue(HostedOptionValues.singleton())) {
            LoweringProvider loweringProvider = providers.getLowerer();
            if (loweringProvider instanceof b) {
                b loweringProviderWithBlockCopy = (b) loweringProvider;
                return loweringProviderWithBlockCopy.l().a(StampFactory.forKind(JavaKind.Long)) > 1;
            }
        }
        return false;
    }

    private static void registerFillIntrinsics(InvocationPlugins.Registration r) {
        r.register3("fill", Pointer.class, UnsignedWord.class, byte.class, new InvocationPlugin() {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode address, ValueNode size, ValueNode value) {
                // The anchor covers any location and becomes the fill node's last location access
                // below, so the node's memory input spans every location.
                MemoryAnchorNode anchor = b.add(new MemoryAnchorNode(any()));
                OffsetAddressNode offsetAddress = b.add(OffsetAddressNode.create(address));
                // A byte argument reaches the graph with an int stamp; narrowing to Byte.SIZE (8)
                // bits keeps only the low byte, so the byte -1, held as the int 0xFFFFFFFF,
                // becomes the 8-bit 0xFF.
                ValueNode truncatedValue = IntegerConvertNode.convert(value, StampFactory.forInteger(Byte.SIZE), NodeView.DEFAULT);
                // Element size 1 means the byte count from the call is used as the element count
                // without conversion.
                ae fillNode = b.add(new ae(offsetAddress, any(), new a(truncatedValue),
                                size, 1, false, OnHeapMemoryAccess.BarrierType.NONE));
                fillNode.setLastLocationAccess(anchor);
                return true;
            }
        });

        r.register3("fillLongs", Pointer.class, UnsignedWord.class, long.class, new InvocationPlugin() {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, InvocationPlugin.Receiver receiver, ValueNode address, ValueNode size, ValueNode value) {
                MemoryAnchorNode anchor = b.add(new MemoryAnchorNode(any()));
                OffsetAddressNode offsetAddress = b.add(OffsetAddressNode.create(address));
                // The call supplies a byte size but the node below takes a count of 8-byte
                // elements; unsigned division truncates, so 24 bytes give 3 longs and 20 bytes
                // give 2.
                ValueNode sizeInLongs = b.add(new UnsignedDivNode(size, ConstantNode.forLong(8L), null));
                // The value needs no narrowing because it is already a long, and element size 8
                // pairs with the count of longs.
                ae fillNode = b.add(new ae(offsetAddress, any(),
                                new a(value), sizeInLongs, 8, false, OnHeapMemoryAccess.BarrierType.NONE));
                fillNode.setLastLocationAccess(anchor);
                return true;
            }
        });
    }

    private static void registerCopyIntrinsics(InvocationPlugins.Registration utilRegistration, InvocationPlugins.Registration javaRegistration) {
        utilRegistration.register3("copy", Pointer.class, Pointer.class, UnsignedWord.class, new InvocationPlugin() {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode from, ValueNode to, ValueNode size) {
                // The byte copies pass the size in bytes unchanged with kind Byte; copy and
                // copyBackward both pass false for the flag and copyForward passes true.
                b.add(new e(JavaKind.Byte, false, from, to, size, any()));
                return true;
            }
        });
        utilRegistration.register3("copyForward", Pointer.class, Pointer.class, UnsignedWord.class, new InvocationPlugin() {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode from, ValueNode to, ValueNode size) {
                b.add(new e(JavaKind.Byte, true, from, to, size, any()));
                return true;
            }
        });
        utilRegistration.register3("copyBackward", Pointer.class, Pointer.class, UnsignedWord.class, new InvocationPlugin() {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode from, ValueNode to, ValueNode size) {
                b.add(new e(JavaKind.Byte, false, from, to, size, any()));
                return true;
            }
        });
        utilRegistration.register3("copyLongsForward", Pointer.class, Pointer.class, UnsignedWord.class, new InvocationPlugin() {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode from, ValueNode to, ValueNode size) {
                // Same conversion as in fillLongs: 64 bytes become 8 elements, and any remainder
                // below 8 is dropped.
                ValueNode sizeInLongs = b.add(new UnsignedDivNode(size, ConstantNode.forLong(8L), null));
                // Long kind with true for the flag; copyLongsBackward below passes false.
                b.add(new e(JavaKind.Long, true, from, to, sizeInLongs, any()));
                return true;
            }
        });
        utilRegistration.register3("copyLongsBackward", Pointer.class, Pointer.class, UnsignedWord.class, new InvocationPlugin() {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode from, ValueNode to, ValueNode size) {
                ValueNode sizeInLongs = b.add(new UnsignedDivNode(size, ConstantNode.forLong(8L), null));
                b.add(new e(JavaKind.Long, false, from, to, sizeInLongs, any()));
                return true;
            }
        });

        javaRegistration.register5("copyPrimitiveArrayForward", Object.class, UnsignedWord.class, Object.class, UnsignedWord.class, UnsignedWord.class, new InvocationPlugin() {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode srcArray, ValueNode srcOffset, ValueNode dstArray,
                            ValueNode dstOffset, ValueNode length) {
                // Looked up when the plugin is applied, not when it is registered;
                // CopyStubFeature.beforeAnalysis adds this singleton ahead of analysis.
                ByteCopyStubs stubSupport = ImageSingletons.lookup(ByteCopyStubs.class);
                // The node gets the stub support, both object and offset pairs, the length and
                // any() for both location arguments; the final true marks the forward variant, and
                // copyPrimitiveArrayBackward passes false.
                b.add(new d(stubSupport, srcArray, srcOffset, dstArray, dstOffset, length, any(), any(), true));
                return true;
            }
        });
        javaRegistration.register5("copyPrimitiveArrayBackward", Object.class, UnsignedWord.class, Object.class, UnsignedWord.class, UnsignedWord.class, new InvocationPlugin() {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod method, InvocationPlugin.Receiver receiver, ValueNode srcArray, ValueNode srcOffset, ValueNode dstArray,
                            ValueNode dstOffset, ValueNode length) {
                ByteCopyStubs stubSupport = ImageSingletons.lookup(ByteCopyStubs.class);
                // Same as the forward plugin apart from the final false.
                b.add(new d(stubSupport, srcArray, srcOffset, dstArray, dstOffset, length, any(), any(), false));
                return true;
            }
        });
    }
}
