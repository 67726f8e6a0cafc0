// Stand-in for the native G1 library: the constants it hands the builder that links it.
package com.oracle.svm.enterprise.gc.g1.nativelib;

import com.oracle.svm.enterprise.gc.g1.G1Constants;
import com.oracle.svm.enterprise.gc.g1.GCOptions;

import jdk.vm.ci.code.TargetDescription;

/**
 * The layout the native collector's thread data and card table have for a target: the thread data
 * holds one word each for the SATB queue's marking flag, index and buffer, the card queue's index
 * and buffer, and the TLAB's top and end; a card covers 512 bytes; a region is the size of the
 * build's G1HeapRegionSize.
 */
public final class G1LibraryConstants {
    private static final int CARD_SIZE = 512;
    private static final int DIRTY_CARD = 0;
    private static final int YOUNG_CARD = 1;

    private G1LibraryConstants() {
    }

    public static G1Constants forTarget(TargetDescription target) {
        int word = target.wordSize;
        int satbMarkingActive = 0;
        int satbIndex = satbMarkingActive + word;
        int satbBuffer = satbIndex + word;
        int cardIndex = satbBuffer + word;
        int cardBuffer = cardIndex + word;
        int tlabTop = cardBuffer + word;
        int tlabEnd = tlabTop + word;
        int threadSize = tlabEnd + word;
        int logRegionSize = Integer.numberOfTrailingZeros(GCOptions.G1HeapRegionSize.getValue());
        return new G1Constants(cardBuffer, cardIndex, CARD_SIZE, Integer.numberOfTrailingZeros(CARD_SIZE), DIRTY_CARD, threadSize, logRegionSize,
                        satbBuffer, satbIndex, satbMarkingActive, tlabEnd, tlabTop, YOUNG_CARD);
    }
}
