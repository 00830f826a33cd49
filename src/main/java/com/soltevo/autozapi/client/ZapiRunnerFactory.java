/*
 * Creates ZapiRunner instances that share one throttling semaphore per target host, so the limit
 * on concurrent API calls applies per host across all runners from this factory. Semaphores are
 * created lazily in a computing map with soft values, each sized from the current limit. Changing
 * the limit resizes every semaphore already in the map. A null limit means no throttling, and
 * runners then receive no semaphore.
 */
package com.soltevo.autozapi.client;

import com.google.common.base.Function;
import com.google.common.collect.MapMaker;
import com.soltevo.common.concurrent.AdjustableSemaphore;

import java.util.Map;

public class ZapiRunnerFactory {

    /**
     * Volatile, so a limit changed on one thread is seen by getSemaphore and by the map's
     * computing function on other threads.
     */
    private volatile Integer maxConcurrentApiCalls;

    /**
     * Null marks "unlimited"; getSemaphore compares against this constant.
     */
    public static final Integer ULIMITED_CONCURRENT_API_CALLS = null;

    /**
     * With soft values, an unused host's semaphore can be reclaimed under memory pressure. The
     * next lookup for that host then builds a new semaphore from the current limit.
     */
    private Map<String, AdjustableSemaphore> zapiTargetSemaphores = new MapMaker().softValues().makeComputingMap(
            new Function<String, AdjustableSemaphore>() {
                @Override
                public AdjustableSemaphore apply(String host) {
                    return new AdjustableSemaphore(maxConcurrentApiCalls);
                }
            });

    public ZapiRunnerFactory() {
        setMaxConcurrentApiCalls(ULIMITED_CONCURRENT_API_CALLS);
    }

    public ZapiRunnerFactory(Integer maxConcurrentApiCalls) {
        setMaxConcurrentApiCalls(maxConcurrentApiCalls);
    }

    /**
     * Allows us to set the max concurrent calls globally.  Will be enforced on a per host basis.
     */
    public void setMaxConcurrentApiCalls(Integer maxConcurrentApiCalls) {
        // Null is accepted as unlimited. Example: 0 or -3 is rejected, while 1 allows one call at
        // a time per host.
        if (maxConcurrentApiCalls != null && maxConcurrentApiCalls < 1) {
            throw new IllegalArgumentException("The maximum number of concurrent calls must be greater than 0.");
        }

        this.maxConcurrentApiCalls = maxConcurrentApiCalls;
        // Only semaphores already in the map are resized here. Semaphores created later read the
        // new field value in the computing function.
        for (AdjustableSemaphore semaphore : zapiTargetSemaphores.values()) {
            semaphore.setMaxPermits(this.maxConcurrentApiCalls);
        }
    }

    public ZapiRunner createZapiRunner(ZapiTarget zapiTarget) {
        return new ZapiRunner(zapiTarget, getSemaphore(zapiTarget));
    }

    private AdjustableSemaphore getSemaphore(ZapiTarget zapiTarget) {
        // With no limit, nothing is looked up or created, so the map stays empty.
        if (maxConcurrentApiCalls == ULIMITED_CONCURRENT_API_CALLS) {
            return null;
        }

        // Keyed by host, so targets on the same host share one semaphore.
        return zapiTargetSemaphores.get(zapiTarget.getHost());
    }
}
