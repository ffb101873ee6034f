/*
 * Runs the startup chain on each resume, then launches every collected activity in one batch and
 * finishes. A ContextWrapper captures startActivity calls instead of launching them. Push links,
 * the update screen, the library, scheme actions and the login page are all gathered this way. The
 * batch starts only after the chain settles and a shared 2-second startup delay resolves. A stage
 * that returns AppSequence.rejected skips the later stages, but the fail pipe still waits for the
 * delay. startActivityForResult is postponed behind the same chain and delay.
 */
package jp.velvaro.mdviewer.main;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.provider.Browser;

import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdad.MDADManager;
import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdviewer.R;
import jp.velvaro.mdviewer.library.LibraryActivity;
import jp.velvaro.mdviewer.update.NeedUpdateActivity;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailPipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class MainActivity extends Activity {
    private static String TAG = "MainActivity";
    /**
     * Static, so the 2-second delay is created once per process; later resumes find it already
     * resolved and do not wait again.
     */
    private static DeferredObject<Void, Exception, Void> startupDeferred;
    /**
     * Each resume and each deferred startActivityForResult appends to this promise, so a new run
     * waits for the previous one.
     */
    private Promise<Void, Exception, Void> sequence = AppSequence.resolved;

    @Override
    protected void onResume() {
        super.onResume();
        if (startupDeferred == null) {
            startupDeferred = new DeferredObject<>();
            // The Handler is created on the main thread in onResume, so the resolve also runs
            // there, 2000 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startupDeferred.resolve(null);
                }
            }, 2000);
        }

        final MainActivity activity = this;
        final List<Intent> intents = new ArrayList<>();
        // AppSequence also gets this wrapper, so the activities it starts are collected too.
        final Context wrapper = new ContextWrapper(this) {
            @Override
            public void startActivity(Intent intent) {
                intents.add(intent);
            }
        };

        final AppSequence appSequence = new AppSequence(wrapper);
        appSequence.setBaseline(startupDeferred);
        // Errors from an earlier run are turned into success so they cannot block this run.
        sequence = swallowErrors(sequence).then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                String payload = getIntent().getStringExtra("com.tapjoy.PUSH_PAYLOAD");
                if (payload == null) {
                    return AppSequence.resolved;
                }
                Uri uri = Uri.parse(payload);
                // An app-scheme payload becomes the intent data, so the scheme stage below handles
                // it as if it were launched by the link.
                if (AppScheme.isAppScheme(activity, uri) == true) {
                    getIntent().setData(uri);
                    return AppSequence.resolved;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                // Any other payload some activity can VIEW is queued alone, and the rejection
                // skips every later stage.
                if (resolveInfos.size() > 0) {
                    wrapper.startActivity(intent);
                    return AppSequence.rejected;
                }
                return AppSequence.resolved;
            }
        }).then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                // This stage waits on the queue that AppSequence builds, which holds its recovered
                // work and the profile check.
                return appSequence.recoverQueue().enqueueProfileCheck().getQueue();
            }
        }).then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                // When an update is required, only the update screen is queued, and the library is
                // never opened.
                if (MDCMSProfile.getInstance(activity).isNeedUpdate() == true) {
                    Intent intent = new Intent(activity, NeedUpdateActivity.class);
                    wrapper.startActivity(intent);
                    return AppSequence.rejected;
                }
                return AppSequence.resolved;
            }
        }).then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                // The library is queued before scheme handling, so it is in the batch whatever the
                // scheme stage returns.
                wrapper.startActivity(createLibraryIntent());

                Uri data = getIntent().getData();
                AppScheme appScheme = AppScheme.parse(activity, data);
                if (appScheme == null) {
                    return AppSequence.resolved;
                }
                if (appScheme.getAction() == AppScheme.Action.LOGIN) {
                    // A missing or non-"1" login result shows an error dialog, and the dialog's
                    // promise becomes this stage's result.
                    if ("1".equals(appScheme.getResult()) == false) {
                        return new AppDialog(activity)
                            .setContent(R.string.sequence_check_login_form)
                            .setTitle(R.string.error)
                            .setNegativeText(android.R.string.ok)
                            .confirm();
                    }
                }
                // DOWNLOAD, ADD and TICKET queue a login before their own step. LOGIN only reaches
                // here when its result was "1".
                switch (appScheme.getAction()) {
                case LOGIN:
                    appSequence.enqueueLogin(appScheme.getAssertionId());
                    break;
                case GUEST:
                    appSequence.enqueueLogout();
                    break;
                case DOWNLOAD:
                    appSequence.enqueueLogin(appScheme.getAssertionId()).enqueueSchemeDownload(appScheme.getPermitId(), appScheme.getServiceId());
                    break;
                case SAMPLE:
                    appSequence.enqueueSamplePermit(appScheme.getPermitId(), appScheme.getServiceId());
                    break;
                case ADD:
                    appSequence.enqueueLogin(appScheme.getAssertionId()).enqueueBookPermit(appScheme.getPermitId(), appScheme.getServiceId());
                    break;
                case TICKET:
                    appSequence.enqueueLogin(appScheme.getAssertionId()).enqueueTicketTransfer(appScheme.getTicketId(), appScheme.getServiceId());
                    break;
                case PLACEMENT:
                    MDADManager.getTracker(activity).handlePlacement(appScheme.getName());
                    break;
                default:
                    break;
                }
                // After the queued work, the stage rejects so the login-page check below is
                // skipped. The launch in the final done callback then depends on the fail pipe
                // waiting for the delay.
                return appSequence.showQueueError().getQueue()
                    .then(new DonePipe<Void, Void, Exception, Void>() {
                        @Override
                        public Promise<Void, Exception, Void> pipeDone(Void result) {
                            return AppSequence.rejected;
                        }
                    });
            }
        }).then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                // The login page is queued only when the user is logged out and the config does
                // not ask to show the logged-out state.
                if (!MDCMSProfile.getInstance(activity).isLoggedIn()) {
                    if (!AppConfig.getInstance(activity).isNeedShowLoggedOut()) {
                        wrapper.startActivity(createLoginIntent());
                    }
                }
                // Both branches return the startup delay, so the batch never launches earlier than
                // 2 seconds after the first resume.
                return startupDeferred;
            }
        }, new FailPipe<Exception, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeFail(Exception result) {
                return startupDeferred;
            }
        }).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                // startActivities launches the batch in collection order. finish() runs even when
                // nothing was collected.
                if (intents.size() > 0) {
                    startActivities(intents.toArray(new Intent[intents.size()]));
                }
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the terms screen closes this activity; any other result records the
        // agreement.
        if (requestCode == AppSequence.REQUEST_TERMS_OF_USE) {
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
            else {
                AppConfig.getInstance(this).setAgreeTermsOfUse(true);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) {
        // The real launch is chained behind the current sequence and the startup delay. The always
        // callback then starts it whatever the outcome.
        sequence = swallowErrors(sequence).then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void result) {
                return swallowErrors(startupDeferred);
            }
        }).always(new AlwaysCallback<Void, Exception>() {
            @Override
            public void onAlways(Promise.State state, Void resolved, Exception rejected) {
                MainActivity.super.startActivityForResult(intent, requestCode);
            }
        });
    }

    @Override
    public void onBackPressed() {}

    private Intent createLibraryIntent() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing library instance instead of stacking a new
        // one. NEW_TASK is set because the intent is built from the application context.
        return new Intent(getApplicationContext(), LibraryActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private Intent createLoginIntent() {
        // The application id extra asks the browser to reuse one window for this id rather than
        // opening a new one each time.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://ssl.service.example/viewer/viewerlogin.html"))
            .putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName() + ".sequence");
    }

    private Promise<Void, Exception, Void> swallowErrors(Promise<?, Exception, Void> promise) {
        // Both success and failure map to AppSequence.resolved, so the next stage always runs.
        return promise.then(new DonePipe() {
            @Override
            public Promise pipeDone(Object result) {
                return AppSequence.resolved;
            }
        }, new FailPipe<Exception, Void, Exception, Void>() {
            @Override
            public Promise pipeFail(Exception result) {
                return AppSequence.resolved;
            }
        });
    }
}
