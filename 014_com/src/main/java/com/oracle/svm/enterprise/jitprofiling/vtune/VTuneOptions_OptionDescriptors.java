/*
 * Describes the three VTune debug options to the Graal option framework. `get` strips any prefix
 * through the container, matches the bare option name and builds a new descriptor bound to the
 * matching `VTuneOptions` key. The iterator walks the three names in a fixed order by calling
 * `get` for each one. The options container is created on first use and then shared by every
 * descriptor handed out.
 */
package com.oracle.svm.enterprise.jitprofiling.vtune;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

// Checkstyle: stop

// @formatter:off
@SuppressWarnings("all")
public class VTuneOptions_OptionDescriptors implements OptionDescriptors {
    /**
     * Set on the first `getContainer` call and reused afterwards, so every descriptor from this
     * instance references the same container.
     */
    private OptionsContainer cachedContainer;
    @Override
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(VTuneOptions.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String value) {
        // The value passes through the container's `unprefixed` before matching, so the case
        // labels only need the bare option names; each call builds a new descriptor object.
        switch (getContainer().unprefixed(value)) {
            case "VTuneAbsoluteFilenames":
                return OptionDescriptor.create(
                    "VTuneAbsoluteFilenames",
                    OptionType.Debug,
                    Boolean.class,
                    "Use absolute path for source-filenames in VTune events.",
                    getContainer(),
                    VTuneOptions.VTuneAbsoluteFilenames, "VTuneAbsoluteFilenames",
                    OptionStability.EXPERIMENTAL,
                    false,
                    "");
            case "VTunePath":
                return OptionDescriptor.create(
                    "VTunePath",
                    OptionType.Debug,
                    String.class,
                    "Path to VTune installation (usually /opt/intel/oneapi/vtune/latest/ or /opt/intel/vtune_amplifier)",
                    getContainer(),
                    VTuneOptions.VTunePath, "VTunePath",
                    OptionStability.EXPERIMENTAL,
                    false,
                    "");
            case "VTuneRuntimeSourceDestDir":
                return OptionDescriptor.create(
                    "VTuneRuntimeSourceDestDir",
                    OptionType.Debug,
                    String.class,
                    "Directory where Java source-files will be placed for the debugger",
                    getContainer(),
                    VTuneOptions.VTuneRuntimeSourceDestDir, "VTuneRuntimeSourceDestDir",
                    OptionStability.EXPERIMENTAL,
                    false,
                    "");
        }
        // Names that match none of the three options yield null rather than an exception.
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            // Index of the next descriptor to return; only 0, 1 and 2 are valid, matching the
            // three names that `get` knows.
            int i = 0;
            @Override
            public boolean hasNext() {
                return i < 3;
            }

            @Override
            public OptionDescriptor next() {
                // The post-increment advances `i` even on the default branch. For example, after
                // three calls `i` is 3, `hasNext` is false, and a fourth `next` throws
                // `NoSuchElementException`.
                switch (i++) {
                    case 0: return get("VTuneAbsoluteFilenames");
                    case 1: return get("VTunePath");
                    case 2: return get("VTuneRuntimeSourceDestDir");
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}
// @formatter:on
// Checkstyle: resume
