/*
 * Plain holder for one meeting, shown as name and code, for example `Team (123)`.
 */
package com.jalderia.islgroop.android.webapi;

public class Meeting {
	public String sessionCode;
	public String sessionName;
	public boolean active;

	@Override
	public String toString() {
		return sessionName + " (" + sessionCode + ')';
	}
}
