package com.peltara.restclient.rate;

/**
 * The server shed load (HTTP 429): the caller waits getLoadShedPolicy().getWaitTime() ms before
 * trying again. Not a LookoutRestException: callers catch the two apart.
 */
public class RateLimitException extends Exception {
    private final LoadShedPolicy loadShedPolicy;

    public RateLimitException(String message, LoadShedPolicy loadShedPolicy) {
        super(message);
        this.loadShedPolicy = loadShedPolicy;
    }

    public LoadShedPolicy getLoadShedPolicy() {
        return loadShedPolicy;
    }

    public static class LoadShedPolicy {
        private final long waitTime;

        public LoadShedPolicy(long waitTimeMillis) {
            this.waitTime = waitTimeMillis;
        }

        public long getWaitTime() {
            return waitTime;
        }
    }
}
