package com.esri.core.map;

/**
 * Receives the outcome of an asynchronous operation: either the result or the error that ended it.
 *
 * @param <T> the type of the result
 */
public interface CallbackListener<T> {

	/**
	 * Called with the result once the operation has completed.
	 */
	void onCallback(T objs);

	/**
	 * Called instead of onCallback when the operation failed.
	 */
	void onError(Throwable e);
}
