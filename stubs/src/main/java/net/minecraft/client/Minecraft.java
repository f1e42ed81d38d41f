package net.minecraft.client;

import org.lwjgl.opengl.Display;

/**
 * Stand-in for the Minecraft 1.8.9 client's main class, holding only the focus-loss fullscreen
 * toggle of its game loop, in the shape the game compiles to.
 */
public class Minecraft {
    private boolean fullscreen;

    public void runGameLoop() {
        if (!Display.isActive() && this.fullscreen) {
            this.toggleFullscreen();
        }
    }

    public void toggleFullscreen() {
        this.fullscreen = !this.fullscreen;
    }
}
