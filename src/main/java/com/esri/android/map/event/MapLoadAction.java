package com.esri.android.map.event;

/**
 * What a map load goes on with after an error, and the parameter for it (e.g. new credentials).
 */
public class MapLoadAction<T> {

	public enum Action {
		CONTINUE_OPEN_WITH_THE_PARAMETER,
		CONTINUE_OPEN_AND_SKIP_CURRENT_LAYER,
		CANCEL_OPEN
	}

	private final Action action;
	private final T parameter;

	/**
	 * Neither argument is checked, so a null action or a null parameter is kept as given.
	 */
	public MapLoadAction(Action action, T parameter) {
		this.action = action;
		this.parameter = parameter;
	}

	public Action getAction() {
		return action;
	}

	public T getParameter() {
		return parameter;
	}
}
