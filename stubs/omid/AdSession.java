/*
 * Stand-in for the Open Measurement SDK's ad session that the survey client bundles (package omid),
 * which no registry serves; only the state checks that OmidUtils makes.
 */
package omid;

public interface AdSession {
    boolean isStarted();

    boolean isFinished();

    boolean isNativeImpressionOwner();
}
