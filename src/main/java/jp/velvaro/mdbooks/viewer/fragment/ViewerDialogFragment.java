/*
 * Dialog that hosts a ViewerFragment. newInstance stores the Book and ViewerConfig as arguments;
 * onCreate reads them, places a ViewerFragment in the dialog's frame through the child fragment
 * manager, and relays its events to this dialog's listener. Each Viewer method forwards to that
 * child and returns 0 or false, or does nothing, while no child exists: before onCreate, after
 * onDestroy, or when an argument was missing.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import jp.velvaro.mdbooks.viewer.Book;
import jp.velvaro.mdbooks.viewer.R;

@Keep
public class ViewerDialogFragment extends DialogFragment implements Viewer {
    public static final String ARG_BOOK = "book";
    public static final String ARG_CONFIG = "config";

    /**
     * Null before onCreate, when the arguments are missing, and after onDestroy.
     */
    private ViewerFragment viewerFragment;
    private ViewerListener listener;

    @Keep
    public static ViewerDialogFragment newInstance(@NonNull Book book, @NonNull ViewerConfig config) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_BOOK, book);
        args.putSerializable(ARG_CONFIG, config);

        ViewerDialogFragment fragment = new ViewerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.MDBViewerTheme);

        Book book = null;
        ViewerConfig config = null;
        Bundle args = getArguments();
        if (args != null) {
            book = (Book)args.getSerializable(ARG_BOOK);
            config = (ViewerConfig) args.getSerializable(ARG_CONFIG);
        }

        // 引数エラーは即閉じる
        if ((book == null) || (config == null)) {
            dismiss();
            return;
        }

        viewerFragment = ViewerFragment.newInstance(book, config);
        // The relay reads the listener field at each event, so setListener works before or after
        // onCreate, and events are dropped while it is null.
        viewerFragment.setListener(new ViewerListener() {
            @Override
            public void onReachEnd() {
                if (listener != null) {
                    listener.onReachEnd();
                }
            }

            @Override
            public void onError(Exception error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }

            @Override
            public void onPageViewportChange(int[] range) {
                if (listener != null) {
                    listener.onPageViewportChange(range);
                }
            }

            @Override
            public void onReady() {
                if (listener != null) {
                    listener.onReady();
                }
            }

            @Override
            public void onClose() {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        // Gives the ViewerFragment the decor view of this dialog's window.
        viewerFragment.setDecorViewResolver(new DialogDecorViewResolver());

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Added to the child fragment manager, so the viewer's lifecycle follows this dialog.
        transaction.replace(R.id.mdb_viewer_dialog_frame, viewerFragment);
        transaction.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Once cleared, the Viewer methods return defaults and the relay drops any further events.
        viewerFragment = null;
        listener = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Replaces the window's animation style with the platform dialog animation.
        dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mdb_viewer_dialog, container);
    }

    @Nullable
    public ViewerFragment getViewerFragment() {
        return viewerFragment;
    }

    @Override
    public ViewerListener getListener() {
        return listener;
    }

    @Override
    public void setListener(ViewerListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isReady() {
        return (viewerFragment != null) && viewerFragment.isReady();
    }

    @Override
    public long getTotalPageCount() {
        return viewerFragment != null ? viewerFragment.getTotalPageCount() : 0;
    }

    @Override
    public long getPageCount() {
        return viewerFragment != null ? viewerFragment.getPageCount() : 0;
    }

    @Override
    public void setPageIndex(long pageIndex) {
        if (viewerFragment != null) {
            viewerFragment.setPageIndex(pageIndex);
        }
    }

    @Override
    public long getPageIndex() {
        return viewerFragment != null ? viewerFragment.getPageIndex() : 0;
    }

    @Override
    public void setUiVisible(boolean visible) {
        if (viewerFragment != null) {
            viewerFragment.setUiVisible(visible);
        }
    }

    @Override
    public boolean isUiVisible() {
        return (viewerFragment != null) && viewerFragment.isUiVisible();
    }

    private class DialogDecorViewResolver implements DecorViewResolver {

        @Nullable
        @Override
        public View getDecorView() {
            Dialog dialog = getDialog();
            // Returns null when there is no dialog or window yet, or no longer.
            Window window = (dialog != null) ? dialog.getWindow() : null;
            return (window != null) ? window.getDecorView() : null;
        }
    }
}
