/*
 * Subclasses supply map; invoke passes null, so a mapper run through it must handle a null input.
 */
package mapper;

import app.config.StepResult;

/**
 * One step of the survey pipeline: maps its input to a StepResult.
 */
public abstract class ResultMapper {

    public abstract StepResult map(Object input);

    /**
     * Runs a mapper that needs no input.
     */
    public static StepResult invoke(ResultMapper mapper) {
        return mapper.map(null);
    }
}
