package app.config;

import app.core.NoValue;
import app.mapper.ResultMapper;

/**
 * Loads the page named by the incoming string.
 */
public final class SurveyLookupMapper extends ResultMapper {

    public final ResourcePair resources;

    public SurveyLookupMapper(ResourcePair client) {
        this.resources = client;
    }

    @Override
    public final Result2 apply(Object obj) {
        Result2<NoValue> result;
        String str = (String) obj;
        // A null name, or a null result from getPage, becomes Empty.
        if (str == null) {
            result = null;
        } else {
            result = this.resources.loader.getPage(str);
        }
        if (result == null) {
            return Result2.Failure.Empty.INSTANCE;
        }
        return result;
    }
}
