/*
 * Intrinsifies the low-level fill and copy helpers of UnmanagedMemoryUtil and JavaMemoryUtil by
 * registering invocation plugins that replace their calls with dedicated graph nodes.
 * registerInvocationPlugins picks the groups: vector fills only when vectorization is possible,
 * raw copies only when the LLVM backend is not used. Hosted parsing emits the vector fill
 * unconditionally, while runtime compilations guard it with a HaveRuntimeVectorizationNode that
 * falls back to the original method. Byte sizes are divided into element counts for the wider
 * element kinds.
 */
package com.oracle.svm.enterprise.core.copying;

import com.oracle.graal.vector.nodes.consumer.VectorWriteNode;
import com.oracle.graal.vector.nodes.producer.FillVectorNode;
import com.oracle.graal.vector.replacements.VectorIntrinsics;
import com.oracle.svm.core.JavaMemoryUtil;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.SubstrateTarget;
import com.oracle.svm.guest.staging.core.UnmanagedMemoryUtil;
import com.oracle.svm.core.option.HostedOptionValues;

import java.lang.reflect.Type;

import jdk.graal.compiler.core.common.memory.BarrierType;
import jdk.graal.compiler.core.common.type.IntegerStamp;
import jdk.graal.compiler.core.common.type.StampFactory;
import jdk.graal.compiler.nodes.ConstantNode;
import jdk.graal.compiler.nodes.LogicNode;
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
import jdk.graal.compiler.replacements.InvocationPluginHelper;
import jdk.graal.compiler.vector.architecture.VectorArchitecture;
import jdk.graal.compiler.vector.architecture.VectorLoweringProvider;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.word.LocationIdentity;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

final class MemoryUtilPlugins {
    /**
     * Both Registration objects are created once and shared by the two plugin groups, and the
     * hosted flag is passed on so the fill plugins know whether to emit a runtime guard.
     */
    static void registerInvocationPlugins(Providers providers, InvocationPlugins invocationPlugins, boolean hosted) {
        InvocationPlugins.Registration unmanagedMemUtil = new InvocationPlugins.Registration(invocationPlugins, UnmanagedMemoryUtil.class);
        InvocationPlugins.Registration javaMemUtil = new InvocationPlugins.Registration(invocationPlugins, JavaMemoryUtil.class);
        // In runtime compilations this check always passes, so fill and fillLongs are registered
        // there and the decision moves into the compiled graph.
        if (haveVectorization(providers, hosted)) {
            registerVectorPlugins(unmanagedMemUtil, hosted);
        }
        if (!SubstrateOptions.useLLVMBackend()) {
            registerRawCopyPlugins(unmanagedMemUtil, javaMemUtil);
        }
    }

    /**
     * For hosted parsing the answer is fixed at build time: the Vectorization option, read from
     * the hosted option values rather than a graph's options, must be on, the lowerer must be a
     * VectorLoweringProvider, and the architecture must allow vectors of at least two longs. Any
     * other lowerer yields false.
     */
    private static boolean haveVectorization(Providers providers, boolean hosted) {
        if (!hosted) {
            // Runtime compilations guard the vector code with a HaveRuntimeVectorizationNode check
            return true;
        }
        if (VectorIntrinsics.Options.Vectorization.getValue(HostedOptionValues.singleton().get())) {
            LoweringProvider lowerer = providers.getLowerer();
            if (lowerer instanceof VectorLoweringProvider loweringProvider) {
                VectorArchitecture arch = loweringProvider.getVectorArchitecture();
                return arch.getMaxVectorLength(StampFactory.forKind(JavaKind.Long)) > 1;
            }
        }
        return false;
    }

    private static void registerVectorPlugins(InvocationPlugins.Registration unmanagedMemUtil, boolean hosted) {
        unmanagedMemUtil.register(new InvocationPlugin.RequiredInvocationPlugin("fill", Pointer.class, UnsignedWord.class, byte.class) {
            // Emits one VectorWriteNode that stores fillValue into size consecutive bytes starting
            // at to, with element stride 1 and no GC barrier.
            private static void buildByteFill(GraphBuilderContext b, ValueNode to, ValueNode size, ValueNode fillValue) {
                // Making the anchor over any location the write's last memory access orders the
                // write after earlier memory operations in the graph.
                MemoryAnchorNode anchor = b.add(new MemoryAnchorNode(LocationIdentity.any()));
                OffsetAddressNode start = b.add(OffsetAddressNode.create(to));
                // A byte argument arrives as an int-sized value, so it is narrowed to an 8-bit
                // stamp before it is broadcast into the vector.
                ValueNode byteValue = IntegerConvertNode.convert(fillValue, IntegerStamp.create(8), NodeView.DEFAULT);
                VectorWriteNode write = b.add(new VectorWriteNode(start, LocationIdentity.any(), new FillVectorNode(byteValue), size, 1, false, BarrierType.NONE));
                write.setLastLocationAccess(anchor);
            }

            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver unused, ValueNode to, ValueNode size, ValueNode fillValue) {
                if (hosted) {
                    buildByteFill(b, to, size, fillValue);
                } else if (b.canInvokeFallback()) {
                    try (InvocationPluginHelper helper = new InvocationPluginHelper(b, targetMethod)) {
                        // When HaveRuntimeVectorizationNode is not true, control goes to an
                        // invocation of the original method. The vector write followed by the void
                        // final return forms the other path.
                        helper.doFallbackIfNot((LogicNode) b.add(new HaveRuntimeVectorizationNode()), 0.010000000000000009);
                        buildByteFill(b, to, size, fillValue);
                        helper.emitFinalReturn(JavaKind.Void, null);
                    }
                } else {
                    return false;
                }
                return true;
            }
        });
        unmanagedMemUtil.register(new InvocationPlugin.RequiredInvocationPlugin("fillLongs", Pointer.class, UnsignedWord.class, long.class) {
            // Same shape as the byte fill, but size is still a byte count and is divided by
            // Long.BYTES to get the number of 8-byte stores. For example, size 24 gives 3
            // elements, and the unsigned division turns 20 into 2. The long value already has full
            // width, so it needs no narrowing.
            private static void buildLongFill(GraphBuilderContext b, ValueNode to, ValueNode size, ValueNode longValue) {
                MemoryAnchorNode anchor = b.add(new MemoryAnchorNode(LocationIdentity.any()));
                OffsetAddressNode start = b.add(OffsetAddressNode.create(to));
                ValueNode length = b.add(new UnsignedDivNode(size, ConstantNode.forLong(Long.BYTES), null));
                VectorWriteNode write = b.add(new VectorWriteNode(start, LocationIdentity.any(), new FillVectorNode(longValue), length, Long.BYTES, false, BarrierType.NONE));
                write.setLastLocationAccess(anchor);
            }

            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver unused, ValueNode to, ValueNode size, ValueNode longValue) {
                // Guarding mirrors fill: no guard when hosted, a HaveRuntimeVectorizationNode with
                // fallback at runtime, and false when no fallback is possible.
                if (hosted) {
                    buildLongFill(b, to, size, longValue);
                } else if (b.canInvokeFallback()) {
                    try (InvocationPluginHelper helper = new InvocationPluginHelper(b, targetMethod)) {
                        helper.doFallbackIfNot((LogicNode) b.add(new HaveRuntimeVectorizationNode()), 0.010000000000000009);
                        buildLongFill(b, to, size, longValue);
                        helper.emitFinalReturn(JavaKind.Void, null);
                    }
                } else {
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Copy plugins replace calls with RawMemCopyNode for raw pointers or RawMemCopyCallNode for
     * array offsets. They are never guarded and always return true, so the call is always
     * replaced.
     */
    private static void registerRawCopyPlugins(InvocationPlugins.Registration unmanagedMemUtil, InvocationPlugins.Registration javaMemUtil) {
        unmanagedMemUtil.register(new InvocationPlugin.RequiredInvocationPlugin("copy", Pointer.class, Pointer.class, UnsignedWord.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver unused, ValueNode from, ValueNode to, ValueNode size) {
                // The element kind is Byte, so size is used directly as the element count. The
                // second argument is false here and in copyBackward, and true in every Forward
                // variant.
                b.add(new RawMemCopyNode(JavaKind.Byte, false, from, to, size, LocationIdentity.any()));
                return true;
            }
        });
        unmanagedMemUtil.register(new InvocationPlugin.RequiredInvocationPlugin("copyForward", Pointer.class, Pointer.class, UnsignedWord.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver unused, ValueNode from, ValueNode to, ValueNode size) {
                b.add(new RawMemCopyNode(JavaKind.Byte, true, from, to, size, LocationIdentity.any()));
                return true;
            }
        });
        unmanagedMemUtil.register(new InvocationPlugin.RequiredInvocationPlugin("copyBackward", Pointer.class, Pointer.class, UnsignedWord.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver unused, ValueNode from, ValueNode to, ValueNode size) {
                b.add(new RawMemCopyNode(JavaKind.Byte, false, from, to, size, LocationIdentity.any()));
                return true;
            }
        });
        unmanagedMemUtil.register(new InvocationPlugin.RequiredInvocationPlugin("copyLongsForward", Pointer.class, Pointer.class, UnsignedWord.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver unused, ValueNode from, ValueNode to, ValueNode size) {
                // Converts the byte size into a count of longs, for example 64 bytes into 8
                // elements, rounding down as in fillLongs.
                UnsignedDivNode length = b.add(new UnsignedDivNode(size, ConstantNode.forLong(Long.BYTES), null));
                b.add(new RawMemCopyNode(JavaKind.Long, true, from, to, length, LocationIdentity.any()));
                return true;
            }
        });
        unmanagedMemUtil.register(new InvocationPlugin.RequiredInvocationPlugin("copyWordsForward", Pointer.class, Pointer.class, UnsignedWord.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver unused, ValueNode from, ValueNode to, ValueNode size) {
                // The element kind follows the target word size: 8 gives Long and 4 gives Int, so
                // on a 4-byte-word target a size of 16 becomes 4 Int elements.
                int wordSize = SubstrateTarget.getWordSize();
                assert wordSize == Long.BYTES || wordSize == Integer.BYTES;
                JavaKind javaKind = wordSize == Long.BYTES ? JavaKind.Long : JavaKind.Int;
                UnsignedDivNode length = b.add(new UnsignedDivNode(size, ConstantNode.forLong(wordSize), null));
                b.add(new RawMemCopyNode(javaKind, true, from, to, length, LocationIdentity.any()));
                return true;
            }
        });

        unmanagedMemUtil.register(new InvocationPlugin.RequiredInvocationPlugin("copyLongsBackward", Pointer.class, Pointer.class, UnsignedWord.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver unused, ValueNode from, ValueNode to, ValueNode size) {
                // Same element count as copyLongsForward, with the second argument false as in the
                // other backward variants.
                UnsignedDivNode length = b.add(new UnsignedDivNode(size, ConstantNode.forLong(Long.BYTES), null));
                b.add(new RawMemCopyNode(JavaKind.Long, false, from, to, length, LocationIdentity.any()));
                return true;
            }
        });
        // Array copies pass array objects plus offsets instead of pointers. They become
        // RawMemCopyCallNode with the foreign calls singleton, which must already be in
        // ImageSingletons when parsing runs, and size is passed without division.
        javaMemUtil.register(new InvocationPlugin.RequiredInvocationPlugin("copyPrimitiveArrayForward", Object.class, UnsignedWord.class, Object.class, UnsignedWord.class, UnsignedWord.class) {

            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver unused, ValueNode fromArray, ValueNode fromOffset, ValueNode toArray, ValueNode toOffset,
                            ValueNode size) {
                SubstrateEnterpriseRawMemCopyForeignCalls foreignCalls = ImageSingletons.lookup(SubstrateEnterpriseRawMemCopyForeignCalls.class);
                // Of the two trailing flags, the first is true in both Forward plugins and the
                // second is true in both References plugins, so each of the four array plugins
                // passes its own combination.
                b.add(new RawMemCopyCallNode(foreignCalls, fromArray, fromOffset, toArray, toOffset, size, LocationIdentity.any(), LocationIdentity.any(), true, false));
                return true;
            }
        });
        javaMemUtil.register(new InvocationPlugin.RequiredInvocationPlugin("copyPrimitiveArrayBackward", Object.class, UnsignedWord.class, Object.class, UnsignedWord.class, UnsignedWord.class) {

            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver unused, ValueNode fromArray, ValueNode fromOffset, ValueNode toArray, ValueNode toOffset,
                            ValueNode size) {
                SubstrateEnterpriseRawMemCopyForeignCalls foreignCalls = ImageSingletons.lookup(SubstrateEnterpriseRawMemCopyForeignCalls.class);
                b.add(new RawMemCopyCallNode(foreignCalls, fromArray, fromOffset, toArray, toOffset, size, LocationIdentity.any(), LocationIdentity.any(), false, false));
                return true;
            }
        });
        javaMemUtil.register(new InvocationPlugin.RequiredInvocationPlugin("copyReferencesForward", Object.class, UnsignedWord.class, Object.class, UnsignedWord.class, UnsignedWord.class) {

            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver unused, ValueNode fromArray, ValueNode fromOffset, ValueNode toArray, ValueNode toOffset,
                            ValueNode size) {
                SubstrateEnterpriseRawMemCopyForeignCalls foreignCalls = ImageSingletons.lookup(SubstrateEnterpriseRawMemCopyForeignCalls.class);
                b.add(new RawMemCopyCallNode(foreignCalls, fromArray, fromOffset, toArray, toOffset, size, LocationIdentity.any(), LocationIdentity.any(), true, true));
                return true;
            }
        });
        javaMemUtil.register(new InvocationPlugin.RequiredInvocationPlugin("copyReferencesBackward", Object.class, UnsignedWord.class, Object.class, UnsignedWord.class, UnsignedWord.class) {

            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver unused, ValueNode fromArray, ValueNode fromOffset, ValueNode toArray, ValueNode toOffset,
                            ValueNode size) {
                SubstrateEnterpriseRawMemCopyForeignCalls foreignCalls = ImageSingletons.lookup(SubstrateEnterpriseRawMemCopyForeignCalls.class);
                b.add(new RawMemCopyCallNode(foreignCalls, fromArray, fromOffset, toArray, toOffset, size, LocationIdentity.any(), LocationIdentity.any(), false, true));
                return true;
            }
        });
    }
}
