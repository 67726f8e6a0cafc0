/*
 * Registers graph-builder invocation plugins that replace calls to the UnmanagedMemoryUtil and
 * JavaMemoryUtil fill and copy methods with dedicated compiler nodes. registerMemoryPlugins is the
 * single entry point: it adds the fill plugins only when canUseVectorFill allows, and the copy
 * plugins only when the LLVM backend is not in use. The fill plugins emit a VectorWriteNode of a
 * broadcast FillVectorNode. They do so with no guard when SIMD support is known at build time, and
 * otherwise behind a run-time check that falls back to the real method. Unmanaged copies become a
 * RawMemCopyNode whose element count is the byte count divided by the element width, while Java
 * array copies become a RawMemCopyCallNode backed by the RawMemCopySupport image singleton.
 */
package com.oracle.svm.enterprise.core.copying;

import com.oracle.graal.vector.nodes.consumer.VectorWriteNode;
import com.oracle.graal.vector.nodes.producer.FillVectorNode;
import com.oracle.svm.core.JavaMemoryUtil;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.UnmanagedMemoryUtil;
import com.oracle.svm.core.config.ConfigurationValues;
import com.oracle.svm.core.option.HostedOptionValues;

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
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.word.LocationIdentity;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

final class MemoryUtilPlugins {
    /**
     * The simdSupported flag drives two decisions: whether the fill plugins may be registered at
     * all, and whether those plugins need a run-time guard. Each Registration binds the method
     * names registered below to its utility class, so a name and its listed parameter types must
     * match a method declared there.
     */
    static void registerMemoryPlugins(Providers providers, InvocationPlugins plugins, boolean simdSupported) {
        InvocationPlugins.Registration unmanagedMemory = new InvocationPlugins.Registration(plugins, UnmanagedMemoryUtil.class);
        InvocationPlugins.Registration javaMemory = new InvocationPlugins.Registration(plugins, JavaMemoryUtil.class);

        if (canUseVectorFill(providers, simdSupported)) {
            registerFillPlugins(unmanagedMemory, simdSupported);
        }

        // With the LLVM backend this method registers none of the copy plugins, so the copy
        // methods are not replaced by anything built here.
        if (!SubstrateOptions.useLLVMBackend()) {
            registerCopyPlugins(unmanagedMemory, javaMemory);
        }
    }

    /**
     * Returns true in two cases. The first is when SIMD is not assumed at build time, because the
     * plugins then guard themselves. The second is when the vectorized-fill option is on and the
     * lowerer is a VectorLoweringProvider whose widest vector holds more than one long. For
     * example, a target holding 4 longs per vector gives 4 > 1, so true, and one holding only 1
     * long gives false.
     */
    private static boolean canUseVectorFill(Providers providers, boolean simdSupported) {
        if (!simdSupported) {
            /* Vector support is then checked at run time by the fill plugins. */
            return true;
        } else if (com.oracle.graal.vector.replacements.VectorReplacements.Options.UseVectorizedMemoryFill.getValue(HostedOptionValues.singleton())) {
            LoweringProvider lowerer = providers.getLowerer();
            // Any other kind of lowerer falls through to false, even when the option is on.
            if (lowerer instanceof com.oracle.graal.vector.architecture.VectorLoweringProvider) {
                com.oracle.graal.vector.architecture.VectorLoweringProvider autoVectorLowerer = (com.oracle.graal.vector.architecture.VectorLoweringProvider) lowerer;

                int maxLanes = autoVectorLowerer.getVectorArchitecture().getMaxVectorLength(StampFactory.forKind(JavaKind.Long));
                return maxLanes > 1;
            }
        }
        return false;
    }

    /**
     * Both fill plugins share one shape: a private helper builds the vector write, and apply
     * either calls that helper directly or wraps it in a run-time check with a fallback to the
     * original method. The choice depends on the simdSupported value captured from the caller.
     */
    private static void registerFillPlugins(InvocationPlugins.Registration unmanagedMemory, boolean simdSupported) {
        unmanagedMemory.register(new InvocationPlugin.RequiredInvocationPlugin("fill", Pointer.class, UnsignedWord.class, byte.class) {
            // Builds a write of byteCount one-byte lanes starting at to, each holding the fill
            // value; for example, byteCount 16 stores 16 copies of value.
            private static void fill(GraphBuilderContext b, ValueNode to, ValueNode byteCount, ValueNode value) {
                // This anchor is set below as the write's last location access, which gives the
                // write an explicit memory input covering accesses to any location.
                MemoryAnchorNode anchor = b.add(new MemoryAnchorNode(LocationIdentity.any()));

                OffsetAddressNode offsetAddress = b.add(OffsetAddressNode.create(to));
                // The byte argument arrives as an int-sized node, so it is converted to an 8-bit
                // stamp to match the one-byte element size given to the write.
                ValueNode promotedVal = IntegerConvertNode.convert(value, IntegerStamp.create(8), NodeView.DEFAULT);
                // The element count is byteCount itself and the element size is 1.
                // BarrierType.NONE adds no GC barriers to this raw-memory store.
                VectorWriteNode vectorWriteNode = b.add(
                        new VectorWriteNode(offsetAddress, LocationIdentity.any(),
                                new FillVectorNode(promotedVal), byteCount, 1, false, BarrierType.NONE));
                vectorWriteNode.setLastLocationAccess(anchor);
            }

            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode to, ValueNode byteCount, ValueNode value) {
                // SIMD support is known at build time, so the vector fill is emitted with no
                // guard.
                if (simdSupported) {
                    fill(b, to, byteCount, value);
                } else {
                    // The guarded form needs a fallback invocation, so without one the plugin
                    // returns false and emits nothing.
                    if (!b.canInvokeFallback()) {
                        return false;
                    }

                    try (InvocationPluginHelper helper = new InvocationPluginHelper(b, targetMethod)) {
                        // This condition is the run-time vector-support check mentioned in
                        // canUseVectorFill; when it does not hold, control goes to an invocation
                        // of the original fill method.
                        LogicNode condition = b.add(new VectorLoweringLogicNode());

                        // This probability hint is passed to doFallbackIfNot together with the
                        // condition, to weight the branch between the fallback and the vector
                        // path.
                        double probability = 0.010000000000000009;
                        helper.doFallbackIfNot(condition, probability);
                        fill(b, to, byteCount, value);
                        // Closes the vector path with a void return, matching the filled method's
                        // void result.
                        helper.emitFinalReturn(JavaKind.Void, null);
                    }
                }
                return true;
            }
        });

        // Same structure as fill, but the write stores 8-byte lanes of a long value.
        unmanagedMemory.register(new InvocationPlugin.RequiredInvocationPlugin("fillLongs", Pointer.class, UnsignedWord.class, long.class) {
            private static void fillLongs(GraphBuilderContext b, ValueNode to, ValueNode byteCount, ValueNode value) {
                MemoryAnchorNode anchor = b.add(new MemoryAnchorNode(LocationIdentity.any()));

                OffsetAddressNode offsetAddress = b.add(OffsetAddressNode.create(to));
                // The write counts elements rather than bytes, so byteCount is divided by 8 as an
                // unsigned value. For example, 24 bytes give 3 longs, and the division truncates
                // any remainder, so 20 bytes give 2.
                ValueNode unsignedShifted = b.add(new UnsignedDivNode(byteCount, ConstantNode.forLong(8), null));
                VectorWriteNode vectorWriteNode = b.add(new VectorWriteNode(
                        offsetAddress, LocationIdentity.any(),
                        new FillVectorNode(value), unsignedShifted, 8, false, BarrierType.NONE));
                vectorWriteNode.setLastLocationAccess(anchor);
            }

            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode to, ValueNode byteCount,
                            ValueNode value) {
                if (simdSupported) {
                    fillLongs(b, to, byteCount, value);
                } else {
                    // The fallback rules are the same as in fill: with no fallback invocation
                    // available, the plugin declines.
                    if (!b.canInvokeFallback()) {
                        return false;
                    }

                    try (InvocationPluginHelper helper = new InvocationPluginHelper(b, targetMethod)) {
                        LogicNode condition = b.add(new VectorLoweringLogicNode());

                        double probability = 0.010000000000000009;
                        helper.doFallbackIfNot(condition, probability);
                        fillLongs(b, to, byteCount, value);
                        helper.emitFinalReturn(JavaKind.Void, null);
                    }
                }
                return true;
            }
        });
    }

    /**
     * Each copy plugin adds one node and returns true. A RawMemCopyNode takes the element kind, a
     * boolean that is true only in the Forward-named variants, the source, the destination, the
     * element count and LocationIdentity.any().
     */
    private static void registerCopyPlugins(InvocationPlugins.Registration unmanagedMemory, InvocationPlugins.Registration javaMemory) {
        unmanagedMemory.register(new InvocationPlugin.RequiredInvocationPlugin("copy", Pointer.class, Pointer.class, UnsignedWord.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode from, ValueNode to, ValueNode byteCount) {
                // Elements are bytes, so byteCount is used directly as the element count.
                b.add(new RawMemCopyNode(JavaKind.Byte, false, from, to, byteCount, LocationIdentity.any()));
                return true;
            }
        });

        unmanagedMemory.register(new InvocationPlugin.RequiredInvocationPlugin("copyForward", Pointer.class, Pointer.class, UnsignedWord.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode from, ValueNode to, ValueNode byteCount) {
                b.add(new RawMemCopyNode(JavaKind.Byte, true, from, to, byteCount, LocationIdentity.any()));
                return true;
            }
        });

        unmanagedMemory.register(new InvocationPlugin.RequiredInvocationPlugin("copyBackward", Pointer.class, Pointer.class, UnsignedWord.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode from, ValueNode to, ValueNode byteCount) {
                b.add(new RawMemCopyNode(JavaKind.Byte, false, from, to, byteCount, LocationIdentity.any()));
                return true;
            }
        });

        unmanagedMemory.register(new InvocationPlugin.RequiredInvocationPlugin("copyLongsForward", Pointer.class, Pointer.class, UnsignedWord.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode from, ValueNode to, ValueNode byteCount) {
                // The count is in longs: byteCount is divided by 8 as an unsigned value, so 64
                // bytes copy as 8 longs.
                UnsignedDivNode unsignedUppedBytes = b.add(new UnsignedDivNode(byteCount, ConstantNode.forLong(8), null));
                b.add(new RawMemCopyNode(JavaKind.Long, true, from, to, unsignedUppedBytes, LocationIdentity.any()));
                return true;
            }
        });

        unmanagedMemory.register(new InvocationPlugin.RequiredInvocationPlugin("copyWordsForward", Pointer.class, Pointer.class, UnsignedWord.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode from, ValueNode to, ValueNode byteCount) {
                // The target's word size picks both the element kind and the divisor. For example,
                // 32 bytes copy as 8 Int elements on a 4-byte-word target and as 4 Long elements
                // on an 8-byte one.
                int wordSizeInBytes = ConfigurationValues.getTarget().wordSize;
                assert wordSizeInBytes == 8 || wordSizeInBytes == 4;

                JavaKind wordKind = wordSizeInBytes == 8 ? JavaKind.Long : JavaKind.Int;
                UnsignedDivNode unsignedUppedBytes = b.add(new UnsignedDivNode(byteCount, ConstantNode.forLong(wordSizeInBytes), null));
                b.add(new RawMemCopyNode(wordKind, true, from, to, unsignedUppedBytes, LocationIdentity.any()));
                return true;
            }
        });

        // Mirrors copyLongsForward with the direction boolean set to false.
        unmanagedMemory.register(new InvocationPlugin.RequiredInvocationPlugin("copyLongsBackward", Pointer.class, Pointer.class, UnsignedWord.class) {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode from, ValueNode to, ValueNode byteCount) {
                UnsignedDivNode unsignedUppedBytes = b.add(new UnsignedDivNode(byteCount, ConstantNode.forLong(8), null));
                b.add(new RawMemCopyNode(JavaKind.Long, false, from, to, unsignedUppedBytes, LocationIdentity.any()));
                return true;
            }
        });

        // Each JavaMemoryUtil plugin takes two array objects with separate unsigned offsets and a
        // byte size, and emits a RawMemCopyCallNode built with the RawMemCopySupport singleton.
        // All four pass LocationIdentity.any() for both the source and destination locations. The
        // first trailing boolean follows the Forward or Backward suffix, and the second is true
        // only for the References variants.
        javaMemory.register(new InvocationPlugin.RequiredInvocationPlugin("copyPrimitiveArrayForward", Object.class, UnsignedWord.class, Object.class, UnsignedWord.class, UnsignedWord.class) {

            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode sourceArray, ValueNode sourceOffset, ValueNode destinationArray,
                            ValueNode destinationOffset, ValueNode byteSize) {

                LocationIdentity primitiveArrayId = LocationIdentity.any();
                // ImageSingletons.lookup runs at graph-building time and fails if no
                // RawMemCopySupport has been registered.
                RawMemCopySupport copySupport = ImageSingletons.lookup(RawMemCopySupport.class);
                b.add(new RawMemCopyCallNode(copySupport, sourceArray, sourceOffset, destinationArray, destinationOffset, byteSize, primitiveArrayId, primitiveArrayId, true, false));
                return true;
            }
        });

        javaMemory.register(new InvocationPlugin.RequiredInvocationPlugin("copyPrimitiveArrayBackward", Object.class, UnsignedWord.class, Object.class, UnsignedWord.class, UnsignedWord.class) {

            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode sourceArray, ValueNode sourceOffset, ValueNode destinationArray,
                            ValueNode destinationOffset, ValueNode byteSize) {

                LocationIdentity primitiveArrayId = LocationIdentity.any();
                RawMemCopySupport copySupport = ImageSingletons.lookup(RawMemCopySupport.class);
                b.add(new RawMemCopyCallNode(copySupport, sourceArray, sourceOffset, destinationArray, destinationOffset, byteSize, primitiveArrayId, primitiveArrayId, false, false));
                return true;
            }
        });

        javaMemory.register(new InvocationPlugin.RequiredInvocationPlugin("copyReferencesForward", Object.class, UnsignedWord.class, Object.class, UnsignedWord.class,
                        UnsignedWord.class) {

            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode sourceArray, ValueNode sourceOffset, ValueNode destinationArray,
                            ValueNode destinationOffset, ValueNode byteSize) {

                LocationIdentity namedArrayId = LocationIdentity.any();
                RawMemCopySupport copySupport = ImageSingletons.lookup(RawMemCopySupport.class);
                b.add(new RawMemCopyCallNode(copySupport, sourceArray, sourceOffset, destinationArray, destinationOffset, byteSize, namedArrayId, namedArrayId, true, true));
                return true;
            }
        });

        javaMemory.register(new InvocationPlugin.RequiredInvocationPlugin("copyReferencesBackward", Object.class, UnsignedWord.class, Object.class, UnsignedWord.class,
                        UnsignedWord.class) {

            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode sourceArray, ValueNode sourceOffset, ValueNode destinationArray,
                            ValueNode destinationOffset, ValueNode byteSize) {

                LocationIdentity namedArrayId = LocationIdentity.any();
                RawMemCopySupport copySupport = ImageSingletons.lookup(RawMemCopySupport.class);
                b.add(new RawMemCopyCallNode(copySupport, sourceArray, sourceOffset, destinationArray, destinationOffset, byteSize, namedArrayId, namedArrayId, false, true));
                return true;
            }
        });
    }
}
