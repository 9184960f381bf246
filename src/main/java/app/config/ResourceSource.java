/*
 * Storage addressed by filename, reached through ResourceStoreAdapter. The adapter turns each
 * asset into its cachePath before calling any method here.
 */
package app.config;

import android.net.Uri;

import kotlin.Unit;

import java.util.List;

/**
 * Filename-keyed storage behind ResourceStoreAdapter; every operation reports through StepResult.
 */
public interface ResourceSource {
    StepResult<byte[]> getPage(String filename);
    StepResult<Unit> getFiles(List<String> filenames);
    /**
     * The adapter's getPage calls this with "index.html" as the filename.
     */
    StepResult<Unit> getPageInFolder(String folder, String filename);
    StepResult<Uri> putFile(String filename, byte[] content);
    StepResult<Unit> getIndex();
}
