package com.oracle.svm.enterprise.profiling.kinds;

import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.profiling.collect.KindRecordMap;

import java.util.HashSet;
import java.util.Set;

public enum ProfilingKind {
    MONITOR("monitorProfiles", new MonitorKind()),
    VIRTUAL_INVOKE("virtualInvokeProfiles", new VirtualInvokeKind()),
    CALL_COUNT("callCountProfiles", new CounterKind()),
    CONDITIONAL("conditionalProfiles", new ConditionalKind()),
    SAMPLER("samplingProfiles", new CounterKind());

    /**
     * The key packs the ordinal into 3 bits, so at most 8 kinds are possible, and the guarantee
     * below allows only ordinals 0 through 6.
     */
    public static final int MAX_KIND_COUNT = 8;
    // Profile kind ordinal is stored in the 4 most significant bits in encoded key.
    private static final int KIND_SHIFT = 4;
    // Max of profile kind ordinals because 3 p.s. bits are used in encoded key to store kind ordinal.
    private static final int MAX_KIND_ORDINAL = 7;

    private final String profileName;
    private final ProfileKindCodec codec;

    public static ProfilingKind fromName(String name) {
        for (ProfilingKind kind : values()) {
            if (kind.profileName.equals(name)) {
                return kind;
            }
        }
        return ProfilingKind.valueOf(ProfilingKind.class, name);
    }

    static final class NameRegistry {
        private static final Set<String> registeredNames = new HashSet<>();
    }

    ProfilingKind(String profileName, ProfileKindCodec codec) {
        this.codec = codec;
        this.profileName = profileName;

        // This check runs as each constant is constructed, so adding an eighth kind fails when the
        // class is initialized.
        VMError.guarantee(ordinal() < MAX_KIND_ORDINAL, "It is assumed in the data encoding that there are less than %d kinds of profiles in %s", MAX_KIND_COUNT, KindRecordMap.class);
        VMError.guarantee(NameRegistry.registeredNames.add(profileName), "The name of the profiling kind must be unique: %s", profileName);
    }

    public byte getCode() {
        return (byte) ordinal();
    }

    public ProfileKindCodec getCodec() {
        return codec;
    }

    public String getName() {
        return profileName;
    }

    public static int count() {
        return values().length;
    }

    /**
     * Maps profile key and profile kind ordinal into 32 bit signed integer.
     * Bit interval [0, 28) => 28 bits are used to store the key.
     * Bit interval [28, 31) => 3 p.s. bits are used to store the ordinal of the profiling kind.
     *
     * @param key  record key
     * @param kind profiling kind ordinal
     * @return encoded key
     */
    public static int encode(int key, byte kind) {
        // The kind goes in bits 28 and up. The key is assumed to fit in 28 bits, because a larger
        // key would overlap the kind bits.
        return (kind << 28) | key;
    }

    // bit 32 is always unset
    public static int decodeKey(int key) {
        // Shifting left then unsigned right by 4 clears bits 28 through 31, leaving only the key
        // bits.
        return (key << KIND_SHIFT) >>> KIND_SHIFT;
    }

    public static byte decodeKind(int key) {
        return (byte) (key >>> 28);
    }

    public static byte codeOf(ProfileKindCodec codec) {
        ProfilingKind[] values = ProfilingKind.values();
        for (int index = 0; index < values.length; ++index) {
            // Matches by identity. A codec that is not registered maps to code 0, which is
            // MONITOR.
            if (values[index].codec == codec) {
                return (byte) index;
            }
        }

        return 0;
    }

    public static ProfilingKind fromCode(byte profilingKind) {
        VMError.guarantee(profilingKind <= MAX_KIND_ORDINAL);
        return ProfilingKind.values()[profilingKind];
    }
}
