/*
 * Extension contract: onEnable receives the GemEngine plugin; onDisable takes nothing.
 */
package de.quaderex.gemEngine.api;

import de.quaderex.gemEngine.GemEngine;

public interface GemEngineExtension {
    void onEnable(GemEngine plugin);
    void onDisable();
}
