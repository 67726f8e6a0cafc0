/*
 * Describes the four options held in SubstrateEnterpriseOptions.ConcealedOptions to the Graal
 * options framework through the OptionDescriptors interface. getContainer builds one
 * OptionsContainer for that class on first use. get maps a name to a new OptionDescriptor that
 * refers back to that container and to the matching option key. The iterator walks the same four
 * names in a fixed order by calling get, so the case labels in get and the index table in next
 * must change together.
 */
package com.oracle.svm.enterprise.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

/**
 * The set of {@link OptionDescriptors} for the options declared in
 * {@link SubstrateEnterpriseOptions.ConcealedOptions}.
 */
public class SubstrateEnterpriseOptions_ConcealedOptions_OptionDescriptors implements OptionDescriptors {
    
    /**
     * Null until the first getContainer call, then reused, so every descriptor made by this
     * instance receives the same container.
     */
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(SubstrateEnterpriseOptions.ConcealedOptions.class);
        }
        return cachedContainer;
        
    }

    @Override
    public OptionDescriptor get(String value) {
        // The name goes through the container's unprefixed method before matching; a name that
        // matches no case falls through to the null return instead of throwing.
        switch(getContainer().unprefixed(value)) {
            // Each call builds a fresh descriptor and caches nothing. The name appears as the
            // first argument and again after the option key, and both copies equal the case label.
            case "CompileInPerThreadReusedIsolates": return OptionDescriptor.create(
                "CompileInPerThreadReusedIsolates",
                OptionType.Debug,
                Boolean.class,
                "Create one reusable isolate per compilation thread as opposed to one isolate per compilation (enable through CompileInIsolates).",
                getContainer(), SubstrateEnterpriseOptions.ConcealedOptions.CompileInPerThreadReusedIsolates, "CompileInPerThreadReusedIsolates", OptionStability.EXPERIMENTAL, false, "");
            case "MaxReservedAddressSpaceSize": return OptionDescriptor.create(
                "MaxReservedAddressSpaceSize",
                OptionType.Expert,
                Long.class,
                "Maximum allowed address space size for the Java heap (0: no limit).",
                getContainer(), SubstrateEnterpriseOptions.ConcealedOptions.MaxReservedAddressSpaceSize, "MaxReservedAddressSpaceSize", OptionStability.EXPERIMENTAL, false, "");
            case "UseCompressedReferences": return OptionDescriptor.create(
                "UseCompressedReferences",
                OptionType.Debug,
                Boolean.class,
                "Use compressed references (32-bit instead of 64-bit references to Java objects).",
                getContainer(), SubstrateEnterpriseOptions.ConcealedOptions.UseCompressedReferences, "UseCompressedReferences", OptionStability.STABLE, false, "");
            case "UseStringInlining": return OptionDescriptor.create(
                "UseStringInlining",
                OptionType.User,
                Boolean.class,
                "Determines if the string inlining optimization should be used",
                getContainer(), SubstrateEnterpriseOptions.ConcealedOptions.UseStringInlining, "UseStringInlining", OptionStability.EXPERIMENTAL, false, "");
        }
        return null;
    }
    
    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int i = 0;
            @Override
            public boolean hasNext() {
                // 4 is the number of case labels in get, so hasNext turns false once all four
                // descriptors have been handed out.
                return i < 4;
            }
            
            @Override
            public OptionDescriptor next() {
                switch (i++) {
                    case 0: return get("CompileInPerThreadReusedIsolates");
                    case 1: return get("MaxReservedAddressSpaceSize");
                    case 2: return get("UseCompressedReferences");
                    case 3: return get("UseStringInlining");
                }
                // A fifth next call sees i equal to 4, matches no case, and throws, as the
                // Iterator contract requires.
                throw new NoSuchElementException();
            }
        };
    }
}
