/*
 * Option descriptor table that exposes a single option, ProfilesCollect, a Debug-type Boolean. It
 * is looked up by name or enumerated through an iterator that yields exactly that one descriptor.
 */
package com.oracle.svm.enterprise.hosted.aotprofiling;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionType;

public class ProfilingOptionDescriptors implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        // Any name other than ProfilesCollect yields null.
        switch (value) {
            // The last two arguments mark the option as not deprecated, with an empty deprecation
            // message.
            case "ProfilesCollect": return OptionDescriptor.create(
                "ProfilesCollect",
                OptionType.Debug,
                Boolean.class,
                "Instrument AOT compiled code to collect data for profile-guided optimization into default.iprof file",
                ProfilingFeature.ProfilingOptions.class,
                "ProfilesCollect",
                ProfilingFeature.ProfilingOptions.ProfilesCollect,
                false, "");
            default:
                return null;
        }
    }
    
    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int index = 0;
            
            @Override
            public boolean hasNext() {
                // Only one descriptor exists, so iteration stops once index reaches 1.
                return index < 1;
            }
            
            @Override
            public OptionDescriptor next() {
                return nextDescriptor();
            }
            
            public OptionDescriptor nextDescriptor() {
                // The post-increment means the first call returns the descriptor, and any later
                // call throws NoSuchElementException.
                switch(index++) {
                    case 0: return ProfilingOptionDescriptors.this.get("ProfilesCollect");
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}
