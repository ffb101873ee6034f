/*
 * Keeps this device's list of usable time-ticket ids and the ticket being consumed, stores both
 * encrypted in private preferences, and talks to the CMS server through promise chains. init must
 * run before getInstance returns anything but null. The constructor restores the saved state and
 * subscribes to TimeConsumer events. useTicket and fetchTickets first go through
 * resolveLastConsume, which queues on the shared chain, so pending time reports finish before
 * tickets are verified, used or listed. timeConsumed updates the tracked ticket's remaining time
 * and triggers a report when consumption stops; each state change is written back through commit.
 */
package jp.velvaro.mdviewer.ticket;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jp.velvaro.mdbooks.viewer.time.TimeConsumer;
import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdcms.result.MDCMSReportTimeResult;
import jp.velvaro.mdcms.result.MDCMSTicketListResult;
import jp.velvaro.mdcms.result.MDCMSUseTicketResult;
import jp.velvaro.mdcms.result.object.MDCMSTicket;
import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.main.AppCipher;
import jp.velvaro.mdviewer.main.AppException;

import org.greenrobot.eventbus.Subscribe;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DoneFilter;
import org.jdeferred.DonePipe;
import org.jdeferred.FailPipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class TicketCenter {
    private static final String TAG = TicketCenter.class.getSimpleName();

    /**
     * Set only by init, so getInstance returns null until then; a second init replaces it with a
     * fresh instance.
     */
    private static TicketCenter instance;

    public static void init(Context context) {
        instance = new TicketCenter(context);
    }

    public static TicketCenter getInstance() {
        return instance;
    }

    private Context context;
    private SharedPreferences prefs;
    private AppCipher cipher;

    /**
     * Ids of tickets held by this device. useTicket appends to it, and fetchTickets rechecks them
     * on the server and replaces the list with the ones that survive.
     */
    private ArrayList<String> ticketIds;
    /**
     * Ticket picked through getTicketInfo. Its active flag is false while consumed time has not
     * yet been reported to the server.
     */
    private TicketInfo lastTicketInfo;

    /**
     * Tail of the serialized report queue. Because it starts already resolved, the first
     * resolveLastConsume step runs at once; each call replaces it with the new tail.
     */
    private Promise<Void, Exception, Void> chain = new DeferredObject<Void, Exception, Void>().resolve(null);

    private TicketCenter(Context context) {
        // The application context outlives any Activity passed in, which matters because the
        // instance lives in a static field.
        this.context = context.getApplicationContext();
        this.cipher = new AppCipher();
        this.prefs = context.getSharedPreferences(context.getPackageName() + "_timeticket", Context.MODE_PRIVATE);
        // If nothing was saved or decryption throws, the exception is swallowed and the affected
        // fields stay null; a throw on the first read also skips the second.
        try {
            this.ticketIds = (ArrayList<String>) cipher.decryptObject(this.prefs.getString("TicketIds", null));
            this.lastTicketInfo = (TicketInfo) cipher.decryptObject(this.prefs.getString("LastTicketInfo", null));
        } catch (Exception e) {
        }

        // Guarantees a non-null list, so the later size, add and toArray calls never see null.
        if (this.ticketIds == null) {
            this.ticketIds = new ArrayList<>();
        }

        // From here on, timeConsumed receives the TimeConsumer events posted on that bus.
        TimeConsumer.getEventBus().register(this);
    }

    /**
     * The tracked ticket (see getTicketInfo), or null before any ticket was picked.
     */
    public TicketInfo getLastTicketInfo() {
        return lastTicketInfo;
    }

    /**
     * Settles any pending time report, checks the ticket with verifyTicket, then asks the server
     * to use it. Any result other than Fail records the id in ticketIds and persists it before
     * resolving with the verified ticket. Fail rejects with the a009 error, and rejections from
     * earlier steps pass straight through.
     */
    public Promise<MDCMSTicket, Exception, Void> useTicket(final String ticketId, final String serviceId) {
        return resolveLastConsume().then(new DonePipe<Void, MDCMSTicket, Exception, Void>() {
            @Override
            public Promise<MDCMSTicket, Exception, Void> pipeDone(final Void aBoolean) {
                return verifyTicket(ticketId, serviceId)
                        .then(new DonePipe<MDCMSTicket, MDCMSTicket, Exception, Void>() {
                            @Override
                            public Promise<MDCMSTicket, Exception, Void> pipeDone(final MDCMSTicket ticket) {
                                return MDCMSClient.getInstance(context).useTicket(ticket.ticketid, ticket.serviceid)
                                        .then(new DonePipe<MDCMSUseTicketResult, MDCMSTicket, Exception, Void>() {
                                            @Override
                                            public Promise<MDCMSTicket, Exception, Void> pipeDone(MDCMSUseTicketResult result) {
                                                if (result.result != MDCMSUseTicketResult.Result.Fail) {
                                                    ticketIds.add(ticket.ticketid);
                                                    commit();
                                                    return new DeferredObject<MDCMSTicket, Exception, Void>().resolve(ticket);
                                                } else {
                                                    return new DeferredObject<MDCMSTicket, Exception, Void>().reject(new AppException(context, R.string.error_code_a009_tt_use_failed, true));
                                                }
                                            }
                                        });
                            }
                        });
            }
        });
    }

    /**
     * Builds the list of readable tickets for a category in three stages that share the collected
     * list: recheck the stored ids, use every basic ticket offered, then prune, sort and persist.
     */
    public Promise<List<MDCMSTicket>, Exception, Void> fetchTickets(final String category) {
        // Filled both by the recheck and by the basic-ticket uses, then pruned in place and
        // returned as the result.
        final ArrayList<MDCMSTicket> collected = new ArrayList<>();
        return resolveLastConsume().then(new DonePipe<Void, MDCMSTicketListResult, Exception, Void>() {
            @Override
            public Promise<MDCMSTicketListResult, Exception, Void> pipeDone(final Void aBoolean) {
                // With no stored ids, the recheck request is skipped; the next stage ignores the
                // null this resolves with.
                if (ticketIds.size() == 0) {
                    return new DeferredObject<MDCMSTicketListResult, Exception, Void>().resolve(null);
                }

                return MDCMSClient.getInstance(context).checkTickets(ticketIds.toArray(new String[ticketIds.size()]), category)
                        .then(new DoneCallback<MDCMSTicketListResult>() {
                            @Override
                            public void onDone(MDCMSTicketListResult result) {
                                collected.addAll(result.ticket);
                            }
                        });
            }
        }).then(new DonePipe<MDCMSTicketListResult, List<MDCMSTicket>, Exception, Void>() {
            @Override
            public Promise<List<MDCMSTicket>, Exception, Void> pipeDone(final MDCMSTicketListResult source) {
                // Runs whether or not the recheck happened; source is not read.
                return MDCMSClient.getInstance(context).getTicketBasic(category)
                        .then(new DonePipe<MDCMSTicketListResult, List<MDCMSTicket>, Exception, Void>() {
                            @Override
                            public Promise<List<MDCMSTicket>, Exception, Void> pipeDone(MDCMSTicketListResult result) {
                                // Use every basic ticket one after another
                                Promise<MDCMSUseTicketResult, Exception, Void> promise = new DeferredObject<MDCMSUseTicketResult, Exception, Void>().resolve(null);
                                for (final MDCMSTicket ticket : result.ticket) {
                                    // Each use starts only after the previous one settles. If one
                                    // is rejected, the later ones are skipped and the rejection
                                    // carries on to the always step.
                                    promise = promise.then(new DonePipe<MDCMSUseTicketResult, MDCMSUseTicketResult, Exception, Void>() {
                                        @Override
                                        public Promise<MDCMSUseTicketResult, Exception, Void> pipeDone(MDCMSUseTicketResult ignored) {
                                            return MDCMSClient.getInstance(context).useTicket(ticket.ticketid, ticket.serviceid);
                                        }
                                    }).then(new DoneCallback<MDCMSUseTicketResult>() {
                                        @Override
                                        public void onDone(MDCMSUseTicketResult useTicketResult) {
                                            // A Fail result is only logged. A success with a
                                            // non-null ticket list adds those tickets, and a
                                            // success without one adds nothing.
                                            if (useTicketResult.result == MDCMSUseTicketResult.Result.Fail) {
                                                Crashlytics.getInstance().core.log(Log.DEBUG, TAG, "use time ticket " + ticket.ticketid + " fail");
                                            } else if (useTicketResult.ticket != null) {
                                                collected.addAll(useTicketResult.ticket);
                                                Crashlytics.getInstance().core.log(Log.DEBUG, TAG, "use time ticket " + ticket.ticketid + " success");
                                            }
                                        }
                                    });
                                }

                                // Runs on success and on rejection, so the stored ids are
                                // rewritten even after a failed use. The pipe after it runs only
                                // on success, so a rejection still reaches the caller.
                                return promise.always(new AlwaysCallback<MDCMSUseTicketResult, Exception>() {
                                    @Override
                                    public void onAlways(Promise.State resolved, MDCMSUseTicketResult rejected, Exception resolve) {
                                        // Keep only transferred tickets that still have time left
                                        for (Iterator<MDCMSTicket> iterator = collected.iterator(); iterator.hasNext(); ) {
                                            MDCMSTicket ticket = iterator.next();
                                            // For example, a Transferred ticket with time 0, or an
                                            // Available ticket with time 300, is removed.
                                            if (ticket.time > 0 && ticket.status == MDCMSTicket.Status.Transferred) {
                                                continue;
                                            }
                                            iterator.remove();
                                        }

                                        Collections.sort(collected, new Comparator() {
                                            @Override
                                            public int compare(Object o1, Object o2) {
                                                return compareByLimit((MDCMSTicket) o1, (MDCMSTicket) o2);
                                            }

                                            // 期限日が近い方が優先順位高い
                                            public int compareByLimit(MDCMSTicket t1, MDCMSTicket t2) {
                                                // A missing limit becomes the empty string, which
                                                // sorts before any other value, so tickets without a
                                                // limit come first. Otherwise this is plain string
                                                // order, which matches date order only when all
                                                // limits share one fixed-width format.
                                                String l1 = t1.limit_use == null ? "" : t1.limit_use;
                                                String l2 = t2.limit_use == null ? "" : t2.limit_use;
                                                return l1.compareTo(l2);
                                            }
                                        });

                                        // This local list shadows the field. The field is replaced
                                        // with the pruned, sorted ids, so the next fetch rechecks
                                        // only the tickets that survived.
                                        ArrayList<String> ticketIds = new ArrayList<>();
                                        for (MDCMSTicket ticket : collected) {
                                            ticketIds.add(ticket.ticketid);
                                        }
                                        TicketCenter.this.ticketIds = ticketIds;
                                        TicketCenter.this.commit();
                                    }
                                }).then(new DonePipe<MDCMSUseTicketResult, List<MDCMSTicket>, Exception, Void>() {
                                    @Override
                                    public Promise<List<MDCMSTicket>, Exception, Void> pipeDone(MDCMSUseTicketResult result) {
                                        return new DeferredObject<List<MDCMSTicket>, Exception, Void>().resolve(collected);
                                    }
                                });
                            }
                        });
            }
        });
    }

    /**
     * Verifies the ticket without waiting on the report queue, then makes it the tracked ticket.
     * It starts with the server's time as remaining time and active set to true, is persisted, and
     * is returned.
     */
    public Promise<TicketInfo, Exception, Void> getTicketInfo(String ticketId, String serviceId) {
        return verifyTicket(ticketId, serviceId)
                .then(new DoneFilter<MDCMSTicket, TicketInfo>() {
                    @Override
                    public TicketInfo filterDone(MDCMSTicket ticket) {
                        lastTicketInfo = new TicketInfo(ticket);
                        commit();
                        return lastTicketInfo;
                    }
                });
    }

    /**
     * Looks the single id up on the server. The reply must hold exactly one ticket, else the a007
     * error. It resolves for Available or PartialAvailable tickets, and for Transferred ones whose
     * device code matches this device. Anything else, including a ticket transferred to another
     * device, rejects with a008.
     */
    private Promise<MDCMSTicket, Exception, Void> verifyTicket(final String ticketId, final String serviceId) {
        return MDCMSClient.getInstance(context).checkTickets(new String[]{ticketId}, serviceId)
                .then(new DonePipe<MDCMSTicketListResult, MDCMSTicket, Exception, Void>() {
                    @Override
                    public Promise<MDCMSTicket, Exception, Void> pipeDone(MDCMSTicketListResult result) {
                        if (result.ticket == null || result.ticket.size() != 1) {
                            return new DeferredObject<MDCMSTicket, Exception, Void>().reject(new AppException(context, R.string.error_code_a007_tt_invalid, true));
                        }

                        final MDCMSTicket ticket = result.ticket.get(0);
                        if (ticket.status == MDCMSTicket.Status.Available || ticket.status == MDCMSTicket.Status.PartialAvailable) {
                            return new DeferredObject<MDCMSTicket, Exception, Void>().resolve(ticket);
                        } else if (ticket.status == MDCMSTicket.Status.Transferred && TextUtils.equals(ticket.devicecode, MDCMSProfile.getInstance(context).getDeviceCode())) {
                            return new DeferredObject<MDCMSTicket, Exception, Void>().resolve(ticket);
                        } else {
                            return new DeferredObject<MDCMSTicket, Exception, Void>().reject(new AppException(context, R.string.error_code_a008_tt_used, true));
                        }
                    }
                });
    }

    // Reports the time of the last ticket to the server if it has not been reported yet
    private Promise<Void, Exception, Void> resolveLastConsume() {
        // Appending to chain makes reports run strictly one after another, and the returned tail
        // lets callers wait for all earlier reports. A tracked ticket that is still active has
        // nothing unreported, so that step resolves at once.
        return chain = chain.then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                if (lastTicketInfo == null || lastTicketInfo.isActive()) {
                    return new DeferredObject<Void, Exception, Void>().resolve(null);
                }

                Crashlytics.getInstance().core.log(Log.DEBUG, TAG, "resolveLastConsume start");

                // Sends the latest remaining time. On success, active becomes true so the same
                // consumption is not reported again.
                return MDCMSClient.getInstance(context).reportTime(lastTicketInfo.getTicketId(), lastTicketInfo.getServiceId(), lastTicketInfo.getRemainingTime())
                        .then(new DonePipe<MDCMSReportTimeResult, Void, Exception, Void>() {
                            @Override
                            public Promise<Void, Exception, Void> pipeDone(MDCMSReportTimeResult result) {
                                Crashlytics.getInstance().core.log(Log.DEBUG, TAG, "resolveLastConsume complete");

                                lastTicketInfo.active = true;
                                commit();
                                return new DeferredObject<Void, Exception, Void>().resolve(null);
                            }
                        }, new FailPipe<Exception, Void, Exception, Void>() {
                            @Override
                            public Promise<Void, Exception, Void> pipeFail(Exception ex) {
                                Crashlytics.getInstance().core.log(Log.DEBUG, TAG, "resolveLastConsume fail");
                                return new DeferredObject<Void, Exception, Void>().resolve(null);
                            }
                        });
            }
        });
    }

    /**
     * Handles each TimeConsumer event; nothing is tracked until getTicketInfo has picked a ticket.
     */
    @Subscribe
    public void timeConsumed(TimeConsumer consumer) {
        if (lastTicketInfo == null) {
            return;
        }

        int remaining = consumer.getRemainingTime();
        // Active stays true only while the remaining time is unchanged. With 600 stored and 590
        // reported, it turns false and stays false until a report succeeds.
        lastTicketInfo.active &= lastTicketInfo.remainingTime == remaining;
        lastTicketInfo.remainingTime = remaining;

        // Report when consuming stops, otherwise save once a minute
        if (!consumer.isRunning()) {
            // Saving before reporting keeps the new time on disk even if the report fails.
            commit();
            resolveLastConsume();
        } else if (remaining % 60 == 0) {
            commit();
        }
    }

    /**
     * Writes both values encrypted under the keys the constructor reads. SharedPreferences commit
     * is synchronous, so the calling thread waits for the disk write.
     */
    private void commit() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("TicketIds", cipher.encryptObject(ticketIds));
        editor.putString("LastTicketInfo", cipher.encryptObject(lastTicketInfo));
        editor.commit();
        Crashlytics.getInstance().core.log(Log.DEBUG, TAG, "commit");
    }
}
