/*
 * Declares a timed, addressed message for the user, carrying a color and a settable displayed
 * flag.
 */
package com.raltatro.athome.center.model;

public interface IUserNotification {
	public long getTime();
	public String getId();
	public String getRecipient();
	public String getSubject();
	public String getText();
	public int getColor();
	public boolean wasDisplayed();
	public void setDisplayed(boolean displayed);
	

}
