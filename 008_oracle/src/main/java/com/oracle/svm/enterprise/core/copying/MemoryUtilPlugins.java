/*
 * Registers graph-builder intrinsics that replace the fill and copy methods of UnmanagedMemoryUtil
 * and JavaMemoryUtil with dedicated IR nodes. registerMemoryPlugins is the single entry point. It
 * adds the two fill plugins only when supportsVectorFill accepts the current option and lowering
 * provider, and it adds the copy plugins unless the LLVM backend is in use. Raw pointer copies
 * become RawMemoryCopyNode, with the byte count scaled to the element size where needed. Array
 * copies become RawMemoryCopyLoweringNode, using descriptors fetched from ImageSingletons at parse
 * time. Every plugin returns true, so once registered the call is always replaced.
 */
package com.oracle.svm.enterprise.core.copying;

import com.oracle.graal.vector.nodes.consumer.af;
import com.oracle.svm.core.JavaMemoryUtil;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.UnmanagedMemoryUtil;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.option.HostedOptionValues;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import jdk.graal.compiler.core.common.memory.BarrierType;
import jdk.graal.compiler.core.common.type.IntegerStamp;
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
import jdk.graal.compiler.nodes.memory.address.OffsetAddressNode;
import jdk.graal.compiler.nodes.spi.LoweringProvider;
import jdk.graal.compiler.phases.util.Providers;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.word.LocationIdentity;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

/**
 * Static helpers only; the plugins keep no state of their own apart from the singleton lookups
 * they make when a call is parsed.
 */
final class MemoryUtilPlugins {

    /**
     * One registration is made per utility class. The fill helper receives only the
     * UnmanagedMemoryUtil registration, while the copy helper receives both.
     */
    static void registerMemoryPlugins(Providers providers, InvocationPlugins plugins) {
        InvocationPlugins.Registration unmanagedRegistration = new InvocationPlugins.Registration(plugins, UnmanagedMemoryUtil.class);
        InvocationPlugins.Registration javaRegistration = new InvocationPlugins.Registration(plugins, JavaMemoryUtil.class);

        // The fill and copy conditions are independent, so any combination of the two plugin
        // groups can end up registered.
        if (supportsVectorFill(providers)) {
            registerFillPlugins(unmanagedRegistration);
        }

        // With the LLVM backend none of the copy methods are intrinsified here.
        if (!SubstrateOptions.useLLVMBackend()) {
            registerCopyPlugins(unmanagedRegistration, javaRegistration);
        }
    }

    /**
     * Returns true only when three things hold: the hosted option is set, the lowering provider is
     * an instance of c, and the value its l().a(...) gives for a long stamp is greater than 1. Any
     * other case returns false.
     */
    private static boolean supportsVectorFill(Providers providers) {
        // The option value is cast to Boolean and unboxed, so the option must hold a non-null
        // Boolean.
        if ((Boolean) com.oracle.graal.vector.replacements.p.c.JU.getValue(HostedOptionValues.singleton())) {
            LoweringProvider loweringProvider = providers.getLowerer();
            if (loweringProvider instanceof com.oracle.graal.vector.architecture.c) {
                com.oracle.graal.vector.architecture.c vectorLowerer =
                                (com.oracle.graal.vector.architecture.c) loweringProvider;
                return vectorLowerer.l().a(StampFactory.forKind(JavaKind.Long)) > 1;
            }
        }
        return false;
    }

    /**
     * Both fill plugins add a MemoryAnchorNode over any location and make it the fill node's last
     * location access. This gives the fill a memory input at the point where the call was parsed.
     */
    private static void registerFillPlugins(InvocationPlugins.Registration registration) {
        registration.register(new InvocationPlugin.RequiredInvocationPlugin("fill", Pointer.class, UnsignedWord.class, byte.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode ptr, ValueNode byteCount, ValueNode value) {
                MemoryAnchorNode anchor = b.add(new MemoryAnchorNode(LocationIdentity.any()));
                OffsetAddressNode addrNode = b.add(OffsetAddressNode.create(ptr));
                // A byte argument is carried in the graph as an int-sized value, so it is
                // converted to an 8-bit integer stamp before it serves as the fill value.
                IntegerStamp byteStamp = IntegerStamp.create(8);
                ValueNode narrowedValue = IntegerConvertNode.convert(value, byteStamp, NodeView.DEFAULT);
                af fillNode = new af(addrNode, LocationIdentity.any(), new com.oracle.graal.vector.nodes.producer.a(narrowedValue), byteCount, 1, false, BarrierType.NONE);
                b.add(fillNode).setLastLocationAccess(anchor);
                return true;
            }
        });
        // The long value needs no narrowing, because it already has the full 64-bit kind.
        registration.register(new InvocationPlugin.RequiredInvocationPlugin("fillLongs", Pointer.class, UnsignedWord.class, long.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode ptr, ValueNode byteCount, ValueNode value) {
                MemoryAnchorNode anchor = b.add(new MemoryAnchorNode(LocationIdentity.any()));
                OffsetAddressNode addrNode = b.add(OffsetAddressNode.create(ptr));
                // The byte count is divided unsigned by 8, so 64 bytes give 8 and 20 bytes give 2,
                // with the remainder dropped. Unsigned division keeps large UnsignedWord counts
                // from being read as negative.
                ValueNode longCount = b.add(new UnsignedDivNode(byteCount, ConstantNode.forLong(8L), null));
                af fillNode = new af(addrNode, LocationIdentity.any(), new com.oracle.graal.vector.nodes.producer.a(value), longCount, 8, false, BarrierType.NONE);
                b.add(fillNode).setLastLocationAccess(anchor);
                return true;
            }
        });
    }

    /**
     * Raw pointer copies are registered on UnmanagedMemoryUtil and array copies on JavaMemoryUtil.
     * Each plugin adds one copy node whose memory locations are LocationIdentity.any(), so the
     * copy may touch any memory location.
     */
    private static void registerCopyPlugins(InvocationPlugins.Registration unmanagedRegistration, InvocationPlugins.Registration javaRegistration) {
        unmanagedRegistration.register(new InvocationPlugin.RequiredInvocationPlugin("copy", Pointer.class, Pointer.class, UnsignedWord.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode src, ValueNode dst, ValueNode byteCount) {
                // For byte-kind copies the byte count is passed as it is, while the long and word
                // variants first divide it by the element size.
                b.add(new RawMemoryCopyNode(JavaKind.Byte, false, src, dst, byteCount, LocationIdentity.any()));
                return true;
            }
        });

        unmanagedRegistration.register(new InvocationPlugin.RequiredInvocationPlugin("copyForward", Pointer.class, Pointer.class, UnsignedWord.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode src, ValueNode dst, ValueNode byteCount) {
                // Differs from copy only in passing true as the direction flag.
                b.add(new RawMemoryCopyNode(JavaKind.Byte, true, src, dst, byteCount, LocationIdentity.any()));
                return true;
            }
        });

        unmanagedRegistration.register(new InvocationPlugin.RequiredInvocationPlugin("copyBackward", Pointer.class, Pointer.class, UnsignedWord.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode src, ValueNode dst, ValueNode byteCount) {
                b.add(new RawMemoryCopyNode(JavaKind.Byte, false, src, dst, byteCount, LocationIdentity.any()));
                return true;
            }
        });

        unmanagedRegistration.register(new InvocationPlugin.RequiredInvocationPlugin("copyLongsForward", Pointer.class, Pointer.class, UnsignedWord.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode src, ValueNode dst, ValueNode byteCount) {
                // The unsigned division by 8 turns 32 bytes into 4 and drops any remainder below
                // 8.
                UnsignedDivNode longCount = b.add(new UnsignedDivNode(byteCount, ConstantNode.forLong(8L), null));
                b.add(new RawMemoryCopyNode(JavaKind.Long, true, src, dst, longCount, LocationIdentity.any()));
                return true;
            }
        });

        unmanagedRegistration.register(new InvocationPlugin.RequiredInvocationPlugin("copyWordsForward", Pointer.class, Pointer.class, UnsignedWord.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode src, ValueNode dst, ValueNode byteCount) {
                // The word size comes from the target configuration at parse time; only 8-byte and
                // 4-byte words are accepted by the assert.
                int wordSize = ConfigurationValues.getTarget().wordSize;
                assert wordSize == 8 || wordSize == 4;
                // On an 8-byte target this picks Long and divides by 8, so 64 bytes become 8; on a
                // 4-byte target it picks Int, and 64 bytes become 16.
                JavaKind wordKind = wordSize == 8 ? JavaKind.Long : JavaKind.Int;
                UnsignedDivNode wordCount = b.add(new UnsignedDivNode(byteCount, ConstantNode.forLong(wordSize), null));
                b.add(new RawMemoryCopyNode(wordKind, true, src, dst, wordCount, LocationIdentity.any()));
                return true;
            }
        });

        // Mirrors copyLongsForward, with the direction flag set to false.
        unmanagedRegistration.register(new InvocationPlugin.RequiredInvocationPlugin("copyLongsBackward", Pointer.class, Pointer.class, UnsignedWord.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode src, ValueNode dst, ValueNode byteCount) {
                UnsignedDivNode longCount = b.add(new UnsignedDivNode(byteCount, ConstantNode.forLong(8L), null));
                b.add(new RawMemoryCopyNode(JavaKind.Long, false, src, dst, longCount, LocationIdentity.any()));
                return true;
            }
        });

        // The four array-copy plugins differ only in the last two constructor flags. The first
        // flag is true for the Forward variants, and the second is true only for the References
        // variants. All four use the ArrayCopyDescriptors singleton and any-location identities
        // for both source and destination.
        javaRegistration.register(new InvocationPlugin.RequiredInvocationPlugin("copyPrimitiveArrayForward", Object.class, UnsignedWord.class, Object.class, UnsignedWord.class, UnsignedWord.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode src, ValueNode srcIndex, ValueNode dst, ValueNode dstIndex,
                            ValueNode length) {
                // The descriptors are looked up each time a call is parsed, so
                // ArrayCopyDescriptors must already be registered in ImageSingletons by then.
                ArrayCopyDescriptors desc = ImageSingletons.lookup(ArrayCopyDescriptors.class);
                b.add(new RawMemoryCopyLoweringNode(desc, src, srcIndex, dst, dstIndex, length, LocationIdentity.any(), LocationIdentity.any(), true, false));
                return true;
            }
        });

        javaRegistration.register(new InvocationPlugin.RequiredInvocationPlugin("copyPrimitiveArrayBackward", Object.class, UnsignedWord.class, Object.class, UnsignedWord.class, UnsignedWord.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode src, ValueNode srcIndex, ValueNode dst, ValueNode dstIndex,
                            ValueNode length) {
                ArrayCopyDescriptors desc = ImageSingletons.lookup(ArrayCopyDescriptors.class);
                b.add(new RawMemoryCopyLoweringNode(desc, src, srcIndex, dst, dstIndex, length, LocationIdentity.any(), LocationIdentity.any(), false, false));
                return true;
            }
        });

        // Reference copies reuse the same node type and descriptors as primitive copies; only the
        // second flag, here true, sets them apart.
        javaRegistration.register(new InvocationPlugin.RequiredInvocationPlugin("copyReferencesForward", Object.class, UnsignedWord.class, Object.class, UnsignedWord.class, UnsignedWord.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode src, ValueNode srcIndex, ValueNode dst, ValueNode dstIndex,
                            ValueNode length) {
                ArrayCopyDescriptors desc = ImageSingletons.lookup(ArrayCopyDescriptors.class);
                b.add(new RawMemoryCopyLoweringNode(desc, src, srcIndex, dst, dstIndex, length, LocationIdentity.any(), LocationIdentity.any(), true, true));
                return true;
            }
        });

        javaRegistration.register(new InvocationPlugin.RequiredInvocationPlugin("copyReferencesBackward", Object.class, UnsignedWord.class, Object.class, UnsignedWord.class, UnsignedWord.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode src, ValueNode srcIndex, ValueNode dst, ValueNode dstIndex,
                            ValueNode length) {
                ArrayCopyDescriptors desc = ImageSingletons.lookup(ArrayCopyDescriptors.class);
                b.add(new RawMemoryCopyLoweringNode(desc, src, srcIndex, dst, dstIndex, length, LocationIdentity.any(), LocationIdentity.any(), false, true));
                return true;
            }
        });
    }
}
