package org.telbelor.greenpower.custom;

import org.telbelor.greenpower.dialog.LVLResponseData;

/**
 * Decides access from a licence server reply: processServerResponse is fed each reply, and
 * allowAccess reports the outcome of that processing.
 */
public interface LVLPolicy {
	public static enum LicenseResponse {
		LICENSED,
		NOT_LICENSED,
		RETRY
	}
	
	/**
	 * Provide the result of the response processing
	 * 
	 * @return access granted is true
	 */
	public boolean allowAccess();

	/**
	 * Process a response from the server
	 * 
	 * @param response
	 * @param responseData
	 */
	public void processServerResponse(LicenseResponse response, LVLResponseData responseData);
}
