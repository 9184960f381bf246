/*
 * Looks up a page by string through the primary of a ResourcePair. A null input, or a null result
 * from getPage, gives the Empty failure, and otherwise getPage's result is returned as it is.
 */
package app.config;

import kotlin.Unit;
import mapper.ResultMapper;

public final class SurveyLookupMapper extends ResultMapper {

    public final ResourcePair resources;

    public SurveyLookupMapper(ResourcePair client) {
        this.resources = client;
    }

    @Override
    public final StepResult map(Object obj) {
        StepResult<Unit> result;
        String str = (String) obj;
        if (str == null) {
            result = null;
        } else {
            result = this.resources.primary.getPage(str);
        }
        if (result == null) {
            return StepResult.Failure.Empty.INSTANCE;
        }
        return result;
    }
}
