package app.config;

/**
 * File storage held by OmidUtils.
 */
public interface StorageManager {
}
