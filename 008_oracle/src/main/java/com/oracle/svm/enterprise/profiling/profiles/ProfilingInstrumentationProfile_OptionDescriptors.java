/*
 * Describes the three runtime options declared in ProfilingInstrumentationProfile.Options, so the
 * options framework can find them by name or enumerate them. get maps each option name to a
 * descriptor built by OptionDescriptor.create. Each descriptor carries the Debug option type, the
 * value class, the same help text as the @Option annotation and the option key itself. iterator
 * walks the same three names in a fixed order by calling get.
 */
package com.oracle.svm.enterprise.profiling.profiles;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionType;

public class ProfilingInstrumentationProfile_OptionDescriptors  implements OptionDescriptors{
    @SuppressWarnings("unused")
    @java.lang.Override
    public OptionDescriptor get(String value) {
        // Names are matched exactly, and any other name falls through to return null. Each case's
        // name, field name and help text must match the declaration in Options.
        switch(value) {
            case "ProfilesDumpFile" : {
                return OptionDescriptor.create(/*name*/"ProfilesDumpFile", /*optionType*/ OptionType.Debug, /*optionValueType*/String.class, 
                /*help*/"Value should point to a profile dump file.", 
                /*declaringClass*/ProfilingInstrumentationProfile.Options.class,
                /*fieldName*/"ProfilesDumpFile",
                /*option*/ProfilingInstrumentationProfile.Options.ProfilesDumpFile, 
                /*deprecated*/false,
                /*deprecationMessage*/"");
            }
            case "ProfilingDumpPeriod" : {
                return OptionDescriptor.create(/*name*/"ProfilingDumpPeriod", /*optionType*/ OptionType.Debug, /*optionValueType*/Integer.class, 
                /*help*/"Integer greater than zero representing the duration in seconds that will be used to trigger a profile dump. " + "Any integer less than one disables periodic dumps.", 
                /*declaringClass*/ProfilingInstrumentationProfile.Options.class,
                /*fieldName*/"ProfilingDumpPeriod",
                /*option*/ProfilingInstrumentationProfile.Options.ProfilingDumpPeriod, 
                /*deprecated*/false,
                /*deprecationMessage*/"");
            }
            case "ProfilingDumpVerbose" : {
                return OptionDescriptor.create(/*name*/"ProfilingDumpVerbose", /*optionType*/ OptionType.Debug, /*optionValueType*/Boolean.class, 
                /*help*/"Emit a message to stderr after dumping a profile.", 
                /*declaringClass*/ProfilingInstrumentationProfile.Options.class,
                /*fieldName*/"ProfilingDumpVerbose",
                /*option*/ProfilingInstrumentationProfile.Options.ProfilingDumpVerbose, 
                /*deprecated*/false,
                /*deprecationMessage*/"");
            }

            
        }
        return null;
    }
    
    public java.util.Iterator<OptionDescriptor> iterator() {
        return new java.util.Iterator<OptionDescriptor>() {
            int index = 0;
            public boolean hasNext() {
                // The bound 3 equals the number of cases in next. Adding an option means changing
                // get, this count and those cases together.
                return index < 3;
            }
            public OptionDescriptor next() {
                switch (index++) {
                    case 0: return get("ProfilesDumpFile"); 
                    case 1: return get("ProfilingDumpPeriod"); 
                    case 2: return get("ProfilingDumpVerbose"); 
                }
                // Reached only if next is called after hasNext returned false, as the Iterator
                // contract requires.
                throw new java.util.NoSuchElementException();
            }
        };
    }
}
