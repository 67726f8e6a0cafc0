// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.core.common;

import java.util.Iterator;
import java.util.List;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionType;

/** The table of the compiler's options that the parts tell the user to set: node source positions. */
public class GraalOptions_OptionDescriptors implements OptionDescriptors {

    @Override
    public OptionDescriptor get(String value) {
        switch (value) {
            case "TrackNodeSourcePosition": return OptionDescriptor.create("TrackNodeSourcePosition", OptionType.Debug, Boolean.class, "Track the source position of each node of the compiled graphs.", GraalOptions.class, "TrackNodeSourcePosition", GraalOptions.TrackNodeSourcePosition, false);
            // Other names give null here, unlike the compiler's full table.
            default: return null;
        }
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return List.of(get("TrackNodeSourcePosition")).iterator();
    }
}
