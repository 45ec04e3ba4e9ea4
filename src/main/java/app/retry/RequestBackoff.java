/*
 * Holds back outgoing requests after failed responses. onResponseCode records each HTTP status. A
 * 2xx code, 401 or 404 resets the failure count. Any other code increments the count and sets a
 * time until which canRequest returns false. Both methods lock the instance, so threads see a
 * consistent count and deadline.
 */
package app.retry;

import time.SystemTimeSource;
import util.PlatformUtils;

import java.util.concurrent.TimeUnit;

public final class RequestBackoff {
    public final PlatformUtils platform;

    public int failureCount;
    public long nextAllowedTime;

    public static final long MAX_BACKOFF_MS = TimeUnit.MINUTES.toMillis(30);
    public static final long LONG_BACKOFF_MS = TimeUnit.HOURS.toMillis(24);

    public RequestBackoff() {
        // Creates the shared clock and platform singletons on first use and reuses them after
        // that.
        if (SystemTimeSource.instance == null) {
            SystemTimeSource.instance = new SystemTimeSource();
        }
        SystemTimeSource clock = SystemTimeSource.instance;
        if (PlatformUtils.instance == null) {
            PlatformUtils.instance = new PlatformUtils(clock);
        }
        platform = PlatformUtils.instance;
    }

    public final synchronized boolean canRequest() {
        // With no recorded failures, a request is allowed whatever nextAllowedTime holds.
        if (failureCount != 0 && System.currentTimeMillis() <= nextAllowedTime) {
            return false;
        }
        return true;
    }

    public final void onResponseCode(int code) {
        synchronized (this) {
            if (code >= 200 && code < 300 || code == 401 || code == 404) {
                synchronized (this) {
                    failureCount = 0;
                }
            } else {
                long nextDelayMs;
                failureCount++;
                synchronized (this) {
                    if (code == 429 || 500 <= code && code < 600) {
                        // The delay is 2^failureCount milliseconds plus 0–999 ms of random jitter,
                        // capped at 30 minutes; the third failure gives 8 ms plus jitter.
                        double exponential = Math.pow(2.0d, failureCount);
                        nextDelayMs = (long) Math.min(exponential + ((long) (Math.random() * 1000)), MAX_BACKOFF_MS);
                    } else {
                        // Other codes, such as 400 or 403, block requests for 24 hours.
                        nextDelayMs = LONG_BACKOFF_MS;
                    }
                }
                nextAllowedTime = System.currentTimeMillis() + nextDelayMs;
            }
        }
    }
}
