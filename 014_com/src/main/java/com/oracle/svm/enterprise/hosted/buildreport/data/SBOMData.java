/*
 * Turns an SBOM and a list of types lacking a component into two report tables.
 * getComponentsTableData lists each image component with its group, artifact and version.
 * Components with dependencies become accordion rows holding a nested three-column table of those
 * dependencies, and the rendered SBOM is attached as raw data. getUnassociatedTypesTableData lists
 * the given type names one per row. Both methods read the two fields set by the constructor and
 * keep no other state.
 */
package com.oracle.svm.enterprise.hosted.buildreport.data;

import com.oracle.graal.reporter.data.TableData;
import com.oracle.graal.reporter.data.TableData.AccordionRowData;
import com.oracle.graal.reporter.data.TableData.BadgesCellData;
import com.oracle.graal.reporter.data.TableData.CellData;
import com.oracle.graal.reporter.data.TableData.HeaderCellData;
import com.oracle.graal.reporter.data.TableData.HeaderRowData;
import com.oracle.graal.reporter.data.TableData.RowData;
import com.oracle.graal.reporter.data.TableData.TextCellData;
import com.oracle.graal.reporter.data.TableData.TextHeaderCellData;
import com.oracle.graal.reporter.data.TableData.TitleHeaderCellData;
import com.oracle.svm.enterprise.hosted.sbom.Component;
import com.oracle.svm.enterprise.hosted.sbom.InternalComponents;
import com.oracle.svm.enterprise.hosted.sbom.SBOM;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class SBOMData {
    /**
     * Shown in place of an empty version, and in the group and version cells of the unresolved
     * metadata placeholder.
     */
    private static final String VALUE_NA = "n/a";
    private static final String UNRESOLVED_METADATA_COMPONENT_TOOLTIP = """
                    This placeholder component contains class-level metadata that couldn't accurately be matched to a specific component in the image.
                    This can happen for class-level metadata belonging to a component that is part of a fat or shaded jar.
                    """;
    private static final String UNASSOCIATED_TYPES_TOOLTIP = """
                    These types (such as classes, interfaces, or annotations) cannot be linked to an SBOM component. If these types contain vulnerabilities, they may not be detected during SBOM scanning.<br>
                    To fix this, ensure that proper GAV coordinates (Group ID, Artifact ID, and Version) are defined in the project POM's properties or in <code>MANIFEST.MF</code> using standard formats.
                    """;

    private final SBOM sbom;
    /**
     * Type names shown in the unassociated types table in list order; an empty list yields a table
     * with only its headers.
     */
    private final List<String> missingTypes;

    public SBOMData(SBOM sbom, List<String> missingTypes) {
        this.sbom = sbom;
        this.missingTypes = missingTypes;
    }

    /**
     * An empty version string is replaced by n/a: "" shows n/a, while "1.2" is returned unchanged.
     */
    private static String componentVersion(Component component) {
        var version = component.getVersion();
        return !version.isEmpty() ? version : VALUE_NA;
    }

    public TableData getComponentsTableData() {
        // The title cell spans 3 columns, matching the Group, Artifact and Version headers below.
        HeaderRowData titleRow = new HeaderRowData(List.of(
                        new TitleHeaderCellData("Components", 3)));

        HeaderRowData headerRow = new HeaderRowData(List.of(
                        new TextHeaderCellData("Group", null, null, true, HeaderCellData.SortType.STRING),
                        new TextHeaderCellData("Artifact", null, null, true, HeaderCellData.SortType.STRING),
                        new TextHeaderCellData("Version", null, null, true, HeaderCellData.SortType.STRING)));

        List<RowData> bodyRows = new ArrayList<>();
        for (Component component : sbom.getImageComponents()) {
            List<CellData> cells;
            // The placeholder component has no real coordinates, so only its artifact id is shown,
            // with a tooltip attached, and its group and version read n/a.
            if (InternalComponents.singleton().isUnresolvedMetadataComponent(component)) {
                cells = List.of(new TextCellData(VALUE_NA),
                                new TextCellData(component.getArtifactId(), null, UNRESOLVED_METADATA_COMPONENT_TOOLTIP),
                                new TextCellData(VALUE_NA));
            } else {
                cells = List.of(new TextCellData(component.getGroupId()), new TextCellData(component.getArtifactId()),
                            new BadgesCellData(List.of(componentVersion(component))));
            }

            Collection<Component> dependencies = component.getDependencies();
            // Components without dependencies get a plain row; only the others become expandable.
            if (dependencies.isEmpty()) {
                bodyRows.add(new RowData(cells));
                continue;
            }

            // The nested table repeats the parent's three-column layout, so its rows line up under
            // the same headings.
            HeaderRowData titleHeaderRow = new HeaderRowData(List.of(
                            new TextHeaderCellData("Depends on",  3)));

            HeaderRowData mainHeaderRow = new HeaderRowData(List.of(
                            new TextHeaderCellData("Group", null, null, true, HeaderCellData.SortType.STRING),
                            new TextHeaderCellData("Artifact", null, null, true, HeaderCellData.SortType.STRING),
                            new TextHeaderCellData("Version", null, null, true, HeaderCellData.SortType.STRING)));

            List<RowData> contentBodyRows = new ArrayList<>();
            for (Component dependency : dependencies) {
                contentBodyRows.add(new RowData(
                                List.of(
                                                new TextCellData(dependency.getGroupId()),
                                                new TextCellData(dependency.getArtifactId()),
                                                new BadgesCellData(List.of(componentVersion(dependency))))));
            }

            TableData contentTable = new TableData(List.of(titleHeaderRow, mainHeaderRow), contentBodyRows, "fixed-table", true, null);
            // The expandable row carries the same cells as a plain row, with the dependency table
            // attached as its hidden content.
            bodyRows.add(new AccordionRowData(cells, true, 3, contentTable));
        }

        String sbomJson = null;
        try {
            // If rendering fails, the JSON stays null and the table is returned without it.
            sbomJson = sbom.render();
        } catch (IOException ignored) {
        }

        return new TableData(List.of(titleRow, headerRow), bodyRows, "fixed-table", true, sbomJson);
    }

    public TableData getUnassociatedTypesTableData() {
        HeaderRowData titleRow = new HeaderRowData(List.of(
                        new TitleHeaderCellData("Unassociated Types", UNASSOCIATED_TYPES_TOOLTIP)));

        HeaderRowData headerRow = new HeaderRowData(List.of(
                        new TextHeaderCellData("Name", null, null, true, HeaderCellData.SortType.STRING)));

        List<RowData> bodyRows = new ArrayList<>();
        for (String missingType : missingTypes) {
            bodyRows.add(new RowData(
                            List.of(new TextCellData(missingType))));
        }
        // Unlike the components table, this table carries no raw data.
        return new TableData(List.of(titleRow, headerRow), bodyRows, "fixed-table", true, null);
    }
}
