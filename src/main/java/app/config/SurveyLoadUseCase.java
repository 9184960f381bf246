/*
 * Loads a survey in stages. The primary source maps the request to a SurveyPair, and the cache
 * source is checked with that payload's web URL. A secondary and a primary fetch task, each given
 * this use case and the pair, then go to the executor's runner. The first failing stage's Failure
 * is returned as is. When every stage succeeds, the caller gets the SurveyPair from the primary
 * source.
 */
package app.config;

import java.util.Arrays;
import java.util.List;

import app.config.StepResult.Failure;
import app.config.StepResult.Success;
import mapper.ResultMapper;

public final class SurveyLoadUseCase extends SurveyUseCase {

    public final ResultMapper primarySource;
    public final ResultMapper fallbackSource;
    public final ResultMapper secondarySource;
    public final ResultMapper cacheSource;
    public final TaskExecutor taskExecutor;

    public SurveyLoadUseCase(
            ResultMapper primarySource,
            ResultMapper fallbackSource,
            ResultMapper secondarySource,
            ResultMapper cacheSource,
            TaskExecutor taskExecutor
    ) {
        super(taskExecutor);
        this.primarySource = primarySource;
        this.fallbackSource = fallbackSource;
        this.secondarySource = secondarySource;
        this.cacheSource = cacheSource;
        this.taskExecutor = taskExecutor;
    }

    @Override
    public StepResult execute(Object o) {
        SurveyRequest request = (SurveyRequest) o;
        if (request == null) return Failure.Empty.INSTANCE;

        StepResult payloadResult = primarySource.map(request);

        if (payloadResult instanceof Success) {

            // A Success from the primary source must hold a SurveyPair, or this cast throws.
            SurveyPair surveyPair = (SurveyPair) ((Success) payloadResult).value;
            String url = surveyPair.payload.webUrl;
            StepResult survey = cacheSource.map(url);

            // Stops on a failed cache lookup, otherwise runs both fetch tasks
            if (survey instanceof Failure) {
                return (Failure) survey;
            }

            // The secondary task is listed ahead of the primary one.
            List outputList = Arrays.asList(
                    new SecondaryFetchTask(this, surveyPair),
                    new PrimaryFetchTask(this, surveyPair)
            );

            StepResult result = taskExecutor.runner.runAll(outputList);

            // The runner's own Success value is discarded.
            if (result instanceof Success) {
                return new Success(surveyPair);
            }

            return (Failure) result;

        } else {
            return (Failure) payloadResult;
        }
    }

}
