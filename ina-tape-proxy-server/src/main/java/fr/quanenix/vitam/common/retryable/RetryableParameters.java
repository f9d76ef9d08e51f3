package fr.quanenix.vitam.common.retryable;

import java.util.concurrent.TimeUnit;

/**
 * How often and after which waits RetryableOnException retries.
 *
 * @param nbRetry retries after the first attempt
 * @param firstAttemptWaitingTime wait before the first retry
 * @param waitingTime wait before each later retry
 * @param randomRangeSleep the later waits vary by up to this, either way
 * @param timeUnit unit of the times
 */
public record RetryableParameters(int nbRetry, long firstAttemptWaitingTime, long waitingTime,
                                  long randomRangeSleep, TimeUnit timeUnit) {
}
