/*
 * Describes the three debug options of the points-to analysis so the option system can find them
 * by name or list them all. get maps each name to a descriptor that points at the matching field
 * of PointsToOptionValues. The iterator walks a counter through the same three names in a fixed
 * order.
 */
package com.oracle.graal.pointsto.options;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jdk.graal.compiler.options.OptionDescriptor;
import jdk.graal.compiler.options.OptionDescriptors;
import jdk.graal.compiler.options.OptionType;

public class PointsToOptions implements OptionDescriptors {
    @Override
    public OptionDescriptor get(String value) {
        // A descriptor is built through OptionDescriptor.create on every call; any name other than
        // the three returns null.
        switch (value) {
            case "InspectGraphs": {
                return OptionDescriptor.create(
                    "InspectGraphs",
                    OptionType.Debug,
                    Boolean.class,
                    "Inspect analysis graphs.",
                    PointsToOptionValues.class,
                    "InspectGraphs",
                    PointsToOptionValues.InspectGraphs,
                    false,
                "");
            }
            // An Integer radius option; as its help text states, 0 keeps only the target flow.
            case "TypeFlowPrinterInRadius": {
                return OptionDescriptor.create(
                    "TypeFlowPrinterInRadius",
                    OptionType.Debug,
                    Integer.class,
                    "How many levels of inputs to print. A value of 0 prints only the target flow.",
                    PointsToOptionValues.class,
                    "TypeFlowPrinterInRadius",
                    PointsToOptionValues.TypeFlowPrinterInRadius,
                    false,
                "");
            }
            case "TypeFlowPrinterOutRadius": {
                return OptionDescriptor.create(
                    "TypeFlowPrinterOutRadius",
                    OptionType.Debug,
                    Integer.class,
                    "How many levels of outputs to print. A value of 0 prints only the target flow.",
                    PointsToOptionValues.class,
                    "TypeFlowPrinterOutRadius",
                    PointsToOptionValues.TypeFlowPrinterOutRadius,
                    false,
                "");
            }
        }
        return null;
    }

    @Override
    public Iterator<OptionDescriptor> iterator() {
        return new Iterator<OptionDescriptor>() {

            int index = 0;

            @Override
            public boolean hasNext() {
                // Must equal the number of cases handled in next and in get.
                return index < 3;
            }

            @Override
            public OptionDescriptor next() {
                // The counter advances even when no descriptor exists, so every call after the
                // third throws NoSuchElementException.
                switch (index++) {
                    case 0: return get("InspectGraphs");
                    case 1: return get("TypeFlowPrinterInRadius");
                    case 2: return get("TypeFlowPrinterOutRadius");
                    default: throw new NoSuchElementException();
                }
            }
        };
    }
}
