/*
 * Describes the five options held in EnterpriseOptions.InspectOptions for the options framework.
 * get maps a name to a newly created OptionDescriptor, and iterator walks all five names in
 * alphabetical order through get. Both share an OptionsContainer built on the first getContainer
 * call. All five are Debug options marked EXPERIMENTAL.
 */
package com.oracle.svm.enterprise.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionStability;
import jdk.graal.compiler.options.OptionType;
import jdk.graal.compiler.options.OptionsContainer;

public class InspectOptionDescriptors implements OptionDescriptors {

    /**
     * Null until getContainer first runs; get then uses it both for the name lookup and for each
     * created descriptor.
     */
    private OptionsContainer cachedContainer;

    @Override
    public OptionsContainer getContainer() {
        if (cachedContainer == null) {
            cachedContainer = new OptionsContainer.Default(EnterpriseOptions.InspectOptions.class);
        }
        return cachedContainer;
    }

    @Override
    public OptionDescriptor get(String optionName) {
        // An unknown name returns null instead of throwing.
        return switch (getContainer().unprefixed(optionName)) {
            // Integer-valued, and the help text states that the build fails if that port is
            // already in use.
            case "InspectDataServerPort" -> OptionDescriptor.create("InspectDataServerPort", OptionType.Debug, Integer.class, "Explicitly set the data server port for inspect. The build will fail if this port is already taken.", getContainer(), EnterpriseOptions.InspectOptions.InspectDataServerPort, "InspectDataServerPort", OptionStability.EXPERIMENTAL, false, "");
            case "InspectGraphs" -> OptionDescriptor.create("InspectGraphs", OptionType.Debug, Boolean.class, "Inspect analysis graphs.", getContainer(), EnterpriseOptions.InspectOptions.InspectGraphs, "InspectGraphs", OptionStability.EXPERIMENTAL, false, "");
            case "InspectWaitOnReturn" -> OptionDescriptor.create("InspectWaitOnReturn", OptionType.Debug, Boolean.class, "Make the inspect tool wait for pressing return before exiting. If false, the server can be killed by a GET request to the http server with ?kill-server param.", getContainer(), EnterpriseOptions.InspectOptions.InspectWaitOnReturn, "InspectWaitOnReturn", OptionStability.EXPERIMENTAL, false, "");
            // The radius counts levels of inputs from the target flow: 0 prints only the target
            // flow, and 2 prints it plus two levels of inputs. TypeFlowPrinterOutRadius below does
            // the same for outputs.
            case "TypeFlowPrinterInRadius" -> OptionDescriptor.create("TypeFlowPrinterInRadius", OptionType.Debug, Integer.class, "How many levels of inputs to print. A value of 0 prints only the target flow.", getContainer(), EnterpriseOptions.InspectOptions.TypeFlowPrinterInRadius, "TypeFlowPrinterInRadius", OptionStability.EXPERIMENTAL, false, "");
            case "TypeFlowPrinterOutRadius" -> OptionDescriptor.create("TypeFlowPrinterOutRadius", OptionType.Debug, Integer.class, "How many levels of outputs to print. A value of 0 prints only the target flow.", getContainer(), EnterpriseOptions.InspectOptions.TypeFlowPrinterOutRadius, "TypeFlowPrinterOutRadius", OptionStability.EXPERIMENTAL, false, "");
            default -> null;
        };
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                // The bound of 5 equals the number of cases in next and must change together with
                // them.
                return i < 5;
            }

            @Override
            public OptionDescriptor next() {
                // The post-increment moves the counter before the case is chosen, so after the
                // fifth call every call to next throws NoSuchElementException.
                switch (i++) {
                    case 0: return get("InspectDataServerPort");
                    case 1: return get("InspectGraphs");
                    case 2: return get("InspectWaitOnReturn");
                    case 3: return get("TypeFlowPrinterInRadius");
                    case 4: return get("TypeFlowPrinterOutRadius");
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}
