/*
 * Drives survey offers through the single process-wide SurveyManager.instance. Initialization
 * builds a configuration whose callbacks track whether a survey is open and report completion or
 * unavailability to a one-shot listener. It then either creates the shared instance or detaches
 * the existing one from its old session, shuts down its executors and rebinds it to this activity
 * and these callbacks. Each initialization ends by requesting a survey. Callers check isReady, may
 * call ensureInitialized, then call show with a listener that is cleared after its first reward or
 * stop callback.
 */
package com.mobile.bizo.tattoolibrary;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import app.config.AppConfig;
import app.config.IndicatorConfig;
import app.config.ParallelTaskRunner;
import app.config.PollfishListeners;
import app.config.SaveOutcome;
import app.config.TaskExecutor;
import app.config.ValueObservable;

import com.pollfish.builder.Position;
import com.pollfish.internal.SurveyClient;
import com.pollfish.internal.SurveySession;
import com.pollfish.internal.SurveySetup;
import com.pollfish.internal.SurveyViewHolder;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

import survey.config.SurveyConfig;
import survey.controller.SurveyManager;
import survey.model.SurveyClosedListener;
import survey.model.SurveyCompletionListener;
import survey.model.SurveyEventListener;
import survey.model.SurveyInfo;
import survey.model.SurveyRewardListener;
import survey.model.SurveyStateListener;
import survey.model.SurveyStopListener;

/**
 * Wraps one process-wide SurveyManager instance. Each manager rebinds that shared instance to its own
 * activity and callbacks.
 */
public class PollfishSurveyManager {

    /**
     * Both callbacks have empty default bodies, so subclasses override only what they need; for
     * each listener passed to show, at most one of them fires, because the field is nulled after
     * firing.
     */
    public static class SurveyListener {
        void onCompleted(PollfishSurveyManager surveyManager) { }
        void onUnavailable(PollfishSurveyManager surveyManager) { }
    }

    protected Activity activity;
    protected SurveyListener listener;
    /**
     * Set only by the received callback and cleared by the close, reward, stop and event
     * callbacks; isReady needs it true.
     */
    protected boolean surveyOpen;

    public PollfishSurveyManager(Activity activity) {
        this.activity = activity;
        initialize();
    }

    protected void initialize() {
        // The cast throws ClassCastException if the activity's application is not a
        // TattooLibraryApp.
        final String pollfishKey = ((TattooLibraryApp)activity.getApplication()).getPollfishKey();

        SurveyConfig.Builder builder = new SurveyConfig.Builder(pollfishKey);
        builder.setAutoShow(true);
        builder.setTestMode(true);
        builder.setSurveyStateListener(new SurveyStateListener() {
            @Override
            public void onSurveyReceived(SurveyInfo surveyInfo) {
                surveyOpen = true;
            }
        });
        builder.setSurveyClosedListener(new SurveyClosedListener() {
            @Override
            public void onSurveyClosed() {
                surveyOpen = false;
            }
        });
        builder.setSurveyRewardListener(new SurveyRewardListener() {
            @Override
            public void onSurveyRewarded(SurveyInfo surveyInfo) {
                surveyOpen = false;
                // Clearing the field after notifying means a stop arriving after a reward finds
                // null and reports nothing.
                if(listener != null) {
                    listener.onCompleted(PollfishSurveyManager.this);
                    listener = null;
                }
            }
        });
        builder.setSurveyStopListener(new SurveyStopListener() {
            @Override
            public void onSurveyStopped() {
                surveyOpen = false;
                if(listener != null) {
                    listener.onUnavailable(PollfishSurveyManager.this);
                    listener = null;
                }
            }
        });
        builder.setSurveyEventListener(new SurveyEventListener() {
            @Override
            public void onSurveyEvent() {
                surveyOpen = false;
            }
        });
        builder.setSurveyCompletionListener(new SurveyCompletionListener() {
            @Override
            public void onSurveyCompleted() {}
        });

        SurveyConfig config = builder.build();
        Activity activity = this.activity;
        // The first manager creates the shared instance; later managers take the else branch and
        // rebind that same instance.
        if (SurveyManager.instance == null) {
            SurveyManager.instance = new SurveyManager(config, activity);
        } else {
            final SurveyManager surveyManager = SurveyManager.instance;
            if (surveyManager != null) {
                // Detach the existing instance from its previous session before rebinding it
                surveyManager.setConfiguration(null);
                surveyManager.sdk.getSession().onViewRemoved();
                SurveyViewHolder sessionHolder = surveyManager.sdk.viewHolder;
                ValueObservable<SaveOutcome> shownSurvey = sessionHolder.session.getShownSurvey();
                // Unhooks the old view holder's listeners from the shown-survey observable and the
                // event source, before the holder is replaced further down.
                shownSurvey.observers.remove(sessionHolder.configListener);
                sessionHolder.events.removeListener(sessionHolder.stateListener);

                // Creates the TaskExecutor singleton if absent; shutdownNow on each non-null
                // executor interrupts running tasks and drops queued ones.
                TaskExecutor executors = TaskExecutor.instance;
                if (executors == null) {
                    executors = new TaskExecutor(TaskExecutor.sampleQueue);
                    TaskExecutor.instance = executors;
                }
                ParallelTaskRunner executorHolder = executors.runner;
                ExecutorService firstExecutor = executorHolder.backgroundExecutor;
                if (firstExecutor != null) {
                    firstExecutor.shutdownNow();
                }
                ExecutorService secondExecutor = executorHolder.executor;
                if (secondExecutor != null) {
                    secondExecutor.shutdownNow();
                }

                // Rebind the instance to the new configuration and activity
                surveyManager.setActivityRef(new WeakReference<>(activity));
                SurveyClient container = surveyManager.sdk;
                AppConfig params = SurveySetup.toAppConfig(config,
                        (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0);
                container.getSource().applyConfig(params);
                container.getSession().applyConfig(params);
                Position position = params.position;
                int padding = params.padding;
                // The indicator and session are stored in SurveySetup's static fields before the
                // activity is bound and a new survey view is added for it.
                IndicatorConfig indicator = new IndicatorConfig(position, padding);
                SurveySession session = container.getSession();
                SurveySetup.indicator = indicator;
                SurveySetup.session = session;
                container.bind(activity);
                container.viewHolder = SurveySetup.addSurveyView(activity, null);

                SurveyCompletionListener extraListener = config.getSurveyCompletionListener();
                SurveyRewardListener completedListener = config.getSurveyRewardListener();
                SurveyStateListener receivedListener = config.getSurveyStateListener();
                SurveyClosedListener closedListener = config.getSurveyClosedListener();
                SurveyEventListener rejectedListener = config.getSurveyEventListener();
                SurveyStopListener unavailableListener = config.getSurveyStopListener();
                // Installs this manager's six callbacks, replacing the null configuration set at
                // the start of this branch, so the instance now reports to this manager's fields.
                surveyManager.setConfiguration(new PollfishListeners(null, extraListener, completedListener, receivedListener,
                        closedListener, rejectedListener, unavailableListener));
            }
        }
        final SurveyManager surveyManager = SurveyManager.instance;
        if (surveyManager != null) {
            // Runs after either branch, so every initialize call asks the session for a survey
            // whenever an instance exists.
            surveyManager.sdk.getSession().requestSurvey();
        }
    }

    public boolean isReady() {
        // Both must hold: the SDK reports a survey available, and this manager's received callback
        // has fired since the last close, reward, stop or event callback.
        return SurveyManager.isSurveyAvailable() && surveyOpen;
    }

    public void ensureInitialized() {
        // Reruns the full initialize, including rebinding the shared instance, only when no survey
        // is available; otherwise it does nothing.
        if(!SurveyManager.isSurveyAvailable()) {
            initialize();
        }
    }

    public boolean show(SurveyListener listener) {
        boolean shown = false;
        if (!isReady()) {
            return false;
        }

        // Stored only after the readiness check, so a false return leaves any earlier listener in
        // place; it is stored before showing so callbacks fired during show can reach it.
        this.listener = listener;

        // The close and show steps use separate try blocks, so an IllegalArgumentException while
        // closing is logged and the show still runs.
        try {
            SurveyManager surveyManager = SurveyManager.instance;
            if (surveyManager != null) {
                SurveyManager.closeIfAttached(surveyManager, null);
            }
        } catch (IllegalArgumentException e) {
            Log.e("Pollfish", e.getMessage());
        }

        try {
            SurveyManager surveyManager = SurveyManager.instance;
            if (surveyManager != null) {
                shown = surveyManager.sdk.getSession().showSurvey();
            }
        } catch (IllegalArgumentException e) {
            Log.e("Pollfish", e.getMessage());
        }
        // False when not ready, when no instance exists, when showSurvey throws, or when
        // showSurvey itself returns false.
        return shown;
    }
}
