/*
 * Presents software bill of materials data as a report section with two tables built at
 * construction: the components table, followed by the table of types that are not associated with
 * any component.
 */
package com.oracle.svm.enterprise.hosted.buildreport.section;

import com.oracle.graal.reporter.Section;
import com.oracle.graal.reporter.component.Component;
import com.oracle.graal.reporter.component.Table;
import com.oracle.svm.enterprise.hosted.buildreport.data.SBOMData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SbomSection extends Section {
    private final List<Component> components = new ArrayList<>();

    public SbomSection(SBOMData sbomTables) {
        components.add(new Table(sbomTables.getComponentsTableData()));
        // Added second, so components() always returns the unassociated-types table after the
        // components table.
        components.add(new Table(sbomTables.getUnassociatedTypesTableData()));
    }

    @Override
    public String name() {
        return "Software Bill of Materials (SBOM)";
    }

    @Override
    public List<Component> components() {
        return Collections.unmodifiableList(components);
    }
}
