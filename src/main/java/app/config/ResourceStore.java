package app.config;

import android.net.Uri;

import kotlin.Unit;

import java.util.List;

/**
 * Asset-keyed storage whose operations all report their outcome as a StepResult.
 */
public interface ResourceStore {
    StepResult<Unit> getIndex();
    StepResult<Unit> getPage(String tag);
    StepResult<Unit> getFiles(List<Asset> resources);
    StepResult<byte[]> getFile(Asset resource);
    StepResult<Uri> putFile(Asset resource, byte[] content);
}
