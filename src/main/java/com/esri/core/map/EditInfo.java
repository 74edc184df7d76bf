package com.esri.core.map;

/**
 * this class contain information about the editor and the creator, date and
 * time
 */

public class EditInfo {
	 /**
	  * These are millisecond spans. The largest, WEEK_MILLIS = 604,800,000, still fits in an int.
	  */
	 private final static int MINUTE_MILLIS = 1000 * 60;
	  private final static int HOUR_MILLIS = 60 * MINUTE_MILLIS;
	  private final static int DAY_MILLIS = 24 * HOUR_MILLIS;
	  private final static int WEEK_MILLIS = 7 * DAY_MILLIS;
	  
	public enum DATE_DISPLAY_PATTERN {MINUTE,MINUTES, SECONDS, HOUR, HOURS,WEEKDAY, FULL};
	public enum ACTION_TYPE{CREATION, EDIT};
	ACTION_TYPE action;
	String userId;
	long dateValue;

	/**
	 * Creates an instance of {@code EditInfo}
	 */
	public EditInfo(String userId, long value, ACTION_TYPE type) {
		this.userId = userId;
		this.dateValue = value;
		this.action = type;
	}

	/**
	 * Retrieves the {@code ACTION_TYPE} that was performed by the user.
	 */
	public ACTION_TYPE getAction() {
		return action;
	}

	/**
	 * Retrieves the User Id, who performed the {@code ACTION_TYPE}
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * Retrieves the edit date of this EditInfo represented as long.
	 */
	public long getDateValue() {
		return dateValue;
	}

	/**
	 * get the right date display pattern for this EditInfo
	 * @return DATE_DISPLAY_PATTERN that should be computed based on the date value long in ms.
	 */
	public DATE_DISPLAY_PATTERN getDisplayPattern() {
		DATE_DISPLAY_PATTERN pattern;
		// Long.MIN_VALUE is handled first and maps to SECONDS, because subtracting it from the
		// current time would overflow.
		if (dateValue == Long.MIN_VALUE)
			pattern = DATE_DISPLAY_PATTERN.SECONDS;
		else {
			// compare the edit date with the current time
			long currentSystemTime = System.currentTimeMillis();
			pattern = DATE_DISPLAY_PATTERN.SECONDS;
			
			//calculate the time difference
			long difference = (currentSystemTime - dateValue);
			//decide which time display pattern should be used
			if (difference < MINUTE_MILLIS)
				pattern = DATE_DISPLAY_PATTERN.SECONDS;
			else if (MINUTE_MILLIS <= difference && difference < 2 * MINUTE_MILLIS)
				pattern = DATE_DISPLAY_PATTERN.MINUTE;
			else if (difference < HOUR_MILLIS)
				pattern = DATE_DISPLAY_PATTERN.MINUTES;
			else if (HOUR_MILLIS <= difference && difference < 2 * HOUR_MILLIS)
				pattern = DATE_DISPLAY_PATTERN.HOUR;
			else if (difference < DAY_MILLIS)
				pattern = DATE_DISPLAY_PATTERN.HOURS;
			else if (DAY_MILLIS <= difference && difference < WEEK_MILLIS)
				pattern = DATE_DISPLAY_PATTERN.WEEKDAY;
			else
				pattern = DATE_DISPLAY_PATTERN.FULL;
		}
		return pattern;
	}

	/**
	 * Returns a string representation this EditInfo object.
	 */
	public String toString() {
		return "EditInfo [Action=" + action + ", UserId=" + userId + ", DateValue=" + dateValue + "]";
	}
}
