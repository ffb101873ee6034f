/*
 * Response that adds checksum and crypt_key strings to the shared MDCMSResult fields.
 */
package jp.velvaro.mdcms.result;

public class MDCMSOldKeyResult extends MDCMSResult {

    public String checksum;
    public String crypt_key;

}
