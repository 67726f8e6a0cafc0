/*
 * Describes the five options held in SubstrateEnterpriseOptions.InspectOptions to the Graal
 * options framework. getContainer creates one OptionsContainer for that class on first use and
 * returns it afterwards. get matches a name and builds a new descriptor tied to that container and
 * to the option key. The iterator produces the five descriptors in a fixed order by passing each
 * name back through get, so adding an option means adding both a case there and an index here.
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
 * {@link SubstrateEnterpriseOptions.InspectOptions}.
 */
public class SubstrateEnterpriseOptions_InspectOptions_OptionDescriptors implements OptionDescriptors {
    
    /**
     * Created by the first getContainer call and shared by every descriptor built afterwards.
     */
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(SubstrateEnterpriseOptions.InspectOptions.class);
        }
        return cachedContainer;
        
    }

    @Override
    public OptionDescriptor get(String value) {
        // Names are compared only after the container's unprefixed method has been applied; a name
        // that matches no case reaches the null return.
        switch(getContainer().unprefixed(value)) {
            // Integer-valued like the two radius options below, while the two entries in between
            // hold Boolean values.
            case "InspectDataServerPort": return OptionDescriptor.create(
                "InspectDataServerPort",
                OptionType.Debug,
                Integer.class,
                "Explicitly set the data server port for inspect. The build will fail if this port is already taken.",
                getContainer(), SubstrateEnterpriseOptions.InspectOptions.InspectDataServerPort, "InspectDataServerPort", OptionStability.EXPERIMENTAL, false, "");
            case "InspectGraphs": return OptionDescriptor.create(
                "InspectGraphs",
                OptionType.Debug,
                Boolean.class,
                "Inspect analysis graphs.",
                getContainer(), SubstrateEnterpriseOptions.InspectOptions.InspectGraphs, "InspectGraphs", OptionStability.EXPERIMENTAL, false, "");
            case "InspectWaitOnReturn": return OptionDescriptor.create(
                "InspectWaitOnReturn",
                OptionType.Debug,
                Boolean.class,
                "Make the inspect tool wait for pressing return before exiting. If false, the server can be killed by a GET request to the http server with ?kill-server param.",
                getContainer(), SubstrateEnterpriseOptions.InspectOptions.InspectWaitOnReturn, "InspectWaitOnReturn", OptionStability.EXPERIMENTAL, false, "");
            // The two radius options share a type and value class and differ only in name, key and
            // help text.
            case "TypeFlowPrinterInRadius": return OptionDescriptor.create(
                "TypeFlowPrinterInRadius",
                OptionType.Debug,
                Integer.class,
                "How many levels of inputs to print. A value of 0 prints only the target flow.",
                getContainer(), SubstrateEnterpriseOptions.InspectOptions.TypeFlowPrinterInRadius, "TypeFlowPrinterInRadius", OptionStability.EXPERIMENTAL, false, "");
            case "TypeFlowPrinterOutRadius": return OptionDescriptor.create(
                "TypeFlowPrinterOutRadius",
                OptionType.Debug,
                Integer.class,
                "How many levels of outputs to print. A value of 0 prints only the target flow.",
                getContainer(), SubstrateEnterpriseOptions.InspectOptions.TypeFlowPrinterOutRadius, "TypeFlowPrinterOutRadius", OptionStability.EXPERIMENTAL, false, "");
        }
        return null;
    }
    
    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {
            int i = 0;
            @Override
            public boolean hasNext() {
                // 5 equals the case count in get. After five next calls i is 5 and this returns
                // false.
                return i < 5;
            }
            
            @Override
            public OptionDescriptor next() {
                // The post-increment matches on the current index and then advances, so the first
                // call returns case 0 and leaves i at 1.
                switch (i++) {
                    case 0: return get("InspectDataServerPort");
                    case 1: return get("InspectGraphs");
                    case 2: return get("InspectWaitOnReturn");
                    case 3: return get("TypeFlowPrinterInRadius");
                    case 4: return get("TypeFlowPrinterOutRadius");
                }
                // A sixth next call arrives with i at 5, matches no case, and ends here.
                throw new NoSuchElementException();
            }
        };
    }
}
