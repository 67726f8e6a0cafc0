/*
 * Replaces calls to the fill and copy helpers of the unmanaged and Java memory utility classes
 * with dedicated compiler nodes while methods are parsed. registerPlugins is the single entry
 * point. It makes one registration per utility class, then adds the fill plugins only when
 * vectorized lowering is available, and adds the copy plugins only on AMD64 without the LLVM
 * backend. Each plugin adds its nodes through the graph builder context and returns true, so the
 * call is not emitted as an ordinary invocation. The two Java array copy plugins need the
 * ArrayCopyForeignCalls image singleton to be present when they are applied.
 */
package com.oracle.svm.enterprise.plugins;

import static org.graalvm.word.LocationIdentity.any;

import com.oracle.graal.enterprise.arraycopy.PrimitiveArrayCopyNode;
import com.oracle.graal.enterprise.arraycopy.RawMemoryCopyNode;
import com.oracle.graal.enterprise.fill.FillValueNode;
import com.oracle.graal.enterprise.lowering.VectorLoweringProvider;
import com.oracle.graal.enterprise.memory.MemoryStoreNode;
import com.oracle.graal.vector.replacements.VectorizationOptions;
import com.oracle.svm.core.JavaMemoryUtil;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.UnmanagedMemoryUtil;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.enterprise.plugins.arraycopy.ArrayCopyForeignCalls;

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
import jdk.graal.compiler.nodes.graphbuilderconf.InvocationPlugins.Registration;
import jdk.graal.compiler.nodes.memory.MemoryAnchorNode;
import jdk.graal.compiler.nodes.memory.address.OffsetAddressNode;
import jdk.graal.compiler.nodes.spi.LoweringProvider;
import jdk.graal.compiler.phases.util.Providers;
import org.graalvm.nativeimage.ImageSingletons;
import org.graalvm.nativeimage.Platform;
import org.graalvm.word.Pointer;
import org.graalvm.word.UnsignedWord;

/**
 * Registration of optimized plugins for {@link UnmanagedMemoryUtil} and {@link JavaMemoryUtil}.
 */
final class MemoryIntrinsics {
    static void registerPlugins(Providers providers, InvocationPlugins plugins) {
        Registration u = new Registration(plugins, UnmanagedMemoryUtil.class);
        Registration j = new Registration(plugins, JavaMemoryUtil.class);

        // The fill plugins emit MemoryStoreNodes fed by FillValueNodes, so they are registered
        // only when the lowerer reports vector support for longs; otherwise the utility methods
        // are compiled normally.
        if (hasVectorizedLowering(providers)) {
            registerMemoryPlugins(u);
        }
        // This is the same condition under which the two array copy features enter the build, and
        // one of those features provides the singleton that the copyPrimitiveArray plugins look
        // up.
        if (Platform.includedIn(Platform.AMD64.class) && !SubstrateOptions.useLLVMBackend()) {
            registerCopyPlugins(u, j);
        }
    }

    /**
     * True only if all three checks hold: the hosted Vectorization option is on, the lowerer is a
     * VectorLoweringProvider, and its vector length for a long stamp exceeds one, meaning at least
     * two longs fit in a vector. Any failed check falls through to false.
     */
    private static boolean hasVectorizedLowering(Providers providers) {
        if (VectorizationOptions.Options.Vectorization.getValue(HostedOptionValues.singleton())) {
            LoweringProvider lowering = providers.getLowerer();
            if (lowering instanceof VectorLoweringProvider) {
                return ((VectorLoweringProvider) lowering).getVectorSizes().vectorLengthFor(StampFactory.forKind(JavaKind.Long)) > 1;
            }
        }
        return false;
    }

    private static void registerMemoryPlugins(Registration u) {
        // Intrinsic for fill(Pointer, UnsignedWord, byte). It writes the byte value over the given
        // number of bytes starting at the address.
        u.register3("fill", Pointer.class, UnsignedWord.class, byte.class, new InvocationPlugin() {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod target, Receiver receiver, ValueNode address, ValueNode bytes, ValueNode value) {
                /*
                 * Since we are counting the size in bytes fill is performed by setting an
                 * single-byte aligned field of length {@code bytes}.
                 */
                MemoryAnchorNode anchor = b.add(new MemoryAnchorNode(any()));
                // The anchor covers every location, and it is later set as the store's last
                // location access, which gives the store a memory input that takes in all earlier
                // memory effects.
                OffsetAddressNode addrOffset = b.add(OffsetAddressNode.create(address));
                // The incoming value is narrowed to an 8-bit integer stamp so that it matches the
                // one-byte element size of the store below.
                ValueNode fillValue = IntegerConvertNode.convert(value, StampFactory.forInteger(Byte.SIZE), NodeView.DEFAULT);
                // Element size 1 with a count equal to the byte count, so for bytes = 16 exactly
                // 16 one-byte elements are written.
                MemoryStoreNode store = b.add(new MemoryStoreNode(addrOffset, any(), new FillValueNode(fillValue), bytes, 1, false));
                store.setLastLocationAccess(anchor);
                return true;
            }
        });
        // Intrinsic for fillLongs(Pointer, UnsignedWord, long). The size argument is still in
        // bytes, but the store writes whole 8-byte elements.
        u.register3("fillLongs", Pointer.class, UnsignedWord.class, long.class, new InvocationPlugin() {
            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod target, Receiver receiver, ValueNode address, ValueNode bytes, ValueNode value) {
                /* As we are counting bytes we need to transform it to the number of longs. */
                MemoryAnchorNode anchor = b.add(new MemoryAnchorNode(any()));
                OffsetAddressNode addrOffset = b.add(OffsetAddressNode.create(address));
                // Unsigned division by Long.BYTES turns the byte count into an element count: 32
                // bytes gives 4 longs and 20 bytes gives 2.
                ValueNode longs = b.add(new UnsignedDivNode(bytes, ConstantNode.forLong(Long.BYTES), null));
                // Unlike fill, the value is not narrowed, because each element written is a full
                // long of 8 bytes.
                MemoryStoreNode store = b.add(new MemoryStoreNode(addrOffset, any(), new FillValueNode(value), longs, 8, false));
                store.setLastLocationAccess(anchor);
                return true;
            }
        });
    }

    /**
     * Copy plugins for {@link UnmanagedMemoryUtil} and {@link JavaMemoryUtil}, backed by
     * {@link RawMemoryCopyNode} and {@link PrimitiveArrayCopyNode}.
     */
    private static void registerCopyPlugins(Registration u, Registration j) {
        // Byte-granular raw copy for copy(Pointer, Pointer, UnsignedWord); the size is used
        // directly as the element count for JavaKind.Byte.
        u.register3("copy", Pointer.class, Pointer.class, UnsignedWord.class, new InvocationPlugin() {

            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod target, Receiver receiver, ValueNode source, ValueNode destination, ValueNode size) {
                // Passes false as the second constructor argument, the same value as copyBackward;
                // only copyForward passes true.
                b.add(new RawMemoryCopyNode(JavaKind.Byte, false, source, destination, size, any()));
                return true;
            }
        });

        // Byte-granular raw copy for copyForward, built the same way as copy except for the true
        // flag.
        u.register3("copyForward", Pointer.class, Pointer.class, UnsignedWord.class, new InvocationPlugin() {

            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod target, Receiver receiver, ValueNode source, ValueNode destination, ValueNode size) {
                b.add(new RawMemoryCopyNode(JavaKind.Byte, true, source, destination, size, any()));
                return true;
            }
        });

        // Byte-granular raw copy for copyBackward, with the flag set to false.
        u.register3("copyBackward", Pointer.class, Pointer.class, UnsignedWord.class, new InvocationPlugin() {

            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod target, Receiver receiver, ValueNode source, ValueNode destination, ValueNode size) {
                b.add(new RawMemoryCopyNode(JavaKind.Byte, false, source, destination, size, any()));
                return true;
            }
        });

        // Long-granular raw copy for copyLongsForward. The element kind is Long, so the byte size
        // must first be converted to a count of longs.
        u.register3("copyLongsForward", Pointer.class, Pointer.class, UnsignedWord.class, new InvocationPlugin() {

            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod target, Receiver receiver, ValueNode source, ValueNode destination, ValueNode size) {
                /* As we are counting bytes we need to transform it to the number of longs. */
                UnsignedDivNode longs = b.add(new UnsignedDivNode(size, ConstantNode.forLong(Long.BYTES), null));
                // With a size of 64 bytes, this node copies 8 elements of JavaKind.Long, and its
                // flag is true.
                b.add(new RawMemoryCopyNode(JavaKind.Long, true, source, destination, longs, any()));
                return true;
            }
        });

        // Counterpart of copyLongsForward with the flag set to false; the byte-to-long division is
        // the same.
        u.register3("copyLongsBackward", Pointer.class, Pointer.class, UnsignedWord.class, new InvocationPlugin() {

            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod target, Receiver receiver, ValueNode source, ValueNode destination, ValueNode size) {
                /* As we are counting bytes we need to transform it to the number of longs. */
                UnsignedDivNode longs = b.add(new UnsignedDivNode(size, ConstantNode.forLong(Long.BYTES), null));
                // With a size of 64 bytes, this node also copies 8 longs, but its flag is false.
                b.add(new RawMemoryCopyNode(JavaKind.Long, false, source, destination, longs, any()));
                return true;
            }
        });

        // Intrinsic for the five-argument copyPrimitiveArrayForward, which takes each array object
        // paired with an offset plus a length. It is turned into a PrimitiveArrayCopyNode.
        j.register5("copyPrimitiveArrayForward", Object.class, UnsignedWord.class, Object.class, UnsignedWord.class, UnsignedWord.class, new InvocationPlugin() {

            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod target, Receiver receiver, ValueNode srcObject, ValueNode srcOffset, ValueNode destObject,
                            ValueNode destOffset, ValueNode length) {
                // ImageSingletons.lookup fails if no ArrayCopyForeignCalls singleton has been
                // added; ArrayCopyFeature adds it before analysis.
                ArrayCopyForeignCalls arrayCopySingleton = ImageSingletons.lookup(ArrayCopyForeignCalls.class);
                // The node gets the singleton, both object and offset pairs, the length, any() for
                // both locations, and true as the final flag.
                b.add(new PrimitiveArrayCopyNode(arrayCopySingleton, srcObject, srcOffset, destObject, destOffset, length, any(), any(), true));
                return true;
            }
        });
        // Backward counterpart of copyPrimitiveArrayForward. It is built the same way, except that
        // false is the final flag.
        j.register5("copyPrimitiveArrayBackward", Object.class, UnsignedWord.class, Object.class, UnsignedWord.class, UnsignedWord.class, new InvocationPlugin() {

            @Override
            public boolean apply(GraphBuilderContext b, ResolvedJavaMethod target, Receiver receiver, ValueNode srcObject, ValueNode srcOffset, ValueNode destObject,
                            ValueNode destOffset, ValueNode length) {
                ArrayCopyForeignCalls arrayCopySingleton = ImageSingletons.lookup(ArrayCopyForeignCalls.class);
                // Only this final false flag differs from the forward plugin.
                b.add(new PrimitiveArrayCopyNode(arrayCopySingleton, srcObject, srcOffset, destObject, destOffset, length, any(), any(), false));
                return true;
            }
        });
    }

}
