/*
 * A part of the scan engine that must be set up before the engine starts. Modules are registered
 * with Factory.register and set up by Factory.initializeModules each time the engine loads.
 */
package com.lantavia.scanner;

import java.util.ArrayList;
import java.util.List;

public interface Module {
    void init();

    final class Factory {
        private static final List<Module> modules = new ArrayList<>();

        private Factory() {
        }

        public static synchronized void register(Module module) {
            if (!modules.contains(module)) {
                modules.add(module);
            }
        }

        public static synchronized void initializeModules() {
            for (Module module : modules) {
                module.init();
            }
        }
    }
}
