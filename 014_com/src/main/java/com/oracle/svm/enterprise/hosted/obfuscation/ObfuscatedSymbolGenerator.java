/*
 * Produces successive short names made only of lowercase letters: a through z, then aa through zz,
 * then aaa, and so on. The last symbol is kept in lastGenerated, and each call advances it in
 * place.
 */
package com.oracle.svm.enterprise.hosted.obfuscation;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class ObfuscatedSymbolGenerator {

    private static final char START_CHAR = 'a';
    private static final char END_CHAR = 'z';
    private byte[] lastGenerated = new byte[0];

    String generateSymbol() {
        // An empty array counts as filled, so the first call yields "a"; after "z" or "zz" the
        // length grows by one and every letter resets to 'a'.
        if (filledForCurrentLength(lastGenerated)) {
            moveToNextLength();
        } else {
            addCharacterForCurrentLength();
        }

        // generated symbol only has lowercase ASCII letters in it
        return new String(lastGenerated, StandardCharsets.US_ASCII);
    }

    private void moveToNextLength() {
        lastGenerated = new byte[lastGenerated.length + 1];
        Arrays.fill(lastGenerated, (byte) START_CHAR);
    }

    private void addCharacterForCurrentLength() {
        int length = lastGenerated.length;
        int carry = 1;
        // Increments like a base-26 counter from the right: for "az" the last 'z' wraps to 'a' and
        // carries, and 'a' becomes 'b', giving "ba".
        for (int i = length - 1; carry > 0 && i >= 0; i--) {
            if (lastGenerated[i] == END_CHAR) {
                lastGenerated[i] = START_CHAR;
            } else {
                carry--;
                lastGenerated[i]++;
            }
        }

    }

    private static boolean filledForCurrentLength(byte[] array) {
        for (byte b : array) {
            if (b != END_CHAR) {
                return false;
            }
        }
        return true;
    }
}
