package org.telbelor.greenpower.configuration;

import java.util.ArrayList;
import java.util.Collection;

import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.billing.BillingAdapterSingleton;

/**
 * Static feature registry shared by the whole process. It is backed by a list, so duplicates are
 * prevented by contains checks rather than by the collection type.
 */
public class FeaturesAdapter {
	private static Collection<ConfigurationSingleton.Feature> mFeatures;
	private static String TAG = "FeaturesAdapter";

	static {
		mFeatures = new ArrayList<ConfigurationSingleton.Feature>();
	}

	/**
	 * Add features set for current configuration
	 * 
	 * @param configurationFeatures
	 */
	public static void add(Collection<ConfigurationSingleton.Feature> configurationFeatures) {
		// Null or empty input is ignored. Each element goes through the single add, so duplicates
		// are skipped.
		if (configurationFeatures != null && !configurationFeatures.isEmpty()) {
			for (ConfigurationSingleton.Feature feature : configurationFeatures) {
				add(feature);
			}
		}
	}

	/**
	 * Add feature, if not exist in the adapters' set.
	 * 
	 * @param feature
	 */
	public static void add(ConfigurationSingleton.Feature feature) {
		if (!mFeatures.contains(feature)) {
			mFeatures.add(feature);
		}
	}
	
	public static void remove(ConfigurationSingleton.Feature feature){
		// ArrayList.remove drops only the first match, which is enough because add never stores
		// duplicates.
		if (mFeatures.contains(feature)) {
			mFeatures.remove(feature);
		}
	}

	/**
	 * Check feature
	 * 
	 * @param feature
	 * @return true if feature is present in the adapters' set
	 */
	public static boolean hasFeature(ConfigurationSingleton.Feature feature) {
		// Any exception yields false.
		boolean result = false;
		try {
			result = mFeatures.contains(feature);
		}catch ( Exception e ) {}
		return result;
	}

	/**
	 * Add the features of the purchased products set
	 * 
	 * @param customerPurchasedProductsList
	 * @return names of the features that were newly added
	 */
	public static String[] addFeaturesFromProducts(
			Collection<String> customerPurchasedProductsList) {
		 Collection<String> featureAddedCol = new ArrayList<String>();
		try {
			// Check that features available currently
			if (hasFeature(ConfigurationSingleton.Feature.PURCHASE_FEATURES)) {
				if (customerPurchasedProductsList != null) {
					for (String product : customerPurchasedProductsList) {
						// Find feature for the product
						ConfigurationSingleton.Feature feature = BillingAdapterSingleton
								.featureForProduct(product);
						// If feature was not added, add it, and add its name
						// to the result collection
						if (!mFeatures.contains(feature)) {
							mFeatures.add(feature);
							featureAddedCol.add(feature.toString());
						}
					}
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "Exception: " + e.getMessage());
		}
		String[] featureAddedArray = (String[]) featureAddedCol.toArray(new String[featureAddedCol.size()]);
		return featureAddedArray;
	}
}
