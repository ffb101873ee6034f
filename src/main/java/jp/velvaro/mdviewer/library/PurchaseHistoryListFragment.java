/*
 * Shows the user's purchase history from the MDCMS download list, with an error panel and a retry
 * button. onCreateView wraps ListFragment's own list content in a layout that holds the error
 * views. onViewCreated and the retry button both call loadHistory, which fetches the list
 * asynchronously. On success it drops permits already stored locally and installs a new adapter;
 * on failure it shows the error message. Clicking a completed item posts a BookSelectEvent on the
 * app bus.
 */
package jp.velvaro.mdviewer.library;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.result.MDCMSDownloadListResult;
import jp.velvaro.mdcms.result.object.MDCMSPermit;
import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.app.AppBus;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.model.Book;
import jp.velvaro.mdviewer.main.AppBook;
import jp.velvaro.mdviewer.main.AppException;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

public class PurchaseHistoryListFragment extends ListFragment {
    private View errorView;
    private TextView errorText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.library_purchase_history_list, container, false);
        // ListFragment's default content is built by super and inserted as the first child of the
        // inflated root, ahead of the error views.
        View list = super.onCreateView(inflater, container, savedInstanceState);
        root.addView(list, 0);

        errorView = root.findViewById(R.id.error);
        errorText = (TextView) root.findViewById(R.id.text);
        root.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadHistory();
            }
        });

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs once for each view creation, so a recreated view fetches the list again.
        loadHistory();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        MDCMSPermit p = (MDCMSPermit) l.getItemAtPosition(position);
        AppBook ab = new AppBook(p);
        // Only completed books open; clicks on any other status do nothing.
        if (ab.getStatus() == AppBook.Status.COMPLETE) {
            AppBus.post(new BookSelectEvent(getActivity(), ab.getUserBookId(), ab.getPermitKey()));
        }
    }

    private void loadHistory() {
        // Clears the previous error before each attempt; it stays hidden if the request succeeds.
        errorView.setVisibility(View.GONE);

        MDCMSClient.getInstance(getActivity()).getDownloadList()
                .done(new DoneCallback<MDCMSDownloadListResult>() {
                    @Override
                    public void onDone(MDCMSDownloadListResult r) {
                        // The result may arrive after the fragment has been detached, when
                        // getActivity is null, so the result is dropped.
                        if (getActivity() == null) {
                            return;
                        }
                        // filterOwned reads the activity's intent, so it relies on the non-null
                        // check above.
                        showAdapter(filterOwned(r.permit_list));
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        if (getActivity() == null) {
                            return;
                        }
                        // Turns the exception into the message shown in the error panel.
                        AppException appError = new AppException(getContext(), e);
                        errorView.setVisibility(View.VISIBLE);
                        errorText.setText(appError.getDetailMessage());
                    }
                });
    }

    private List<MDCMSPermit> filterOwned(List<MDCMSPermit> list) {
        List<String> ownedIds = new ArrayList<>();
        // In secret mode ownedIds stays empty, so no permit is filtered out.
        if (!getActivity().getIntent().getBooleanExtra("secret_mode", false)) {
            for (Book book : DB.getAllBooks()) {
                ownedIds.add(book.bookId);
            }
        }

        List<MDCMSPermit> filtered = new ArrayList<>(list.size());
        for (MDCMSPermit p : list) {
            // A permit is owned when its service and permit ids, joined as service_id/permit_id,
            // match a stored bookId; for example, service s1 and permit 42 give s1/42.
            if (ownedIds.contains(p.service_id + "/" + p.permit_id)) {
                continue;
            }

            filtered.add(p);
        }
        return filtered;
    }

    private void showAdapter(List<MDCMSPermit> list) {
        FragmentActivity activity = getActivity();
        // Each successful load installs a new adapter in place of the previous one.
        setListAdapter(new PurchaseHistoryAdapter(activity, list));
    }
}
