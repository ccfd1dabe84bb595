package com.peltara.acron.scheduler;

/**
 * Outcome of one run: success; failure that is retried with back-off; or failure after which the
 * task is removed and not run again.
 */
public final class ExecutionResult {
    public static final ExecutionResult RESULT_SUCCESS = new ExecutionResult("SUCCESS", true, false, false);
    public static final ExecutionResult RESULT_FAILURE = new ExecutionResult("FAILURE", false, true, false);
    public static final ExecutionResult RESULT_FAILURE_REMOVE_AND_NO_RETRY =
            new ExecutionResult("FAILURE_REMOVE_AND_NO_RETRY", false, false, true);

    private final String name;
    private final boolean successful;
    private final boolean retry;
    private final boolean cancelSubsequent;

    private ExecutionResult(String name, boolean successful, boolean retry, boolean cancelSubsequent) {
        this.name = name;
        this.successful = successful;
        this.retry = retry;
        this.cancelSubsequent = cancelSubsequent;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public boolean shouldRetry() {
        return retry;
    }

    public boolean shouldCancelSubsequent() {
        return cancelSubsequent;
    }

    @Override
    public String toString() {
        return name;
    }
}
