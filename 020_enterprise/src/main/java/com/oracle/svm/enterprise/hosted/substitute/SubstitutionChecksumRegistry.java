/*
 * The build calls register for each substitution class, which collects one entry per JDK class.
 * close must come after all registrations, and it writes the collected entries, verifies them, or
 * both. The checksum is a SHA-256 over the class's fields as name and type, and over its methods
 * and constructors as name, descriptor and bytecode. Each of these is sorted first, so the digest
 * does not depend on the order in which members are reported.
 */
package com.oracle.svm.enterprise.hosted.substitute;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.core.util.UserError;

import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaField;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.ResolvedJavaType;

/**
 * Checksums of the JDK classes that substitutions replace or are based on: with
 * {@code WriteSubstitutionChecksum} they are written to a folder, with
 * {@code VerifySubstitutionChecksum} the ones of this JDK are compared with those written before,
 * so that a JDK update that changes such a class is noticed. The checksum covers the class's
 * fields and the code of its methods and constructors.
 */
public final class SubstitutionChecksumRegistry implements AutoCloseable {

    public static class SubstitutionChecksumOptions {
        public static final HostedOptionKey<String> WriteSubstitutionChecksum = new HostedOptionKey<>("");
        public static final HostedOptionKey<String> VerifySubstitutionChecksum = new HostedOptionKey<>("");
        public static final HostedOptionKey<String> SubstitutionChecksumResult = new HostedOptionKey<>("");
    }

    /**
     * Appended to both the write folder and the verify folder, so the two options name folders,
     * not files.
     */
    static final String CHECKSUM_FILE = "substitution-checksums.json";

    /** The checksum of a JDK class and the classes that substitute it. */
    record Entry(String checksum, TreeSet<String> substitutions) {
    }

    /** A JDK class whose checksum differs from the one written before, or was not written. */
    record Mismatch(String jdkClass, String expected, String actual, TreeSet<String> substitutions) {
    }

    private final MetaAccessProvider metaAccess;
    /**
     * Keyed by JDK class name. The TreeMap, together with the TreeSet of substitutions, keeps the
     * written JSON in a stable order.
     */
    private final Map<String, Entry> entries = new TreeMap<>();

    private SubstitutionChecksumRegistry(MetaAccessProvider metaAccess) {
        this.metaAccess = metaAccess;
    }

    public static boolean isEnabled() {
        // SubstitutionChecksumResult alone enables nothing, since it is read only while verifying.
        return !SubstitutionChecksumOptions.WriteSubstitutionChecksum.getValue().isEmpty() || !SubstitutionChecksumOptions.VerifySubstitutionChecksum.getValue().isEmpty();
    }

    public static SubstitutionChecksumRegistry create(MetaAccessProvider metaAccess) {
        return new SubstitutionChecksumRegistry(metaAccess);
    }

    /** Records the checksum of {@code jdkClass} if {@code substitutionClass} substitutes anything. */
    public void register(BasedOnJdkSubstitutionProcessor processor, Class<?> jdkClass, Class<?> substitutionClass) {
        if (processor.hasSubstitutions(substitutionClass)) {
            // The checksum is computed only the first time a JDK class is registered. Each further
            // substitution class is just added to its sorted set, where a repeated name collapses.
            // A substitution class for which the processor reports no substitutions leaves no
            // entry.
            entries.computeIfAbsent(jdkClass.getName(), name -> new Entry(checksum(metaAccess.lookupJavaType(jdkClass)), new TreeSet<>())).substitutions().add(substitutionClass.getName());
        }
    }

    static String checksum(ResolvedJavaType type) {
        MessageDigest digest;
        try {
            // Every Java platform must provide SHA-256, so this catch is not expected to run.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        List<ResolvedJavaField> fields = new ArrayList<>(Arrays.asList(type.getInstanceFields(false)));
        fields.addAll(Arrays.asList(type.getStaticFields()));
        // Instance and static fields are sorted together by name. getInstanceFields(false) leaves
        // out inherited fields, so only fields declared in this class are covered.
        fields.sort(Comparator.comparing(ResolvedJavaField::getName));
        for (ResolvedJavaField field : fields) {
            // The separators keep neighbouring fields from running together, so "a:int;b:long;"
            // cannot match another split of the same characters.
            digest.update((field.getName() + ':' + field.getType().getName() + ';').getBytes(StandardCharsets.UTF_8));
        }
        List<ResolvedJavaMethod> methods = new ArrayList<>(Arrays.asList(type.getDeclaredMethods(false)));
        methods.addAll(Arrays.asList(type.getDeclaredConstructors(false)));
        // Name plus descriptor tells overloads apart, and constructors sort under their name
        // <init>.
        methods.sort(Comparator.comparing(m -> m.getName() + m.getSignature().toMethodDescriptor()));
        for (ResolvedJavaMethod method : methods) {
            digest.update((method.getName() + method.getSignature().toMethodDescriptor()).getBytes(StandardCharsets.UTF_8));
            byte[] code = method.getCode();
            // Methods without bytecode, such as abstract or native ones, contribute only their
            // name and descriptor.
            if (code != null) {
                digest.update(code);
            }
        }
        // 32 digest bytes become 64 lowercase hex characters.
        return HexFormat.of().formatHex(digest.digest());
    }

    /** Writes the checksums, or compares them with those written before. */
    @Override
    public void close() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String writeDirectory = SubstitutionChecksumOptions.WriteSubstitutionChecksum.getValue();
        if (!writeDirectory.isEmpty()) {
            // Writing comes before verifying. If both options name the same folder, verification
            // reads the file just written and finds no mismatch.
            write(gson, Path.of(writeDirectory).resolve(CHECKSUM_FILE), entries);
        }
        String verifyDirectory = SubstitutionChecksumOptions.VerifySubstitutionChecksum.getValue();
        if (!verifyDirectory.isEmpty()) {
            List<Mismatch> mismatches = verify(gson, Path.of(verifyDirectory).resolve(CHECKSUM_FILE));
            String result = SubstitutionChecksumOptions.SubstitutionChecksumResult.getValue();
            // With a result path, the mismatches are written as JSON, an empty list included, and
            // the build goes on. Without one, the build aborts only if there is a mismatch.
            if (!result.isEmpty()) {
                write(gson, Path.of(result), mismatches);
            } else if (!mismatches.isEmpty()) {
                StringBuilder message = new StringBuilder("JDK classes changed since their substitutions were checked:");
                for (Mismatch mismatch : mismatches) {
                    // Each line reads like "  java.util.Foo (substituted by A, B)", with the
                    // substitution classes in sorted order.
                    message.append(System.lineSeparator()).append("  ").append(mismatch.jdkClass()).append(" (substituted by ").append(String.join(", ", mismatch.substitutions())).append(')');
                }
                throw UserError.abort("%s", message);
            }
        }
    }

    List<Mismatch> verify(Gson gson, Path file) {
        Map<String, Entry> expected;
        try (Reader reader = Files.newBufferedReader(file)) {
            expected = gson.fromJson(reader, new TypeToken<TreeMap<String, Entry>>() {
            }.getType());
        } catch (IOException e) {
            // A missing or unreadable checksum file aborts the build.
            throw UserError.abort(e, "Cannot read the substitution checksums %s", file);
        }
        List<Mismatch> mismatches = new ArrayList<>();
        entries.forEach((jdkClass, entry) -> {
            // Only classes registered in this build are checked, so classes present only in the
            // file are never reported. If the file parses to null, every registered class is a
            // mismatch.
            Entry before = expected == null ? null : expected.get(jdkClass);
            if (before == null || !before.checksum().equals(entry.checksum())) {
                // The expected checksum stays null when the class was not written before.
                mismatches.add(new Mismatch(jdkClass, before == null ? null : before.checksum(), entry.checksum(), entry.substitutions()));
            }
        });
        return mismatches;
    }

    private static void write(Gson gson, Path file, Object value) {
        try {
            // The path is made absolute first, so a bare file name still has a parent folder to
            // create.
            if (file.toAbsolutePath().getParent() != null) {
                Files.createDirectories(file.toAbsolutePath().getParent());
            }
            try (Writer writer = Files.newBufferedWriter(file)) {
                gson.toJson(value, writer);
            }
        } catch (IOException e) {
            throw UserError.abort(e, "Cannot write %s", file);
        }
    }
}
