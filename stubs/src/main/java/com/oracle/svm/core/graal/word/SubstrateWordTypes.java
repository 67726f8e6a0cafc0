// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.graal.word;

import jdk.graal.compiler.word.WordTypes;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;

/** The word types of the image, with the image's word kind. */
public class SubstrateWordTypes extends WordTypes {
    private final MetaAccessProvider metaAccess;
    private final JavaKind wordKind;

    public SubstrateWordTypes(MetaAccessProvider metaAccess, JavaKind wordKind) {
        this.metaAccess = metaAccess;
        this.wordKind = wordKind;
    }

    @Override
    public JavaKind getWordKind() {
        return wordKind;
    }
}
