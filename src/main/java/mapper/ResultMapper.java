package mapper;

import app.config.Result2;

/**
 * One step of the survey pipeline: maps its input to a Result2.
 */
public abstract class ResultMapper {

    public abstract Result2 map(Object input);

    /**
     * Runs a mapper that needs no input.
     */
    public static Result2 invoke(ResultMapper mapper) {
        return mapper.map(null);
    }
}
