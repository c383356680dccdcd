/*
 * Mixin config plugin that gates the hpslib FTB Quests mixins on what the installed FTB Quests
 * actually contains. onLoad records whether both ftbquests and ftblibrary are in the loading mod
 * list, and shouldApplyMixin rejects every mixin when they are not. For each remaining mixin it
 * reads the target class's bytecode without loading the class. For the three known mixins, it
 * checks that the fields, methods and descriptors they rely on exist. The two toolbar mixins are
 * chosen by the presence of alignWidgets()V, so at most one of them applies to a given build.
 */
package org.hp.hpslib.ftbquests;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

public final class HpslibFtbQuestsMixinPlugin implements IMixinConfigPlugin {
    private static final Logger LOGGER = LoggerFactory.getLogger("hpslib.ftbquests.mixin");
    /**
     * Fully qualified names compared against mixinClassName; a mixin whose name matches none of
     * these takes the default true branch.
     */
    private static final String EDITOR_MIXIN = "org.hp.hpslib.mixin.ftbquests.MultilineTextEditorScreenMixin";
    private static final String TOOLBAR_LEGACY_MIXIN = "org.hp.hpslib.mixin.ftbquests.MultilineTextEditorToolbarMixin";
    private static final String TOOLBAR_LAYOUT_MIXIN = "org.hp.hpslib.mixin.ftbquests.MultilineTextEditorToolbarLayoutMixin";

    /**
     * JVM descriptors matched exactly against ASM name/desc pairs: the toolbar constructor taking
     * the editor screen and a Panel, the textBox field type, and the no-arg getLayout return type.
     */
    private static final String TOOLBAR_INIT_DESC =
            "(Ldev/ftb/mods/ftbquests/client/gui/MultilineTextEditorScreen;Ldev/ftb/mods/ftblibrary/client/gui/widget/Panel;)V";
    private static final String TEXT_BOX_FIELD_DESC =
            "Ldev/ftb/mods/ftblibrary/client/gui/widget/MultilineTextBox;";
    private static final String WIDGET_LAYOUT_RETURN_DESC =
            "()Ldev/ftb/mods/ftblibrary/client/gui/layout/WidgetLayout;";

    /**
     * Set in onLoad, which Mixin calls before shouldApplyMixin; false when the mod list is
     * unavailable.
     */
    private boolean ftbQuestsLoaded;

    @Override
    public void onLoad(String mixinPackage) {
        LoadingModList modList = LoadingModList.get();
        ftbQuestsLoaded = modList != null
                && modList.getModFileById("ftbquests") != null
                && modList.getModFileById("ftblibrary") != null;
    }

    @Override
    public String getRefMapperConfig() {
        // Null makes Mixin use the refmap named in the config.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        if (!ftbQuestsLoaded) {
            return false;
        }

        // A missing class yields null rather than an exception, so a mixin whose target is absent
        // is skipped with a warning instead of failing the load.
        ClassNode targetNode = readFtbClassNode(targetClassName);
        if (targetNode == null) {
            LOGGER.warn("Skip HPSlib FTB mixin {} because target class {} is missing", mixinClassName, targetClassName);
            return false;
        }

        if (EDITOR_MIXIN.equals(mixinClassName)) {
            // The editor mixin needs a textBox field of type MultilineTextBox and
            // insertAtEndOfLine(String); either missing, or present with another descriptor, skips
            // it.
            boolean compatible = hasField(targetNode, "textBox", TEXT_BOX_FIELD_DESC)
                    && hasMethod(targetNode, "insertAtEndOfLine", "(Ljava/lang/String;)V");
            if (!compatible) {
                LOGGER.warn("Skip {} because {} signature changed in installed FTB Quests", mixinClassName, targetClassName);
            }
            return compatible;
        }

        if (TOOLBAR_LEGACY_MIXIN.equals(mixinClassName)) {
            // The legacy toolbar mixin requires the constructor, addWidgets, and an alignWidgets
            // body containing the int constant 0xEF. A build with the same signatures but a
            // different body is rejected silently.
            MethodNode alignMethod = findMethod(targetNode, "alignWidgets", "()V");
            boolean matched = hasMethod(targetNode, "<init>", TOOLBAR_INIT_DESC)
                    && hasMethod(targetNode, "addWidgets", "()V")
                    && alignMethod != null
                    && hasIntConstant(alignMethod, 0xEF);
            if (matched) {
                LOGGER.info("Enabled legacy FTB toolbar mixin {} for {}", mixinClassName, targetClassName);
            }
            return matched;
        }

        if (TOOLBAR_LAYOUT_MIXIN.equals(mixinClassName)) {
            // The layout mixin needs alignWidgets()V gone and getLayout present. When alignWidgets
            // exists, the legacy branch owns that target, so no warning is logged here.
            boolean hasLegacyAlign = findMethod(targetNode, "alignWidgets", "()V") != null;
            boolean compatible = !hasLegacyAlign
                    && hasMethod(targetNode, "<init>", TOOLBAR_INIT_DESC)
                    && hasMethod(targetNode, "addWidgets", "()V")
                    && hasMethod(targetNode, "getLayout", WIDGET_LAYOUT_RETURN_DESC);
            if (compatible) {
                LOGGER.info("Enabled layout FTB toolbar mixin {} for {}", mixinClassName, targetClassName);
            } else if (!hasLegacyAlign) {
                LOGGER.warn("Skip {} because {} layout signature changed in installed FTB Quests", mixinClassName, targetClassName);
            }
            return compatible;
        }

        // Mixins not named above need only the mod check and a readable target.
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null means no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    /**
     * Looks for the class file first inside the ftbquests mod file, then through the Mixin
     * service's resource lookup. Any exception in either step is swallowed and the search moves
     * on; null means neither source had it. A name such as a.b.C becomes the path a/b/C.class.
     */
    private static ClassNode readFtbClassNode(String className) {
        String relPath = className.replace('.', '/') + ".class";

        LoadingModList modList = LoadingModList.get();
        if (modList != null) {
            ModFileInfo ftbQuests = modList.getModFileById("ftbquests");
            if (ftbQuests != null) {
                try {
                    byte[] bytes = ftbQuests.getFile().getContents().readFile(relPath);
                    if (bytes != null) {
                        ClassNode node = new ClassNode();
                        // Frames and debug info are skipped since only names, descriptors and
                        // instructions are inspected.
                        new ClassReader(bytes).accept(node, ClassReader.SKIP_FRAMES | ClassReader.SKIP_DEBUG);
                        return node;
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        try (InputStream in = MixinService.getService().getResourceAsStream(relPath)) {
            if (in != null) {
                ClassNode node = new ClassNode();
                new ClassReader(in).accept(node, ClassReader.SKIP_FRAMES | ClassReader.SKIP_DEBUG);
                return node;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static boolean hasField(ClassNode node, String name, String desc) {
        for (FieldNode field : node.fields) {
            if (name.equals(field.name) && desc.equals(field.desc)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasMethod(ClassNode node, String name, String desc) {
        return findMethod(node, name, desc) != null;
    }

    private static MethodNode findMethod(ClassNode node, String name, String desc) {
        for (MethodNode method : node.methods) {
            if (name.equals(method.name) && desc.equals(method.desc)) {
                return method;
            }
        }
        return null;
    }

    /**
     * IntInsnNode covers BIPUSH and SIPUSH operands, and LdcInsnNode covers Integer constants
     * loaded from the pool. A null instruction list counts as not found.
     */
    private static boolean hasIntConstant(MethodNode method, int targetValue) {
        if (method.instructions == null) {
            return false;
        }

        for (AbstractInsnNode insn = method.instructions.getFirst(); insn != null; insn = insn.getNext()) {
            if (insn instanceof IntInsnNode intInsn && intInsn.operand == targetValue) {
                return true;
            }
            if (insn instanceof LdcInsnNode ldcInsn
                    && ldcInsn.cst instanceof Integer intValue
                    && intValue == targetValue) {
                return true;
            }
        }
        return false;
    }
}
