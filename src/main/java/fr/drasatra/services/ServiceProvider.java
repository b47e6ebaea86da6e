package fr.drasatra.services;

/**
 * Implemented by the application object, which hands its ServiceManager to the engine.
 */
public interface ServiceProvider {
    ServiceManager provideServiceManager();
}
