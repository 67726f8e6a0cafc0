// Stand-in for the compiler's API: only the members this project calls.
package jdk.graal.compiler.nodes;

/** Profile information attached to nodes. */
public class ProfileData {
    /** Where the profile comes from; the kinds of profile data say. */
    public ProfileSource getProfileSource() {
        return ProfileSource.UNKNOWN;
    }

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

        public boolean isInferred() {
            return false;
        }

        /**
         * Always false, as no injected source exists here; Graal's is true for one.
         */
        public boolean isInjected() {
            return false;
        }
    }

    /** The probability of a branch's true successor, with where it comes from. */
    public static class BranchProbabilityData extends ProfileData {
        private final double designatedSuccessorProbability;
        private final ProfileSource profileSource;

        protected BranchProbabilityData(double designatedSuccessorProbability, ProfileSource profileSource) {
            this.designatedSuccessorProbability = designatedSuccessorProbability;
            this.profileSource = profileSource;
        }

        /** Even odds, from no profile. */
        public static BranchProbabilityData unknown() {
            return new BranchProbabilityData(0.5, ProfileSource.UNKNOWN);
        }

        public static BranchProbabilityData create(double designatedSuccessorProbability, ProfileSource profileSource) {
            return new BranchProbabilityData(designatedSuccessorProbability, profileSource);
        }

        public double getDesignatedSuccessorProbability() {
            return designatedSuccessorProbability;
        }

        @Override
        public ProfileSource getProfileSource() {
            return profileSource;
        }

        /**
         * Null here; Graal gives data with this probability marked injected.
         */
        public static ProfileData.BranchProbabilityData injected(double arg0) {
            return null;
        }

        public static Object inferred(Double arg0) {
            return null;
        }
    }

    public static class SwitchProbabilityData {
    }
}
