/*
 * Holds heap sizes per category for the build report. ProgressReporter fills the map and is given
 * HeapLinkStrategy, so category names carry HTML anchors suited to the report page. The report
 * then reads the total and a snapshot of the entries.
 */
package com.oracle.svm.enterprise.diagnostics.data;

import com.oracle.svm.hosted.ProgressReporter;
import com.oracle.svm.hosted.image.NativeImageHeap;
import com.oracle.svm.hosted.meta.HostedMetaAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HeapBreakdown {
    private final Map<String, Long> sizes;

    public HeapBreakdown() {
        sizes = new HashMap<>();
    }

    /**
     * Sums all categories and returns 0 when calculateBreakdown has not run.
     */
    public long totalSize() {
        return sizes.values().stream()
                .mapToLong(Long::longValue)
                .sum();
    }

    /**
     * Copies the entries into a list so callers can index them; the order follows the HashMap.
     */
    public List<Map.Entry<String, Long>> entries() {
        return new ArrayList<>(sizes.entrySet());
    }

    public void calculateBreakdown(HostedMetaAccess hostedMetaAccess, Collection<NativeImageHeap.ObjectInfo> objects) {
        ProgressReporter.singleton().calculateHeapBreakdown(sizes, new HeapLinkStrategy(), hostedMetaAccess, objects);
    }

    public static final class HeapLinkStrategy implements ProgressReporter.LinkStrategy {
        public void link(ProgressReporter.AbstractPrinter<?> p, String description, String link) {
            StringBuilder link_sb = new StringBuilder();
            // The link opens in a new browser tab, and description is appended as it is.
            link_sb.append("<a href=\"").append(link).append("\" target=\"_blank\">");
            p.a(link_sb.toString()).a(description).a("</a>");
        }

        /**
         * Links to the build-output reference page with docAnchor appended as its fragment, and
         * uses name as the link text.
         */
        public String asDocLink(String name, String docAnchor) {
            return String.format(LinkFormat.DOC_LINK_FORMAT, "https://github.com/oracle/graal/blob/master/docs/reference-manual/native-image/BuildOutput.md" + docAnchor, name);
        }
    }

    public static final class LinkFormat {
        static final String DOC_LINK_FORMAT = "<a href=\"%s\" target=\"_blank\">%s</a>";
    }
}
