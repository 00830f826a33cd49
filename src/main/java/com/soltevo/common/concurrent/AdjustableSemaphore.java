package com.soltevo.common.concurrent;

import java.util.concurrent.Semaphore;

/**
 * A semaphore whose maximum can change while permits are out: a lower one takes effect as they come
 * back. Null is unlimited.
 */
public class AdjustableSemaphore extends Semaphore {

	private int maxPermits;

	public AdjustableSemaphore(Integer maxPermits) {
		super(0);
		setMaxPermits(maxPermits);
	}

	public synchronized void setMaxPermits(Integer maxPermits) {
		int newMaxPermits = maxPermits == null ? Integer.MAX_VALUE : maxPermits;
		if (newMaxPermits > this.maxPermits) {
			release(newMaxPermits - this.maxPermits);
		} else {
			reducePermits(this.maxPermits - newMaxPermits);
		}
		this.maxPermits = newMaxPermits;
	}
}
