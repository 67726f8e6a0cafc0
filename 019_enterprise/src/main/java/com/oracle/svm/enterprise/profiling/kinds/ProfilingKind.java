package com.oracle.svm.enterprise.profiling.kinds;

import com.oracle.svm.core.util.VMError;
import com.oracle.svm.enterprise.profiling.collect.ProfileCollector;

import java.util.HashSet;
import java.util.Set;

/**
 * Kinds of profiling information that are currently supported by the profile encoding. Each kind of
 * profile specifies how the data is decoded.
 *
 * Note: the order in which we define the profiles is important to ensure the implicit ordinal is
 * the correct one for a given type of profile. We assumed that there are less than
 * {@link ProfilingKind#MAX_KINDS} (ordinal 7) kinds of profiles for the four bits of kind encoding
 * per profile entry.
 */
public enum ProfilingKind {
    /**
     * The ordinal is the kind id stored in the top four bits of encoded positions, so reordering
     * or inserting constants changes existing encodings.
     */
    MONITOR("monitorProfiles", new MonitorKind()),
    VIRTUAL_INVOKE("virtualInvokeProfiles", new VirtualInvokeKind()),
    CALL_COUNT("callCountProfiles", new SimpleCountKind()),
    CONDITIONAL("conditionalProfiles", new ConditionalKind()),
    SAMPLER("samplingProfiles", new SimpleCountKind());

    public static final int MAX_KINDS = 8;
    private static final int ENCODING_BITS = 4;
    private static final int MAX_ORDINAL = 7;
    private final String name;
    private final ProfileKind encoder;

    public static ProfilingKind fromName(String name) {
        for (ProfilingKind kind : values()) {
            if (kind.name.equals(name)) {
                return kind;
            }
        }
        return Enum.valueOf(ProfilingKind.class, name);
    }

    /**
     * Registered names for the registered kinds of profiles.
     */
    static final class NameRegistry {
        private static final Set<String> registeredNames = new HashSet<>();
    }

    /**
     * Defines a kind of profile. To register a new kind of profile at least a name and encoder must
     * be defined.
     */
    ProfilingKind(String name, ProfileKind encoder) {
        this.encoder = encoder;
        this.name = name;
        // The check requires an ordinal below 7, which is stricter than MAX_KINDS.
        VMError.guarantee(ordinal() < ProfilingKind.MAX_ORDINAL, "It is assumed in the data encoding that there are less than %d kinds of profiles in %s", ProfilingKind.MAX_KINDS, ProfileCollector.class);
        VMError.guarantee(NameRegistry.registeredNames.add(name), "The name of the profiling kind must be unique: %s", name);
    }

    public byte kindId() {
        return (byte) this.ordinal();
    }

    public ProfileKind encoder() {
        return encoder;
    }

    public String getName() {
        return name;
    }

    public static int count() {
        return values().length;
    }

    /**
     * Encodes a given offsets as a position for a profile.
     *
     * @param offset The index.
     * @param kindId The kind.
     * @return Return the encoded position.
     */
    public static int encode(int offset, byte kindId) {
        // The kind occupies bits 28 to 31; the offset must fit in 28 bits or it overlaps the kind.
        return kindId << (Integer.SIZE - ENCODING_BITS) | offset;
    }

    public static int decodeIndex(int entry) {
        // Keeps the low 28 bits, the offset part of encode.
        return entry & 0xfffffff;
    }

    public static byte decodeKind(int entry) {
        // Unsigned shift, so kind ids 8 to 15 do not sign-extend.
        return (byte) (entry >>> (Integer.SIZE - ENCODING_BITS));
    }

    public static byte idOf(ProfileKind profileKind) {
        ProfilingKind[] values = ProfilingKind.values();
        for (int i = 0; i < values.length; i++) {
            // Compared by identity; an encoder not found yields 0, the id of MONITOR.
            if (values[i].encoder == profileKind) {
                return (byte) i;
            }
        }
        return 0;
    }

    public static ProfileKind encoderFor(byte kindId) {
        // Ids below 8 still fail on the array index if no constant has that ordinal.
        VMError.guarantee(kindId <= MAX_ORDINAL);
        return values()[kindId].encoder();
    }
}
