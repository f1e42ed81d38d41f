/*
 * Runs the transformer over real class files read from the test classpath and checks each result
 * byte by byte. For each patched class, assertChanged finds the span between the first and last
 * differing byte. It requires that span to start at the expected opcode and to equal the expected
 * replacement, which keeps the array length, so no other offset in the class moves. Inputs the
 * transformer must leave alone are checked with assertSame, so returning an equal copy would also
 * fail.
 */
package evrelia.mods.stopminimizingonfocusloss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class ForgeFullscreenTransformerTest {
    private final ForgeFullscreenTransformer transformer = new ForgeFullscreenTransformer();

    @Test
    void minecraftFocusLossToggleCallBecomesPopUnderBothNames() throws IOException {
        byte[] original = classBytes("net/minecraft/client/Minecraft");
        // The same bytes are patched under both the dotted class name and "ave", and each must
        // give the identical edit.
        for (String name : new String[]{"net.minecraft.client.Minecraft", "ave"}) {
            // Each name gets its own copy, so a transformer that edits its input array cannot
            // leave the second run with bytes already patched.
            byte[] patched = transformer.transform(name, name, original.clone());
            // invokevirtual toggleFullscreen() -> pop, nop, nop
            assertChanged(original, patched, 0xb6, 0x57, 0x00, 0x00);
        }
    }

    @Test
    void linuxDisplayReleaseInputNoLongerMatchesWindowMode2() throws IOException {
        byte[] original = classBytes("org/lwjgl/opengl/LinuxDisplay");
        byte[] patched = transformer.transform("org.lwjgl.opengl.LinuxDisplay", "org.lwjgl.opengl.LinuxDisplay", original.clone());
        // iconst_2 -> iconst_m1, once, in releaseInput only
        assertChanged(original, patched, 0x05, 0x02);
    }

    @Test
    void windowsDisplayAppActivateFullscreenCheckBecomesFalse() throws IOException {
        byte[] original = classBytes("org/lwjgl/opengl/WindowsDisplay");
        byte[] patched = transformer.transform("org.lwjgl.opengl.WindowsDisplay", "org.lwjgl.opengl.WindowsDisplay", original.clone());
        // invokestatic Display.isFullscreen() -> iconst_0, nop, nop
        assertChanged(original, patched, 0xb8, 0x03, 0x00, 0x00);
    }

    @Test
    void passesThroughWhatItCannotOrNeedNotPatch() throws IOException {
        byte[] minecraft = classBytes("net/minecraft/client/Minecraft");
        byte[] notAClass = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        // The class-file magic followed by a constant-pool entry with an unknown tag, so parsing
        // has to stop and hand the input back.
        byte[] unknownPoolTag = {(byte) 0xca, (byte) 0xfe, (byte) 0xba, (byte) 0xbe, 0, 0, 0, 52, 0, 2, 99, 0, 0};

        assertNull(transformer.transform("ave", "ave", null));
        assertSame(minecraft, transformer.transform("some.Other", "some.Other", minecraft));
        assertSame(notAClass, transformer.transform("ave", "ave", notAClass));
        assertSame(unknownPoolTag, transformer.transform("ave", "ave", unknownPoolTag));
        assertSame(unknownPoolTag, transformer.transform("org/lwjgl/opengl/LinuxDisplay", "org/lwjgl/opengl/LinuxDisplay", unknownPoolTag));
        assertSame(minecraft, transformer.transform("org/lwjgl/opengl/LinuxDisplay", "org/lwjgl/opengl/LinuxDisplay", minecraft));
        // WindowsDisplay's own name with bytes that lack its target instruction must also come
        // back as the very same array.
        assertSame(minecraft, transformer.transform("org.lwjgl.opengl.WindowsDisplay", "org.lwjgl.opengl.WindowsDisplay", minecraft));
    }

    /** Checks that one run of bytes changed, starting at the opcode given, and to the bytes given. */
    private static void assertChanged(byte[] original, byte[] patched, int originalOpcode, int... expected) {
        assertEquals(original.length, patched.length);
        int first = 0;
        // The forward and backward scans bound the changed span; if nothing changed, first reaches
        // the array length and the opcode read below throws, so the test still fails.
        while (first < original.length && original[first] == patched[first]) {
            first++;
        }
        int last = original.length - 1;
        while (last > first && original[last] == patched[last]) {
            last--;
        }
        // Masked with 0xff because bytes are signed: 0xb6 read as a byte is -74.
        assertEquals(originalOpcode, original[first] & 0xff);
        byte[] expectedBytes = new byte[expected.length];
        for (int index = 0; index < expected.length; index++) {
            expectedBytes[index] = (byte) expected[index];
        }
        // For invokevirtual the span runs from the opcode through its two index bytes, three bytes
        // compared with pop, nop, nop.
        byte[] changed = new byte[last - first + 1];
        System.arraycopy(patched, first, changed, 0, changed.length);
        assertArrayEquals(expectedBytes, changed);
    }

    private static byte[] classBytes(String internalName) throws IOException {
        try (InputStream in = ForgeFullscreenTransformerTest.class.getClassLoader().getResourceAsStream(internalName + ".class")) {
            return in.readAllBytes();
        }
    }
}
