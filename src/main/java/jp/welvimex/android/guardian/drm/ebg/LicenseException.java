/*
 * Checked exception whose Reason enum names each way a license check can fail.
 */
package jp.welvimex.android.guardian.drm.ebg;

public class LicenseException extends Exception
{
    public static enum Reason {
        BROKEN,
        SIGNATURE_MISSING,
        SIGNATURE_INVALID,
        INVALID_VERSION,
        DATETIME_START,
        DATETIME_END,
        DEVICE_ID
    }
}
