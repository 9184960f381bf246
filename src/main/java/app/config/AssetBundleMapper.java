/*
 * Turns a mapper input into a StepResult in one of three ways, chosen by kind and fixed at
 * construction. Kind 0 adds a fixed web asset to an asset list before asking the target's primary
 * for files. Kind 1 turns a Boolean into either an index lookup or an immediate success. Every
 * other kind reads two values from the target in order and joins them into UserSettings. Each
 * branch casts target to the type it needs, so a target of the wrong type fails with
 * ClassCastException only when map runs.
 */
package app.config;

import kotlin.Unit;
import mapper.ResultMapper;

import com.pollfish.internal.AssetType;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a result into another StepResult by kind: 0 and 1 use target as a ResourcePair, any other kind
 * uses it as a SurveyStatusSource.
 */
public final class AssetBundleMapper extends ResultMapper {

    /**
     * Chooses the branch in map; 0 and 1 have their own cases and any other value takes the
     * default case.
     */
    public final int kind;
    /**
     * Must be a ResourcePair when kind is 0 or 1, and a SurveyStatusSource for any other kind.
     */
    public final Object target;

    public AssetBundleMapper(Object obj, int kind) {
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final StepResult map(Object obj) {
        StepResult result;
        switch (this.kind) {
            case 0:
                List list = (List) obj;
                if (list == null) {
                    return StepResult.Failure.Empty.INSTANCE;
                }
                ResourcePair resources = (ResourcePair) this.target;
                // The list is copied into a new ArrayList, so the caller's list is left as it was;
                // for example, two assets in give three to getFiles.
                ArrayList arrayList = new ArrayList();
                arrayList.addAll(list);
                arrayList.add(new Asset("/index.html", "", AssetType.WEB_ASSET));
                return resources.primary.getFiles(arrayList);
            case 1:
                Boolean bool = (Boolean) obj;
                if (bool == null) {
                    // A null input and a null getIndex() result both end at the Empty failure
                    // below.
                    result = null;
                } else if (bool.booleanValue()) {
                    result = ((ResourcePair) this.target).primary.getIndex();
                } else {
                    // False skips the target entirely and succeeds with Unit.
                    result = new StepResult.Success(Unit.INSTANCE);
                }
                if (result == null) {
                    return StepResult.Failure.Empty.INSTANCE;
                }
                return result;
            default:
                StepResult<String> userIdResult = ((SurveyStatusSource) this.target).userId();
                if (userIdResult instanceof StepResult.Success) {
                    String userId = (String) ((StepResult.Success) userIdResult).value;
                    // isActive is only queried once userId has succeeded; the first failure
                    // is returned unchanged.
                    StepResult activeResult = ((SurveyStatusSource) this.target).isActive();
                    if (activeResult instanceof StepResult.Success) {
                        // The value of isActive's success is cast to Boolean and unboxed, so it
                        // must be a non-null Boolean.
                        return new StepResult.Success(new UserSettings(userId,
                                ((Boolean) ((StepResult.Success) activeResult).value).booleanValue()));
                    }
                    return (StepResult.Failure) activeResult;
                }
                return (StepResult.Failure) userIdResult;
        }
    }
}
