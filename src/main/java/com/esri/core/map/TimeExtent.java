package com.esri.core.map;

import java.util.Calendar;

/**
 *
 * This class represents a time extent. It is defined using a start and end time
 */
public class TimeExtent {
	/**
	 * Both dates may be null, and the Calendars are stored and returned as given. Changing a
	 * Calendar from outside changes this extent.
	 */
	private Calendar startDate;
	private Calendar endDate;
	
	/**
	 * Constructs a point time extent
	 * @param date    Date represented as a calendar
	 */
	public TimeExtent(Calendar date) {
		// A point extent holds one Calendar instance as both start and end, so changing either one
		// moves both.
		this(date,date);
	}
	
	/**
	 * Constructs a range time extent 
	 * @param startDate    Start date represented as a calendar
	 * @param endDate      End date Time represented as a calendar
	 */
	public TimeExtent(Calendar startDate, Calendar endDate) {
		// Neither constructor checks that start comes before end.
		setStartDate(startDate);
		setEndDate(endDate);
	}

  	/**
  	 * Gets the start time.
  	 * @return the startDate
  	 */
  	public Calendar getStartDate() {
  		return startDate;
  	}

  	/**
  	 * Sets the start time.
  	 * @param startDate the startDate represented as a calendar
  	 */
  	public void setStartDate(Calendar startDate) {
  		this.startDate = startDate;
  	}

  	/**
  	 * Gets the end time.
  	 * @return the endDate represented as a calendar
  	 */
  	public Calendar getEndDate() {
  		return endDate;
  	}

  	/**
  	 * Sets the end time.
  	 * @param endDate the endDate
  	 */
  	public void setEndDate(Calendar endDate) {
  		this.endDate = endDate;
  	}

  	
  	/**
  	 * Returns true if the date is within the date range  described by the TimeExtent
  	 * @param date  Date to be tested
  	 * @return Returns true if the date is within the date range  described by the TimeExtent
  	 */
  	public boolean intersects(Calendar date) {
  		boolean bIntersects = true;
  		if (date == null || startDate == null || endDate == null) {
  			bIntersects = false;
  		} else {
  			int nCompareStart = startDate.compareTo(date);
  			int nCompareEnd = endDate.compareTo(date);
  			// Both bounds are inclusive: a date equal to the start or end instant counts as
  			// inside. compareTo gives only a sign, so ">=1" and "<=-1" mean after and before.
  			if (nCompareStart>=1 || nCompareEnd<=-1) {
  				// If start date is after the given date OR
  				// if end date is before
  				bIntersects=false;
  			}
  		}
  		return bIntersects;
  	}
  	
  	/**
  	 * Returns true if the TimeExtent intersects with the given TimeExtent
  	 * @param timeExtent    TimeExtent to compare to this object
  	 * @return Returns true if the TimeExtent intersects with the given TimeExtent
  	 */
  	public boolean intersects(TimeExtent timeExtent) {
  		boolean bIntersects = true;
  		if (timeExtent == null || timeExtent.startDate == null ||
  				timeExtent.endDate == null || startDate ==null || endDate == null) {
  			bIntersects = false;
  		} else {
  		// Bounds are inclusive, so two extents that touch at a single instant intersect. Any null
  		// date on either side gives false.
  		if (timeExtent.startDate.compareTo(endDate)>0 ||
  				timeExtent.endDate.compareTo(startDate)<0) {
  				bIntersects=false;
  			}
  		}
  		return bIntersects;
  	}
  	
  	/**
  	 * Returns a moved TimeExtent in the direction of year,month,day
  	 * @param year    Number of years moved.
  	 * @param month   Number of months moved.
  	 * @param day     Number of days moved.
  	 * @return Returns a moved TimeExtent
  	 */
  	public TimeExtent offset(int year, int month, int day) {
  		return offset(year,month,day,0,0,0,0);
  	}
  	
  	/**
  	 * Returns a moved TimeExtent in the direction of 
  	 * hour,minute,second,millisecond. 
  	 * @param hour        Number of hours move
  	 * @param minute      Number of minutes moved
  	 * @param second      Number of seconds moved
  	 * @param millisecond Number of milliseconds moved
  	 * @return Returns a moved TimeExtent
  	 */
 	public TimeExtent offset(int hour,int minute,int second,int millisecond) {
  		// This overload differs from the date overload only by arity. A fourth argument shifts the
  		// first three from years, months and days to hours, minutes and seconds.
  		return offset(0,0,0,hour,minute,second,millisecond);
  	}

    /**
     * Returns a moved TimeExtent
     * @param year the offset to move the time in year direction.
     * @param month the offset to move the time in month direction.
     * @param day the offset to move the time in day direction.
     * @param hour the offset to move the time in hour direction.
     * @param minute the offset to move the time in minute direction.
     * @param second the offset to move the time in second direction.
     * @param millisecond the offset to move the time in millisecond direction.
     * @return A new TimeExtent with both dates moved by the given values.
     */
  	public TimeExtent offset(int year, int month, int day, int hour,
  			int minute, int second, int millisecond) {
  		// Each end is shifted on its own, so month and day clamping can change the length. A range
  		// ending on day 31, plus one month, ends on the last day of a shorter month. A null start
  		// or end throws a NullPointerException in the clone.
  		Calendar newStartDate = offsetCalendar(startDate,year,month,day,
  				hour,minute,second,millisecond);
  		Calendar newEndDate = offsetCalendar(endDate,year,month,day,
  				hour,minute,second,millisecond);
  		return new TimeExtent(newStartDate,newEndDate);
  	}
  	
  	/*
  	 * Returns true if the two objects begin and end times are equal.
  	 * @param obj   Object to compare
  	 * @see java.lang.Object#equals(java.lang.Object)
  	 */
    @Override
    public boolean equals(Object obj) {
    	// Calendar.equals also compares settings such as time zone. Two extents with the same
    	// instants in different zones are not equal here, yet intersects treats them as the same.
    	if (this == obj)
    		return true;
    	if (obj == null)
    		return false;
    	if (getClass() != obj.getClass())
    		return false;
    	TimeExtent other = (TimeExtent) obj;
    	if (startDate == null) {
    		if (other.startDate != null)
    			return false;
    	} else if (!startDate.equals(other.startDate))
    		return false;
    	if (endDate == null) {
    		if (other.endDate != null)
    			return false;
    	} else if (!endDate.equals(other.endDate))
    		return false;
    	return true;
    }
  	
  	/* (non-Javadoc)
  	 * @see java.lang.Object#hashCode()
  	 */
  	@Override
  	public int hashCode() {
  		final int prime = 31;
  		int result = 1;
  		result = prime * result + (startDate == null ? 0 : startDate.hashCode());
  		result = prime * result + (endDate == null ? 0 : endDate.hashCode());
  		return result;
  	}
  	
  	/*
  	 * Returns the time extent as a String.
  	 * @return String that contains the begin time and end time of the time extent.
  	 * @see java.lang.Object#toString()
  	 */
  	@Override
  	public String toString() {
  		// Gives null when both dates are null. A point extent gives one millisecond value.
  		// Otherwise the result is "start,end" with an empty side for a null date, for example
  		// "1000,2000" or ",2000".
  		if (startDate == null && endDate == null)
  			return null;
  		else if (startDate != null && startDate.equals(endDate))
  			return new Long(startDate.getTimeInMillis()).toString();
  		
  		return  (startDate == null ? "" : startDate.getTimeInMillis()) + "," +
  		(endDate == null ? "" : endDate.getTimeInMillis());
  	}
  	
 
    /**
     * Returns a Calendar which the time is changed with the given values.
     * @param date the Calendar to change the time.
     * @param year the offset to move the time in year direction.
     * @param month the offset to move the time in month direction.
     * @param day the offset to move the time in day direction.
     * @param hour the offset to move the time in hour direction.
     * @param minute the offset to move the time in minute direction.
     * @param second the offset to move the time in second direction.
     * @param millisecond the offset to move the time in millisecond direction.
     * @return A Calendar which the time is changed.
     */
    private Calendar offsetCalendar(Calendar date,int year, int month, int day, int hour,
  			int minute, int second, int millisecond) {
    	// Cloning leaves the source extent unchanged. Fields are added from largest to smallest,
    	// so the day shift applies after the month has been clamped.
    	Calendar newDate = (Calendar) date.clone();
    	newDate.add(Calendar.YEAR, year);
    	newDate.add(Calendar.MONTH, month);
    	newDate.add(Calendar.DATE, day);
    	newDate.add(Calendar.HOUR, hour);
    	newDate.add(Calendar.MINUTE, minute);
    	newDate.add(Calendar.SECOND, second);
    	newDate.add(Calendar.MILLISECOND, millisecond);
    	return newDate;
    }
}
