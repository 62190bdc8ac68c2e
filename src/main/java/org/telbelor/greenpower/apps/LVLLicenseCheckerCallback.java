/*
 * Declares how a license check reports its outcome: allowed, not allowed, or an application error
 * with one listed code.
 */
package org.telbelor.greenpower.apps;

public interface LVLLicenseCheckerCallback {

    void allow();

    void dontAllow();

    void applicationError(ApplicationErrorCode applicationErrorCode);

    public static enum ApplicationErrorCode {
        INVALID_PACKAGE_NAME,
        NON_MATCHING_UID,
        NOT_MARKET_MANAGED,
        CHECK_IN_PROGRESS,
        INVALID_PUBLIC_KEY,
        MISSING_PERMISSION
    }

}
