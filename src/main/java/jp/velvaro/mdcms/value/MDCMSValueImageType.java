/*
 * Four image kinds, with Undefined first ahead of Author, Title and Permit.
 */
package jp.velvaro.mdcms.value;

public enum MDCMSValueImageType {
    Undefined,
    Author,
    Title,
    Permit,
}
