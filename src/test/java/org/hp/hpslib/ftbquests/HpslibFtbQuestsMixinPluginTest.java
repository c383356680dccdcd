/*
 * Checks a mixin plugin that enables the FTB Quests editor mixins only when both ftbquests and
 * ftblibrary are loaded and the target class has the members each mixin relies on. Each test
 * generates class files with ASM into a temporary directory. It then maps the given mod ids to a
 * mod file on that directory through the global LoadingModList and asks shouldApplyMixin about a
 * target and mixin pair. The toolbar's shape picks between the two toolbar mixins: an alignWidgets
 * holding the constant 0xEF selects the legacy one, and a getLayout method selects the layout one.
 */
package org.hp.hpslib.ftbquests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFile;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

class HpslibFtbQuestsMixinPluginTest {
    static final String PKG = "org.hp.hpslib.mixin.ftbquests.";
    static final String EDITOR = PKG + "MultilineTextEditorScreenMixin";
    static final String LEGACY = PKG + "MultilineTextEditorToolbarMixin";
    static final String LAYOUT = PKG + "MultilineTextEditorToolbarLayoutMixin";
    static final String TOOLBAR = "dev.ftb.mods.ftbquests.client.gui.MultilineTextEditorScreen$Toolbar";
    static final String SCREEN = "dev.ftb.mods.ftbquests.client.gui.MultilineTextEditorScreen";
    /**
     * Toolbar constructor descriptor: it takes the enclosing screen and a Panel and returns void.
     */
    static final String INIT = "(Ldev/ftb/mods/ftbquests/client/gui/MultilineTextEditorScreen;Ldev/ftb/mods/ftblibrary/client/gui/widget/Panel;)V";

    @TempDir
    Path modDir;

    @AfterEach
    void tearDown() {
        // LoadingModList is global state; clearing it keeps one test's mods from reaching the
        // next.
        LoadingModList.set(null);
    }

    void writeClass(String name, Consumer<ClassWriter> body) throws Exception {
        // COMPUTE_MAXS makes ASM work out stack and local sizes, so the values later passed to
        // visitMaxs are not relied on.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name.replace('.', '/'), null, "java/lang/Object", null);
        body.accept(cw);
        // The file path follows the binary name, so the nested toolbar keeps its '$' in the file
        // name.
        Path file = modDir.resolve(name.replace('.', '/') + ".class");
        Files.createDirectories(file.getParent());
        Files.write(file, cw.toByteArray());
    }

    static void method(ClassWriter cw, String name, String desc) {
        // The method is abstract, so the class declares the member with no code; these checks need
        // only names and descriptors.
        cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, name, desc, null, null).visitEnd();
    }

    static void alignWidgets(ClassWriter cw, int constant) {
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "alignWidgets", "()V", null, null);
        mv.visitCode();
        // SIPUSH is used because the constants here, 0xEF and 0xEE, lie above the signed byte
        // range BIPUSH can hold. The value is popped at once, since it only has to appear in the
        // bytecode.
        mv.visitIntInsn(Opcodes.SIPUSH, constant);
        mv.visitInsn(Opcodes.POP);
        mv.visitInsn(Opcodes.RETURN);
        mv.visitMaxs(1, 1);
        mv.visitEnd();
    }

    void writeLegacyToolbar() throws Exception {
        writeClass(TOOLBAR, cw -> {
            method(cw, "<init>", INIT);
            method(cw, "addWidgets", "()V");
            alignWidgets(cw, 0xEF);
        });
    }

    HpslibFtbQuestsMixinPlugin load(String... modIds) {
        Map<String, ModFileInfo> mods = new HashMap<>();
        for (String id : modIds) {
            // Every id maps to the same directory, so both mods see the classes written there.
            mods.put(id, new ModFileInfo(new ModFile(modDir)));
        }
        LoadingModList.set(new LoadingModList(mods));
        HpslibFtbQuestsMixinPlugin plugin = new HpslibFtbQuestsMixinPlugin();
        plugin.onLoad("org.hp.hpslib.mixin.ftbquests");
        return plugin;
    }

    List<Boolean> answers(HpslibFtbQuestsMixinPlugin plugin) {
        // The order is fixed as legacy then layout, which the List.of expectations below follow.
        return List.of(plugin.shouldApplyMixin(TOOLBAR, LEGACY), plugin.shouldApplyMixin(TOOLBAR, LAYOUT));
    }

    @Test
    void toolbarMixinChosenByTheInstalledClassShape() throws Exception {
        writeLegacyToolbar();
        assertEquals(List.of(true, false), answers(load("ftbquests", "ftblibrary")));

        // Replacing alignWidgets with getLayout flips the choice; load makes a new plugin, so the
        // rewritten class is read afresh.
        writeClass(TOOLBAR, cw -> {
            method(cw, "<init>", INIT);
            method(cw, "addWidgets", "()V");
            method(cw, "getLayout", "()Ldev/ftb/mods/ftblibrary/client/gui/layout/WidgetLayout;");
        });
        assertEquals(List.of(false, true), answers(load("ftbquests", "ftblibrary")));
    }

    @Test
    void refusesWithoutBothModsOrWithoutTheTarget() throws Exception {
        writeLegacyToolbar();
        LoadingModList.set(null);
        HpslibFtbQuestsMixinPlugin none = new HpslibFtbQuestsMixinPlugin();
        // onLoad receives the package with a trailing dot here, unlike in load, and there is still
        // no mod list to check.
        none.onLoad(PKG);
        assertEquals(List.of(false, false), answers(none));
        // Either mod on its own is not enough.
        assertEquals(List.of(false, false), answers(load("ftbquests")));
        assertEquals(List.of(false, false), answers(load("ftblibrary")));
        // A target with no class file is refused, even for a mixin name the plugin has no rule
        // for.
        assertFalse(load("ftbquests", "ftblibrary").shouldApplyMixin(TOOLBAR + "Gone", PKG + "Other"), "missing target");
        // An unrecognised mixin name is allowed as long as the target class can be read.
        assertTrue(load("ftbquests", "ftblibrary").shouldApplyMixin(TOOLBAR, PKG + "Other"), "unnamed mixin, readable target");
    }

    @Test
    void eachMixinNeedsItsMembers() throws Exception {
        writeClass(SCREEN, cw -> {
            cw.visitField(Opcodes.ACC_PRIVATE, "textBox", "Ldev/ftb/mods/ftblibrary/client/gui/widget/MultilineTextBox;", null, null).visitEnd();
            method(cw, "insertAtEndOfLine", "(Ljava/lang/String;)V");
        });
        // One plugin serves every query below while the class files are rewritten, so its answers
        // must follow each rewrite rather than the first read.
        HpslibFtbQuestsMixinPlugin plugin = load("ftbquests", "ftblibrary");
        assertTrue(plugin.shouldApplyMixin(SCREEN, EDITOR));
        writeClass(SCREEN, cw -> {
            // The field must carry the MultilineTextBox type; the same name typed as Object fails.
            cw.visitField(Opcodes.ACC_PRIVATE, "textBox", "Ljava/lang/Object;", null, null).visitEnd();
            method(cw, "insertAtEndOfLine", "(Ljava/lang/String;)V");
        });
        assertFalse(plugin.shouldApplyMixin(SCREEN, EDITOR), "field of another type");
        writeClass(SCREEN, cw ->
                cw.visitField(Opcodes.ACC_PRIVATE, "textBox", "Ldev/ftb/mods/ftblibrary/client/gui/widget/MultilineTextBox;", null, null).visitEnd());
        assertFalse(plugin.shouldApplyMixin(SCREEN, EDITOR), "method missing");

        writeClass(TOOLBAR, cw -> {
            method(cw, "<init>", INIT);
            method(cw, "addWidgets", "()V");
            // 0xEE instead of 0xEF rules out the legacy mixin, and getLayout alongside
            // alignWidgets still rules out the layout one.
            alignWidgets(cw, 0xEE);
            method(cw, "getLayout", "()Ldev/ftb/mods/ftblibrary/client/gui/layout/WidgetLayout;");
        });
        assertEquals(List.of(false, false), answers(plugin), "alignWidgets without 0xEF; layout only without alignWidgets");
        writeClass(TOOLBAR, cw -> {
            // Without the two-argument constructor, neither mixin applies.
            method(cw, "addWidgets", "()V");
            alignWidgets(cw, 0xEF);
        });
        assertEquals(List.of(false, false), answers(plugin), "constructor missing");
        writeClass(TOOLBAR, cw -> {
            // With neither alignWidgets nor getLayout, no shape matches.
            method(cw, "<init>", INIT);
            method(cw, "addWidgets", "()V");
        });
        assertEquals(List.of(false, false), answers(plugin), "getLayout missing");
    }
}
