/*
 * Names sun.java2d.windows.WindowsFlags and lists four of its fields; it keeps the inherited empty
 * method list, so only fields are described.
 */
package com.oracle.svm.hosted.jdk.jniRegistration;

public class ClassSunJava2dWindowsWindowsFlags extends BaseClassMemberRegistration {
    @Override
    public String getClassName() {
        return "sun.java2d.windows.WindowsFlags";
    }

    @Override
    public String[] getFields() {
        return new String[]{
                "d3dEnabled",
                "d3dSet",
                "offscreenSharingEnabled",
                "setHighDPIAware"
        };
    }
}
