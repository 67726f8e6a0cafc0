/*
 * Models the address-range table as a list of sets. Each set carries a debug info offset, an
 * address size, a segment-selector size and its entries, and each entry is a selector, a start
 * address and a size. Layout dependencies come from the relocation-aware computation in the base
 * section. The text form prints every set together with its numbered entries.
 */
package com.oracle.dwarf.sections;

import com.oracle.objectfile.BuildDependency;
import com.oracle.objectfile.LayoutDecisionMap;
import com.oracle.objectfile.ObjectFile;
import com.oracle.objectfile.ObjectFile.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ArangesSection extends DwarfSection {
    /**
     * Sets are kept in insertion order, and toString numbers them in that order starting from 1.
     */
    protected List<ArangeSet> arangeSets = new ArrayList<>();
    private RelocationSource relocationSource;

    ArangesSection(ObjectFile owner, RelocationSource relocationSource) {
        super(owner, DwarfSectionName.DEBUG_ARANGES);
        this.relocationSource = relocationSource;
    }

    public static class ArangeSet {
        long length;
        int version;
        int debugInfoOffset;
        int addressSize;
        int segmentSelectorSize;
        List<ArangeEntry> entries;

        public ArangeSet(long length, int version, int debugInfoOffset, int addressSize, int segmentSelectorSize, List<ArangeEntry> entries) {
            this.length = length;
            this.version = version;
            this.debugInfoOffset = debugInfoOffset;
            this.addressSize = addressSize;
            this.segmentSelectorSize = segmentSelectorSize;
            this.entries = entries;
        }
    }

    public static class ArangeEntry {
        int segmentSelector;
        long address;
        long size;

        public ArangeEntry(int segmentSelector, long address, long size) {
            this.segmentSelector = segmentSelector;
            this.address = address;
            this.size = size;
        }
    }

    @Override
    public Set<BuildDependency> getDependencies(Map<Element, LayoutDecisionMap> decisions) {
        // Returns the section's default dependencies plus edges from its content to the relocation
        // target's content and size, added only when the relocation source names a target.
        return computeDependencies(decisions, relocationSource);
    }

    @Override
    public byte[] getOrDecideContent(Map<Element, LayoutDecisionMap> alreadyDecided, byte[] contentHint) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.format("aranges%n"));
        // Starts at 1, so the first set prints as "set 1" rather than "set 0".
        int arangeSetCount = 1;
        for (ArangeSet arangeSet : arangeSets) {
            sb.append(String.format("set %d: debug info offset %d%n", arangeSetCount++, arangeSet.debugInfoOffset));
            sb.append(String.format("entries:%n"));
            sb.append(String.format("segment   segment selector   segment address   segment size%n"));
            sb.append(String.format("===========================================================%n"));
            // Entry numbering restarts at 1 for every set, so entry numbers identify a row only
            // within its own set.
            int arangeEntryCount = 1;
            for (ArangeEntry arangeEntry : arangeSet.entries) {
                // %#15x prints the address in hex with a 0x prefix, right-aligned in 15 columns,
                // so address 4096 shows as 0x1000.
                sb.append(String.format("%7d   %16d   %#15x   %12d%n", arangeEntryCount++, arangeEntry.segmentSelector, arangeEntry.address, arangeEntry.size));
            }
        }
        return sb.toString();
    }
}
