package com.oracle.svm.enterprise.hosted.obfuscation;

import java.util.List;

/**
 * Provides summary information on the obfuscation decisions made.
 */
public interface ObfuscationInformation {

    List<SummaryEntry> getSummaryEntries();

    record SummaryEntry(String type, int obfuscated, int all) {
    }
}
