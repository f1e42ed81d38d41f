/*
 * Forge loading plugin that names one bytecode transformer for FML to load, supplies no mod
 * container, setup class or access transformer, and calls the LWJGL2 fullscreen patch preparation
 * both when the class loads and when FML injects data.
 */
package evrelia.mods.stopminimizingonfocusloss;

import java.util.Map;

import net.minecraftforge.fml.relauncher.IFMLLoadingPlugin;

@SuppressWarnings("unused")
@IFMLLoadingPlugin.Name("Stop Minimizing on Focus Loss")
@IFMLLoadingPlugin.SortingIndex(1001)
public final class ForgeFullscreenLoadingPlugin implements IFMLLoadingPlugin {
    static {
        StopMinimizingOnFocusLoss.prepareLwjgl2FullscreenPatch();
    }

    @Override
    public String[] getASMTransformerClass() {
        // FML finds the transformer by this exact string, so it must change if that class is
        // renamed or moved.
        return new String[]{"evrelia.mods.stopminimizingonfocusloss.ForgeFullscreenTransformer"};
    }

    @Override
    public String getModContainerClass() {
        // Returning null means no container class is supplied.
        return null;
    }

    @Override
    public String getSetupClass() {
        return null;
    }

    @Override
    public void injectData(Map<String, Object> data) {
        // Calls the preparation again, the static block having already run it once.
        StopMinimizingOnFocusLoss.prepareLwjgl2FullscreenPatch();
    }

    @Override
    public String getAccessTransformerClass() {
        return null;
    }
}
