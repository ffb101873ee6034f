/*
 * Narrows jdeferred's DonePipe to Exception failures and Void progress, so only done types vary.
 */
package jp.velvaro.mdcms.deffered;

import org.jdeferred.DonePipe;

public interface MDCMSDonePipe<BeforeDone, AfterDone> extends DonePipe<BeforeDone, AfterDone, Exception, Void> { }
