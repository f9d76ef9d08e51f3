package fr.quanenix.vitam.common.retryable;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

/**
 * Runs code again when it throws an exception that the predicate accepts.
 *
 * @param <T> the result type of the retried code
 * @param <E> the exception type of the retried code
 */
public class RetryableOnException<T, E extends Exception> {

    private final RetryableParameters parameters;
    private final Predicate<E> retryOn;

    public RetryableOnException(RetryableParameters parameters, Predicate<E> retryOn) {
        this.parameters = parameters;
        this.retryOn = retryOn;
    }

    /**
     * Runs the delegate. An exception that the predicate accepts is retried after the first wait, then after the
     * wait plus or minus the random range, up to the number of retries; the last one is thrown. Any other is thrown
     * at once.
     */
    @SuppressWarnings("unchecked")
    public void execute(ThrowingRunnable<E> delegate) throws E {
        for (int retry = 0; ; retry++) {
            try {
                delegate.run();
                return;
            } catch (Exception e) {
                E error = (E) e;
                if (retry >= parameters.nbRetry() || !retryOn.test(error)) {
                    throw error;
                }
                try {
                    parameters.timeUnit().sleep(retry == 0 ? parameters.firstAttemptWaitingTime() : randomWait());
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw error;
                }
            }
        }
    }

    private long randomWait() {
        long range = parameters.randomRangeSleep();
        return Math.max(0, parameters.waitingTime() + ThreadLocalRandom.current().nextLong(-range, range + 1));
    }
}
