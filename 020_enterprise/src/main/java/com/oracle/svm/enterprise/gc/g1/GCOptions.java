/*
 * Declares the G1 garbage collector's build-time (hosted) and isolate-creation (runtime) option
 * keys, and turns them into two byte blobs stored as C global data. Every key built through the
 * two nested key classes gets checkG1Enabled as its validator, which aborts the build unless G1 is
 * the selected collector. Both suppliers scan the static OptionKey fields of GCOptions and
 * SubstrateGCOptions through forEachOptionField and write entries with OptionsBufferWriter. The
 * hosted blob holds every included hosted key with its value or default. The runtime blob holds
 * only the runtime keys set during the build.
 */
package com.oracle.svm.enterprise.gc.g1;

import static com.oracle.svm.core.option.RuntimeOptionKey.RuntimeOptionKeyFlag.IsolateCreationOnly;

import com.oracle.svm.core.SubstrateGCOptions;
import com.oracle.svm.core.SubstrateOptions;
import com.oracle.svm.core.SubstrateUtil;
import com.oracle.svm.core.c.CGlobalData;
import com.oracle.svm.core.c.CGlobalDataFactory;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.option.HostedOptionValues;
import com.oracle.svm.core.option.RuntimeOptionKey;
import com.oracle.svm.core.option.RuntimeOptionValues;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.core.util.VMError;
import com.oracle.svm.hosted.FeatureImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Supplier;

import jdk.graal.compiler.api.replacements.Fold;
import jdk.graal.compiler.options.OptionKey;
import jdk.vm.ci.code.CodeUtil;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.UnmodifiableEconomicMap;
import org.graalvm.nativeimage.Platform;
import org.graalvm.nativeimage.Platforms;
import org.graalvm.nativeimage.c.type.CCharPointer;

/**
 * Holds only static state, so the option keys and the two data blobs are shared by the whole
 * image.
 */
public class GCOptions {

    /**
     * The bytes come from HostedOptionsSupplier.get(), which encodes the current hosted option
     * values each time it is called.
     */
    public static final CGlobalData<CCharPointer> HOSTED_OPTIONS_DATA = CGlobalDataFactory.createBytes(new HostedOptionsSupplier());
    /**
     * The format is the same as the hosted blob, but only runtime keys that were set during the
     * build have entries, so the blob can hold nothing but the terminator byte.
     */
    public static final CGlobalData<CCharPointer> RUNTIME_OPTIONS_DATA = CGlobalDataFactory.createBytes(new RuntimeOptionsSupplier());

    /**
     * Used for the byte-size defaults below. For example, MinTLABSize is 2 * 1024 = 2048 bytes and
     * MEBIBYTE is 1024 * 1024 = 1,048,576.
     */
    private static final int KIBIBYTE = 1024;
    private static final int MEBIBYTE = KIBIBYTE * 1024;

    /*
     Debug options.
     */

    protected static final HostedOptionKey<String> G1DebugLevel = new HostedGCOptionKey<>("product", false);

    @Fold
    public static DebugLevel getDebugLevel() {
        DebugLevel debugLevel = DebugLevel.fromBuildFlavor(G1DebugLevel.getValue());
        UserError.guarantee(debugLevel != null, "'%s' is not a valid value for the option %s.", G1DebugLevel.getValue(), G1DebugLevel.getName());
        return debugLevel;
    }

    /*
     Runtime options. These can only be set when an isolate is created.
     */

    /*
     General options.
     */

    protected static final RuntimeOptionKey<Boolean> G1UseAdaptiveIHOP = new RuntimeGCOptionKey<>(true, IsolateCreationOnly);

    /**
     * Integer defaults like this one are written zero-extended into 8 bytes, so 50 becomes the
     * long 50.
     */
    protected static final RuntimeOptionKey<Integer> G1ConfidencePercent = new RuntimeGCOptionKey<>(50, IsolateCreationOnly);

    /*
     Marker options.
     */

    protected static final RuntimeOptionKey<Double> G1ConcMarkStepDurationMillis = new RuntimeGCOptionKey<>(10D, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Integer> G1RefProcDrainInterval = new RuntimeGCOptionKey<>(1000, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Long> G1SATBBufferSize = new RuntimeGCOptionKey<>(1024L, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Integer> G1SATBBufferEnqueueingThresholdPercent = new RuntimeGCOptionKey<>(60, IsolateCreationOnly);

    /*
     Refinement options.
     */

    protected static final RuntimeOptionKey<Long> G1UpdateBufferSize = new RuntimeGCOptionKey<>(256L, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Integer> G1RSetUpdatingPauseTimePercent = new RuntimeGCOptionKey<>(10, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Boolean> G1UseConcRefinement = new RuntimeGCOptionKey<>(true, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Integer> G1ReservePercent = new RuntimeGCOptionKey<>(10, IsolateCreationOnly);

    /*
     Heap options.
     */

    // @formatter:off
    private static final String SUPPORTED_REGION_SIZES_MESSAGE = "Supported values are 1m, 2m, 4m, 8m, 16m, 32m, 64m, 128m, 256m, or 512m";
    /**
     * The default is one MiB. Any value set for it is checked through onValueUpdate, so an
     * unsupported size stops the build with the list of allowed sizes.
     */
    public static final HostedOptionKey<Integer> G1HeapRegionSize = new HostedGCOptionKey<Integer>(MEBIBYTE) {
        protected void validateRegionSize(EconomicMap<OptionKey<?>, Object> values, Integer oldValue, Integer newValue) {
            // Worked cases: 4194304 (4m) passes, since it is a multiple of 1 MiB, 4 is a power of
            // two, and it lies in range. 1572864 (1.5m) fails the modulo test. 3145728 (3m) fails
            // the power-of-two test. 0 and negative values fail the lower bound. 1073741824
            // (1024m) fails the upper bound.
            if (newValue % MEBIBYTE != 0 ||
                    !SubstrateUtil.isPowerOf2(newValue / MEBIBYTE) ||
                    newValue < MEBIBYTE ||
                    newValue > 512 * MEBIBYTE) {
                throw UserError.invalidOptionValue(G1HeapRegionSize, newValue, SUPPORTED_REGION_SIZES_MESSAGE);
            }
        }

        // Hook the base key calls with the old and new values. It only validates and keeps no
        // state of its own.
        @Override
        protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Integer oldValue, Integer newValue) {
            validateRegionSize(values, oldValue, newValue);
        }
    };
    // @formatter:on

    protected static final RuntimeOptionKey<Integer> G1ConcRefinementThreads = new RuntimeGCOptionKey<>(0, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Integer> G1HeapWastePercent = new RuntimeGCOptionKey<>(5, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Long> G1MixedGCCountTarget = new RuntimeGCOptionKey<>(8L, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Boolean> G1VerifyHeapRegionCodeRoots = new RuntimeGCOptionKey<>(false, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Long> G1PeriodicGCInterval = new RuntimeGCOptionKey<>(0L, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Boolean> G1PeriodicGCInvokesConcurrent = new RuntimeGCOptionKey<>(true, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Double> G1PeriodicGCSystemLoadThreshold = new RuntimeGCOptionKey<>(0.0D, IsolateCreationOnly);

    /*
     Generic heap options.
     */

    protected static final RuntimeOptionKey<Integer> ParallelGCThreads = new RuntimeGCOptionKey<>(0, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Boolean> UseDynamicNumberOfGCThreads = new RuntimeGCOptionKey<>(true, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Long> HeapSizePerGCThread = new RuntimeGCOptionKey<>(42L * 1024 * 1024, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Integer> ConcGCThreads = new RuntimeGCOptionKey<>(0, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Boolean> ExplicitGCInvokesConcurrent = new RuntimeGCOptionKey<>(false, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Integer> ParallelGCBufferWastePct = new RuntimeGCOptionKey<>(10, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Integer> TargetPLABWastePct = new RuntimeGCOptionKey<>(10, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Integer> PLABWeight = new RuntimeGCOptionKey<>(75, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Boolean> ResizePLAB = new RuntimeGCOptionKey<>(true, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Integer> ParGCArrayScanChunk = new RuntimeGCOptionKey<>(50, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Boolean> AlwaysPreTouch = new RuntimeGCOptionKey<>(false, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Long> PreTouchParallelChunkSize = new RuntimeGCOptionKey<>(4L * 1024 * 1024, IsolateCreationOnly);

    /*
     Mark stack options.
     */

    protected static final RuntimeOptionKey<Long> MarkStackSizeMax = new RuntimeGCOptionKey<>(512L * 1024 * 1024, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Long> MarkStackSize = new RuntimeGCOptionKey<>(4L * 1024 * 1024, IsolateCreationOnly);

    /*
     Reference processing options.
     */

    protected static final RuntimeOptionKey<Boolean> ParallelRefProcEnabled = new RuntimeGCOptionKey<>(false, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Boolean> ParallelRefProcBalancingEnabled = new RuntimeGCOptionKey<>(true, IsolateCreationOnly);

    /*
     GC options.
     */

    protected static final RuntimeOptionKey<Integer> InitiatingHeapOccupancyPercent = new RuntimeGCOptionKey<>(45, IsolateCreationOnly);

    /*
     GC ergonomics options.
     */

    protected static final RuntimeOptionKey<Long> MaxRAM = SubstrateOptions.ConcealedOptions.MaxRAM;
    /**
     * Like the other keys here, it defaults to zero or a fixed number. Its value only reaches the
     * runtime blob if it was set at build time.
     */
    protected static final RuntimeOptionKey<Long> ErgoHeapSizeLimit = new RuntimeGCOptionKey<>(0L, IsolateCreationOnly);
    protected static final RuntimeOptionKey<Double> MaxRAMPercentage = new RuntimeGCOptionKey<>(25D, IsolateCreationOnly);
    protected static final RuntimeOptionKey<Double> MinRAMPercentage = new RuntimeGCOptionKey<>(50D, IsolateCreationOnly);
    /**
     * 100.0 / 64.0 evaluates to 1.5625.
     */
    protected static final RuntimeOptionKey<Double> InitialRAMPercentage = new RuntimeGCOptionKey<>(100.0 / 64.0, IsolateCreationOnly);
    /**
     * This reuses a key from SubstrateOptions. Because it is a static OptionKey field of this
     * class, forEachOptionField still reports it, so it is encoded and registered from here as
     * well.
     */
    protected static final RuntimeOptionKey<Integer> ActiveProcessorCount = SubstrateOptions.ActiveProcessorCount;

    protected static final RuntimeOptionKey<Long> MaxGCPauseMillis = new RuntimeGCOptionKey<>(200L, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Long> GCPauseIntervalMillis = new RuntimeGCOptionKey<>(201L, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Integer> GCTimeRatio = new RuntimeGCOptionKey<>(12, IsolateCreationOnly);

    /**
     * A default of -1L is written unchanged by writeValue, as eight 0xFF bytes.
     */
    protected static final RuntimeOptionKey<Long> PrefetchCopyIntervalInBytes = new RuntimeGCOptionKey<>(-1L, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Long> PrefetchScanIntervalInBytes = new RuntimeGCOptionKey<>(-1L, IsolateCreationOnly);

    /*
     GC debugging options.
     */

    protected static final RuntimeOptionKey<Boolean> VerifyBeforeGC = new RuntimeGCOptionKey<>(false, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Boolean> VerifyAfterGC = new RuntimeGCOptionKey<>(false, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Boolean> VerifyDuringGC = new RuntimeGCOptionKey<>(false, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Long> InitialHeapSize = new RuntimeGCOptionKey<>(0L, IsolateCreationOnly);

    /**
     * 5L * KIBIBYTE * 1024 = 5,242,880 bytes (5 MiB). The next line gives 1,048,576 bytes (1 MiB).
     */
    protected static final RuntimeOptionKey<Long> OldSize = new RuntimeGCOptionKey<>(5L * KIBIBYTE * 1024, IsolateCreationOnly);
    protected static final RuntimeOptionKey<Long> NewSize = new RuntimeGCOptionKey<>(1L * KIBIBYTE * 1024, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Long> SurvivorRatio = new RuntimeGCOptionKey<>(8L, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Long> NewRatio = new RuntimeGCOptionKey<>(2L, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Long> QueuedAllocationWarningCount = new RuntimeGCOptionKey<>(0L, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Long> VerifyGCStartAt = new RuntimeGCOptionKey<>(0L, IsolateCreationOnly);

    /*
     Generation sizing options.
     */

    protected static final RuntimeOptionKey<Integer> MaxTenuringThreshold = new RuntimeGCOptionKey<>(15, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Integer> TargetSurvivorRatio = new RuntimeGCOptionKey<>(50, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Integer> GCDrainStackTargetSize = new RuntimeGCOptionKey<>(64, IsolateCreationOnly);

    /*
     Miscellaneous.
     */

    protected static final HostedOptionKey<Integer> GCCardSizeInBytes = new HostedGCOptionKey<Integer>(512) {
        // The only rule is power of two. For example, 512 and 1024 pass and 768 is rejected. No
        // lower or upper bound is checked here.
        protected void validateCardSize(EconomicMap<OptionKey<?>, Object> values, Integer oldValue, Integer newValue) {
            if (!CodeUtil.isPowerOf2(newValue)) {
                throw UserError.invalidOptionValue(GCCardSizeInBytes, newValue, "The value must be numeric and a power of two");
            }
        }

        @Override
        protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, Integer oldValue, Integer newValue) {
            validateCardSize(values, oldValue, newValue);
        }
    };

    /*
     Thread-local allocation buffers.
     */

    public static final HostedOptionKey<Boolean> UseTLAB = new HostedGCOptionKey<>(true);

    protected static final RuntimeOptionKey<Boolean> ResizeTLAB = new RuntimeGCOptionKey<>(true, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Boolean> ZeroTLAB = new RuntimeGCOptionKey<>(false, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Long> MinTLABSize = new RuntimeGCOptionKey<>(2L * KIBIBYTE, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Long> TLABSize = new RuntimeGCOptionKey<>(0L, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Long> YoungPLABSize = new RuntimeGCOptionKey<>(4L * KIBIBYTE, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Long> OldPLABSize = new RuntimeGCOptionKey<>(1L * KIBIBYTE, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Long> TLABAllocationWeight = new RuntimeGCOptionKey<>(35L, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Long> TLABWasteTargetPercent = new RuntimeGCOptionKey<>(1L, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Long> TLABRefillWasteFraction = new RuntimeGCOptionKey<>(64L, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Long> TLABWasteIncrement = new RuntimeGCOptionKey<>(4L, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Long> MinHeapFreeRatio = new RuntimeGCOptionKey<>(40L, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Long> SoftRefLRUPolicyMSPerMB = new RuntimeGCOptionKey<>(1000L, IsolateCreationOnly);

    protected static final RuntimeOptionKey<Long> MinHeapDeltaBytes = new RuntimeGCOptionKey<>(168L * KIBIBYTE, IsolateCreationOnly);

    /**
     * UseContainerSupport on the next line is a HostedOptionKey but not a HostedGCOptionKey, so
     * isIncluded treats it as included and the hosted blob carries it.
     */
    protected static final RuntimeOptionKey<Boolean> UsePerfData = SubstrateOptions.ConcealedOptions.UsePerfData;
    protected static final HostedOptionKey<Boolean> UseContainerSupport = SubstrateOptions.UseContainerSupport;

    /**
     * Hosted key whose included flag decides whether HostedOptionsSupplier writes it. The
     * one-argument constructor sets the flag to true.
     */
    private static class HostedGCOptionKey<T> extends HostedOptionKey<T> {
        private final boolean included;

        HostedGCOptionKey(T value) {
            this(value, true);
        }

        /**
         * Hands checkG1Enabled to the base key as its validator, so every hosted GC key is tied to
         * G1 being selected.
         */
        HostedGCOptionKey(T value, boolean included) {
            super(value, GCOptions::checkG1Enabled);
            this.included = included;
        }

        /**
         * Read only by HostedOptionsSupplier.isIncluded.
         */
        boolean isEncoded() {
            return included;
        }
    }

    private static class RuntimeGCOptionKey<T> extends RuntimeOptionKey<T> {

        /**
         * The flags are passed through unchanged. Every key declared in this class with this type
         * uses IsolateCreationOnly.
         */
        RuntimeGCOptionKey(T value, RuntimeOptionKeyFlag... flags) {
            super(value, GCOptions::checkG1Enabled, flags);
        }
    }

    /**
     * Gets the key only to name it in the abort message.
     */
    private static void checkG1Enabled(OptionKey<?> key) {
        if (!SubstrateOptions.useG1GC()) {
            throw UserError.abort("The option '%s' can only be used together with the G1 garbage collector ('--gc=G1').", key.getName());
        }
    }

    /**
     * Common hosted-only base for the two Supplier<byte[]> implementations passed to
     * CGlobalDataFactory.createBytes.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    private abstract static class OptionBytesSupplier implements Supplier<byte[]> {
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    private static class HostedOptionsSupplier extends OptionBytesSupplier {
        HostedOptionsSupplier() {
        }

        /**
         * Reads values from the hosted option map. getValueOrDefault gives every included key an
         * entry, even one never set.
         */
        public byte[] encodeValues() {
            OptionsBufferWriter writer = new OptionsBufferWriter();

            UnmodifiableEconomicMap<OptionKey<?>, Object> values = HostedOptionValues.singleton().getMap();
            forEachOptionField(field -> {
                try {
                    Class<?> type = field.getType();
                    if (HostedOptionKey.class.isAssignableFrom(type)) {
                        HostedOptionKey<?> key = (HostedOptionKey<?>) field.get(null);
                        // Keys from SubstrateGCOptions or SubstrateOptions are not
                        // HostedGCOptionKey instances, so they always pass this check.
                        if (isIncluded(key)) {
                            writer.writeKey(key.getName());
                            writer.writeValue(key.getValueOrDefault(values));
                        }
                    }

                } catch (IllegalArgumentException | IllegalAccessException ex) {
                    VMError.shouldNotReachHere(ex);
                }
            });

            // The terminator is needed because entries have no count. A zero byte where a name
            // would start marks the end.
            writer.writeTerminator();
            return writer.toByteArray();
        }

        /**
         * Returns false only for a HostedGCOptionKey built with included=false.
         */
        private static boolean isIncluded(HostedOptionKey<?> key) {
            if (key instanceof HostedGCOptionKey) {
                return ((HostedGCOptionKey<?>) key).isEncoded();
            } else {
                return true;
            }
        }

        @Override
        public byte[] get() {
            return encodeValues();
        }
    }

    @Platforms(Platform.HOSTED_ONLY.class)
    private static class RuntimeOptionsSupplier extends OptionBytesSupplier {
        RuntimeOptionsSupplier() {
        }

        /**
         * Unlike the hosted encoder, this one skips keys without an explicit value, so defaults
         * are not written here.
         */
        public byte[] encodeValues() {
            OptionsBufferWriter writer = new OptionsBufferWriter();

            RuntimeOptionValues defaultRuntimeOptions = RuntimeOptionValues.singleton();
            forEachOptionField(field -> {
                try {
                    Class<?> type = field.getType();
                    if (RuntimeOptionKey.class.isAssignableFrom(type)) {
                        RuntimeOptionKey<?> key = (RuntimeOptionKey<?>) field.get(null);

                        // hasBeenSet separates an explicit build-time value from the key's
                        // default. Keys that return false produce no bytes at all.
                        if (key.hasBeenSet(defaultRuntimeOptions)) {
                            writer.writeKey(key.getName());
                            writer.writeValue(key.getValue(defaultRuntimeOptions));
                        }
                    }

                } catch (IllegalArgumentException | IllegalAccessException ex) {
                    VMError.shouldNotReachHere(ex);
                }
            });

            writer.writeTerminator();
            return writer.toByteArray();
        }

        @Override
        public byte[] get() {
            return encodeValues();
        }
    }

    /*
     * Writes NUL-terminated option names, each followed by an 8-byte value in native byte order.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    private static class OptionsBufferWriter {
        private ByteBuffer buffer;

        OptionsBufferWriter() {
            buffer = allocateBuffer(128);
        }

        public void writeKey(String key) {
            // The name must be non-empty. A zero byte at the start of a name would otherwise be
            // mistaken for the terminator.
            assert key != null && !key.isEmpty() : key;

            // Each character becomes one byte, so the NUL written after the name is the only zero
            // byte in a name.
            byte[] bytes = key.getBytes(StandardCharsets.ISO_8859_1);
            ensureCapacity(bytes.length + 1);
            buffer.put(bytes);
            buffer.put((byte) '\0');
        }

        /**
         * Every value takes exactly Long.BYTES (8) bytes, whatever its Java type, so a reader can
         * step over entries without knowing types.
         */
        public void writeValue(Object value) {
            ensureCapacity(Long.BYTES);

            long l;
            if (value instanceof Boolean) {
                boolean b = (Boolean) value;
                l = b ? 1L : 0L;
            } else if (value instanceof Byte) {
                byte b = (Byte) value;
                l = b & 0xff;
            } else if (value instanceof Character) {
                char c = (Character) value;
                l = c & 0xffff;
            } else if (value instanceof Short) {
                short s = (Short) value;
                l = s & 0xffff;
            } else if (value instanceof Integer) {
                int i = (Integer) value;
                // The mask zero-extends instead of sign-extending. For example, -1 is written as
                // 4294967295, not as -1L. Byte, Character and Short are masked the same way.
                l = i & 0xffffffffL;
            } else if (value instanceof Long) {
                l = (Long) value;
            } else if (value instanceof Double) {
                // Stores the raw IEEE 754 bits. For example, the 25D default is written as its bit
                // pattern, not as the integer 25.
                l = Double.doubleToLongBits((Double) value);
            } else {
                // Any other value type, such as the String held by G1DebugLevel, ends here.
                throw VMError.shouldNotReachHere("Unexpected type: " + value.getClass());
            }

            // The buffer's byte order was set in allocateBuffer, so this is native order.
            buffer.putLong(l);
        }

        public void writeTerminator() {
            ensureCapacity(1);
            buffer.put((byte) 0);
        }

        /**
         * Doubles the capacity until the write fits. For example, at capacity 128 and position
         * 120, a 20-byte write needs 140, so the capacity becomes 256.
         */
        public void ensureCapacity(int size) {
            int required = buffer.position() + size;
            if (buffer.capacity() < required) {
                int capacity = buffer.capacity();
                do {
                    capacity *= 2;
                } while (capacity < required);

                ByteBuffer newBuffer = allocateBuffer(capacity);
                // Only bytes up to position are copied. The new buffer ends at the same position,
                // so later writes continue where they left off.
                newBuffer.put(buffer.array(), 0, buffer.position());
                buffer = newBuffer;
            }
        }

        /**
         * Trims unused capacity, so the blob is exactly the bytes written, terminator included.
         */
        public byte[] toByteArray() {
            return Arrays.copyOf(buffer.array(), buffer.position());
        }

        /**
         * Each new buffer, including those made while growing, is set to native byte order.
         * Otherwise a grown buffer would fall back to big-endian.
         */
        private static ByteBuffer allocateBuffer(int capacity) {
            return ByteBuffer.allocate(capacity).order(ByteOrder.nativeOrder());
        }
    }

    /**
     * Only runtime option fields are registered. registerAsRead makes the analysis treat each one
     * as read, with the given reason string.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    public static void registerGCOptionFields(FeatureImpl.BeforeAnalysisAccessImpl access) {
        forEachOptionField(field -> {
            if (RuntimeOptionKey.class.isAssignableFrom(field.getType())) {
                access.registerAsRead(field, "it is a GC option field");
            }
        });
    }

    /**
     * Both suppliers and registerGCOptionFields use this scan. getDeclaredFields returns fields in
     * no specified order, so the entry order in the blobs is not guaranteed to follow declaration
     * order.
     */
    @Platforms(Platform.HOSTED_ONLY.class)
    private static void forEachOptionField(Consumer<Field> consumer) {
        Class<?>[] classes = new Class<?>[]{GCOptions.class, SubstrateGCOptions.class};
        for (Class<?> clazz : classes) {
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                // The test uses the declared field type. Static fields of other types, such as the
                // CGlobalData fields and the size constants, are skipped.
                if (Modifier.isStatic(field.getModifiers()) && OptionKey.class.isAssignableFrom(field.getType())) {
                    consumer.accept(field);
                }
            }
        }
    }

}
