/*
 * Holds process-wide executors created when the class loads: two fixed pools of poolSize threads,
 * a single-thread serial executor, and a fixed pool created on first request.
 */
package com.esri.core.internal.tasks;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPools implements Serializable {
	private static final long serialVersionUID = 1L;

	static short poolSize = 5;
	public static ExecutorService ioPool = Executors.newFixedThreadPool(poolSize);
	public static ExecutorService computePool = Executors.newFixedThreadPool(poolSize);
	public static ExecutorService serialPool = Executors.newSingleThreadExecutor();

	private static ExecutorService cachedPool;

	/**
	 * Lazy init a shared pool.
	 */
	public static ExecutorService getLazyPool() {
		// The pool is created on the first call, using the poolSize value at that moment.
		if (cachedPool == null)
			cachedPool = Executors.newFixedThreadPool(poolSize);
		return cachedPool;
	}
}
