package app.sessionlog

/**
 * Handed to SessionListener.create.
 */
interface DependencyContainer
