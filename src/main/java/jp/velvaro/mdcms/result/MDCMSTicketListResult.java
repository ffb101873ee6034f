/*
 * Response that adds the ticket list to the common MDCMSResult fields.
 */
package jp.velvaro.mdcms.result;

import java.util.List;

import jp.velvaro.mdcms.result.object.MDCMSTicket;

public class MDCMSTicketListResult extends MDCMSResult {

    public List<MDCMSTicket> ticket;

}
