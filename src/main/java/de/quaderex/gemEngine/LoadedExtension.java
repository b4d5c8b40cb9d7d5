package de.quaderex.gemEngine;

import de.quaderex.gemEngine.api.GemEngineExtension;

import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a jar's extensions together with the class loader their classes came from.
 */
class LoadedExtension {

    final List<GemEngineExtension> instances = new ArrayList<>();
    final URLClassLoader classLoader;

    LoadedExtension(URLClassLoader classLoader) {
        this.classLoader = classLoader;
    }
}
