// Stand-in for Fabric Loader's FabricLoader: not the real interface.
package net.fabricmc.loader.api;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    /** True for a mod found on the classpath (its fabric.mod.json) and for the host's own parts. */
    boolean isModLoaded(String id);
}
