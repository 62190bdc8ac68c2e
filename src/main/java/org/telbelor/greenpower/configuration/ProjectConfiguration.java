/*
 * A contract for the build-specific configuration that ConfigurationSingleton creates by class
 * name. It supplies a display version, an ads provider, link URLs, two market slots and the
 * features to enable.
 */
package org.telbelor.greenpower.configuration;

import java.util.Collection;

import org.telbelor.greenpower.configuration.ConfigurationSingleton.Feature;

public interface ProjectConfiguration {

	public String getDisplayVersion();

	public String getAdsProvider();

	public String getForumURL();

	public String getAppShareURL();

	public String getAppRateURL();

	public String getHelpURL();

	// Market URLs
	public String getMarket1URL();

	public String getMarket2URL();

	// Market image resource names
	public String getMarket1ImageRes();

	public String getMarket2ImageRes();

	// Market listener class names
	public String getMarket1ListenerClassName();

	public String getMarket2ListenerClassName();

	public Collection<Feature> getFeatures();
}
