/*
 * Names sun.font.Font2D and lists five of its methods with JVM descriptors; it keeps the inherited
 * empty field list.
 */
package com.oracle.svm.hosted.jdk.jniRegistration;

import java.util.List;

public class ClassSunFont2DRegistration extends BaseClassMemberRegistration {
    @Override
    public String getClassName() {
        return "sun.font.Font2D";
    }

    @Override
    public List<MethodSignature> getMethods() {
        return List.of(
                new MethodSignature("canDisplay", "(C)Z"),
                new MethodSignature("charToGlyph", "(I)I"),
                new MethodSignature("charToVariationGlyph", "(II)I"),
                new MethodSignature("getMapper", "()Lsun/font/CharToGlyphMapper;"),
                new MethodSignature("getTableBytes", "(I)[B")
        );
    }
}
