package com.esri.core.renderer;

import com.esri.core.internal.util.EsriJsonUtils;

import org.codehaus.jackson.JsonGenerator;

/**
 * Use to define color ramps dynamically, from the fromColor, the toColor, and the
 * algorithm used to calculate the values for the color ramp.
 * 
 *
 */
public class RampDefinition {

	/**
	 * Colors are ints and are serialized through writeColor.
	 */
	private int fromColor;
	private int toColor;
	private Algorithm algorithm;

  /**
   * Create a new RampDefinition instance.
   * @param fromColor The starting color of the ramp.
   * @param toColor The end color of the ramp.
   * @param algorithm The algorithm used to create color values for the colors in the ramp.
   */
	public RampDefinition(int fromColor, int toColor, Algorithm algorithm) {
		this.fromColor = fromColor;
		this.toColor = toColor;
		this.algorithm = algorithm;
	}

	/**
	 * Gets the starting color used to calculate the color ramp.
	 * @return The color.
	 */
	public int getFromColor() {
		return fromColor;
	}

	/**
	 * Sets the starting color used to calculate the color ramp.
	 * @param fromColor The color.
	 */
	public void setFromColor(int fromColor) {
		this.fromColor = fromColor;
	}

	/**
	 * Gets the ending color used to calculate the color ramp.
	 * @return The color.
	 */
	public int getToColor() {
		return toColor;
	}

  /**
   * Sets the ending color used to calculate the color ramp.
   * @param toColor The color.
   */
	public void setToColor(int toColor) {
		this.toColor = toColor;
	}

	/**
	 * Gets the algorithm used to calculate the color ramp.
	 * @return Algorithm
	 */
	public Algorithm getAlgorithm() {
		return algorithm;
	}

	/**
	 * Sets the algorithm used to calculate the color ramp.
	 * @param algorithm The algorithm.
	 */
	public void setAlgorithm(Algorithm algorithm) {
		this.algorithm = algorithm;
	}

	protected void toJson(JsonGenerator w) throws Exception {
		EsriJsonUtils.writeColor(w, "fromColor", fromColor);
		EsriJsonUtils.writeColor(w, "toColor", toColor);
		// algorithm must be non-null before serializing, or this throws.
		w.writeStringField("algorithm", algorithm.getValue());
	}

	@Override
	public String toString() {
		return "RampDefinition [fromColor=" + fromColor + ", toColor="
				+ toColor + ", Algorithm=" + algorithm + "]";
	}

  /**
   * Used to determine the color process methodology used to calculate the color ramp.
   */
	public enum Algorithm {
		HSV("esriHSVAlgorithm"), CIELab("esriCIELabAlgorithm"), LabLCh(
				"esriLabLChAlgorithm");

		String value;

		private Algorithm(String va) {
			value = va;
		}

    /**
     * Gets the json value of the algorithm.
     * @return String
     */
		public String getValue() {
			return value;
		}
		/**
		 * This returns the JSON value, not the constant name, so RampDefinition.toString shows,
		 * for example, esriHSVAlgorithm.
		 */
		public String toString() {
			return value;
		}

    /**
     * Gets the algorithm for a json value, or null if the value is unknown.
     * @return Algorithm
	   */
		public static Algorithm fromString(String v) {
			// The match is case-sensitive. Unlike NormalizationType.fromString, there is no
			// fallback: an unknown value gives null.
			Algorithm al = null;
			if ("esriHSVAlgorithm".equals(v)) {
				al = HSV;
			} else if ("esriCIELabAlgorithm".equals(v)) {
				al = CIELab;
			} else if ("esriLabLChAlgorithm".equals(v)) {
				al = LabLCh;
			}
			return al;
		}
	}

}
