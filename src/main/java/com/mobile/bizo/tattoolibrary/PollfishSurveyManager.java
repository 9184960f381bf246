package com.mobile.bizo.tattoolibrary;

import H2.H0;
import H2.L0_2;
import H2.M0_2;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.pollfish.builder.Position;
import com.pollfish.internal.o4;
import com.pollfish.internal.v_2;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

/**
 * Wraps one process-wide E2.d_2 instance. Each manager rebinds that shared instance to its own
 * activity and callbacks.
 */
public class PollfishSurveyManager {

    public static class SurveyListener {
        void onCompleted(PollfishSurveyManager surveyManager) { }
        void onUnavailable(PollfishSurveyManager surveyManager) { }
    }

    protected Activity activity;
    protected SurveyListener listener;
    /**
     * Set when a survey is received. Cleared on close, completion, rejection or unavailability.
     * show() refuses to run while it is false.
     */
    protected boolean surveyOpen;

    public PollfishSurveyManager(Activity activity) {
        this.activity = activity;
        initialize();
    }

    protected void initialize() {
        final String pollfishKey = ((TattooLibraryApp)activity.getApplication()).getPollfishKey();

        F2.a_2.a_3 builder = new F2.a_2.a_3(pollfishKey);
        builder.i(true);
        builder.h(true);
        builder.e(new G2.e_2() {
            @Override
            public void a(G2.h_2 surveyInfo) {
                surveyOpen = true;
            }
        });
        builder.d(new G2.d_2() {
            @Override
            public void a() {
                surveyOpen = false;
            }
        });
        builder.c(new G2.c_2() {
            @Override
            public void a(G2.h_2 surveyInfo) {
                surveyOpen = false;
                // The listener is dropped after the first completed or unavailable callback, so
                // each show() reports at most one outcome.
                if(listener != null) {
                    listener.onCompleted(PollfishSurveyManager.this);
                    listener = null;
                }
            }
        });
        builder.g(new G2.g_2() {
            @Override
            public void a() {
                surveyOpen = false;
                if(listener != null) {
                    listener.onUnavailable(PollfishSurveyManager.this);
                    listener = null;
                }
            }
        });
        builder.f(new G2.f_2() {
            @Override
            public void a() {
                surveyOpen = false;
            }
        });
        builder.b(new G2.a_2() {
            @Override
            public void a() {}
        });

        F2.a_2 config = builder.a();
        Activity activity = this.activity;
        config.s();
        // The first manager creates the shared instance. Later ones reuse it and replace its
        // configuration, activity and listeners.
        if (E2.d_2.d == null) {
            E2.d_2.d = new E2.d_2(config, activity, null);
        } else {
            final E2.d_2 surveyManager = E2.d_2.d;
            if (surveyManager != null) {
                // Detach the existing instance from its previous session before rebinding it
                surveyManager.b = null;
                surveyManager.c.f().w();
                o4 sessionHolder = surveyManager.c.a;
                H2.E_2 lifecycle = sessionHolder.a.g();
                H2.E_2.a_2 lifecycleCallback = sessionHolder.g;
                lifecycle.b.remove(lifecycleCallback);
                sessionHolder.b.c(sessionHolder.h);

                // Creates the shared executor holder only if none exists yet.
                H2.J_2 executors = H2.J_2.b;
                if (executors == null) {
                    executors = new H2.J_2(H2.J_2.c);
                    H2.J_2.b = executors;
                }
                H2.V_2 executorHolder = executors.a;
                ExecutorService firstExecutor = executorHolder.c;
                // shutdownNow discards tasks still queued from the previous session. Either
                // executor may be null if it was never created.
                if (firstExecutor != null) {
                    firstExecutor.shutdownNow();
                }
                ExecutorService secondExecutor = executorHolder.b;
                if (secondExecutor != null) {
                    secondExecutor.shutdownNow();
                }

                // Rebind the instance to the new configuration and activity
                surveyManager.a = new WeakReference<>(activity);
                v_2 container = surveyManager.c;
                // The flag argument is true only when the app is not built debuggable.
                H0 params = B.b_2.b(config,
                        (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0);
                container.b().b(params);
                container.f().b(params);
                Position position = params.j;
                int padding = params.k;
                M0_2 indicator = new M0_2(position, padding);
                L0_2 session = container.f();
                B.b_2.b = indicator;
                B.b_2.c = session;
                container.a(activity);
                config.s();
                container.a = B.b_2.e(activity, null);
                config.h();

                G2.a_2 extraListener = config.g();
                G2.c_2 completedListener = config.i();
                G2.e_2 receivedListener = config.k();
                G2.d_2 closedListener = config.j();
                G2.f_2 rejectedListener = config.l();
                G2.g_2 unavailableListener = config.m();
                surveyManager.b = new H2.f_2(null, extraListener, completedListener, receivedListener,
                        closedListener, rejectedListener, unavailableListener);
            }
        }
        // Runs on both the create and the rebind paths.
        final E2.d_2 surveyManager = E2.d_2.d;
        if (surveyManager != null) {
            surveyManager.c.f().i();
        }
    }

    /**
     * Needs both the shared-instance check and a received survey.
     */
    public boolean isReady() {
        return E2.d_2.b() && surveyOpen;
    }

    /**
     * Reruns setup only when the shared-instance check fails. An existing binding is left
     * untouched.
     */
    public void ensureInitialized() {
        if(!E2.d_2.b()) {
            initialize();
        }
    }

    public boolean show(SurveyListener listener) {
        boolean shown = false;
        // When not ready, the previous listener stays in place and the one passed here is never
        // called.
        if (!isReady()) {
            return false;
        }

        // Stored before showing so the survey callbacks can reach it when they fire.
        this.listener = listener;

        try {
            E2.d_2 surveyManager = E2.d_2.d;
            if (surveyManager != null) {
                E2.d_2.a(surveyManager, null);
            }
        } catch (IllegalArgumentException e) {
            Log.e("Pollfish", e.getMessage());
        }

        // Kept in a separate try so a failure in the step above still lets the survey be shown.
        try {
            E2.d_2 surveyManager = E2.d_2.d;
            if (surveyManager != null) {
                shown = surveyManager.c.f().s();
            }
        } catch (IllegalArgumentException e) {
            Log.e("Pollfish", e.getMessage());
        }
        return shown;
    }
}
