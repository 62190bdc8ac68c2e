/*
 * Shared defaults that a configuration inherits: fixed forum and user-guide links, and a null ads
 * provider.
 */
package org.telbelor.greenpower.configuration;

public class ProjectConfigurationAbs {
	
	private static final String URL_FORUM =				"http://gp-web.example/index.php/forum/";
	private static final String URL_USER_GUIDE =		"http://gp-web.example/index.php/user-guide";
	
	public String getForumURL() {
		return URL_FORUM;
	}
	
	public String getHelpURL() {
		return URL_USER_GUIDE;
	}
	
	public String getAdsProvider() {
		return null;
	}
}
