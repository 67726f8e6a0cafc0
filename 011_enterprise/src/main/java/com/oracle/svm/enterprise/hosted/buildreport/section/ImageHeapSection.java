/*
 * Turns image heap data into a report section named "Image Heap" with exactly one table component,
 * created when the section is constructed.
 */
package com.oracle.svm.enterprise.hosted.buildreport.section;

import com.oracle.graal.reporter.Section;
import com.oracle.graal.reporter.component.Component;
import com.oracle.graal.reporter.component.Table;
import com.oracle.svm.enterprise.hosted.buildreport.data.ImageHeapData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Image Heap section contains a table describing the image heap.
 */
public final class ImageHeapSection extends Section {
    private final List<Component> components = new ArrayList<>();

    public ImageHeapSection(ImageHeapData heapTable) {
        components.add(new Table(heapTable.getTableData()));
    }

    @Override
    public String name() {
        return "Image Heap";
    }

    @Override
    public List<Component> components() {
        // Returned as an unmodifiable view, so callers cannot add to or remove from the single
        // table built in the constructor.
        return Collections.unmodifiableList(components);
    }
}
