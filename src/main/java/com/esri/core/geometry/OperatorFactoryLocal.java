/*
 * One shared instance, built when the class loads, maps each Operator.Type to a single operator
 * object. getOperator hands out that same object on every call, so all callers share the
 * operators.
 */
package com.esri.core.geometry;

import java.util.EnumMap;

/**
 * Holds one instance of each local operator.
 */
public class OperatorFactoryLocal {
	private static final OperatorFactoryLocal instance = new OperatorFactoryLocal();

	private final EnumMap<Operator.Type, Operator> operators = new EnumMap<Operator.Type, Operator>(
			Operator.Type.class);

	private OperatorFactoryLocal() {
		operators.put(Operator.Type.IMPORT_MAP_GEOMETRY_FROM_JSON, new OperatorImportFromJson());
		operators.put(Operator.Type.EXPORT_TO_JSON, new OperatorExportToJson());
		operators.put(Operator.Type.IMPORT_FROM_ESRI_SHAPE, new OperatorImportFromESRIShape());
		operators.put(Operator.Type.EXPORT_TO_ESRI_SHAPE, new OperatorExportToESRIShape());
	}

	public static OperatorFactoryLocal getInstance() {
		return instance;
	}

	public Operator getOperator(Operator.Type type) {
		// The constructor registers all four types. A type added to Operator.Type without a
		// matching put would give null here, and callers cast the result to the concrete operator
		// class.
		return operators.get(type);
	}
}
