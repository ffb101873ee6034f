/*
 * Runs once per process: onCreate configures the shared services that other classes reach through
 * static calls, and onTerminate stops the event handler that onCreate started.
 */
package jp.velvaro.mdviewer.main;

import android.app.Application;

import com.squareup.picasso.Picasso;

import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdcms.MDCMSStoreConfig;
import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.data.DB;
import jp.velvaro.mdviewer.ticket.TicketCenter;
import jp.velvaro.mdviewer.tracking.Tracking;
import jp.welrovik.contentsdownloader.ContentsDownloader;

/**
 * Starts the app's singletons, in the order they need each other: the cipher before the profile
 * storage, the event handler before DB.init, whose first user switch it hears.
 */
public class MDViewerApplication extends Application {

    /**
     * Kept so that onTerminate can stop the same handler that onCreate started.
     */
    private AppEventHandler eventHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        AppCipher.init(this);
        MDCMSProfile.setStorage(new AppProfile(this));
        // The store endpoint comes from a string resource together with this app's package name.
        MDCMSClient.setStoreConfig(MDCMSStoreConfig.forServer(getString(R.string.store_server_url), getPackageName()));
        AppFile.setContext(this);
        ContentsDownloader.init(this);
        TicketCenter.init(this);
        Tracking.initialize(this);
        // Makes the singleton that Picasso.with(null) returns elsewhere.
        Picasso.with(this);
        eventHandler = new AppEventHandler();
        eventHandler.start(this);
        // Opens the database for the account hash of the stored profile, which is read only after
        // the profile storage above has been set.
        DB.init(this, MDCMSProfile.getInstance(this).getAccountHash());
    }

    @Override
    public void onTerminate() {
        eventHandler.stop();
        super.onTerminate();
    }
}
