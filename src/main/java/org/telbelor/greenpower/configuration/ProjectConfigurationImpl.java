/*
 * The build configuration that ConfigurationSingleton loads by name through CONF_CLASS_NAME. It
 * inherits the forum, help and ads-provider answers from ProjectConfigurationAbs and returns
 * constants for everything else. The share and rate links both point at the store listing of the
 * org.telbelor.greenpower2 package.
 */
package org.telbelor.greenpower.configuration;

import java.util.Arrays;
import java.util.Collection;

import org.telbelor.greenpower.configuration.ConfigurationSingleton.Feature;

/**
 * Its implicit public no-argument constructor is required, because the class is created with
 * newInstance.
 */
public class ProjectConfigurationImpl extends ProjectConfigurationAbs 
						implements ProjectConfiguration {
	
	private static final String DISPLAY_VERSION =		"googlep";
	private static final String APP_SHARE_URL =			"http://play.google.com/store/apps/details?id=org.telbelor.greenpower2";
	private static final String APP_RATE_URL =			"market://details?id=org.telbelor.greenpower2";
	
	private static final String MARKET1_IMAGE_RESOURCE =
										"";
	private static final String MARKET1_URL =
										"";
	private static final String MARKET1_LISTENER =
										"";

	private static final String MARKET2_IMAGE_RESOURCE =
										"";
	private static final String MARKET2_URL =
										"";
	private static final String MARKET2_LISTENER =
										"";

	/**
	 * Nine features enabled at startup; their order does not matter, and FeaturesAdapter skips any
	 * repeats.
	 */
	private static final Feature[] FEATURES = 	{	
													Feature.WIDGET,
													Feature.NIGHT_MODE,	
													Feature.TAMPER_CHECK,
													Feature.BLUETOOTH,
													Feature.SHOW_RELEASE_LOG,
													Feature.CHECK_FREE_PRESENT,
													Feature.APPS,
													Feature.LOCATION_BASED_WIFI,
													Feature.CUSTOM_NOTIF
												};

	public String getAppShareURL() {
		return APP_SHARE_URL;
	}

	public String getAppRateURL() {
		return APP_RATE_URL;
	}

	public String getMarket1URL() {
		return MARKET1_URL;
	}

	public String getMarket2URL() {
		return MARKET2_URL;
	}

	public String getDisplayVersion() {
		return DISPLAY_VERSION;
	}

	public String getMarket1ImageRes() {
		return MARKET1_IMAGE_RESOURCE;
	}

	public String getMarket1ListenerClassName() {
		return MARKET1_LISTENER;
	}

	public String getMarket2ImageRes() {
		return MARKET2_IMAGE_RESOURCE;
	}

	public String getMarket2ListenerClassName() {
		return MARKET2_LISTENER;
	}
	
	/**
	 * Arrays.asList returns a fixed-size list backed by FEATURES, and FeaturesAdapter.add only
	 * iterates over it.
	 */
	public Collection<Feature> getFeatures() {
		return Arrays.asList(FEATURES);		
	}
}
