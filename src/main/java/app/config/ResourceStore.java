package app.config;

import android.net.Uri;

import kotlin.Unit;

import java.util.List;

/**
 * Asset-keyed storage whose operations all report their outcome as a Result2.
 */
public interface ResourceStore {
    Result2<Unit> getIndex();
    Result2<Unit> getPage(String tag);
    Result2<Unit> getFiles(List<Asset> resources);
    Result2<byte[]> getFile(Asset resource);
    Result2<Uri> putFile(Asset resource, byte[] content);
}
