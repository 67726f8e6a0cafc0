// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.jdk.strings;

import java.util.function.Consumer;

public class ImageInternedStrings {

    protected void setImageInternedStrings(String[] newImageInternedStrings) {
    }

    public void forEachContainerClass(Consumer<Class<?>> consumer) {
    }

    public void forEachContainerObject(Consumer<Object> consumer) {
    }

    public Object getContainerRoot() {
        return null;
    }

    public String find(String str) {
        return null;
    }
}
