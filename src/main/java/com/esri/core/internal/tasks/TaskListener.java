package com.esri.core.internal.tasks;

/**
 * Receives the outcome of a task run by BaseTask.call(): onError for a failure, then
 * onCompletion exactly once with the state (1 ok, 0 interrupted, -1 error) and the result.
 */
public interface TaskListener<V> {

	/**
	 * The state is 1 for ok, 0 for interrupted and -1 for error.
	 */
	void onCompletion(short state, V result);

	/**
	 * For the same run, this comes before onCompletion.
	 */
	void onError(Throwable error);
}
