/*
 * Keeps SurveyEvent observers in one ValueObservable's observers collection and notifies them by
 * setting that observable's value, so delivery follows whatever set does rather than a loop here.
 */
package app.config;

public final class ListenerRegistryImpl implements ListenerRegistry {

    /**
     * Public and final, so code holding this registry can also observe or set the same observable
     * directly.
     */
    public final ValueObservable<SurveyEvent> listeners = new ValueObservable<>();

    @Override
    public void addListener(ValueObservable.Observer<SurveyEvent> listener) {
        listeners.observers.add(listener);
    }

    @Override
    public boolean hasListener(ValueObservable.Observer<SurveyEvent> listener) {
        return listeners.observers.contains(listener);
    }

    @Override
    public void removeListener(ValueObservable.Observer<SurveyEvent> listener) {
        listeners.observers.remove(listener);
    }

    @Override
    public void notifyListeners(SurveyEvent event) {
        // Events reach listeners through set on the shared observable.
        listeners.set(event);
    }
}
