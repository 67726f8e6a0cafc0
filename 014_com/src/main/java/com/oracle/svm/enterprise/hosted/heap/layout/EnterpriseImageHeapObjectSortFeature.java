/*
 * Selects the image-heap object sorter according to a hosted option: DiscoveryOrder gives the
 * default sorter, and ClusterAccessed gives the profile-driven sorter. Setting ClusterAccessed
 * also switches on object-access profiling options. At validation it additionally requires PGO to
 * be enabled, otherwise the build stops with a user error naming the arguments to pass.
 */
package com.oracle.svm.enterprise.hosted.heap.layout;

import com.oracle.svm.core.image.DefaultImageHeapObjectSorter;
import com.oracle.svm.core.image.ImageHeapObjectSorter;
import com.oracle.svm.core.util.UserError;
import com.oracle.svm.enterprise.hosted.pgo.features.PGOFeature;
import com.oracle.svm.enterprise.hosted.profilingframework.ProfilingOptions;
import com.oracle.svm.hosted.heap.ImageHeapObjectSortFeature;
import com.oracle.svm.core.feature.AutomaticallyRegisteredFeature;
import com.oracle.svm.core.option.HostedOptionKey;
import com.oracle.svm.shared.option.SubstrateOptionsParser;

import jdk.graal.compiler.options.Option;
import jdk.graal.compiler.options.OptionKey;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;

import org.graalvm.collections.EconomicMap;

@AutomaticallyRegisteredFeature
public class EnterpriseImageHeapObjectSortFeature extends ImageHeapObjectSortFeature {

    /**
     * True only when the configured strategy needs PGO profile data.
     */
    public static boolean isPGOSorting() {
        return Options.ImageHeapObjectSortStrategy.getValue().isPGOSorting();
    }

    public enum ImageHeapObjectSortKind {
        /**
         * Default discovery order of image-heap objects.
         */
        DiscoveryOrder,

        /**
         * Order of image-heap objects based on the access order recorded in the PGO profiles.
         */
        ClusterAccessed;

        /**
         * ClusterAccessed is the only kind that depends on profile data.
         */
        public boolean isPGOSorting() {
            return this == ClusterAccessed;
        }
    }

    public static class Options {
        @Option(help = "Object sorting strategy for image-heap layouting.", type = OptionType.Expert, stability = OptionStability.EXPERIMENTAL)//
        public static final HostedOptionKey<ImageHeapObjectSortKind> ImageHeapObjectSortStrategy = new HostedOptionKey<>(ImageHeapObjectSortKind.DiscoveryOrder,
                        Options::validateImageHeapObjectSortStrategy) {
            // Runs when the strategy value is set. Choosing ClusterAccessed also updates the
            // object-profiling options in the same option map, so they need not be set separately.
            @Override
            protected void onValueUpdate(EconomicMap<OptionKey<?>, Object> values, ImageHeapObjectSortKind oldValue, ImageHeapObjectSortKind newValue) {
                super.onValueUpdate(values, oldValue, newValue);
                if (newValue.isPGOSorting()) {
                    // turn on object profiling
                    ProfilingOptions.updateObjectProfilingOptions(values);
                }
            }
        };

        @Option(help = "Print diagnostics for image-heap sorting.", type = OptionType.Debug, stability = OptionStability.EXPERIMENTAL)//
        public static final HostedOptionKey<Boolean> PrintImageHeapSortDiagnostics = new HostedOptionKey<>(false);

        /**
         * For ClusterAccessed, validates the object-profiling options and raises a user error
         * unless PGO is enabled. DiscoveryOrder needs no check.
         */
        private static void validateImageHeapObjectSortStrategy(HostedOptionKey<ImageHeapObjectSortKind> optionKey) {
            if (optionKey.getValue().isPGOSorting()) {
                ProfilingOptions.validateObjectProfilingOptions();
                UserError.guarantee(PGOFeature.isPGOEnabled(),
                                "%s image-heap-section layout optimization requires PGO information. Please run native-image with `--pgo-instrument %s` first to gather image-heap-access profiles and then with `--pgo %s`.",
                                ImageHeapObjectSortKind.ClusterAccessed.name(),
                                SubstrateOptionsParser.commandArgument(ProfilingOptions.ProfileObjectAccesses, "+"),
                                SubstrateOptionsParser.commandArgument(ImageHeapObjectSortStrategy, ImageHeapObjectSortKind.ClusterAccessed.name()));
            }
        }
    }

    @Override
    protected ImageHeapObjectSorter createImageHeapObjectSorter() {
        // Only the ClusterAccessed sorter receives this flag; the default sorter is built without
        // it.
        boolean printDiagnostics = Options.PrintImageHeapSortDiagnostics.getValue();
        // The switch covers both enum constants, so a new kind needs its own case here.
        return switch (Options.ImageHeapObjectSortStrategy.getValue()) {
            case DiscoveryOrder -> new DefaultImageHeapObjectSorter();
            case ClusterAccessed -> new ClusterAccessedPGOImageHeapObjectSorter(printDiagnostics);
        };
    }
}
