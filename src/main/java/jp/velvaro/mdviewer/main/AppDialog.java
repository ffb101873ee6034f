/*
 * Wraps a MaterialDialog builder with chained setters and turns showing the dialog into a promise.
 * When built from an error, it takes its title and text from AppException and reports the error
 * when shown. show resolves once, with the pressed button's state (or CANCEL when none was
 * pressed) and the list selection; confirm turns POSITIVE into resolve and anything else into
 * reject. Dialogs cannot be cancelled unless setCancelable(true) is called.
 */
package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class AppDialog {

    public interface Adapter<T> {

    }

    public enum State {
        PENDING,
        CANCEL,
        POSITIVE,
        NEGATIVE,
        NEUTRAL
    }

    public interface Result {
        State getState();
        int getSelectedIndex();
    }

    private MaterialDialog.Builder builder;
    /**
     * Stays PENDING until show runs; the button callbacks then overwrite it, and the dismiss
     * listener reads it.
     */
    private State state = State.PENDING;
    private AppException exception;

    public AppDialog(Context context) {
        setup(context);
    }

    /**
     * exception has to be set before setup, because setup copies its title and detail into the
     * builder.
     */
    public AppDialog(Context context, Throwable error) {
        exception = new AppException(context, error);
        setup(context);
    }

    private void setup(Context context) {
        builder = new MaterialDialog.Builder(context);
        if (exception != null) {
            builder.title(exception.getTitle());
            builder.content(exception.getDetailMessage());
        }
        builder.cancelable(false);
    }

    public AppDialog setCancelable(boolean cancelable) {
        builder.cancelable(cancelable);
        return this;
    }

    public AppDialog setTitle(@StringRes int title) {
        builder.title(title);
        return this;
    }

    public AppDialog setContent(@StringRes int content) {
        builder.content(content);
        return this;
    }

    public AppDialog setFormattedContent(@StringRes int content, Object ... args) {
        builder.content(content, args);
        return this;
    }

    public AppDialog setPositiveText(@StringRes int text) {
        builder.positiveText(text);
        return this;
    }

    public AppDialog setNegativeText(@StringRes int text) {
        builder.negativeText(text);
        return this;
    }

    public AppDialog setSingleChoiceItems(String[] items, int selectedIndex, MaterialDialog.ListCallbackSingleChoice callback) {
        builder.items(items).itemsCallbackSingleChoice(selectedIndex, callback);
        return this;
    }

    public Promise<Void, Exception, Void> confirm() {
        // The rejection carries null, so callers learn only that the choice was not positive, not
        // which button was used.
        return show().then(new DonePipe<Result, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Result result) {
                if (result.getState() == State.POSITIVE) {
                    return new DeferredObject<Void, Exception, Void>().resolve(null);
                } else {
                    return new DeferredObject<Void, Exception, Void>().reject(null);
                }
            }
        });
    }

    public Promise<Result, Void, Void> show() {
        if (exception != null) {
            exception.reportToCrashlytics();
        }

        final DeferredObject<Result, Void, Void> deferred = new DeferredObject<>();

        // Starting at CANCEL means a dismissal with no button press, such as the back key on a
        // cancelable dialog, resolves as CANCEL. The button callbacks only record the choice; the
        // result is delivered from the dismiss listener.
        state = State.CANCEL;

        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                state = State.POSITIVE;
            }
        }).onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                state = State.NEUTRAL;
            }
        }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                state = State.NEGATIVE;
            }
        }).dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                // jdeferred throws when a settled deferred is resolved again, so a second
                // dismissal must not resolve.
                if (!deferred.isPending()) {
                    return;
                }

                Result result = new Result() {
                    @Override
                    public State getState() {
                        return state;
                    }

                    @Override
                    public int getSelectedIndex() {
                        // The selection is read from the dialog when getSelectedIndex is called,
                        // not saved at dismissal time.
                        return ((MaterialDialog)dialog).getSelectedIndex();
                    }
                };

                deferred.resolve(result);
            }
        }).show();

        return deferred;
    }


}
