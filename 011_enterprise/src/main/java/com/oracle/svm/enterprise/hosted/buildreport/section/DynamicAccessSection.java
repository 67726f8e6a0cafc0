/*
 * Presents dynamic access metadata as an experimental report section with two table components,
 * built in the constructor from the same data object: the main table, then the table of
 * unassociated metadata.
 */
package com.oracle.svm.enterprise.hosted.buildreport.section;

import com.oracle.graal.reporter.ExperimentalSection;
import com.oracle.graal.reporter.component.Component;
import com.oracle.graal.reporter.component.Table;
import com.oracle.svm.enterprise.hosted.buildreport.data.DynamicAccessData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Dynamic Access section contains tables for the dynamic access metadata. This section is
 * experimental.
 */
public final class DynamicAccessSection extends ExperimentalSection {
    private final List<Component> components = new ArrayList<>();

    public DynamicAccessSection(DynamicAccessData tables) {
        components.add(new Table(tables.getMainTableData()));
        // Insertion order fixes the order of components(): the main table is always first and the
        // unassociated-metadata table always second.
        components.add(new Table(tables.getUnassociatedMetadataTableData()));
    }

    @Override
    public String name() {
        return "Dynamic Access";
    }

    @Override
    public List<Component> components() {
        return Collections.unmodifiableList(components);
    }
}
