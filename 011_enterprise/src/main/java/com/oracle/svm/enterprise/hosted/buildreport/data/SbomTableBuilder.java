/*
 * Builds two report tables from SBOM data. componentsTable lists each component with its group,
 * artifact and version, and nests a table of a component's dependencies inside an accordion row.
 * unassociatedTypesTable lists the type names that could not be linked to any component. Both
 * tables use the same "fixed-table" layout, and only the components table can carry a location
 * URL.
 */
package com.oracle.svm.enterprise.hosted.buildreport.data;

import com.oracle.graal.reporter.data.TableData;
import com.oracle.graal.reporter.data.TableData.AccordionRowData;
import com.oracle.graal.reporter.data.TableData.BadgesCellData;
import com.oracle.graal.reporter.data.TableData.HeaderCellData.SortType;
import com.oracle.graal.reporter.data.TableData.HeaderRowData;
import com.oracle.graal.reporter.data.TableData.RowData;
import com.oracle.graal.reporter.data.TableData.TextCellData;
import com.oracle.graal.reporter.data.TableData.TextHeaderCellData;
import com.oracle.graal.reporter.data.TableData.TitleHeaderCellData;
import com.oracle.svm.enterprise.hosted.sbom.SbomComponent;
import com.oracle.svm.enterprise.hosted.sbom.SbomComponentUtil;
import com.oracle.svm.enterprise.hosted.sbom.SbomDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class SbomTableBuilder {

    /**
     * Shown wherever a value is missing: for an empty version, and for the group and version of a
     * placeholder component.
     */
    private static final String notAvailable = "n/a";
    private static final String placeholderNote = "This placeholder component contains class-level metadata that couldn't accurately be matched to a specific component in the image.\n" +
            "This can happen for class-level metadata belonging to a component that is part of a fat or shaded jar.\n";
    private static final String unassociatedTypesNote = "These types (such as classes, interfaces, or annotations) cannot be linked to an SBOM component. " +
            "If these types contain vulnerabilities, they may not be detected during SBOM scanning.<br>\n" +
            "To fix this, ensure that proper GAV coordinates (Group ID, Artifact ID, and Version) are defined in the project POM's properties or in <code>MANIFEST.MF</code> using standard formats.\n";
    private final SbomDocument sbomReport;
    private final List<String> unassociatedTypes;

    public SbomTableBuilder(SbomDocument sbomReport,
                            List<String> unassociatedTypes) {
        this.sbomReport = sbomReport;
        this.unassociatedTypes = unassociatedTypes;
    }

    /**
     * An empty version string is shown as "n/a", so a component with version "" gets an "n/a"
     * badge.
     */
    private static String versionOrDefault(SbomComponent component) {
        String version = component.getVersion();
        return version.isEmpty() ? notAvailable : version;
    }

    public TableData componentsTable() {
        var componentsTitle = new HeaderRowData(List.of(
                new TitleHeaderCellData("Components", 3)));
        var headerRow = new HeaderRowData(List.of(
                new TextHeaderCellData("Group", null, null, true, SortType.STRING),
                new TextHeaderCellData("Artifact", null, null, true, SortType.STRING),
                new TextHeaderCellData("Version", null, null, true, SortType.STRING)));

        List<RowData> rows = new ArrayList<>();

        for (SbomComponent component : sbomReport.getComponents()) {
            List componentRow;
            // A placeholder component shows its artifact with the explanatory note attached, and
            // "n/a" for group and version, because its group and version are not trusted to match
            // one component.
            if (SbomComponentUtil.getInstance().isPlaceholder(component)) {
                componentRow = List.of(
                        new TextCellData(notAvailable),
                        new TextCellData(
                                component.getArtifact(), null,
                                placeholderNote),
                        new TextCellData(notAvailable)
                );
            } else {
                // The version is shown as a single badge, unlike group and artifact, which are
                // shown as plain text.
                componentRow = List.of(
                        new TextCellData(component.getGroup()),
                        new TextCellData(component.getArtifact()),
                        new BadgesCellData(List.of(versionOrDefault(component))));
            }

            // A component with no dependencies becomes a plain row. Otherwise it becomes an
            // expandable row that contains its own sortable dependency table.
            Collection<SbomComponent> dependencies = component.getDependencies();
            if (dependencies.isEmpty()) {
                rows.add(new RowData(componentRow));
            } else {
                var dependenciesTitle = new HeaderRowData(List.of(
                        new TextHeaderCellData("Depends on", 3)));
                var dependenciesHeaderRow = new HeaderRowData(List.of(
                        new TextHeaderCellData("Group", null, null, true, SortType.STRING),
                        new TextHeaderCellData("Artifact", null, null, true, SortType.STRING),
                        new TextHeaderCellData("Version", null, null, true, SortType.STRING)));
                List<RowData> dependenciesRows = new ArrayList<>();
                // Dependency rows always use the real group and artifact, with no placeholder
                // check, and the same "n/a" rule for an empty version.
                for (SbomComponent dependency : dependencies) {
                    dependenciesRows.add(new RowData(List.of(
                            new TextCellData(dependency.getGroup()),
                            new TextCellData(dependency.getArtifact()),
                            new BadgesCellData(List.of(versionOrDefault(dependency))))));
                }
                var dependenciesTable = new TableData(
                        List.of(dependenciesTitle, dependenciesHeaderRow),
                        dependenciesRows, "fixed-table", true, null);
                // The span of 3 matches the three Group, Artifact and Version columns, so the
                // nested table fills the full width of the row.
                rows.add(new AccordionRowData(componentRow, true, 3, dependenciesTable));
            }
        }
        // If the SBOM location cannot be resolved, the IOException is swallowed and the table is
        // built with a null URL instead of failing the report.
        String locationUrl = null;
        try {
            locationUrl = sbomReport.getLocationUrl();
        } catch (IOException e) {
            // no url can be provided
        }
        return new TableData(List.of(componentsTitle, headerRow), rows, "fixed-table", true, locationUrl);
    }

    /**
     * Gives one single-cell row per name, in list order. An empty list yields a table that has
     * only its title and header.
     */
    public TableData unassociatedTypesTable() {
        var title = new HeaderRowData(List.of(
                new TitleHeaderCellData("Unassociated Types", unassociatedTypesNote)));
        var header = new HeaderRowData(
                List.of(new TextHeaderCellData("Name", null, null, true, SortType.STRING)));

        List<RowData> rows = new ArrayList<>();
        for (String type : unassociatedTypes) {
            rows.add(new RowData(List.of(new TextCellData(type))));
        }
        return new TableData(List.of(title, header), rows, "fixed-table", true, null);
    }
}
