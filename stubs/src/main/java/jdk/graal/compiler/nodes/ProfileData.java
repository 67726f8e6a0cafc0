// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

/** Profile information attached to nodes. */
public class ProfileData {
    /** Where a profile comes from. */
    public enum ProfileSource {
        UNKNOWN,
        PROFILED,
        ADOPTED,
        INFERRED;

        public boolean isUnknown() {
            return this == UNKNOWN;
        }

        public boolean isProfiled() {
            return this == PROFILED;
        }

        public boolean isAdopted() {
            return this == ADOPTED;
        }
    }

    public static class BranchProbabilityData {
        public static Object unknown() { return null; }
        public static Object create(Double arg0, ProfileData.ProfileSource arg1) { return null; }
    }

    public static class SwitchProbabilityData {
    }
}
