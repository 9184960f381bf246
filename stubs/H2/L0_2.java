/*
 * Stand-in for the survey service client's session (H2.L0_2 of its minified build), which no registry
 * serves: it knows whether a received survey waits to be shown, and tells the listeners when it hides
 * the survey panel.
 */
package H2;

import app.config.ListenerRegistry;
import app.config.SurveyStateEvent;
import survey.model.SurveyInfo;

public final class L0_2 {

    private final ListenerRegistry events;
    /**
     * The survey received and not yet shown; null while there is none.
     */
    SurveyInfo received;
    boolean shown;

    public L0_2(ListenerRegistry events) {
        this.events = events;
    }

    public boolean b() {
        return received != null;
    }

    /**
     * Hides the survey panel if it is shown.
     */
    public void v() {
        if (shown) {
            shown = false;
            events.notifyListeners(SurveyStateEvent.HiddenEvent.INSTANCE);
        }
    }
}
