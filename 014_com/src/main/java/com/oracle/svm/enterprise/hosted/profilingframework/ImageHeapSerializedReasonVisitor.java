/*
 * Reads at run time the bytes the build placed between the section's two symbols and feeds them to
 * the shared deserializer, which creates a ProfilingImageHeapReason per serialized entry and
 * passes each one to the consumer. The symbol handles are static CGlobalData, resolved to
 * addresses on get; registerTypes runs only on the build host and hands this class to the caller's
 * register callback.
 */
package com.oracle.svm.enterprise.hosted.profilingframework;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.function.Consumer;

import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.word.Pointer;

import com.oracle.svm.enterprise.hosted.image.reasons.serialization.Deserializer;
import com.oracle.svm.enterprise.profiling.framework.Metadata;
import com.oracle.svm.enterprise.profiling.framework.ProfilingImageHeapReason;
import com.oracle.svm.guest.staging.c.CGlobalData;
import com.oracle.svm.guest.staging.c.CGlobalDataFactory;

/**
 * Visits the image heap reasons that the build serialized into the image's reason section, the
 * bytes between the section's start and end symbols, as profile reasons.
 */
public final class ImageHeapSerializedReasonVisitor implements Metadata.SerializedReasonVisitor {
    private static final CGlobalData<Pointer> REASONS_START = CGlobalDataFactory.forSymbol(ProfilingFeature.SVM_IMAGE_HEAP_REASONS_START_SYMBOL_NAME);
    private static final CGlobalData<Pointer> REASONS_END = CGlobalDataFactory.forSymbol(ProfilingFeature.SVM_IMAGE_HEAP_REASONS_END_SYMBOL_NAME);

    @Platforms(Platform.HOSTED_ONLY.class)
    static void registerTypes(Consumer<Class<?>> register) {
        register.accept(ImageHeapSerializedReasonVisitor.class);
    }

    @Override
    public void visit(Metadata.ProfilingImageHeapReasonConsumer consumer) throws IOException {
        Pointer start = REASONS_START.get();
        // Size is end minus start address, narrowed to int.
        byte[] bytes = new byte[(int) (REASONS_END.get().rawValue() - start.rawValue())];
        // Copied byte by byte into a heap array so standard Java streams can parse it; an
        // IOException from parsing leaves visit.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = start.readByte(i);
        }
        Deserializer.traverseBinarySerialization(new DataInputStream(new ByteArrayInputStream(bytes)), ProfilingImageHeapReason::new, consumer::accept);
    }
}
