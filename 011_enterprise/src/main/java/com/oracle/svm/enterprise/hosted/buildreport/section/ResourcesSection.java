/*
 * Builds the "Resources" report section from resource data as one table component, fixed at
 * construction.
 */
package com.oracle.svm.enterprise.hosted.buildreport.section;

import com.oracle.graal.reporter.Section;
import com.oracle.graal.reporter.component.Component;
import com.oracle.graal.reporter.component.Table;
import com.oracle.svm.enterprise.hosted.buildreport.data.ResourcesData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResourcesSection extends Section {
    private final List<Component> components = new ArrayList<>();

    public ResourcesSection(ResourcesData resourceTable) {
        components.add(new Table(resourceTable.getTableData()));
    }

    @Override
    public String name() {
        return "Resources";
    }

    @Override
    public List<Component> components() {
        // Read-only view; the list only ever holds the table added in the constructor.
        return Collections.unmodifiableList(components);
    }
}
