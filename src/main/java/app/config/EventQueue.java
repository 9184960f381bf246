package app.config;

/**
 * Queue of survey events held by OmidUtils.
 */
public interface EventQueue {
}
