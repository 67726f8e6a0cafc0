package com.oracle.svm.enterprise.hosted.obfuscation;

interface ObfuscationIgnoreList {
    boolean isModuleOutOfScope(String moduleName);
    boolean isPackageOutOfScope(String packageName);
    boolean isClassOutOfScope(String className);
    ObfuscationAction getModuleObfuscationAction(String moduleName);
    ObfuscationAction getPackageObfuscationAction(String packageName);
    ObfuscationAction getClassObfuscationAction(String className);
}
