/*
 * Assembles the "Summary" report section from summary data as five components in fixed order:
 * environment table, analysis results table, an image details stacked bar chart, a security report
 * table and a resources usage table.
 */
package com.oracle.svm.enterprise.hosted.buildreport.section;

import com.oracle.graal.reporter.Section;
import com.oracle.graal.reporter.component.Component;
import com.oracle.graal.reporter.component.HorizontalStackedBarChart;
import com.oracle.graal.reporter.component.Table;
import com.oracle.svm.enterprise.hosted.buildreport.data.SummaryData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SummarySection extends Section {
    private final List<Component> components = new ArrayList<>();

    public SummarySection(SummaryData summary) {
        components.add(new Table(summary.getEnvironmentTableData()));
        components.add(new Table(summary.getAnalysisResultsTableData()));
        // The only non-table component in this section; it sits third, between the analysis
        // results and the security report.
        components.add(new HorizontalStackedBarChart(summary.getImageDetailsChartData()));
        components.add(new Table(summary.getSecurityReportData()));
        components.add(new Table(summary.getResourcesUsageTableData()));
    }

    @Override
    public String name() {
        return "Summary";
    }

    @Override
    public List<Component> components() {
        // Read-only view of the five components in the order they were added.
        return Collections.unmodifiableList(components);
    }
}
