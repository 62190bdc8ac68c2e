package org.telbelor.greenpower.apps;

/**
 * VO class containing all relevant application data.
 */
public class AppVO implements Comparable<AppVO> {

	/*  App label */
	private String mAppLabel;
	/*  App package name */
	private String mAppPackageName;
	/*  App process name */
	private String mAppProcessName;
	/* Flag indicating if package is a system app */
	private boolean mIsSystemApp;

	/**
	 * Constructor.
	 */
	public AppVO() {
	}

	/**
	 * Get the app label.
	 */
	public String getAppLabel() {
		return mAppLabel;
	}

	/**
	 * Set the app label
	 * @param appLabel
	 */
	public void setAppLabel(String appLabel) {
		this.mAppLabel = appLabel;
	}

	/**
	 * Get app package name.
	 */
	public String getAppPackageName() {
		return mAppPackageName;
	}

	/**
	 * Set the app package name.
	 * @param appPackageName
	 */
	public void setAppPackageName(String appPackageName) {
		this.mAppPackageName = appPackageName;
	}

	/**
	 * Get process name.
	 */
	public String getAppProcessName() {
		return mAppProcessName;
	}

	/**
	 * Set the process name.
	 * @param appProcessName
	 */
	public void setAppProcessName(String appProcessName) {
		this.mAppProcessName = appProcessName;
	}

	/** Stringify method */
	@Override
	public String toString(){
		return "ProcessName: " + mAppProcessName + ", PackageName: " + mAppPackageName;
	}

	@Override
	public int compareTo(AppVO pAppVO) {
		int res = 0;
		// Compare app label
		try{
			// Orders by label only; apps without a label come first.
			if (mAppLabel == null || pAppVO.mAppLabel == null) {
				return (mAppLabel == null ? 0 : 1) - (pAppVO.mAppLabel == null ? 0 : 1);
			}
			res = mAppLabel.compareTo(pAppVO.mAppLabel);
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Set the flag indicating if this app represents a system application.
	 */
	public void setIsSystemApp(boolean pIsSystemApp) {
		mIsSystemApp = pIsSystemApp;
	}

	/**
	 * Check if app represents a system app.
	 */
	public boolean isSystemApp() {
		return mIsSystemApp;
	}

	/**
	 * Compares this app with the passed app.
	 */
	public boolean isSame(AppVO pApp) {
		// Apps match when either the process name or the package name is equal, so two apps
		// sharing a package but not a process still count as the same.
		boolean same = false;

		// Check process names
		boolean equalProcessName = (mAppProcessName != null) && (pApp != null) &&
		(mAppProcessName.equals(pApp.mAppProcessName));
		// Check package names
		boolean equalPackageName = (mAppPackageName != null) && (pApp != null) &&
		(mAppPackageName.equals(pApp.mAppPackageName));
		same = equalProcessName || equalPackageName;
		return same;
	}

}
