package de.quaderex.gemEngine;

import de.quaderex.gemEngine.api.GemEngineExtension;

import java.net.URLClassLoader;

/**
 * Keeps an extension together with the class loader its classes came from.
 */
class LoadedExtension {

    final GemEngineExtension instance;
    final URLClassLoader classLoader;

    LoadedExtension(GemEngineExtension instance, URLClassLoader classLoader) {
        this.instance = instance;
        this.classLoader = classLoader;
    }
}
