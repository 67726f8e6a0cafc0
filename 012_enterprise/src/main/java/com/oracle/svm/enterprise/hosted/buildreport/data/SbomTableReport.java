/*
 * Builds two report tables from an SBOM document and a list of type names: one with a row per
 * component showing group, artifact and version, and one listing the types that could not be
 * linked to any component. componentTable walks the document's components in order. Placeholder
 * components get masked cells and an explanatory note. Components with dependencies become
 * expandable rows that hold a nested dependency table. The SBOM's raw content is attached to the
 * component table when it can be read. Both methods only read the two fields set in the
 * constructor, so they can be called in any order and repeatedly.
 */
package com.oracle.svm.enterprise.hosted.buildreport.data;

import com.oracle.graal.reporter.data.TableData;
import com.oracle.svm.enterprise.hosted.sbom.Component;
import com.oracle.svm.enterprise.hosted.sbom.SbomContext;
import com.oracle.svm.enterprise.hosted.sbom.SbomDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class SbomTableReport {
    private static final String NOT_AVAILABLE = "n/a";
    /**
     * Attached as a note to the artifact cell of placeholder rows only; group and version cells of
     * those rows show NOT_AVAILABLE instead.
     */
    private static final String PLACEHOLDER_COMPONENT_NOTE = """
            This placeholder component contains class-level metadata that couldn't accurately be matched to a specific component in the image.
            This can happen for class-level metadata belonging to a component that is part of a fat or shaded jar.
            """;
    private static final String UNASSOCIATED_TYPES_NOTE = """
            These types (such as classes, interfaces, or annotations) cannot be linked to an SBOM component. If these types contain vulnerabilities, they may not be detected during SBOM scanning.<br>
            To fix this, ensure that proper GAV coordinates (Group ID, Artifact ID, and Version) are defined in the project POM's properties or in <code>MANIFEST.MF</code> using standard formats.
            """;
    private final SbomDocument sbom;
    private final List<String> unassociatedTypes;

    public SbomTableReport(SbomDocument sbom, List<String> unassociatedTypes) {
        this.sbom = sbom;
        this.unassociatedTypes = unassociatedTypes;
    }

    /**
     * Returns the version unchanged unless it is empty, so "1.2.0" gives the badge "1.2.0" while
     * "" gives "n/a"; getVersion must not return null because isEmpty is called on it directly.
     */
    private static String badgeOf(Component sc) {
        var version = sc.getVersion();
        return !version.isEmpty() ? version : NOT_AVAILABLE;
    }

    /**
     * Returns SBOM data as a table.
     */
    public TableData componentTable() {
        // The title spans 3 columns to match the three column headers below it.
        var titleRow = new TableData.HeaderRowData(List.of(new TableData.TitleHeaderCellData("Components", 3)));

        var columnRow = new TableData.HeaderRowData(List.of(
                new TableData.TextHeaderCellData("Group", null, null, true, TableData.HeaderCellData.SortType.STRING),
                new TableData.TextHeaderCellData("Artifact", null, null, true, TableData.HeaderCellData.SortType.STRING),
                new TableData.TextHeaderCellData("Version", null, null, true, TableData.HeaderCellData.SortType.STRING)));

        List<TableData.RowData> rows = new ArrayList<>();
        for (Component sc : sbom.getComponents()) {
            List<TableData.CellData> components;
            // Uses the shared SbomContext singleton, so that context must already be set up when
            // this table is built.
            if (SbomContext.getInstance().isPlaceholderComponent(sc)) {
                components = List.of(
                        new TableData.TextCellData(NOT_AVAILABLE),
                        new TableData.TextCellData(sc.getArtifactId(), null, PLACEHOLDER_COMPONENT_NOTE),
                        new TableData.TextCellData(NOT_AVAILABLE));
            } else {
                components = List.of(
                        new TableData.TextCellData(sc.getGroupId()),
                        new TableData.TextCellData(sc.getArtifactId()),
                        new TableData.BadgesCellData(List.of(badgeOf(sc))));
            }

            var dependencies = sc.getDependencies();
            // Components without dependencies become plain rows and skip building a nested table.
            if (dependencies.isEmpty()) {
                rows.add(new TableData.RowData(components));
                continue;
            }

            // The nested table repeats the outer Group/Artifact/Version layout so dependency rows
            // line up with component rows.
            var dTitleRow = new TableData.HeaderRowData(List.of(new TableData.TextHeaderCellData("Depends on", 3)));

            var dColumnRow = new TableData.HeaderRowData(List.of(
                    new TableData.TextHeaderCellData("Group", null, null, true, TableData.HeaderCellData.SortType.STRING),
                    new TableData.TextHeaderCellData("Artifact", null, null, true, TableData.HeaderCellData.SortType.STRING),
                    new TableData.TextHeaderCellData("Version", null, null, true, TableData.HeaderCellData.SortType.STRING)));

            List<TableData.RowData> dRows = new ArrayList<>();
            // Dependencies are rendered as ordinary rows even if they are placeholders, since the
            // placeholder check is only applied to top-level components.
            for (var sd : dependencies) {
                dRows.add(new TableData.RowData(List.of(
                        new TableData.TextCellData(sd.getGroupId()),
                        new TableData.TextCellData(sd.getArtifactId()),
                        new TableData.BadgesCellData(List.of(badgeOf(sd))))));
            }

            // Render expandable rows.
            var innerTable = new TableData(List.of(dTitleRow, dColumnRow), dRows, "fixed-table", true, null);
            // The component's own cells form the visible row, and the dependency table is the
            // expandable content spanning the same 3 columns.
            rows.add(new TableData.AccordionRowData(components, true, 3, innerTable));
        }

        // If reading the content throws, jsonText stays null and the table is still returned, just
        // without the raw SBOM attached.
        String jsonText = null;
        try {
            jsonText = sbom.getContent();
        } catch (IOException ignore) {
        }
        return new TableData(List.of(titleRow, columnRow), rows, "fixed-table", true, jsonText);
    }

    /**
     * Returns a table containing types that weren't associated with any {@link Component}.
     */
    public TableData unassociatedTypesTable() {
        var titleRow = new TableData.HeaderRowData(List.of(new TableData.TitleHeaderCellData("Unassociated Types", UNASSOCIATED_TYPES_NOTE)));

        var columnRow = new TableData.HeaderRowData(List.of(
                new TableData.TextHeaderCellData("Name", null, null, true, TableData.HeaderCellData.SortType.STRING)));

        List<TableData.RowData> rows = new ArrayList<>();
        // One single-cell row per name, in list order; an empty list yields a table with headers
        // and no rows.
        for (String className : unassociatedTypes) {
            rows.add(new TableData.RowData(List.of(new TableData.TextCellData(className))));
        }
        // Passes null for the raw-content argument, so no SBOM payload is attached to this table.
        return new TableData(List.of(titleRow, columnRow), rows, "fixed-table", true, null);
    }
}
