// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core;

import java.util.Iterator;
import java.util.List;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionType;

/** The table of the builder's own options that the stand-in {@link SubstrateOptions} holds: the image's name and folder. */
public class SubstrateOptions_OptionDescriptors implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String value) {
        switch (value) {
            case "Name": return OptionDescriptor.create("Name", OptionType.User, String.class, "Name of the image.", SubstrateOptions.class, "Name", SubstrateOptions.Name, false);
            case "Path": return OptionDescriptor.create("Path", OptionType.User, String.class, "Folder the image and its files are written to.", SubstrateOptions.class, "Path", SubstrateOptions.Path, false);
            default: return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return List.of(get("Name"), get("Path")).iterator();
    }
}
