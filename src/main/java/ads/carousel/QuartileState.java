/*
 * Holds six mutable flags that record which playback milestones of a video have already been
 * reported, and all of them start false. equals and hashCode compare every flag, so two states
 * match only when the same milestones are set. The hash changes whenever a flag is set.
 */
package ads.carousel;

public final class QuartileState {

    public boolean firstQuartileFired;

    public boolean midpointFired;

    public boolean thirdQuartileFired;

    public boolean completeFired;

    public boolean cycleComplete;

    public boolean playerStartFired;

    /**
     * With every flag false, any two newly built states are equal and share hash 0.
     */
    public QuartileState() {
        boolean firstFired = false;
        boolean midFired = false;
        boolean thirdFired = false;
        boolean completeDone = false;
        boolean cycleDone = false;

        firstQuartileFired = firstFired;
        midpointFired = midFired;
        thirdQuartileFired = thirdFired;
        completeFired = completeDone;
        cycleComplete = cycleDone;
        playerStartFired = false;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("QuartileState(firstQuartileFired=");
        sb.append(firstQuartileFired)
                .append(", midpointFired=").append(midpointFired)
                .append(", thirdQuartileFired=").append(thirdQuartileFired)
                .append(", completeFired=").append(completeFired)
                .append(", cycleComplete=").append(cycleComplete)
                .append(", playerStartFired=").append(playerStartFired)
                .append(')');
        return sb.toString();
    }

    @Override
    public final int hashCode() {
        // Folds the flags into a base-31 polynomial in declaration order; with only midpointFired
        // true, the hash goes 0, 1, 31, 961, 29791, 923521.
        int hash = (firstQuartileFired ? 1 : 0);
        hash = hash * 31 + (midpointFired ? 1 : 0);
        hash = hash * 31 + (thirdQuartileFired ? 1 : 0);
        hash = hash * 31 + (completeFired ? 1 : 0);
        hash = hash * 31 + (cycleComplete ? 1 : 0);
        hash = hash * 31 + (playerStartFired ? 1 : 0);
        return hash;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false here.
        if (!(other instanceof QuartileState)) {
            return false;
        }

        QuartileState temp = (QuartileState) other;

        // Flags are compared in declaration order, and the first mismatch ends the check.
        if (firstQuartileFired != temp.firstQuartileFired) {
            return false;
        }
        if (midpointFired != temp.midpointFired) {
            return false;
        }
        if (thirdQuartileFired != temp.thirdQuartileFired) {
            return false;
        }
        if (completeFired != temp.completeFired) {
            return false;
        }
        if (cycleComplete != temp.cycleComplete) {
            return false;
        }
        return playerStartFired == temp.playerStartFired;
    }
}
