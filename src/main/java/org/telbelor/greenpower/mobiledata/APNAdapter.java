/*
 * Disables and re-enables Android APN entries by adding a marker suffix to their type and/or apn
 * columns in the telephony carriers content provider, and later removing it. The constructor picks
 * the set of active APNs once, and each gets a disabling style based on which of its fields are
 * non-null. The disable and enable methods edit the fields that style names on the same APN
 * objects, then write the row back through updateAPN. cleanupAPN re-enables the whole active set,
 * and isEnabled reads the suffix state back according to the style.
 */
package org.telbelor.greenpower.mobiledata;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.util.Collection;
import java.util.Vector;

import org.telbelor.greenpower.Log;
import org.telbelor.greenpower.configuration.ConfigurationSingleton;
import org.telbelor.greenpower.mobiledata.APN.DisablingStyle;

public class APNAdapter {

	/**
	 * Built once by the constructor and never replaced. Disable and enable change these same
	 * objects in place, so their fields always show the current suffix state.
	 */
	private Vector<APN> mActiveAPNs = null;

	protected String mTag = this.getClass().getSimpleName();

	private static final Uri APN_TABLE_URI = Uri.parse("content://telephony/carriers");
	private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

	public static final String APN_SUFFIX = ".GREENPOWER";

	private ConfigurationSingleton mConf;
	private ContentResolver mContentResolver;

	protected TelephonyManager mTelephonyMgr;

	public APNAdapter(Context context) {
		super();
		Log.v(mTag, "APNAdapter()");
		mContentResolver = context.getContentResolver();
		mConf = ConfigurationSingleton.getInstance(context);
		mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Must run last, because initActiveAPNs reads through mContentResolver, mConf and
		// mTelephonyMgr.
		mActiveAPNs = initActiveAPNs();
	}

	/**
	 * Re-enables every active APN using each one's own style. The combined boolean result is
	 * discarded, and any exception is only logged.
	 */
	protected void cleanupAPN() {
		Log.i(mTag, "cleanupAPN");
		try {
			enableManyAPN(mActiveAPNs);
		} catch (Exception ex) {
			Log.w(mTag, "Exception in cleanupAPN: " + ex.getMessage());
		}
	}

	/**
	 * Disable one single APN entry, which implies adding the suffix.
	 * 
	 * The disabling style to be chosen is automatically the style of the APN
	 * entry itself.
	 * 
	 * @param oneAPN
	 *            The APN entry to be disabled.
	 * @return True if successful, else False.
	 */
	protected boolean disableOneAPN(APN oneAPN) {
		return disableOneAPN(oneAPN, oneAPN.getDisStyle());
	}

	/**
	 * The &= operator does not short-circuit, so every entry is still tried after a failure. Any
	 * single failure makes the result false, and an empty collection returns true.
	 */
	protected boolean disableManyAPN(Collection<APN> apnList) {
		boolean result = true;
		for (APN oneAPN : apnList) {
			result &= disableOneAPN(oneAPN, oneAPN.getDisStyle());
		}
		return result;
	}

	/**
	 * With UNDEFINED or any unmatched style, no field changes, but the row is still written.
	 * Example: TYPE_ONLY with type "default,supl" becomes "default.GREENPOWER,supl.GREENPOWER".
	 */
	protected boolean disableOneAPN(APN oneAPN, DisablingStyle style) {
		if (style == DisablingStyle.TYPE_ONLY) {
			oneAPN.setType(addSuffix(oneAPN.getType(), APN_SUFFIX));
		} else if (style == DisablingStyle.APN_ONLY) {
			oneAPN.setApn(addSuffix(oneAPN.getApn(), APN_SUFFIX));
		} else if (style == DisablingStyle.APN_AND_TYPE) {
			oneAPN.setApn(addSuffix(oneAPN.getApn(), APN_SUFFIX));
			oneAPN.setType(addSuffix(oneAPN.getType(), APN_SUFFIX));
		}
		return updateAPN(oneAPN);
	}

	/**
	 * Enable one single APN entry, which implies removing the suffix.
	 * 
	 * One assumption is that the APN entry has been disabled using the same
	 * disabling style as defined in the APN entry.
	 * 
	 * @param oneAPN
	 *            The APN entry to be enabled.
	 * @return True if successful, else False.
	 */
	protected boolean enableOneAPN(APN oneAPN) {
		return enableOneAPN(oneAPN, oneAPN.getDisStyle());
	}

	/**
	 * Same aggregation as disableManyAPN: all entries are tried, and the result is true only if
	 * every update reports success.
	 */
	protected boolean enableManyAPN(Collection<APN> apnList) {
		boolean result = true;
		for (APN oneAPN : apnList) {
			result &= enableOneAPN(oneAPN, oneAPN.getDisStyle());
		}
		return result;
	}

	/**
	 * Enable one single APN entry.
	 * 
	 * @param oneAPN
	 *            The APN entry to be enabled.
	 * @param style
	 *            The style that has been previously used when disabling the
	 *            APN.
	 * @return True if successful, else False.
	 */
	protected boolean enableOneAPN(APN oneAPN, DisablingStyle style) {
		// Each branch mirrors the matching branch of disableOneAPN. The style must therefore be
		// the one used when disabling, or the suffix stays on the other field.
		if (style == DisablingStyle.TYPE_ONLY) {
			oneAPN.setType(removeSuffix(oneAPN.getType(), APN_SUFFIX));
		} else if (style == DisablingStyle.APN_ONLY) {
			oneAPN.setApn(removeSuffix(oneAPN.getApn(), APN_SUFFIX));
		} else if (style == DisablingStyle.APN_AND_TYPE) {
			oneAPN.setApn(removeSuffix(oneAPN.getApn(), APN_SUFFIX));
			oneAPN.setType(removeSuffix(oneAPN.getType(), APN_SUFFIX));
		}
		return updateAPN(oneAPN);
	}

	/**
	 * Appends the suffix to each comma-separated element, so every listed type is hidden. If the
	 * suffix already appears anywhere, the value is returned unchanged, which makes repeated
	 * disabling harmless. A null value is returned as null.
	 */
	protected String addSuffix(String value, String suffix) {
		Log.v(mTag, "addSuffix value: " + value);
		if (value == null) {
			Log.v(mTag, "Null value");
		} else {
			// Example: "internet,supl" becomes "internet.GREENPOWER,supl.GREENPOWER", while
			// "internet.GREENPOWER" is left as it is.
			if (value.indexOf(suffix) == -1) {
				String resultValue = "";
				String[] values = value.split(",");
				for (int i=0; i < values.length; i++) {
					resultValue += values[i] + suffix;
					if (i < values.length - 1) {
						resultValue += ",";
					}
				}
				value = resultValue;
			} else {
				Log.v(mTag, "value already contains suffix: " + value);
			}
		}
		return value;
	}

	protected String removeSuffix(String value, String suffix) {
		Log.v(mTag, "removeSuffix value: " + value);
		if (value == null) {
			Log.v(mTag, "Null value");
		} else {
			if (value.indexOf(suffix) != -1) {
				// replaceAll strips every match, which reverses addSuffix on a multi-element
				// value: "a.GREENPOWER,b.GREENPOWER" becomes "a,b".
				value = value.replaceAll(suffix, "");
			} else {
				Log.v(mTag, "value does not already contain suffix: " + value);
			}
		}
		return value;
	}

	// Functions UPDATE, DELETE, GETALLAPNS / Begin

	protected boolean updateAPN(APN apn) {
		// Returns true after issuing the update without checking how many rows changed. An APN
		// with a null id is never written and yields false. The where clause selects the row by
		// _id, and only name, type and apn carry data.
		boolean result = false;
		Log.d(mTag, "updateAPN() to: " + apn);
		try {
			ContentValues values = new ContentValues();
			if (apn.getId() != null) {
				values.put("_id", apn.getId());
				values.put("name", apn.getName());
				values.put("type", apn.getType());
				values.put("apn", apn.getApn());
				mContentResolver.update(APN_TABLE_URI, values, "_id=" + apn.getId(), null);
				result = true;
			}
		} catch (Exception ex) {
			Log.v(mTag, ex.getMessage());
			result = false;
		}
		return result;
	}

	/**
	 * Succeeds only when exactly one row is removed. Zero rows or several rows both give false.
	 */
	protected boolean deleteAPN(APN apn) {
		boolean result;
		Log.d(mTag, "deleteAPN():" + apn);
		try {
			Uri MyAPNTableUri = Uri.withAppendedPath(APN_TABLE_URI, apn.getId());
			int deletedRows = mContentResolver.delete(MyAPNTableUri, "_id=" + apn.getId(), null);
			if (deletedRows == 1)
				result = true;
			else
				result = false;
		} catch (Exception ex) {
			Log.v(mTag, ex.getMessage());
			result = false;
		}
		return result;
	}

	/**
	 * Returns null rather than an empty collection when the query finds no rows or throws. The
	 * projection order matches the APN constructor's argument order, and rows come back with
	 * UNDEFINED style.
	 */
	protected Collection<APN> getAllAPNs() {
		Collection<APN> result = null;
		Cursor cursor = null;
		Log.d(mTag, "getAllAPNs()");
		try {
			String[] projection = { "_id", "name", "type", "mcc", "mnc", "numeric","apn" };
			cursor = mContentResolver.query(APN_TABLE_URI, projection, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				result = new Vector<APN>();
				do {
					APN apn = new APN(cursor.getString(0), cursor.getString(1), cursor.getString(2),
							cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), DisablingStyle.UNDEFINED);
					result.add(apn);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			Log.v(mTag, ex.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Concatenates each APN's string form. Gives an empty string when getAllAPNs returns null.
	 */
	protected String getAllAPNsText() {
		String result = "";
		Collection<APN> apns = getAllAPNs();
		if (apns != null) {
			for (APN apn : apns) {
				result += apn;
			}
		}
		return result;
	}

	protected Collection<APN> getAPNsByNumeric(String numeric) {
		Collection<APN> result = null;
		Cursor cursor = null;
		Log.d(mTag, "getAPNsByNumeric() numeric=" + numeric);
		try {
			String[] projection = { "_id", "name", "type", "mcc", "mnc", "numeric","apn" };
			String whereClause = "numeric=?";
			// The operator code is bound as a selection argument rather than spliced into the
			// clause. A null numeric becomes the literal text "null" through String.valueOf.
			cursor = mContentResolver.query(APN_TABLE_URI, projection, whereClause, new String[] { String.valueOf(numeric) }, null);
			if (cursor != null && cursor.moveToFirst()) {
				result = new Vector<APN>();
				do {
					APN apn = new APN(cursor.getString(0), cursor.getString(1), cursor.getString(2),
							cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), DisablingStyle.UNDEFINED);
					result.add(apn);
					Log.v(mTag, "One APN fetched");				
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
			Log.v(mTag, ex.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	// Functions UPDATE, DELETE, GETALLAPNS / End

	// Functions GETDEFAULTAPN / GETACTIVEAPN / Begin

	protected Vector<APN> getActiveAPNs() {
		return mActiveAPNs;
	}

	/**
	 * Fallback order: the preferred APN alone if it can be read. Otherwise the sole APN when
	 * exactly one exists, accepted regardless of operator or MMS. Otherwise every APN whose
	 * numeric matches the SIM operator and that has no "mms" in type or apn. Example: three rows,
	 * two with numeric equal to the SIM operator, one of them of type "mms", gives one entry.
	 * Never returns null, but the result may be empty.
	 */
	private Vector<APN> initActiveAPNs() {
		Vector<APN> resultAPNList = new Vector<APN>();
		APN defaultAPN = initDefaultAPN();
		if (defaultAPN != null) {
			resultAPNList.add(defaultAPN);
		} else {
			Collection<APN> allAPNList = getAllAPNs();
			if (allAPNList != null) {
				Log.d(mTag, "APN list size: " + allAPNList.size());
				if (allAPNList.size() == 1) {
					APN oneAPN = allAPNList.iterator().next();
					Log.d(mTag, "oneAPN found: " + oneAPN);
					resultAPNList.add(setDisStyle(oneAPN));
				} else if (mTelephonyMgr != null) {
					String simOperator = mTelephonyMgr.getSimOperator();
					Log.d(mTag, "simOperator: " + simOperator);
					if (simOperator != null) {
						for (APN oneAPN : allAPNList) {
							// Both sides are trimmed and compared case-insensitively, so stray
							// whitespace or letter case in the stored numeric still matches.
							if (oneAPN.getNumeric() != null && simOperator.trim().equalsIgnoreCase(oneAPN.getNumeric().trim())) {
								// Do not interfere with the MMS (multimedia)
								// APN
								if ((oneAPN.getType() == null || !oneAPN.getType().contains("mms")) && (oneAPN.getApn() == null || !oneAPN.getApn().contains("mms"))) {
									Log.d(mTag, "oneAPN found: " + oneAPN);
									resultAPNList.add(setDisStyle(oneAPN));
								}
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
	 * A non-null type always wins and gives TYPE_ONLY. APN_ONLY applies only when type is null,
	 * and APN_AND_TYPE is never chosen here. If both fields are null, the existing style is kept.
	 */
	private APN setDisStyle(APN apn) {
		if (apn.getType() != null) {
			Log.d(mTag, "TYPE_ONLY");
			apn.setDisStyle(DisablingStyle.TYPE_ONLY);
		} else if (apn.getApn() != null) {
			Log.d(mTag, "APN_ONLY");
			apn.setDisStyle(DisablingStyle.APN_ONLY);
		}
		return apn;
	}
	
	protected APN initDefaultAPN() {
		APN resultAPN = null;
		Cursor cursor = null;
		// When the configuration flag is set, the preferred APN is not queried at all. That forces
		// initActiveAPNs onto its fallback path.
		if (!mConf.isNullifiedDefaultAPN()) {
			try {
				String[] projection = { "_id", "name", "type", "mcc", "mnc", "numeric","apn" };
				cursor = mContentResolver.query(PREFERRED_APN_URI, projection, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					// TYPE_ONLY is only a starting value. setDisStyle replaces it unless both type
					// and apn are null, in which case TYPE_ONLY remains.
					resultAPN = new APN(cursor.getString(0), cursor.getString(1), cursor.getString(2),
							cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), DisablingStyle.TYPE_ONLY);
					
					resultAPN = setDisStyle(resultAPN);
				}
			} catch (Exception ex) {
				Log.w(mTag, "Exception in initDefaultAPN: " + ex.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		Log.d(mTag, "initDefaultAPN() returns: " + resultAPN);
		return resultAPN;
	}

	// Functions GETDEFAULTAPN / GETACTIVEAPN / END

	public static boolean isEnabled(APN apn) {
		boolean result = true;
		DisablingStyle style = apn.getDisStyle();

		if (style == DisablingStyle.TYPE_ONLY) {
			if (!apn.getType().contains(APN_SUFFIX)) {
				result = true;
			} else {
				result = false;
			}
		} else if (style == DisablingStyle.APN_ONLY) {
			if (!apn.getApn().contains(APN_SUFFIX)) {
				result = true;
			} else {
				result = false;
			}
		} else if (style == DisablingStyle.APN_AND_TYPE) {
			if (!apn.getType().contains(APN_SUFFIX) && !apn.getApn().contains(APN_SUFFIX)) {
				result = true;
			} else {
				result = false;
			}
		}

		return result;
	}

}
