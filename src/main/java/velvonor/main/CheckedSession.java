/*
 * Holds a session's file name, its parsed SessionData (which may be absent) and a checked flag, as
 * one selectable list entry. When no session is present, name and date fall back to the file name
 * and to the current time.
 */
package velvonor.main;

import com.mellarel.am.ggl_device.SessionData;

import java.util.Date;

public class CheckedSession {

	private String m_FileName;
	private boolean m_IsChecked;
	private SessionData m_Session;

	public CheckedSession(String filename, SessionData session,
			boolean isChecked) {
		m_FileName = "";
		m_IsChecked = false;
		m_Session = null;
		m_FileName = filename;
		m_Session = session;
		m_IsChecked = isChecked;
	}

	/**
	 * Orders by session start date; it returns 0, as if equal, when either side lacks a session or
	 * a start date, so those entries sort as ties.
	 */
	public int compare(CheckedSession cs) {
		if (m_Session == null)
			return 0;
		if (cs.m_Session == null)
			return 0;
		if (m_Session.GetStartDate() == null)
			return 0;
		if (cs.m_Session.GetStartDate() == null)
			return 0;
		return m_Session.GetStartDate().compareTo(cs.m_Session.GetStartDate());
	}

	public String getFileName() {
		return m_FileName;
	}

	public void setFileName(String filename) {
		m_FileName = filename;
	}

	public boolean getIsChecked() {
		return m_IsChecked;
	}

	public SessionData getSession() {
		return m_Session;
	}

	public void setIsChecked(boolean isChecked) {
		m_IsChecked = isChecked;
	}

	/**
	 * showName picks the display name over the plain name; an entry without a session shows its
	 * file name.
	 */
	public String getName(boolean showName) {
		if (m_Session == null) {
			return m_FileName;
		} else {
			return (showName ? m_Session.GetDisplayName() : m_Session.GetName());
		}
	}

	public Date getDate() {
		if (m_Session == null) {
			// Each call returns a fresh current time, so entries without a session look like the
			// newest.
			return new Date();
		}
		return m_Session.GetStartDate();
	}

}
