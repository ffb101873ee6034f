/*
 * Serializable snapshot of the ticket being consumed, stored encrypted by TicketCenter;
 * remainingTime and active are package-private so TicketCenter updates them directly.
 */
package jp.velvaro.mdviewer.ticket;

import java.io.Serializable;

import jp.velvaro.mdcms.result.object.MDCMSTicket;

public class TicketInfo implements Serializable {
    private String ticketId;
    private String serviceId;
    int remainingTime;
    /**
     * True when no consumed time is waiting to be reported; a new snapshot starts true with the
     * server's time.
     */
    boolean active;

    public String getTicketId() {
        return ticketId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public int getRemainingTime() {
        return remainingTime;
    }

    public boolean isActive() {
        return active;
    }

    public TicketInfo(MDCMSTicket ticket) {
        this.ticketId = ticket.ticketid;
        this.serviceId = ticket.serviceid;
        this.remainingTime = ticket.time;
        this.active = true;
    }
}
