/*
 * Runs a subclass's execute through Callable.call, records in state how the run ended, and reports
 * that to a listener. If no listener is given, the constructor installs a default that prints
 * errors and ignores completion.
 */
package com.esri.core.internal.tasks;

import java.io.InterruptedIOException;
import java.io.Serializable;
import java.util.concurrent.Callable;

public abstract class BaseTask<V> implements Serializable, Callable<V> {
	private static final long serialVersionUID = 1L;
	TaskListener<V> listener;
	protected TaskInput actionInput;
	// 1 until the task fails: 0 when interrupted, -1 on an error
	short state = 1;

	protected BaseTask(TaskInput action, TaskListener<V> taskListener) {
		if (taskListener == null) {
			taskListener = new TaskListener<V>() {
				public void onCompletion(short state, V result) {
				}

				public void onError(Throwable error) {
					error.printStackTrace();
				}

			};
		}
		this.listener = taskListener;
		this.actionInput = action;
	}

	public TaskListener<V> getListener() {
		return listener;
	}

	public void setListener(TaskListener<V> taskListener) {
		this.listener = taskListener;
	}

	public TaskInput getActionInput() {
		return actionInput;
	}

	public void setActionInput(TaskInput actionInput) {
		this.actionInput = actionInput;
	}

	public abstract V execute() throws Exception;

	/**
	 * onCompletion runs in finally after every outcome, with state 1 on success, 0 on interruption
	 * and -1 on error. onError runs before it only for non-interrupt failures. A Throwable thrown
	 * while the thread's interrupt flag is set counts as an interruption.
	 */
	@Override
	public final V call() {
		V ret = null;
		try {
			ret = execute();
		} catch (InterruptedException exception) {
			state = 0;
		} catch (InterruptedIOException exception) {
			state = 0;
		} catch (Throwable exception) {
			if (Thread.currentThread().isInterrupted()) {
				state = 0;
			} else {
				state = -1;
				listener.onError(exception);
			}
		} finally {
			listener.onCompletion(state, ret);
		}
		return ret;
	}
}
