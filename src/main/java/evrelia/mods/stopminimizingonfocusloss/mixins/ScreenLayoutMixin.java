/*
 * Before each Screen render-state extraction, screens implementing SettingsButtonHost re-place
 * their settings button.
 */
package evrelia.mods.stopminimizingonfocusloss.mixins;

import net.minecraft.client.gui.screens.Screen;

import evrelia.mods.stopminimizingonfocusloss.client.SettingsButtonHost;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public abstract class ScreenLayoutMixin {

	@Inject(method = "extractRenderState", at = @At("HEAD"))
	private void stopMinimizingOnFocusLoss$layout(CallbackInfo ci) {
		// Once mixed in, this is the Screen instance itself, so the cast-free pattern check picks
		// out only host screens and leaves every other screen unchanged.
		if (this instanceof SettingsButtonHost host) {
			host.stopMinimizingOnFocusLoss$placeSettingsButton();
		}
	}
}
