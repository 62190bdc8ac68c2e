/*
 * Turns mobile data off and on by rewriting rows of the system APN table through the telephony
 * content provider. Disabling appends APN_SUFFIX to an APN's type, apn name or both, and enabling
 * strips it again. A single instance is built on first request, and its constructor picks the
 * active APN list once. That list holds the preferred APN plus either the phone's only APN or
 * every non-MMS APN matching the SIM operator, each given a disabling style. enableManyAPN and
 * disableManyAPN change those APN objects in place, then write them back in one batch, and
 * isEnabled reads the suffix back to report state.
 */
package org.telbelor.greenpower.mobiledata;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.configuration.ConfigurationSingleton;
import org.telbelor.greenpower.mobiledata.APN.DisablingStyle;

public class APNAdapterNewTry {

	/**
	 * Marker appended to each comma-separated entry of a field when disabling; addSuffix and
	 * isEnabled test for its presence anywhere in the value.
	 */
	public static final String APN_SUFFIX = ".GREENPOWER";
	private static final Uri APN_TABLE_URI = Uri.parse("content://telephony/carriers");
	private static final Uri PREFERRED_APN_URI =
		Uri.parse("content://telephony/carriers/preferapn");
	
	/** Log tag. */
	protected String mTag = getClass().getSimpleName();

	/**
	 * Assigned only in the constructor, so enable, disable and cleanup all act on these same APN
	 * objects, whose fields change in place.
	 */
	private Vector<APN> mActiveAPNs = null;
	protected Context mContext;
	private ConfigurationSingleton mConf;
	protected TelephonyManager mTelephonyMgr;
	
	private static APNAdapterNewTry mInstance = null;

	private APNAdapterNewTry(Context context) {
		Log.v(mTag, "APNAdapterNewTry()");
		mContext = context;
		mConf = ConfigurationSingleton.getInstance(context);
		mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Must stay last: initDefaultAPN reads mConf and initActiveAPNs reads mTelephonyMgr, and
		// both are assigned just above.
		mActiveAPNs = initActiveAPNs();
	}

	/**
	 * The context passed on the first call is the one kept; later calls return the same instance
	 * and ignore their argument.
	 */
	protected static APNAdapterNewTry getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new APNAdapterNewTry(context);
		}
		return mInstance;
	}

	/**
	 * Re-enables every active APN by stripping the suffix; any exception is logged and not
	 * rethrown.
	 */
	protected void cleanupAPN() {
		Log.i(mTag, "cleanupAPN");
		try {
			enableManyAPN(mActiveAPNs);
		}
		catch (Exception ex) {
			Log.w(mTag, "Exception in cleanupAPN: ", ex);
		}
	}

	/**
	 * Strips the suffix from the fields chosen by each APN's style, then writes the whole list
	 * back in one batch. APNs with any other style, such as UNDEFINED, are written unchanged.
	 * Returns the batch result.
	 */
	protected boolean enableManyAPN(Collection<APN> apnList) {
		Log.d(mTag, "enableManyAPN");
		for (APN oneAPN : apnList) {
			DisablingStyle style = oneAPN.getDisStyle();
			if (style == DisablingStyle.TYPE_ONLY) {
				oneAPN.setType(removeSuffix(oneAPN.getType(), APN_SUFFIX));
			}
			else if (style == DisablingStyle.APN_ONLY) {
				oneAPN.setApn(removeSuffix(oneAPN.getApn(), APN_SUFFIX));
			}
			else if (style == DisablingStyle.APN_AND_TYPE) {
				oneAPN.setApn(removeSuffix(oneAPN.getApn(), APN_SUFFIX));
				oneAPN.setType(removeSuffix(oneAPN.getType(), APN_SUFFIX));
			}
		}

		return updateManyAPN(apnList);
	}

	/**
	 * Mirror of enableManyAPN. A second call adds nothing more, since addSuffix skips a value that
	 * already contains the suffix.
	 */
	protected boolean disableManyAPN(Collection<APN> apnList) {
		Log.d(mTag, "disableManyAPN");
		for (APN oneAPN : apnList) {
			DisablingStyle style = oneAPN.getDisStyle();
			if (style == DisablingStyle.TYPE_ONLY) {
				oneAPN.setType(addSuffix(oneAPN.getType(), APN_SUFFIX));
			}
			else if (style == DisablingStyle.APN_ONLY) {
				oneAPN.setApn(addSuffix(oneAPN.getApn(), APN_SUFFIX));
			}
			else if (style == DisablingStyle.APN_AND_TYPE) {
				oneAPN.setApn(addSuffix(oneAPN.getApn(), APN_SUFFIX));
				oneAPN.setType(addSuffix(oneAPN.getType(), APN_SUFFIX));
			}
		}

		return updateManyAPN(apnList);
	}

	/**
	 * Returns false when the batch throws.
	 */
	private boolean updateManyAPN(Collection<APN> apnList) {
		Log.d(mTag, "updateManyAPN");
		boolean result = true;
		// One update per APN, addressed by appending its _id to the carriers URI. type, apn and
		// name are written every time, so each row takes whatever the in-memory APN holds.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (APN oneAPN : apnList) {
			Log.d(mTag, "adding one op");
			// "apn" is written too, for the suffix set by setApn under APN_ONLY or APN_AND_TYPE.
			ops.add(ContentProviderOperation
					.newUpdate(Uri.withAppendedPath(APN_TABLE_URI, oneAPN.getId()))
					.withValue("type", oneAPN.getType())
					.withValue("apn", oneAPN.getApn())
					.withValue("name", oneAPN.getName())
					.build());
		}

		try
		{
			Log.d(mTag, "apply batch");
			// All updates go through a single applyBatch on the telephony authority, and
			// notifyChange runs once, only if the batch did not throw.
			mContext.getContentResolver().applyBatch("telephony", ops);
			mContext.getContentResolver().notifyChange(APN_TABLE_URI, null);
		} catch (Exception e) {
			// Any exception is reported as false rather than propagated.
			Log.e(mTag, "Exception: " + e.getMessage(), e);
			result = false;
		}
		return result;
	}

	/**
	 * Add {@link #APN_SUFFIX} to the given value if it does not have it.
	 * @param value
	 * @param suffix 
	 * @return value with added {@link #APN_SUFFIX}
	 */
	protected String addSuffix(String value, String suffix) {
		Log.v(mTag, "addSuffix value: " + value);
		// A null value is returned as null.
		if (value == null) {
			Log.v(mTag, "Null value");
		}
		else if (value.indexOf(suffix) == -1) {
			String resultValue = "";
			String[] values = value.split(",");
			for (int i = 0; i < values.length; i++) {
				resultValue += values[i] + suffix;
				if (i < values.length - 1) {
					resultValue += ",";
				}
			}
			value = resultValue;
		}
		else {
			Log.v(mTag, "value already contains suffix: " + value);
		}
		return value;
	}

	/**
	 * Remove {@link #APN_SUFFIX} from the given value if it has it.
	 * @param value
	 * @param suffix 
	 * @return value without the {@link #APN_SUFFIX}
	 */
	protected String removeSuffix(String value, String suffix) {
		Log.v(mTag, "removeSuffix value: " + value);
		if (value == null) {
			Log.v(mTag, "Null value");
		}
		else if (value.indexOf(suffix) != -1) {
			// Every occurrence is removed, so "default.GREENPOWER,supl.GREENPOWER" returns to
			// "default,supl". replaceAll reads the suffix as a regular expression.
			value  = value.replaceAll(suffix, "");
		}
		else {
			Log.v(mTag, "value does not already contain suffix: " + value);
		}
		return value;
	}

	/**
	 * Deletes the given APN from the system APN table.
	 */
	protected boolean deleteAPN(APN apn) {
		Log.d(mTag, "deleteAPN():" + apn);
		boolean result;
		try {
		    ContentResolver cr = mContext.getContentResolver();
		    // Succeeds only when exactly one row is deleted; the row is addressed both by the id
		    // URI and by an _id selection.
		    if (cr.delete(
		    	Uri.withAppendedPath(APN_TABLE_URI, apn.getId()),
		    	"_id=" + apn.getId(), null) == 1) {
		        result = true;
		    }
		    else {
		        result = false;
		    }
		}
		catch (Exception ex) {
			Log.v(mTag, ex.getMessage());
			result = false;
		}

		return result;
	}
	
	/**
	 * Queries all APNs from the phone.
	 */
	protected Collection<APN> getAllAPNs() {
		Log.d(mTag, "getAllAPNs()");

		Collection<APN> result = null;

		Cursor cursor = null;
		try
		{
			// The projection order is what the APN constructor below reads by index, from 0 (_id)
			// through 6 (apn); keep both in step.
			cursor = mContext.getContentResolver().query(APN_TABLE_URI,
					new String[]{"_id", "name", "type", "mcc","mnc","numeric", "apn"},
					null, null, null);

			// Returns null, not an empty collection, when there is no cursor, no row or an
			// exception.
			if (cursor!=null && cursor.moveToFirst()) {
				result = new Vector<APN>();
				do {
					// Every row starts as UNDEFINED; initActiveAPNs may assign a real style
					// through setDisStyle.
					APN apn = new APN(
							cursor.getString(0), cursor.getString(1), cursor.getString(2),
							cursor.getString(3), cursor.getString(4),// 4: mnc
							cursor.getString(5), cursor.getString(6),
							DisablingStyle.UNDEFINED);
					result.add(apn);
				} while(cursor.moveToNext());
			}
		}
		catch (Exception e) {
			Log.e(mTag, "Exception: " + e.getMessage(), e);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	protected String getAllAPNsText() {
		// Concatenates each APN's toString with no separator; empty string when the query gave
		// null.
		String result = "";
		Collection<APN> apns = getAllAPNs();
		if (apns != null) {
			for (APN apn : apns) {
				result += apn;
			}
		}
		return result;
	}

	/**
	 * Queries APNs from the phone by numeric (mcc+mnc).
	 */
	protected Collection<APN> getAPNsByNumeric(String numeric) {
		Log.d(mTag, "getAPNsByNumeric() numeric=" + numeric);
		Collection<APN> result = null;

		Cursor cursor = null;
		try
		{
			// The numeric value is bound as a selection argument rather than spliced into the SQL;
			// null is returned when nothing matches.
			cursor = mContext.getContentResolver().query(APN_TABLE_URI,
				new String[]{"_id", "name", "type", "mcc","mnc","numeric", "apn"},
				"numeric=?",
				new String[]{numeric}, null);

			if (cursor!=null && cursor.moveToFirst()) {
				result = new Vector<APN>();
				do {
					APN apn = new APN(
							cursor.getString(0), cursor.getString(1), cursor.getString(2),
							cursor.getString(3), cursor.getString(4),// 4: mnc
							cursor.getString(5), cursor.getString(6),
							DisablingStyle.UNDEFINED);
					result.add(apn);
					Log.v(mTag, "One APN fetched");
				} while(cursor.moveToNext());
			}
		}
		catch (Exception e) {
			Log.e(mTag, "Exception: " + e.getMessage(), e);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Returns active APN list.
	 * 
	 * @return active APN list.
	 */
	protected Vector<APN> getActiveAPNs() {
		return mActiveAPNs;
	}

	/**
	 * Initializes active APN list.
	 */
	private Vector<APN> initActiveAPNs() {
		Log.d(mTag, "initActiveAPNs");
		// The preferred APN goes in first, so contains keeps an equal entry from the phone list
		// from being added again. Equality is whatever APN.equals defines.
		Vector<APN> resultAPNList = new Vector<APN>();

		// default
		APN defaultAPN = initDefaultAPN();
		if (defaultAPN != null) {
			Log.d(mTag, "default APN added: " + defaultAPN);
			resultAPNList.add(defaultAPN);
		}

		// phone apn list
		Collection<APN> allAPNList = getAllAPNs();
		if (allAPNList != null) {
			Log.d(mTag, "APN list size: " + allAPNList.size());
			// With exactly one APN on the phone, it is taken whatever its operator or type.
			if (allAPNList.size() == 1) {
				APN oneAPN = allAPNList.iterator().next(); // get first item
				Log.d(mTag, "one single APN added: " + oneAPN);
				oneAPN = setDisStyle(oneAPN);
				if (!resultAPNList.contains(oneAPN)) {
					resultAPNList.add(oneAPN);
				}
			}
			else {
				// The SIM's mcc+mnc string is compared, trimmed and case-insensitive, with each
				// APN's numeric column. A null operator adds nothing beyond the preferred APN.
				String simOperator = mTelephonyMgr.getSimOperator(); // mcc+mnc, or, numeric
				Log.d(mTag, "simOperator: " + simOperator);
				if (simOperator != null) {
					for (APN oneAPN : allAPNList) {
						if (oneAPN.getNumeric() != null &&
							simOperator.trim().equalsIgnoreCase(oneAPN.getNumeric().trim()))
						{
							// MMS APNs are skipped
							if (oneAPN.getType() != null && oneAPN.getType().equalsIgnoreCase("mms")) {
								// Only a type exactly equal to "mms" in any case is skipped, so a
								// combined type such as "default,mms" is kept.
								continue;
							}
							
							Log.d(mTag, "one more APN added: " + oneAPN);
							oneAPN = setDisStyle(oneAPN);
							if (!resultAPNList.contains(oneAPN)) {
								resultAPNList.add(oneAPN);
							}
						}
					}
				}
			}
		}

		Log.d(mTag, "initActiveAPN() returns " + resultAPNList.size() + " items");
		return resultAPNList;
	}

	/**
	 * A non-null type gives TYPE_ONLY; otherwise a non-null apn gives APN_ONLY. With both null the
	 * APN keeps its current style. Returns the same object.
	 */
	private APN setDisStyle(APN apn) {
		if (apn.getType() != null) {
			Log.d(mTag, "TYPE_ONLY");
			apn.setDisStyle(DisablingStyle.TYPE_ONLY);
		}
		else if (apn.getApn() != null) {
			Log.d(mTag, "APN_ONLY");
			apn.setDisStyle(DisablingStyle.APN_ONLY);
		}
		return apn;
	}

	/**
	 * Determines default APN.
	 */
	protected APN initDefaultAPN () {
		APN resultAPN = null;
		// When configuration nullifies the default APN, null is returned without any query.
		if (!mConf.isNullifiedDefaultAPN()) {
			Cursor cursor = null;
			try
			{
				cursor = mContext.getContentResolver().query(PREFERRED_APN_URI,
					new String[]{"_id", "name", "type", "mcc","mnc","numeric", "apn"},
					null,
					null, null);
				if (cursor!=null && cursor.moveToFirst()) {
					// Only the first row is read. It starts as TYPE_ONLY, so if setDisStyle finds
					// both fields null it keeps that style.
					resultAPN = new APN(
							cursor.getString(0), cursor.getString(1), cursor.getString(2),
							cursor.getString(3), cursor.getString(4),// 4: mnc
							cursor.getString(5), cursor.getString(6),
							DisablingStyle.TYPE_ONLY);
					resultAPN = setDisStyle(resultAPN);
				}
			} catch (Exception e) {
				Log.e(mTag, "Exception in initDefaultAPN:", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		Log.d(mTag, "initDefaultAPN() returns: " + resultAPN);
		return resultAPN;
	}

	/**
	 * Check if there is no {@link #APN_SUFFIX} in any of the {@link APN#getType()},
	 * {@link APN#getApn()}, or both, depending on the disabling style.
	 * @param apn
	 * @return true if the APN does not contain {@link #APN_SUFFIX} -> active.
	 */
	public static boolean isEnabled(APN apn) {
		// Starts true, so a style matching none of the branches, such as UNDEFINED, counts as
		// enabled.
		boolean result = true;
		DisablingStyle style = apn.getDisStyle();
		if (style == DisablingStyle.TYPE_ONLY) {
			result = !apn.getType().contains(APN_SUFFIX);
		}
		else if (style == DisablingStyle.APN_ONLY) {
			result = !apn.getApn().contains(APN_SUFFIX);
		}
		else if (style == DisablingStyle.APN_AND_TYPE) {
			// With both fields marked, the suffix in either one is enough to count as disabled.
			result = !(apn.getType().contains(APN_SUFFIX) || apn.getApn().contains(APN_SUFFIX));
		}
		return result;
	}

}
