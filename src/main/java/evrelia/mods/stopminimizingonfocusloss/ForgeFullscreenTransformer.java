/*
 * Rewrites the bytecode of the Minecraft client class and the LWJGL Linux and Windows display
 * classes as the launch wrapper loads them, using a hand-written class-file reader rather than a
 * bytecode library. transform picks a patcher by class name. Each patcher checks the class-file
 * magic, parses the constant pool into entries, and collects the pool indices of the field or
 * method references it cares about. It then copies the bytes, walks the methods to their Code
 * attributes, and overwrites fixed opcode patterns in place without changing any length. If
 * nothing matched, it returns the untouched input array instead of the copy.
 */
package evrelia.mods.stopminimizingonfocusloss;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.launchwrapper.IClassTransformer;

/**
 * Holds no mutable state, so transform can be called for any number of classes in any order.
 */
public final class ForgeFullscreenTransformer implements IClassTransformer {
    private static final String MINECRAFT_DEOBF_CLASS = "net.minecraft.client.Minecraft";
    /**
     * Matched alongside the dotted name so the Minecraft patch applies whichever of the two names
     * the loader reports.
     */
    private static final String MINECRAFT_OBF_CLASS = "ave";
    private static final String LINUX_DISPLAY_CLASS = "org.lwjgl.opengl.LinuxDisplay";
    /**
     * Internal slash form is matched too, and the same string serves as the owner name when
     * comparing Methodref class entries.
     */
    private static final String LINUX_DISPLAY_INTERNAL_CLASS = "org/lwjgl/opengl/LinuxDisplay";
    private static final String WINDOWS_DISPLAY_CLASS = "org.lwjgl.opengl.WindowsDisplay";
    private static final String WINDOWS_DISPLAY_INTERNAL_CLASS = "org/lwjgl/opengl/WindowsDisplay";
    private static final String DISPLAY_OWNER = "org/lwjgl/opengl/Display";
    private static final String IS_ACTIVE_NAME = "isActive";
    private static final String IS_FULLSCREEN_NAME = "isFullscreen";
    private static final String NO_ARGUMENT_BOOLEAN_DESCRIPTOR = "()Z";
    private static final String APP_ACTIVATE_NAME = "appActivate";
    private static final String APP_ACTIVATE_DESCRIPTOR = "(ZJ)V";
    private static final String RELEASE_INPUT_NAME = "releaseInput";
    private static final String CURRENT_WINDOW_MODE_NAME = "current_window_mode";
    private static final String SHOW_WINDOW_NAME = "showWindow";
    private static final String SHOW_WINDOW_DESCRIPTOR = "(JI)V";
    private static final String BOOLEAN_DESCRIPTOR = "Z";
    private static final String INTEGER_DESCRIPTOR = "I";
    private static final String VOID_DESCRIPTOR = "()V";
    private static final String CODE_ATTRIBUTE_NAME = "Code";

    /**
     * Opcode values from the JVM instruction set, compared after masking each byte with 0xff
     * because Java bytes are signed.
     */
    private static final int ICONST_M1 = 0x02;
    private static final int ICONST_0 = 0x03;
    private static final int ICONST_2 = 0x05;
    private static final int BIPUSH = 0x10;
    private static final int INVOKESTATIC = 0xb8;
    private static final int INVOKEVIRTUAL = 0xb6;
    private static final int GETFIELD = 0xb4;
    private static final int GETSTATIC = 0xb2;
    private static final int ALOAD_0 = 0x2a;
    private static final int IFNE = 0x9a;
    private static final int IFEQ = 0x99;
    private static final int IF_ICMPNE = 0xa0;
    private static final int POP = 0x57;
    private static final int NOP = 0x00;

    static {
        // Runs once when this class is initialized, before the first transform call.
        StopMinimizingOnFocusLoss.prepareLwjgl2FullscreenPatch();
    }

    @Override
    public byte[] transform(String name, String transformedName, byte[] basicClass) {
        // A null class body is passed through as null rather than treated as an unpatchable class.
        if (basicClass == null) {
            return null;
        }

        // Each patcher runs under its own catch, so a parse failure caused by an unsupported pool
        // tag or an out-of-range offset only logs and returns the unchanged bytes.
        if (isMinecraftClass(name, transformedName)) {
            try {
                return patchMinecraftFullscreenHandling(basicClass);
            } catch (RuntimeException exception) {
                System.out.println("[Stop Minimizing on Focus Loss] Could not patch Minecraft fullscreen toggle: " + exception);
                return basicClass;
            }
        }

        if (isLwjglLinuxDisplayClass(name, transformedName)) {
            try {
                return patchLwjglLinuxDisplayHandling(basicClass);
            } catch (RuntimeException exception) {
                System.out.println("[Stop Minimizing on Focus Loss] Could not patch LWJGL2 Unix/X11 display iconify: " + exception);
                return basicClass;
            }
        }

        if (isLwjglWindowsDisplayClass(name, transformedName)) {
            try {
                return patchLwjglWindowsDisplayHandling(basicClass);
            } catch (RuntimeException exception) {
                System.out.println("[Stop Minimizing on Focus Loss] Could not patch LWJGL2 WindowsDisplay minimize: " + exception);
                return basicClass;
            }
        }

        // Every class not named above is returned as the same array, unmodified.
        return basicClass;
    }

    private static boolean isMinecraftClass(String name, String transformedName) {
        return MINECRAFT_DEOBF_CLASS.equals(name)
            || MINECRAFT_DEOBF_CLASS.equals(transformedName)
            || MINECRAFT_OBF_CLASS.equals(name)
            || MINECRAFT_OBF_CLASS.equals(transformedName);
    }

    private static boolean isLwjglLinuxDisplayClass(String name, String transformedName) {
        return LINUX_DISPLAY_CLASS.equals(name)
            || LINUX_DISPLAY_CLASS.equals(transformedName)
            || LINUX_DISPLAY_INTERNAL_CLASS.equals(name)
            || LINUX_DISPLAY_INTERNAL_CLASS.equals(transformedName);
    }

    private static boolean isLwjglWindowsDisplayClass(String name, String transformedName) {
        return WINDOWS_DISPLAY_CLASS.equals(name)
            || WINDOWS_DISPLAY_CLASS.equals(transformedName)
            || WINDOWS_DISPLAY_INTERNAL_CLASS.equals(name)
            || WINDOWS_DISPLAY_INTERNAL_CLASS.equals(transformedName);
    }

    /**
     * Targets releaseInput()V and blanks every "current_window_mode == 2" test found there; fields
     * are matched by name and int type with any owner.
     */
    private static byte[] patchLwjglLinuxDisplayHandling(byte[] original) {
        // 0xcafebabe is the class-file magic. Input without it is returned as is, and readU4
        // yields the same negative int as this literal for a matching header.
        if (readU4(original, 0) != 0xcafebabe) {
            return original;
        }

        // The pool count sits after the 4-byte magic and the 2-byte minor and major versions, and
        // entries begin at byte 10. Slot 0 stays null, matching the format's one-based indexing.
        int constantPoolCount = readU2(original, 8);
        ConstantPoolEntry[] entries = new ConstantPoolEntry[constantPoolCount];
        int offset = 10;

        for (int index = 1; index < constantPoolCount; index++) {
            int tag = original[offset] & 0xff;
            offset++;
            int payloadLength = payloadLength(original, offset, tag);
            byte[] payload = Arrays.copyOfRange(original, offset, offset + payloadLength);
            entries[index] = new ConstantPoolEntry(tag, payload);
            offset += payloadLength;
            // Long and double constants (tags 5 and 6) occupy two pool slots, so the next index is
            // skipped and left null. Without this, every later index would be off by one.
            if (tag == 5 || tag == 6) {
                index++;
            }
        }

        Set<Integer> currentWindowModeFieldIndices = new HashSet<>();
        for (int index = 1; index < constantPoolCount; index++) {
            if (isCurrentWindowModeField(entries, index)) {
                currentWindowModeFieldIndices.add(index);
            }
        }

        // Patching happens on a copy so that returning original on zero hits leaves the caller's
        // array exactly as it was.
        byte[] patchedClass = Arrays.copyOf(original, original.length);
        int suppressedIconifyBlocks = suppressLwjglNetWmIconify(patchedClass, entries, offset, currentWindowModeFieldIndices);
        if (suppressedIconifyBlocks == 0) {
            return original;
        }

        System.out.println("[Stop Minimizing on Focus Loss] Patched LWJGL2 Unix/X11 NetWM focus-loss iconify.");
        return patchedClass;
    }

    /**
     * Targets only appActivate(ZJ)V. A site is patched only if it calls Display.isFullscreen()Z
     * and then reaches this class's showWindow(JI)V soon after.
     */
    private static byte[] patchLwjglWindowsDisplayHandling(byte[] original) {
        if (readU4(original, 0) != 0xcafebabe) {
            return original;
        }

        int constantPoolCount = readU2(original, 8);
        ConstantPoolEntry[] entries = new ConstantPoolEntry[constantPoolCount];
        int offset = 10;

        for (int index = 1; index < constantPoolCount; index++) {
            int tag = original[offset] & 0xff;
            offset++;
            int payloadLength = payloadLength(original, offset, tag);
            byte[] payload = Arrays.copyOfRange(original, offset, offset + payloadLength);
            entries[index] = new ConstantPoolEntry(tag, payload);
            offset += payloadLength;
            if (tag == 5 || tag == 6) {
                index++;
            }
        }

        // A single Methodref cannot match both owner and name pairs, so the else-if only avoids a
        // second lookup.
        Set<Integer> displayIsFullscreenMethodIndices = new HashSet<>();
        Set<Integer> showWindowMethodIndices = new HashSet<>();
        for (int index = 1; index < constantPoolCount; index++) {
            if (isClassMethod(entries, index, DISPLAY_OWNER, IS_FULLSCREEN_NAME, NO_ARGUMENT_BOOLEAN_DESCRIPTOR)) {
                displayIsFullscreenMethodIndices.add(index);
            } else if (isClassMethod(entries, index, WINDOWS_DISPLAY_INTERNAL_CLASS, SHOW_WINDOW_NAME, SHOW_WINDOW_DESCRIPTOR)) {
                showWindowMethodIndices.add(index);
            }
        }

        byte[] patchedClass = Arrays.copyOf(original, original.length);
        int suppressedMinimizeBlocks = suppressWindowsFullscreenFocusLossMinimize(
            patchedClass,
            entries,
            offset,
            displayIsFullscreenMethodIndices,
            showWindowMethodIndices
        );
        if (suppressedMinimizeBlocks == 0) {
            return original;
        }

        System.out.println("[Stop Minimizing on Focus Loss] Patched LWJGL2 Windows fullscreen focus-loss minimize.");
        return patchedClass;
    }

    /**
     * Unlike the other patchers, this one scans the Code of every method in the class, not just a
     * single named method.
     */
    private static byte[] patchMinecraftFullscreenHandling(byte[] original) {
        if (readU4(original, 0) != 0xcafebabe) {
            return original;
        }

        int constantPoolCount = readU2(original, 8);
        ConstantPoolEntry[] entries = new ConstantPoolEntry[constantPoolCount];
        int offset = 10;

        for (int index = 1; index < constantPoolCount; index++) {
            int tag = original[offset] & 0xff;
            offset++;
            int payloadLength = payloadLength(original, offset, tag);
            byte[] payload = Arrays.copyOfRange(original, offset, offset + payloadLength);
            entries[index] = new ConstantPoolEntry(tag, payload);
            offset += payloadLength;
            if (tag == 5 || tag == 6) {
                index++;
            }
        }

        // Resolves Display.isActive()Z in two steps: first the Class entries (tag 7) naming
        // Display and the NameAndType entries (tag 12) for isActive ()Z, then any Methodref (tag
        // 10) joining one of each. Several pool entries may match, so sets are kept.
        Set<Integer> displayClassIndices = new HashSet<>();
        Set<Integer> isActiveNameAndTypeIndices = new HashSet<>();
        for (int index = 1; index < constantPoolCount; index++) {
            ConstantPoolEntry entry = entries[index];
            if (entry == null) {
                continue;
            }
            // For a Class entry, the first u2 of the payload is its name index. For a NameAndType,
            // offset 0 is the name and offset 2 is the descriptor.
            if (entry.tag == 7 && DISPLAY_OWNER.equals(utf8(entries, entry.u2(0)))) {
                displayClassIndices.add(index);
            } else if (entry.tag == 12
                && IS_ACTIVE_NAME.equals(utf8(entries, entry.u2(0)))
                && NO_ARGUMENT_BOOLEAN_DESCRIPTOR.equals(utf8(entries, entry.u2(2)))) {
                isActiveNameAndTypeIndices.add(index);
            }
        }

        Set<Integer> displayIsActiveMethodIndices = new HashSet<>();
        for (int index = 1; index < constantPoolCount; index++) {
            ConstantPoolEntry entry = entries[index];
            if (entry != null
                && entry.tag == 10
                && displayClassIndices.contains(entry.u2(0))
                && isActiveNameAndTypeIndices.contains(entry.u2(2))) {
                displayIsActiveMethodIndices.add(index);
            }
        }

        byte[] patchedClass = Arrays.copyOf(original, original.length);
        int suppressedFocusToggles = suppressFocusLossFullscreenToggle(patchedClass, entries, offset, displayIsActiveMethodIndices);
        if (suppressedFocusToggles == 0) {
            return original;
        }

        System.out.println("[Stop Minimizing on Focus Loss] Patched Minecraft focus-loss fullscreen toggle for Forge 1.8.9.");
        return patchedClass;
    }

    /**
     * Expects offset to point just past the constant pool, at access_flags, which is where the
     * parse loop leaves it. It returns the number of rewritten sites across all methods.
     */
    private static int suppressFocusLossFullscreenToggle(byte[] classBytes, ConstantPoolEntry[] entries, int offset, Set<Integer> displayIsActiveMethodIndices) {
        if (displayIsActiveMethodIndices.isEmpty()) {
            return 0;
        }

        offset += 6; // access_flags, this_class, super_class
        int interfacesCount = readU2(classBytes, offset);
        // Each interface entry is one u2 class index, so for example 3 interfaces add 2 + 6 bytes.
        offset += 2 + interfacesCount * 2;

        int fieldsCount = readU2(classBytes, offset);
        offset += 2;
        for (int index = 0; index < fieldsCount; index++) {
            offset = skipMember(classBytes, offset);
        }

        int methodsCount = readU2(classBytes, offset);
        offset += 2;

        int patched = 0;
        for (int index = 0; index < methodsCount; index++) {
            // A method_info header is access_flags, name_index, descriptor_index and
            // attributes_count, all u2, so the count is at +6 and the first attribute at +8.
            int attributesCount = readU2(classBytes, offset + 6);
            int attributeOffset = offset + 8;
            for (int attributeIndex = 0; attributeIndex < attributesCount; attributeIndex++) {
                int attributeNameIndex = readU2(classBytes, attributeOffset);
                // The attribute header is a u2 name index plus a u4 length, 6 bytes in all. The
                // length alone is used to step past any attribute, including Code.
                int attributeLength = readU4(classBytes, attributeOffset + 2);
                int infoOffset = attributeOffset + 6;
                if (CODE_ATTRIBUTE_NAME.equals(utf8(entries, attributeNameIndex))) {
                    // Code info starts with u2 max_stack and u2 max_locals, so code_length is at
                    // +4 and the bytecode itself begins at +8.
                    int codeLength = readU4(classBytes, infoOffset + 4);
                    int codeOffset = infoOffset + 8;
                    patched += suppressFocusLossFullscreenToggleInCode(classBytes, codeOffset, codeLength, entries, displayIsActiveMethodIndices);
                }
                attributeOffset = infoOffset + attributeLength;
            }
            // After the last attribute, attributeOffset lands on the next method_info, so the
            // methods are walked in sequence with no index.
            offset = attributeOffset;
        }

        return patched;
    }

    private static int suppressWindowsFullscreenFocusLossMinimize(
        byte[] classBytes,
        ConstantPoolEntry[] entries,
        int offset,
        Set<Integer> displayIsFullscreenMethodIndices,
        Set<Integer> showWindowMethodIndices
    ) {
        if (displayIsFullscreenMethodIndices.isEmpty() || showWindowMethodIndices.isEmpty()) {
            return 0;
        }

        offset += 6; // access_flags, this_class, super_class
        int interfacesCount = readU2(classBytes, offset);
        offset += 2 + interfacesCount * 2;

        int fieldsCount = readU2(classBytes, offset);
        offset += 2;
        for (int index = 0; index < fieldsCount; index++) {
            offset = skipMember(classBytes, offset);
        }

        int methodsCount = readU2(classBytes, offset);
        offset += 2;

        int patched = 0;
        for (int index = 0; index < methodsCount; index++) {
            // Name and descriptor are read from the method header at +2 and +4 so only the
            // appActivate(ZJ)V body is scanned.
            String methodName = utf8(entries, readU2(classBytes, offset + 2));
            String methodDescriptor = utf8(entries, readU2(classBytes, offset + 4));

            int attributesCount = readU2(classBytes, offset + 6);
            int attributeOffset = offset + 8;
            for (int attributeIndex = 0; attributeIndex < attributesCount; attributeIndex++) {
                int attributeNameIndex = readU2(classBytes, attributeOffset);
                int attributeLength = readU4(classBytes, attributeOffset + 2);
                int infoOffset = attributeOffset + 6;
                // If the name test fails, the attributes are still stepped over so that offset
                // reaches the next method.
                if (APP_ACTIVATE_NAME.equals(methodName)
                    && APP_ACTIVATE_DESCRIPTOR.equals(methodDescriptor)
                    && CODE_ATTRIBUTE_NAME.equals(utf8(entries, attributeNameIndex))) {
                    int codeLength = readU4(classBytes, infoOffset + 4);
                    int codeOffset = infoOffset + 8;
                    patched += suppressWindowsFullscreenFocusLossMinimizeInCode(
                        classBytes,
                        codeOffset,
                        codeLength,
                        displayIsFullscreenMethodIndices,
                        showWindowMethodIndices
                    );
                }
                attributeOffset = infoOffset + attributeLength;
            }
            offset = attributeOffset;
        }

        return patched;
    }

    /**
     * Same member walk as the other two, restricted to releaseInput()V, with the field index set
     * as the only key.
     */
    private static int suppressLwjglNetWmIconify(byte[] classBytes, ConstantPoolEntry[] entries, int offset, Set<Integer> currentWindowModeFieldIndices) {
        if (currentWindowModeFieldIndices.isEmpty()) {
            return 0;
        }

        offset += 6; // access_flags, this_class, super_class
        int interfacesCount = readU2(classBytes, offset);
        offset += 2 + interfacesCount * 2;

        int fieldsCount = readU2(classBytes, offset);
        offset += 2;
        for (int index = 0; index < fieldsCount; index++) {
            offset = skipMember(classBytes, offset);
        }

        int methodsCount = readU2(classBytes, offset);
        offset += 2;

        int patched = 0;
        for (int index = 0; index < methodsCount; index++) {
            String methodName = utf8(entries, readU2(classBytes, offset + 2));
            String methodDescriptor = utf8(entries, readU2(classBytes, offset + 4));

            int attributesCount = readU2(classBytes, offset + 6);
            int attributeOffset = offset + 8;
            for (int attributeIndex = 0; attributeIndex < attributesCount; attributeIndex++) {
                int attributeNameIndex = readU2(classBytes, attributeOffset);
                int attributeLength = readU4(classBytes, attributeOffset + 2);
                int infoOffset = attributeOffset + 6;
                if (RELEASE_INPUT_NAME.equals(methodName)
                    && VOID_DESCRIPTOR.equals(methodDescriptor)
                    && CODE_ATTRIBUTE_NAME.equals(utf8(entries, attributeNameIndex))) {
                    int codeLength = readU4(classBytes, infoOffset + 4);
                    int codeOffset = infoOffset + 8;
                    patched += suppressLwjglNetWmIconifyInCode(classBytes, codeOffset, codeLength, currentWindowModeFieldIndices);
                }
                attributeOffset = infoOffset + attributeLength;
            }
            offset = attributeOffset;
        }

        return patched;
    }

    private static int suppressFocusLossFullscreenToggleInCode(
        byte[] code,
        int codeOffset,
        int codeLength,
        ConstantPoolEntry[] entries,
        Set<Integer> displayIsActiveMethodIndices
    ) {
        // Pattern offsets from the isActive call at i: invokestatic at i..i+2, ifne at i+3,
        // aload_0 at i+6, getfield at i+7 to i+9, ifeq at i+10, aload_0 at i+13 and invokevirtual
        // at i+14 to i+16. The scan bound end - 17 keeps i+16 inside the code.
        int patched = 0;
        int end = codeOffset + codeLength;

        // Looks for "if (!Display.isActive() && this.<boolean>) this.<void method>();"
        // and turns the call into a pop of the receiver followed by nops.
        for (int instructionOffset = codeOffset; instructionOffset <= end - 17; instructionOffset++) {
            // The scan advances one byte at a time rather than by instruction, so a site is
            // recognised only through this full 17-byte byte-for-byte match.
            if ((code[instructionOffset] & 0xff) != INVOKESTATIC
                || !displayIsActiveMethodIndices.contains(readU2(code, instructionOffset + 1))
                || (code[instructionOffset + 3] & 0xff) != IFNE
                || (code[instructionOffset + 6] & 0xff) != ALOAD_0
                || (code[instructionOffset + 7] & 0xff) != GETFIELD
                || !isBooleanField(entries, readU2(code, instructionOffset + 8))
                || (code[instructionOffset + 10] & 0xff) != IFEQ
                || (code[instructionOffset + 13] & 0xff) != ALOAD_0
                || (code[instructionOffset + 14] & 0xff) != INVOKEVIRTUAL
                || !isNoArgumentVoidMethod(entries, readU2(code, instructionOffset + 15))) {
                continue;
            }

            // The pop consumes the receiver pushed by aload_0 at i+13, and the nops fill the two
            // operand bytes. Stack depth and code length therefore stay the same, and every branch
            // offset stays valid.
            code[instructionOffset + 14] = (byte) POP;
            code[instructionOffset + 15] = (byte) NOP;
            code[instructionOffset + 16] = (byte) NOP;
            patched++;
        }

        return patched;
    }

    private static int suppressWindowsFullscreenFocusLossMinimizeInCode(
        byte[] code,
        int codeOffset,
        int codeLength,
        Set<Integer> displayIsFullscreenMethodIndices,
        Set<Integer> showWindowMethodIndices
    ) {
        int patched = 0;
        int end = codeOffset + codeLength;

        // Replaces a Display.isFullscreen() check guarding a minimize call with a constant false.
        for (int instructionOffset = codeOffset; instructionOffset <= end - 8; instructionOffset++) {
            if ((code[instructionOffset] & 0xff) != INVOKESTATIC
                || !displayIsFullscreenMethodIndices.contains(readU2(code, instructionOffset + 1))
                || (code[instructionOffset + 3] & 0xff) != IFEQ
                || !isFollowedByWindowsMinimizeBlock(code, end, instructionOffset, showWindowMethodIndices)) {
                continue;
            }

            // iconst_0 pushes the same int-sized value the boolean call would return, and the two
            // nops keep the length. With zero on the stack, ifeq always takes its branch past the
            // guarded code.
            code[instructionOffset] = (byte) ICONST_0;
            code[instructionOffset + 1] = (byte) NOP;
            code[instructionOffset + 2] = (byte) NOP;
            patched++;
        }

        return patched;
    }

    /**
     * Confirms that the ifeq guards this class's showWindow call, looking for "bipush 7;
     * invokestatic showWindow". Only that exact argument byte is accepted.
     */
    private static boolean isFollowedByWindowsMinimizeBlock(
        byte[] code,
        int codeEnd,
        int fullscreenCheckOffset,
        Set<Integer> showWindowMethodIndices
    ) {
        // Searches from just past the ifeq, at check + 6, to at most 32 bytes after the check. For
        // example, a check at 20 with code ending at 100 scans start offsets 26 to 47, so each
        // 5-byte match stays inside the window.
        int searchEnd = Math.min(codeEnd, fullscreenCheckOffset + 32);
        for (int offset = fullscreenCheckOffset + 6; offset <= searchEnd - 5; offset++) {
            if ((code[offset] & 0xff) == BIPUSH
                && (code[offset + 1] & 0xff) == 7
                && (code[offset + 2] & 0xff) == INVOKESTATIC
                && showWindowMethodIndices.contains(readU2(code, offset + 3))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts any Fieldref (tag 9) whose type descriptor is Z, whatever its owner or name. The
     * surrounding opcode pattern does the remaining narrowing.
     */
    private static boolean isBooleanField(ConstantPoolEntry[] entries, int fieldrefIndex) {
        ConstantPoolEntry fieldref = entries[fieldrefIndex];
        if (fieldref == null || fieldref.tag != 9) {
            return false;
        }

        // For both Fieldref and Methodref, the payload holds class_index at offset 0 and
        // name_and_type_index at offset 2.
        ConstantPoolEntry nameAndType = entries[fieldref.u2(2)];
        return nameAndType != null
            && nameAndType.tag == 12
            && BOOLEAN_DESCRIPTOR.equals(utf8(entries, nameAndType.u2(2)));
    }

    /**
     * Matches any Methodref with descriptor ()V, regardless of owner or method name.
     */
    private static boolean isNoArgumentVoidMethod(ConstantPoolEntry[] entries, int methodrefIndex) {
        ConstantPoolEntry methodref = entries[methodrefIndex];
        if (methodref == null || methodref.tag != 10) {
            return false;
        }

        ConstantPoolEntry nameAndType = entries[methodref.u2(2)];
        return nameAndType != null
            && nameAndType.tag == 12
            && VOID_DESCRIPTOR.equals(utf8(entries, nameAndType.u2(2)));
    }

    /**
     * All three parts must match exactly: the owner in internal slash form, the simple name and
     * the full descriptor.
     */
    private static boolean isClassMethod(ConstantPoolEntry[] entries, int methodrefIndex, String owner, String name, String descriptor) {
        ConstantPoolEntry methodref = entries[methodrefIndex];
        if (methodref == null || methodref.tag != 10) {
            return false;
        }

        ConstantPoolEntry classEntry = entries[methodref.u2(0)];
        ConstantPoolEntry nameAndType = entries[methodref.u2(2)];
        return classEntry != null
            && classEntry.tag == 7
            && owner.equals(utf8(entries, classEntry.u2(0)))
            && nameAndType != null
            && nameAndType.tag == 12
            && name.equals(utf8(entries, nameAndType.u2(0)))
            && descriptor.equals(utf8(entries, nameAndType.u2(2)));
    }

    /**
     * Owner is not checked, so a current_window_mode int field referenced from any class
     * qualifies.
     */
    private static boolean isCurrentWindowModeField(ConstantPoolEntry[] entries, int fieldrefIndex) {
        ConstantPoolEntry fieldref = entries[fieldrefIndex];
        if (fieldref == null || fieldref.tag != 9) {
            return false;
        }

        ConstantPoolEntry nameAndType = entries[fieldref.u2(2)];
        return nameAndType != null
            && nameAndType.tag == 12
            && CURRENT_WINDOW_MODE_NAME.equals(utf8(entries, nameAndType.u2(0)))
            && INTEGER_DESCRIPTOR.equals(utf8(entries, nameAndType.u2(2)));
    }

    /**
     * The pattern is getstatic at i..i+2, iconst_2 at i+3 and if_icmpne at i+4..i+6, hence the
     * bound end - 7. Only the one-byte constant opcode is swapped, so the length and the branch
     * target are unchanged.
     */
    private static int suppressLwjglNetWmIconifyInCode(byte[] code, int codeOffset, int codeLength, Set<Integer> currentWindowModeFieldIndices) {
        int patched = 0;
        int end = codeOffset + codeLength;
        // Changes "current_window_mode == 2" into a comparison with -1 so the guarded block is skipped.
        for (int instructionOffset = codeOffset; instructionOffset <= end - 7; instructionOffset++) {
            if ((code[instructionOffset] & 0xff) != GETSTATIC
                || !currentWindowModeFieldIndices.contains(readU2(code, instructionOffset + 1))
                || (code[instructionOffset + 3] & 0xff) != ICONST_2
                || (code[instructionOffset + 4] & 0xff) != IF_ICMPNE) {
                continue;
            }

            code[instructionOffset + 3] = (byte) ICONST_M1;
            patched++;
        }
        return patched;
    }

    /**
     * field_info has the same header layout as method_info. This skips the 8-byte header, then 6
     * bytes plus the length of each attribute, and returns the offset of the next member.
     */
    private static int skipMember(byte[] bytes, int offset) {
        int attributesCount = readU2(bytes, offset + 6);
        offset += 8;
        for (int index = 0; index < attributesCount; index++) {
            int attributeLength = readU4(bytes, offset + 2);
            offset += 6 + attributeLength;
        }
        return offset;
    }

    /**
     * Returns the size of the bytes after the tag byte. For example, a Utf8 entry of length 3 is 2
     * + 3 = 5 bytes, and a MethodHandle is a u1 kind plus a u2 index, 3 bytes. Any tag not listed
     * throws, which transform turns into leaving the class unmodified.
     */
    private static int payloadLength(byte[] bytes, int offset, int tag) {
        switch (tag) {
            case 1:
                return 2 + readU2(bytes, offset);
            case 7:
            case 8:
            case 16:
            case 19:
            case 20:
                return 2;
            case 3:
            case 4:
            case 9:
            case 10:
            case 11:
            case 12:
            case 18:
                return 4;
            case 5:
            case 6:
                return 8;
            case 15:
                return 3;
            default:
                throw new IllegalArgumentException("Unsupported class-file constant pool tag " + tag);
        }
    }

    /**
     * Returns null for an empty or non-Utf8 slot, so callers compare with constant.equals(result)
     * and simply get false. The first two payload bytes are the length prefix and are skipped; for
     * example, payload 00 03 28 29 5A yields the three-character string "()Z".
     */
    private static String utf8(ConstantPoolEntry[] entries, int index) {
        ConstantPoolEntry entry = entries[index];
        if (entry == null || entry.tag != 1) {
            return null;
        }
        // Decodes with the platform default charset. This reproduces the ASCII names compared in
        // this class.
        return new String(entry.payload, 2, entry.payload.length - 2);
    }

    private static int readU4(byte[] bytes, int offset) {
        // Big-endian: bytes ca fe ba be give 0xcafe << 16 | 0xbabe. Values of 2^31 or more come
        // out negative.
        return (readU2(bytes, offset) << 16) | readU2(bytes, offset + 2);
    }

    private static int readU2(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
    }

    /**
     * One parsed constant pool slot: the tag byte and a copy of the bytes that follow it, with any
     * Utf8 length prefix included.
     */
    private static final class ConstantPoolEntry {
        private final int tag;
        private final byte[] payload;

        private ConstantPoolEntry(int tag, byte[] payload) {
            this.tag = tag;
            this.payload = payload;
        }

        /**
         * Reads a big-endian u2 relative to the payload start, not the class file. For example,
         * u2(2) on a Methodref is its NameAndType index.
         */
        private int u2(int offset) {
            return readU2(payload, offset);
        }
    }
}
