/*
 * Lets the user pick a time ticket of one type and resolves with the TicketInfo that TicketCenter
 * then tracks. show fetches the tickets behind a progress dialog, then shows either a message that
 * there are none or a list. Picking a row runs getTicketInfo behind another progress dialog. Not
 * being logged in, cancelling, an empty list and server errors (after their error dialog) all
 * reject with null, so callers only learn that no ticket was picked.
 */
package jp.velvaro.mdviewer.ticket;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Collections;
import java.util.List;

import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdcms.result.object.MDCMSTicket;
import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.main.AppDialog;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class TicketListDialog {
    private static String TAG = TicketListDialog.class.getSimpleName();

    private Context context;
    private String ticketType;

    public TicketListDialog(Context context, String ticketType) {
        this.context = context;
        this.ticketType = ticketType;
    }

    public Promise<TicketInfo, Void, Void> show() {
        // Without a login, no request is made and the returned promise is already rejected.
        if (!MDCMSProfile.getInstance(context).isLoggedIn()) {
            return new DeferredObject<TicketInfo, Void, Void>().reject(null);
        }

        return withProgress(
                TicketCenter.getInstance().fetchTickets(ticketType)
        ).then(new DonePipe<List<MDCMSTicket>, TicketInfo, Void, Void>() {
            @Override
            public Promise<TicketInfo, Void, Void> pipeDone(List<MDCMSTicket> result) {
                // An empty result can only end in rejection, through the message dialog's
                // dismissal.
                if (result.size() == 0) {
                    return showEmptyDialog();
                } else {
                    return showTicketList(result);
                }
            }
        });
    }

    private Promise<TicketInfo, Void, Void> showTicketList(final List<MDCMSTicket> result) {
        // Settled either by the outcome of a pick or by cancelling the list.
        final DeferredObject<TicketInfo, Void, Void> deferred = new DeferredObject<TicketInfo, Void, Void>();

        final TicketListAdapter adapter = new TicketListAdapter();
        adapter.setTickets(result);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(R.string.ticket_read);
        builder.setCancelable(true);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                MDCMSTicket ticket = adapter.getTicket(i);

                // Clicking a row dismisses the list, which does not fire the cancel listener. The
                // deferred then follows the getTicketInfo result, and a failure rejects only after
                // the error dialog is closed.
                withProgress(
                        TicketCenter.getInstance().getTicketInfo(ticket.ticketid, ticket.serviceid)
                ).then(new DoneCallback<TicketInfo>() {
                    @Override
                    public void onDone(TicketInfo result) {
                        deferred.resolve(result);
                    }
                }, new FailCallback<Void>() {
                    @Override
                    public void onFail(Void result) {
                        deferred.reject(null);
                    }
                });
            }
        });
        // A back press or an outside touch rejects with no ticket picked.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                deferred.reject(null);
            }
        });
        builder.show();

        return deferred;
    }

    private Promise<TicketInfo, Void, Void> showEmptyDialog() {
        final DeferredObject<TicketInfo, Void, Void> deferred = new DeferredObject<TicketInfo, Void, Void>();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.ticket_read);
        builder.setCancelable(true);
        // Closing the message in any way (button, back press or outside touch) dismisses it and
        // rejects.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                deferred.reject(null);
            }
        });
        builder.setMessage(R.string.ticket_empty);
        builder.setNegativeButton(R.string.close, null);
        builder.show();

        return deferred;
    }

    /**
     * Rows show an icon by ticket type, the remaining time as minutes and seconds, and the use
     * limit.
     */
    private class TicketListAdapter extends BaseAdapter {
        private List<MDCMSTicket> tickets = Collections.emptyList();
        private LayoutInflater inflater = LayoutInflater.from(context);

        public int getCount() {
            return tickets.size();
        }

        public Object getItem(int position) {
            return getTicket(position);
        }

        public MDCMSTicket getTicket(int position) {
            return tickets.get(position);
        }

        public long getItemId(int position) {
            return tickets.get(position).hashCode();
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when given, so every field below is set again for each
            // position.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.ticket_list_item, parent, false);
            }

            final MDCMSTicket ticket = getTicket(position);
            final View row = convertView;

            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            icon.setImageResource(
                    ticket.type == MDCMSTicket.Type.Basic
                            ? R.drawable.ic_ticket_basic : R.drawable.ic_ticket_additional
            );
            // Long press on the icon shows the ticket id
            icon.setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            ((TextView)row.findViewById(R.id.ticket_last_time)).setText(ticket.ticketid);
                            return true;
                        }
                    }
            );
            ((TextView) convertView.findViewById(R.id.ticket_last_time))
                    .setText(context.getString(
                            R.string.ticket_item_last_time,
                            ticket.time / 60, ticket.time % 60
                    ));

            ((TextView) convertView.findViewById(R.id.ticket_limit_use))
                    .setText(context.getString(
                            R.string.ticket_item_limit_use,
                            ticket.getPrettyLimitUse()
                    ));

            return convertView;
        }

        public void setTickets(List<MDCMSTicket> tickets) {
            // Keeps the given list reference and redraws the rows.
            this.tickets = tickets;
            notifyDataSetChanged();
        }
    }

    /**
     * Wraps a server promise for the UI. A non-cancelable spinner shows until the promise settles,
     * and success passes through. An Exception is shown in an AppDialog and becomes a null
     * rejection only once that dialog closes, so the caller never sees the exception itself.
     */
    private <D> Promise<D, Void, Void> withProgress(Promise<D, Exception, Void> promise) {
        final DeferredObject<D, Void, Void> deferred = new DeferredObject<D, Void, Void>();

        final MaterialDialog progressDialog
                = new MaterialDialog.Builder(this.context)
                .content(R.string.in_progress)
                .progress(true, 0)
                .cancelable(false)
                .show();

        // Registered for both outcomes, so the spinner is dismissed on success and failure alike.
        promise.always(new AlwaysCallback<D, Exception>() {
            @Override
            public void onAlways(Promise.State resolved, D rejected, Exception result) {
                progressDialog.dismiss();
            }
        });

        promise.done(new DoneCallback<D>() {
            @Override
            public void onDone(D result) {
                deferred.resolve(result);
            }
        });

        promise.fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception result) {
                AppDialog dialog = new AppDialog(context, result).setNegativeText(android.R.string.ok);
                // Waiting for the dialog to close keeps the caller's next step from running while
                // the error is still on screen.
                dialog.confirm().always(new AlwaysCallback<Void, Exception>() {
                    @Override
                    public void onAlways(Promise.State resolved, Void rejected, Exception result) {
                        deferred.reject(null);
                    }
                });
            }
        });

        return deferred;
    }
}
