// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.core.code;

public class ImageCodeInfo {
    private final HostedImageCodeInfo hostedImageCodeInfo = new HostedImageCodeInfo();

    /** The build-time form of this code information, which the builder fills in. */
    public HostedImageCodeInfo getHostedImageCodeInfo() {
        return hostedImageCodeInfo;
    }

    /** This code information and its build-time form stay unchanged in the image heap. */
    public void registerAsImmutable(org.graalvm.nativeimage.hosted.Feature.CompilationAccess access) {
        access.registerAsImmutable(this);
        access.registerAsImmutable(hostedImageCodeInfo);
    }

    /** Fills the run-time code information from this one, followed by the next; only in a built image. */
    protected static void prepareCodeInfo0(ImageCodeInfo imageCodeInfo, CodeInfoImpl info, CodeInfo next) {
    }

    public static class HostedImageCodeInfo {

        public void setRelativeIPOffset(Object arg0) {
        }

        public Object getCodeInfoIndex() {
            return null;
        }

        public Object getCodeInfoEncodings() {
            return null;
        }

        public Object getCodeInfoIndexEntriesPerBlock() {
            return null;
        }

        public Object getCodeInfoDefaultFrameInfoIndexes() {
            return null;
        }

        public Object getStackReferenceMapEncoding() {
            return null;
        }

        public Object getFrameInfoEncodings() {
            return null;
        }

        public Object getObjectConstants() {
            return null;
        }

        public Object getClasses() {
            return null;
        }

        public Object getMemberNames() {
            return null;
        }

        public Object getOtherStrings() {
            return null;
        }

        public Object getMethodTable() {
            return null;
        }

        public Object getMethodTableFirstId() {
            return null;
        }

        public void setCodeInfoIndex(Object arg0) {
        }

        public void setCodeInfoEncodings(Object arg0) {
        }

        public void setCodeInfoIndexEntriesPerBlock(Object arg0) {
        }

        public void setCodeInfoDefaultFrameInfoIndexes(Object arg0) {
        }

        public void setStackReferenceMapEncoding(Object arg0) {
        }

        public void setFrameInfoEncodings(Object arg0) {
        }

        public void setObjectConstants(Object arg0) {
        }

        public void setClasses(Object arg0) {
        }

        public void setMemberNames(Object arg0) {
        }

        public void setOtherStrings(Object arg0) {
        }

        public void setMethodTable(Object arg0) {
        }

        public void setMethodTableFirstId(Object arg0) {
        }
    }
}
