// Stand-in for the image builder's API: only the members this project calls.
package com.oracle.svm.hosted.snapshot.elements;

import com.oracle.svm.hosted.snapshot.util.SnapshotStringList;

/** What a layer snapshot keeps of an analysis method; written through a Writer, read through a Loader. */
public class PersistedAnalysisMethodData {
    private final WrappedMethod wrappedMethod = new WrappedMethod();

    public static class Loader {
        private final PersistedAnalysisMethodData data;

        public Loader(PersistedAnalysisMethodData data) {
            this.data = data;
        }

        public WrappedMethod.Loader getWrappedMethod() {
            return new WrappedMethod.Loader(data.wrappedMethod);
        }
    }

    public static class Writer {
        private final PersistedAnalysisMethodData data;

        public Writer(PersistedAnalysisMethodData data) {
            this.data = data;
        }

        public WrappedMethod.Writer getWrappedMethod() {
            return new WrappedMethod.Writer(data.wrappedMethod);
        }
    }

    /** The method that the analysis method wraps, when it is no plain method of a class file. */
    public static class WrappedMethod {
        private OutlinedSB outlinedSB;

        public static class Loader {
            private final WrappedMethod data;

            Loader(WrappedMethod data) {
                this.data = data;
            }

            public boolean isOutlinedSB() {
                return data.outlinedSB != null;
            }

            public OutlinedSB.Loader getOutlinedSB() {
                return new OutlinedSB.Loader(data.outlinedSB);
            }
        }

        public static class Writer {
            private final WrappedMethod data;

            Writer(WrappedMethod data) {
                this.data = data;
            }

            public OutlinedSB.Writer initOutlinedSB() {
                data.outlinedSB = new OutlinedSB();
                return new OutlinedSB.Writer(data.outlinedSB);
            }
        }

        /** An outlined StringBuilder method: the names of the types of its method type. */
        public static class OutlinedSB {
            private String methodTypeReturn;
            private SnapshotStringList methodTypeParameters = new SnapshotStringList(0);

            public static class Loader {
                private final OutlinedSB data;

                Loader(OutlinedSB data) {
                    this.data = data;
                }

                public String getMethodTypeReturn() {
                    return data.methodTypeReturn;
                }

                public SnapshotStringList.Loader getMethodTypeParameters() {
                    return new SnapshotStringList.Loader(data.methodTypeParameters);
                }
            }

            public static class Writer {
                private final OutlinedSB data;

                Writer(OutlinedSB data) {
                    this.data = data;
                }

                public SnapshotStringList.Writer initMethodTypeParameters(int size) {
                    data.methodTypeParameters = new SnapshotStringList(size);
                    return new SnapshotStringList.Writer(data.methodTypeParameters);
                }

                public void setMethodTypeReturn(String name) {
                    data.methodTypeReturn = name;
                }
            }
        }
    }
}
