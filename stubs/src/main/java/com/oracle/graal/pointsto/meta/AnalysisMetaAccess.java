// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.graal.pointsto.meta;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;

import jdk.vm.ci.meta.MetaAccessProvider;

/** The analysis's view of the JVMCI meta access: it hands out the analysis's own types and members. */
public abstract class AnalysisMetaAccess implements MetaAccessProvider {
    @Override
    public abstract AnalysisType lookupJavaType(Class<?> clazz);

    @Override
    public abstract AnalysisField lookupJavaField(Field field);

    @Override
    public abstract AnalysisMethod lookupJavaMethod(Executable method);

    /** The meta access of the class files that this one wraps. */
    public abstract MetaAccessProvider getWrapped();
}
