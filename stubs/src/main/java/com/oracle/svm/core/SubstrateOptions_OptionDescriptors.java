// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

import java.util.Iterator;
import java.util.stream.Stream;

import com.oracle.svm.core.option.AccumulatingLocatableMultiOptionValue;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionType;

/**
 * The table of the builder's own options that the stand-in {@link SubstrateOptions} and
 * {@link VMInspection} hold and the parts read: the image's name, folder and main class, the C
 * library folders, the tracking of dynamic access, and inspection of the running image.
 */
public class SubstrateOptions_OptionDescriptors implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String value) {
        switch (value) {
            case "Name": return OptionDescriptor.create("Name", OptionType.User, String.class, "Name of the image.", SubstrateOptions.class, "Name", SubstrateOptions.Name, false);
            case "Path": return OptionDescriptor.create("Path", OptionType.User, String.class, "Folder the image and its files are written to.", SubstrateOptions.class, "Path", SubstrateOptions.Path, false);
            case "Class": return OptionDescriptor.create("Class", OptionType.User, String.class, "Main class of the image.", SubstrateOptions.class, "Class", SubstrateOptions.Class, false);
            case "CLibraryPath": return OptionDescriptor.create("CLibraryPath", OptionType.User, AccumulatingLocatableMultiOptionValue.Paths.class, "Folders of the static C libraries.", SubstrateOptions.class, "CLibraryPath", SubstrateOptions.CLibraryPath, false);
            case "TrackDynamicAccess": return OptionDescriptor.create("TrackDynamicAccess", OptionType.User, com.oracle.svm.shared.option.AccumulatingLocatableMultiOptionValue.Strings.class, "Tracks the dynamic access of the named code.", SubstrateOptions.class, "TrackDynamicAccess", SubstrateOptions.TrackDynamicAccess, false);
            case "AllowVMInspection": return OptionDescriptor.create("AllowVMInspection", OptionType.User, Boolean.class, "Supports inspection of the running image.", VMInspection.class, "AllowVMInspection", VMInspection.AllowVMInspection, false);
            default: return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return Stream.of("Name", "Path", "Class", "CLibraryPath", "TrackDynamicAccess", "AllowVMInspection").map(this::get).iterator();
    }
}
