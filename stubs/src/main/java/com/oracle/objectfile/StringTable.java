// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.objectfile;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Reads a string section: the offset of each zero-terminated string in it. */
public class StringTable {
    private final Map<String, Integer> offsets = new HashMap<>();

    public StringTable(byte[] content) {
        int start = 0;
        for (int i = 0; i < content.length; i++) {
            if (content[i] == 0) {
                offsets.putIfAbsent(new String(content, start, i - start, StandardCharsets.UTF_8), start);
                start = i + 1;
            }
        }
    }

    /** The offset of {@code string}, or -1 when the section does not hold it. */
    public int indexFor(String string) {
        return offsets.getOrDefault(string, -1);
    }
}
