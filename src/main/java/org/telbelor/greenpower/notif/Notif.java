/*
 * Immutable value object for one active warning in the status notification: an id from the
 * constants below, display text, a description, a dialog id and a severity level. Instances are
 * built by NotifFactory through the protected constructors.
 */
package org.telbelor.greenpower.notif;

public class Notif {

	private int mNotifId;
	private String mText;
	private String mDescription;
	private int mDialogId;
	private Level mLevel;
	
	/**
	 * Defaults the level to MINOR.
	 */
	protected Notif(int notifId, String text, String description, int dialogId) {
		this(notifId, text, description, dialogId, Level.MINOR);
	}
	
	protected Notif(int notifId, String text, String description, int dialogId, Level level) {
		this.mNotifId = notifId;
		this.mText = text;
		this.mDescription = description;
		this.mDialogId = dialogId;
		this.mLevel = level;
	}

	public String getText() {
		return mText;
	}

	public String getDescription() {
		return mDescription;
	}
	
	public int getNotifId() {
		return mNotifId;
	}
	
	public int getDialogId() {
		return mDialogId;
	}

	public Level getLevel() {
		return mLevel;
	}

	/**
	 * Prints only the id, level and text; the description and dialog id are left out.
	 */
	public String toString() {
		String s = "";
		s += "mNotifId=" + mNotifId;
		s += ", mLevel=" + mLevel;
		s += ", mText=" + mText;
		return s;
	}
	
	public enum Level {
		MINOR, MAJOR
	}
	
	/**
	 * These ids are both map keys in NotifAdapterSingleton and switch cases in NotifFactory, so
	 * each one must stay unique.
	 */
	public static final int WIFI_MANUALLY_DISABLED = 100;
	public static final int APN_NOT_MANAGED = 101;
	public static final int WIFI_NOT_MANAGED = 102;
	public static final int AIRPLANE_MODE_ON = 105;
	/**
	 * LICENSE not valid
	 */
	public static final int LICENSE_NOT_VALID = 107;
	/**
	 * PAUSED
	 */
	public static final int PAUSED = 109;
	/**
	 * Mobile Data manually disabled
	 */
	public static final int MOBILE_DATA_MANUALLY_DISABLED = 110;
	public static final int LICENSE_NOT_VALID_ANDROIDPIT = 111;
	public static final int MOBILE_DATA_MANUALLY_ENABLED = 112;
	public static final int WIFI_MANUALLY_ENABLED = 113;
	
}
