package app.config;

import android.net.Uri;

import kotlin.Unit;

import java.util.List;

/**
 * Filename-keyed storage behind ResourceStoreAdapter; every operation reports through Result2.
 */
public interface ResourceSource {
    Result2<byte[]> getPage(String filename);
    Result2<Unit> getFiles(List<String> filenames);
    Result2<Unit> getPageInFolder(String folder, String filename);
    Result2<Uri> putFile(String filename, byte[] content);
    Result2<Unit> getIndex();
}
