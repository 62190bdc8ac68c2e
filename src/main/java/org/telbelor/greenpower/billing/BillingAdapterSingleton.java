package org.telbelor.greenpower.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.telbelor.greenpower.GreenPowerService;
import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.configuration.ConfigurationSingleton;
import org.telbelor.greenpower.configuration.ConfigurationSingleton.Feature;
import org.telbelor.greenpower.configuration.FeaturesAdapter;
import org.json.JSONObject;

/**
 * In-app Billing singleton adapter.
 */
public class BillingAdapterSingleton {
	
	private static BillingAdapterSingleton mInstance = null;
	private ArrayList<String> mPurchasedProductIds;
	private boolean mIsMarketAvailable;
	private String mTag;
	/** Stores ad-hoc generated payload - used to verify purchases */
	private String mPayload;
	/** Holds application context */
	private Context mContext;
	
	private ConfigurationSingleton mConf;
	
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	
	// PRODUCTS - MANAGED PRODUCTS SECTION
	/** Maps features to billing product IDs */
	private static final Map<Feature, String> mFeaturesProductsMap = new HashMap<Feature, String>() {
		private static final long serialVersionUID = 1L;
		{
			put(Feature.BLUETOOTH, "org.telbelor.greenpower.feature.bluetooth");
			put(Feature.APPS, "org.telbelor.greenpower.feature.apps");
			put(Feature.LOCATION_BASED_WIFI, "org.telbelor.greenpower.feature.locationwifi");
			put(Feature.NIGHT_MODE, "org.telbelor.greenpower.feature.nightmode");
		}
	};
	/** Bluetooth feature product ID (plain/unencoded string) */
	public static final String BILLING_PRODUCT_ID_BLUETOOTH = "org.telbelor.greenpower.feature.bluetooth";
	/** Applications feature product ID (plain/unencoded string) */
	public static final String BILLING_PRODUCT_ID_APPS = "org.telbelor.greenpower.feature.apps";
	/** Location-based Wifi feature product ID (plain/unencoded string) */
	public static final String BILLING_PRODUCT_ID_LOCATION_BASED_WIFI = "org.telbelor.greenpower.feature.locationwifi";
	/** Night mode feature product ID (plain/unencoded string) */
	public static final String BILLING_PRODUCT_ID_NIGHT_MODE = "org.telbelor.greenpower.feature.nightmode";
	// General product values
	public static final int PURCHASE_PRODUCT_ACTIVITY_RESULT = 1000001;
	public static final String ITEM_TYPE_INAPP = "inapp";
	// Request Parameters
	public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	// Response values
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	// PurchaseData values
	public static final String ORDER_ID = "orderId";
	public static final String PRODUCT_ID = "productId";
	public static final String DEVELOPER_PAYLOAD = "developerPayload";
	public static final String PRICE = "price";
	
	/**
	 * Private constructor to enforce singleton pattern.
	 * 
	 * @param context
	 * 		Current application context.
	 */
	private BillingAdapterSingleton(Context context) {
		mTag = getClass().getSimpleName();
		mPurchasedProductIds = new ArrayList<String>();
		mIsMarketAvailable = false;
		mContext = context.getApplicationContext();
		mConf = ConfigurationSingleton.getInstance(mContext);
	}
	
	/**
	 * Returns singleton's instance.
	 * 
	 * @param context
	 * 		Application's context.
	 * @return
	 * 		Instance of {@link BillingAdapterSingleton}.
	 */
	public static BillingAdapterSingleton getInstance(Context context) {
		if (mInstance == null) {
			// Only the application context is kept, so the singleton never holds on to an
			// Activity.
			mInstance = new BillingAdapterSingleton(context.getApplicationContext());
		}
		return mInstance;
	}
	
	/**
	 * Returns the purchased product IDs retrieved so far.
	 * 
	 * @return
	 * 		List of purchased IDs.
	 */
	public ArrayList<String> getPurchasedProductIds() {
		// This returns the live list, not a copy. Products added later by retrieval or purchase
		// become visible to the caller.
		return mPurchasedProductIds;
	}
	
	public boolean isMarketAvailable() {
		return mIsMarketAvailable;
	}

	/**
	 * Retrieve purchased products / features.
	 * 
	 * If billing is not available, no products / features will be retrieved.
	 */
	public void retrievePurchasedProducts() {
		// Bind a specific listener to the billing service, so that
		// purchased items are asynchronously retrieved.
		bindAndAction(new RetrieveProductsServiceConnection());
	}
	
	/**
	 * Binds a given listener to the billing service to perform an action.
	 * 
	 * @param serviceConnection
	 * 		ServiceConnection listener to be registered.
	 * @return
	 * 		True if action performed, false otherwise.
	 */
	private boolean bindAndAction(ServiceConnection serviceConnection) {
		// unbind() always releases the connection stored here, that is, the one from the most
		// recent bind attempt.
		mServiceConn = serviceConnection;
		boolean result = false;

		try {
			// If binding returns false or throws, no callback will run. The requested action is
			// then silently not performed.
			result = mContext.bindService(
					new Intent("com.android.vending.billing.InAppBillingService.BIND"),
					mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			Log.w(mTag, "Bind exception:" + e.getMessage());
		}

		Log.d(mTag, "Bind result: " + result);
		return result;
	}

	/**
	 * Unbinds the Google Play IAB service.
	 */
	private void unbind() {
		Log.d(mTag, "unbind start");
		mContext.unbindService(mServiceConn);
		Log.d(mTag, "unbind end");
	}

	/**
	 * Binding completes asynchronously. The purchase itself starts in
	 * PurchaseProductServiceConnection.onServiceConnected.
	 */
	public void purchaseItem(Activity activity, Feature feature) {
		// Bind the product's purchase listener to actually buy the product.
		bindAndAction(new PurchaseProductServiceConnection(activity, feature));
	}
	
	private void purchaseItemInternal(Activity activity, Feature feature) {
		try {
			String productSku = mFeaturesProductsMap.get(feature);
			Log.d(mTag, Log.rot13("chepunfrVgrz: ") + feature + ", " + productSku);
			// 3: Indicates Google Play Billing API version
			mPayload = String.valueOf(Math.random());
			// The argument 3 selects version 3 of the billing API.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), productSku, ITEM_TYPE_INAPP, mPayload);
			
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			// Only response 0 launches the purchase flow. Any other code falls through to the
			// unbind with nothing purchased.
			if (response == 0) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				// The purchase result comes back to the activity under
				// PURCHASE_PRODUCT_ACTIVITY_RESULT. It is expected to pass that result code and
				// Intent on to finalizePurchase.
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_PRODUCT_ACTIVITY_RESULT, new Intent(),
						Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
			}
			// done with the service - unbind.
			unbind();
		} catch (Exception e) {
			Log.w(mTag, "exception: " + e.getMessage(), e);
		}
	}
	
	public void finalizePurchase(int resultCode, Intent data) {
		try {
			Log.d(mTag, Log.rot13("svanyvmrChepunfr fgneg"));
			// Any result other than RESULT_OK, including user cancellation, is only logged.
			if (resultCode == Activity.RESULT_OK) {
				String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
				String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
				JSONObject jo = new JSONObject(purchaseData);
				String productId = jo.getString(PRODUCT_ID);
				String payload = jo.getString(DEVELOPER_PAYLOAD);
				// getString throws JSONException when orderId is missing. The catch below then
				// aborts the purchase without adding the product.
				jo.getString(ORDER_ID);
				
				Log.d(mTag, Log.rot13("svanyvmrChepunfr fhpprff: ") + productId);
				
				// The purchase is accepted only if its developer payload equals the one generated
				// for the last buy request on this instance. If mPayload is still null, for
				// example after the process has been recreated, the payload check rejects the
				// purchase.
				if (payload == null || mPayload == null || !payload.equals(mPayload)) {
					Log.w(mTag, Log.rot13("svanyvmrChepunfr reebe cyq: ") + payload);
				} else if (!verifyPurchaseSignature(purchaseData, signature)) {
					Log.w(mTag, Log.rot13("Fvtangher irevsvpngvba snvyrq."));
				} else {
					mPurchasedProductIds.add(productId);
					
					// The whole purchased list, including earlier products, is passed, so the
					// result may repeat features added before.
					String[] addedFeatures = FeaturesAdapter.addFeaturesFromProducts(mPurchasedProductIds);
					Intent svc = new Intent(mContext, GreenPowerService.class).setAction("ACTION_FEATURE_ADDED");
					svc.putExtra("EXTRA_FEATURES_ADDED", addedFeatures);
					mContext.startService(svc);
				}
			} else {
				Log.w(mTag, Log.rot13("svanyvmrChepunfr erfcbafr reebe: ") + resultCode);
			}
		} catch (Exception e) {
			Log.e(mTag, "Exception: " + e);
		}
	}
	
	/**
	 * Verifies purchase data against its signature.
	 * A purchase is accepted if it verifies against either public key.
	 */
	private boolean verifyPurchaseSignature(String purchaseData, String signature) {
		return Security.verifyPurchase(
				"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1B1yq6IX8mLwwDCqnjPETDwBqoF235zxz5bovM2M6pq+760O4du5qOe57bb1n56LWK9g/gA9IfX8B4RAWZ740jXQLptD0aKmkqPaxJrGop4OM5jhV13t+WekJyCB7T94ZhjdSlPbcFL+GUmv7Gp7BTVHtBViH0RzzojhLhsy9sRtR9Sa7WZqFnzHHKaocv9IzHnIQ55tVlNoeAJJ8/vnm2Qv10kaw1TX4iUYgGFRLJWQF2rRAc2JX9AvAg6ivQWG2DS8R2Ti/H1/h56vpO804+3enuvW0HPeFRPf/v9hRLAOM1G3X3INQxtHIassxg1qVVRxxTyfSLBVpD5XlHtW4QIDAQAB",
				purchaseData, signature)
				|| Security.verifyPurchase(
						"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjX6piCOxKby3udJwGG/gHmjO2eOzZ+EtQzkG1IpQA4i5M0ELPbU2e3nTFJ8xBF4JbVb4cw61BpirS48YbSLUapyiLjxamFyGTb8eAVRlyDz4oRBjcn8Swc2xNbZILWv02hD5EoPm9gAYpwqR0rledjUqdq6Eb/t3+PKn7LrJ9UO55WxBJs9xj7eUFd4mc/q1s2/0AcUaqR+eg8bc83fxSOuH8mVZLXROYZSoTifNciNHxRarCbyl5iXe8C7a7z2NDa4pVQ1O2cJmyTtRlSO8T/RqGRtX+DMS873fy+JmXrrSqFNq2mSxcNdCUoogw0denERMzwsZ5HGMkwdE1Nh0uwIDAQAB",
						purchaseData, signature);
	}
	
	/**
	 * Maps a billing product ID (plain string) to the corresponding feature.
	 * If requested product is not mapped to a feature, return null.
	 * 
	 * @param productId
	 * 		Plain product ID.
	 * @return
	 * 		Corresponding {@link Feature} inherent to the product.
	 */
	public static Feature featureForProduct(String productId) {
		// This returns null when no feature maps to the product ID. It uses a linear scan over the
		// fixed map.
		Feature feature = null;
		Iterator<Entry<Feature, String>> it = mFeaturesProductsMap.entrySet().iterator();
		
		while (it.hasNext()) {
			Entry<Feature, String> entry = it.next();
			if (entry.getValue().equals(productId)) {
				feature = entry.getKey();
				break;
			}
		}
		return feature;
	}
	
	/**
	 * Specific {@link ServiceConnection} listener to retrieve purchased products from the billing service.
	 * Does not actually purchase products.
	 *
	 */
	private class RetrieveProductsServiceConnection implements ServiceConnection {
		private String mTag = this.getClass().getSimpleName();
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing mService means later calls through it throw. Each caller catches and logs
			// that exception.
			mService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				Log.d(mTag, Log.rot13("ECFP baFreivprPbaarpgrq"));
				mService = IInAppBillingService.Stub.asInterface(service);
				
				// Asynchronously retrieve purchased items
				new Thread(new ProductRetrieverThread()).start();
			} catch (Exception e) {
				Log.w(mTag, Log.rot13("RPSC onServiceConnected exception: ") + e.getMessage(), e);
			}	
		}
	}
	
	/**
	 * Specific {@link Runnable} for retrieving purchased products asynchronously.
	 *
	 */
	private class ProductRetrieverThread implements Runnable {

		@Override
		public void run() {
			asyncRetrieveItems();
		}
		
		/**
		 * Asynchronous execution to retrieve purchased items from Google market
		 * and check for their validity.
		 */
		private void asyncRetrieveItems() {
			try {
				Log.d(mTag, Log.rot13("nflapErgevrirVgrzf fgneg"));
				
				Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
				
				int response = ownedItems.getInt(RESPONSE_CODE);
				if (response == 0) {
					if (ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
							&& ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
							&& ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
						ArrayList<String> ownedSkus = ownedItems
								.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
						ArrayList<String> purchaseDataList = ownedItems
								.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
						ArrayList<String> signatureList = ownedItems
								.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
						ArrayList<String> skuList = new ArrayList<String>();

						// The three lists are read in parallel by index. This assumes the service
						// returns them with equal length and matching order.
						for (int i = 0; i < purchaseDataList.size(); ++i) {
							String purchaseData = purchaseDataList.get(i);
							String signature = signatureList.get(i);
							String sku = ownedSkus.get(i);
							
							skuList.add(sku);
							// A purchase is accepted if it verifies against either public key.
							if (!Security.verifyPurchase(
									"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1B1yq6IX8mLwwDCqnjPETDwBqoF235zxz5bovM2M6pq+760O4du5qOe57bb1n56LWK9g/gA9IfX8B4RAWZ740jXQLptD0aKmkqPaxJrGop4OM5jhV13t+WekJyCB7T94ZhjdSlPbcFL+GUmv7Gp7BTVHtBViH0RzzojhLhsy9sRtR9Sa7WZqFnzHHKaocv9IzHnIQ55tVlNoeAJJ8/vnm2Qv10kaw1TX4iUYgGFRLJWQF2rRAc2JX9AvAg6ivQWG2DS8R2Ti/H1/h56vpO804+3enuvW0HPeFRPf/v9hRLAOM1G3X3INQxtHIassxg1qVVRxxTyfSLBVpD5XlHtW4QIDAQAB",
									purchaseData, signature)
									&& !Security.verifyPurchase(
											"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjX6piCOxKby3udJwGG/gHmjO2eOzZ+EtQzkG1IpQA4i5M0ELPbU2e3nTFJ8xBF4JbVb4cw61BpirS48YbSLUapyiLjxamFyGTb8eAVRlyDz4oRBjcn8Swc2xNbZILWv02hD5EoPm9gAYpwqR0rledjUqdq6Eb/t3+PKn7LrJ9UO55WxBJs9xj7eUFd4mc/q1s2/0AcUaqR+eg8bc83fxSOuH8mVZLXROYZSoTifNciNHxRarCbyl5iXe8C7a7z2NDa4pVQ1O2cJmyTtRlSO8T/RqGRtX+DMS873fy+JmXrrSqFNq2mSxcNdCUoogw0denERMzwsZ5HGMkwdE1Nh0uwIDAQAB",
											purchaseData, signature)) {
								Log.w(mTag, Log.rot13("Fvtangher irevsvpngvba snvyrq."));
							} else {
								mPurchasedProductIds.add(sku);
							}
						}
					}
					// Billing is now available.
					BillingAdapterSingleton.this.mIsMarketAvailable = true;
				} else {
					Log.w(mTag, Log.rot13("erfcbafr: ") + response);
				}
				
				Log.d(mTag, Log.rot13("Srgpurq: ") + String.valueOf(mPurchasedProductIds));
				// Unbinding is now possible.
				unbind();
				
				// Send self intent to add available features.
				String[] addedFeatures = FeaturesAdapter.addFeaturesFromProducts(mPurchasedProductIds);
				if (addedFeatures != null) {
					Intent svc = new Intent(mContext, GreenPowerService.class).setAction("ACTION_FEATURE_ADDED");
					svc.putExtra("EXTRA_FEATURES_ADDED", addedFeatures);
					mContext.startService(svc);
				}
			} catch (Exception e) {
				Log.w(mTag, "exception: " + e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Specific {@link ServiceConnection} listener to purchase products.
	 *
	 */
	private class PurchaseProductServiceConnection implements ServiceConnection {
		private String mTag;
		private Activity mActivity;
		private Feature mFeature;
		
		public PurchaseProductServiceConnection(Activity activity, Feature feature) {
			mTag = this.getClass().getSimpleName();
			mActivity = activity;
			mFeature = feature;
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				Log.d(mTag, Log.rot13("CCFP baFreivprPbaarpgrq"));
				mService = IInAppBillingService.Stub.asInterface(service);
				purchaseItemInternal(mActivity, mFeature);
			} catch (Exception e) {
				Log.w(mTag, Log.rot13("CCFP baFreivprPbaarpgrq rkprcgvba: ") + e.getMessage(), e);
			}	
		}
	}
}
