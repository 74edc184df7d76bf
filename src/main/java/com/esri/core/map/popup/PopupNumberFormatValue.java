package com.esri.core.map.popup;

import java.text.NumberFormat;

/**
 * Specifies number format rendering.
 * 
 * PopupNumberFormatValue is used to configure digit separator and decimal
 * places.
 */
public class PopupNumberFormatValue extends PopupFormatValue {
	NumberFormat formatter = null;

	/**
	 * Creates an instance of the number format.
	 * 
	 * If this constructor is used, the default number format of the current
	 * locale is used.
	 */
	public PopupNumberFormatValue() {
		// Uses the default locale, so separators and the decimal mark depend on the running
		// machine.
		formatter = NumberFormat.getInstance();
	}

	/**
	 * Creates an instance of the number format.
	 * 
	 * @param places
	 *            the number of decimal places
	 * @param digitSeparator
	 *            whether a digit separator is used
	 */
	public PopupNumberFormatValue(int places, boolean digitSeparator) {
		this();
		formatter.setGroupingUsed(digitSeparator);
		// Setting both maximum and minimum pins the fraction digits, for example places 2 formats
		// 3 as "3.00".
		formatter.setMaximumFractionDigits(places);
		formatter.setMinimumFractionDigits(places);
	}

	/**
	 * Returns the places
	 * 
	 * @return the number of decimal places
	 */
	public int getPlaces() {
		// Reports the maximum only; the setters here keep minimum and maximum equal.
		return formatter.getMaximumFractionDigits();
	}

	/**
	 * Sets the number of decimal places.
	 * 
	 * @param places
	 *            the number of decimal places
	 */
	public void setPlaces(int places) {
		formatter.setMaximumFractionDigits(places);
		formatter.setMinimumFractionDigits(places);
	}

	/**
	 * Returns Whether a digit separator is used.
	 * 
	 * @return whether a digit separator is used
	 */
	public boolean getDigitSeparator() {
		return formatter.isGroupingUsed();
	}

	/**
	 * Sets whether a digit separator is used.
	 * 
	 * @param digitSeparator
	 *            whether a digit separator is used
	 */
	public void setDigitSeparator(boolean digitSeparator) {
		formatter.setGroupingUsed(digitSeparator);
	}

	@Override
	public String formattedValue(Object val) {
		String out = null;
		// Non-numbers are shown with String.valueOf, so null becomes "null".
		if (!(val instanceof Number))
			out = String.valueOf(val);
		else {
			Number n = (Number) val;
			// Integral non-Double numbers go through the long overload to avoid precision loss
			// above 2^53; Doubles always use the double path, and a Float with a fraction keeps
			// it.
			if (!(val instanceof Double)
					&& n.doubleValue() == (double) n.longValue())
				out = formatter.format(n.longValue());
			else
				out = formatter.format(n.doubleValue());
		}
		return out;
	}
}
