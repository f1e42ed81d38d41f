package evrelia.mods.stopminimizingonfocusloss.client;

/** Implemented by screens whose settings button is re-placed by
 * {@code ScreenLayoutMixin} at the start of each render state extraction. */
public interface SettingsButtonHost {
	/**
	 * Called before every render state extraction, so it should be cheap and repeatable.
	 */
	void stopMinimizingOnFocusLoss$placeSettingsButton();
}
