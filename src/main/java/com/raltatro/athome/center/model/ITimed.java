/*
 * Declares access to a timestamp, both in milliseconds and as a Date.
 */
package com.raltatro.athome.center.model;

import java.util.Date;

public interface ITimed {
	
	public long getTimeInMs();
	
	public Date getTime();
	
}
