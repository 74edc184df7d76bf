package com.esri.core.internal.tasks.network;

/**
 * What a service area request sends: the shared network analysis settings and those of the
 * service area itself (internal.tasks.na.ServiceAreaParams, the one kind there is).
 */
public abstract class ServiceAreaRequestParams extends RouteTaskParameters {
	/**
	 * Adds nothing to its superclass; being abstract, only subclasses of it are ever created.
	 */
	private static final long serialVersionUID = 1L;
}
