// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.objectfile;

import java.nio.charset.StandardCharsets;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A string section: each string its providers yield, once, zero-terminated, in the order first met. */
public class StringSectionImpl extends BasicProgbitsSectionImpl {
    private final List<Iterable<String>> providers = new ArrayList<>();

    public void addContentProvider(Iterable<String> provider) {
        providers.add(provider);
    }

    @Override
    public byte[] getOrDecideContent(Map<ObjectFile.Element, LayoutDecisionMap> alreadyDecided, byte[] contentHint) {
        Set<String> strings = new LinkedHashSet<>();
        for (Iterable<String> provider : providers) {
            provider.forEach(strings::add);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String string : strings) {
            out.writeBytes(string.getBytes(StandardCharsets.UTF_8));
            out.write(0);
        }
        setContent(out.toByteArray());
        return getContent();
    }
}
