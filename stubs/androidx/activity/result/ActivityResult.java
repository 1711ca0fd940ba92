package androidx.activity.result;

/**
 * Stand-in for AndroidX Activity's ActivityResult, which no registry here serves: the result code
 * that a launched activity answered with, read through getResultCode().
 */
public final class ActivityResult {
    private final int resultCode;

    /**
     * Takes only a result code, unlike AndroidX, whose ActivityResult also carries a data Intent.
     */
    public ActivityResult(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
