/*
 * Routes app-wide events to actions while started. start registers on AppBus and on the profile's
 * event bus and sets the crash-report user; stop unregisters and drops the context, which the
 * handlers use, so they work only between the two calls. Book selection opens the book through
 * AppSequence, swipe refresh runs a shelf sync and posts a completion event, and login switches
 * the user database and tracker user. User changes make Bundle import books and remove missing
 * ones, and a required update opens NeedUpdateActivity.
 */
package jp.velvaro.mdviewer.main;

import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;

import jp.velvaro.mdad.MDADManager;
import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdcms.event.MDCMSProfileLoginEvent;
import jp.velvaro.mdcms.event.MDCMSProfileNeedUpdateEvent;
import jp.velvaro.mdviewer.app.AppBus;
import jp.velvaro.mdviewer.app.SwipeRefreshCompleteEvent;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.data.event.UserChangeEvent;
import jp.velvaro.mdviewer.library.BookSelectEvent;
import jp.velvaro.mdviewer.library.SwipeRefreshEvent;
import jp.velvaro.mdviewer.update.NeedUpdateActivity;

import org.greenrobot.eventbus.Subscribe;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

public class AppEventHandler {

    private Context context;

    public void start(Context context) {
        this.context = context;
        AppBus.register(this);
        MDCMSProfile.getInstance(context).getEventBus().register(this);
        Crashlytics.getInstance().core.setUserIdentifier(MDCMSProfile.getInstance(context).getAccount());
    }

    public void stop() {
        MDCMSProfile.getInstance(context).getEventBus().unregister(this);
        AppBus.unregister(this);
        context = null;
    }

    @Subscribe
    public void onBookSelected(BookSelectEvent event) {
        // Writes both ids to the Crashlytics log, so a later crash report shows which book was
        // being opened.
        Crashlytics.getInstance().core.log("onBookselected bookId = " + event.bookId + " userBookId = " + event.userBookId);
        new AppSequence(event.context)
                .openUserBook(event.userBookId, event.bookId)
                .showQueueError();
    }

    @Subscribe
    public void onSwipeRefresh(SwipeRefreshEvent event) {
        // The always callback posts completion whether the sync succeeds or fails, so subscribers
        // always learn that the refresh ended.
        new AppSequence(event.context)
                .setShowProgress(false)
                .enqueueShelfSync()
                .showQueueError()
                .getQueue()
                .always(new AlwaysCallback<Void, Exception>() {
                    @Override
                    public void onAlways(Promise.State state, Void aVoid, Exception e) {
                        AppBus.post(new SwipeRefreshCompleteEvent());
                    }
                });
    }

    /**
     * Both this and onLogin subscribe to MDCMSProfileLoginEvent, so each login event reaches both.
     */
    @Subscribe
    public void onLoggedIn(MDCMSProfileLoginEvent event) {
        DB.switchUser(event.getProfile().getAccountHash());
        Crashlytics.getInstance().core.setUserIdentifier(MDCMSProfile.getInstance(context).getAccount());
        // The notice flag is set to true when the profile reports that it is not logged in.
        AppConfig.getInstance(context).setNeedShowLoggedOut(!event.getProfile().isLoggedIn());
    }

    @Subscribe
    public void onUserChanged(UserChangeEvent event) {
        if (event.loggedIn) {
            Bundle.importBooks(context);
        }
        // This runs on every user change, after the import when logged in.
        Bundle.removeMissingBooks();
    }

    @Subscribe
    public void onLogin(MDCMSProfileLoginEvent event) {
        MDADManager.getTracker(context).setUserId(event.getProfile().getAccount());
    }

    @Subscribe
    public void onNeedUpdate(MDCMSProfileNeedUpdateEvent event) {
        if (event.getNeedUpdate()) {
            // The context is the application's, so the activity needs a task of its own.
            Intent intent = new Intent(context, NeedUpdateActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
