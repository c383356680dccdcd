/*
 * The README's example: does the host's part that the loader and the game do (config folder, the
 * event bus, constructing the mod, registering its subscribers, posting ticks and frames) on the
 * stand-in under stubs/, then calls hpslib the way a dependent mod would and prints the results.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFile;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.hp.hpslib.Hpslib;
import org.hp.hpslib.config.HpsHotConfig;
import org.hp.hpslib.entity.HpsCombatUtil;
import org.hp.hpslib.entity.HpsEntityAttributes;
import org.hp.hpslib.ftbquests.HpslibFtbQuestsMixinPlugin;
import org.hp.hpslib.render.bossbar.BossBarGaugeTracker;
import org.hp.hpslib.render.bossbar.HpsBossBar;
import org.hp.hpslib.render.screen.HpsNoiseTexture;
import org.hp.hpslib.render.screen.HpsSceneCopy;
import org.hp.hpslib.render.screen.HpsScreenFx;
import org.hp.hpslib.render.vfx.HpsShaderCompat;
import org.hp.hpslib.render.vfx.HpsVfxGeometry;
import org.hp.hpslib.render.vfx.HpsVfxRenderTypes;
import org.hp.hpslib.render.vfx.HpsWorldEffect;
import org.hp.hpslib.render.vfx.HpsWorldVfx;
import org.hp.hpslib.sound.HpsBossMusic;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * Runs a scripted client session against the library: main sets up the host's part once, then each
 * feature step below drives it through the shared BUS and MC, printing what a dependent mod would
 * observe.
 */
public final class HpslibExample {
    /**
     * The one bus every subscriber is registered on and every event, mod or game, is posted
     * through.
     */
    static final IEventBus BUS = BusBuilder.builder().build();
    /**
     * Shared client state: main assigns its level and player, and tick and every feature step read
     * and advance them.
     */
    static final Minecraft MC = Minecraft.getInstance();

    public static void main(String[] args) throws Exception {
        // The loader's part: one bus stands for both the mod bus and the game bus.
        new Hpslib();
        // Passing Class objects registers each class's static listener methods, so no instances
        // are created.
        for (Class<?> subscriber : List.of(HpsBossMusic.class, HpsVfxRenderTypes.class, HpsWorldVfx.class,
                HpsScreenFx.class, HpsBossBar.class)) {
            BUS.register(subscriber);
        }
        // post hands back the same event after all listeners ran, so the list holds whatever
        // pipelines they added.
        RegisterRenderPipelinesEvent pipelines = BUS.post(new RegisterRenderPipelinesEvent());
        System.out.println("start: registered pipelines " + pipelines.pipelines.stream().map(p -> p.getLocation().toString()).toList());
        // An empty file name resolves to the library's own config folder, the parent of every file
        // hpslibFile returns.
        System.out.println("config folder: " + HpsHotConfig.hpslibFile("").toAbsolutePath().normalize());

        // The game's part: a client level with a player.
        MC.level = new ClientLevel();
        // The player needs the level, so the level is assigned first.
        MC.player = new Player(MC.level);
        // One tick lets every subscriber see the new level before any feature step runs.
        tick(1);

        // The steps share one level clock, so each starts at the game time the previous one left.
        music();
        bossBar();
        screenFx();
        worldVfx();
        combat();
        mixinGate();
    }

    /**
     * Each step follows the game's order: game time first so listeners see the new value, then the
     * tick event, then the sound manager's own tick.
     */
    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            MC.level.gameTime++;
            BUS.post(new ClientTickEvent.Post());
            MC.getSoundManager().tick();
        }
    }

    static void music() {
        // The boss stands 8 blocks from the player, who is still at the origin.
        LivingEntity boss = new LivingEntity(MC.level);
        boss.setPos(8, 0, 0);
        SoundEvent track = new SoundEvent(Identifier.fromNamespaceAndPath("example", "boss_theme"));
        for (int t = 0; t < 72; t++) {
            if (t < 36) {
                // The request is renewed every tick for ticks 0 to 35, the way a fight would keep
                // asking while it lasts.
                HpsBossMusic.request(boss, track, 1, 32);
            } else if (t == 36) {
                // Released once at t 36; the remaining 35 ticks show how playback ends after
                // release.
                HpsBossMusic.release(boss);
            }
            tick(1);
            // t % 6 == 5 prints after ticks 6, 12, ..., 72, twelve lines in all.
            if (t % 6 == 5) {
                // Volume is read from the first playing sound, or 0 when nothing is playing.
                float volume = MC.getSoundManager().playing.isEmpty() ? 0f : MC.getSoundManager().playing.get(0).getVolume();
                System.out.printf("music tick %d: playing=%s volume=%.2f%n", t + 1, HpsBossMusic.isPlaying(), volume);
            }
        }
    }

    /**
     * Set by the renderer below while the event is posted, so bossBar can print the sample after
     * post returns; null until the renderer first runs.
     */
    static BossBarGaugeTracker.Sample lastSample;

    static void bossBar() {
        HpsBossBar.registerByTranslationKey("entity.example.boss", ctx -> {
            BossBarGaugeTracker.Sample s = ctx.sampleSharedGauge(1);
            lastSample = s;
            // Three 182-by-5 fills in order: dark background, ghost, then live progress drawn over
            // the ghost; at progress 0.6 the live bar is Math.round(109.2) = 109 pixels wide.
            ctx.canvas().fill(ctx.x(), ctx.y(), ctx.x() + 182, ctx.y() + 5, 0xFF202020);
            ctx.canvas().fill(ctx.x(), ctx.y(), ctx.x() + Math.round(182 * s.ghostProgress()), ctx.y() + 5, 0xFFB0B0B0);
            ctx.canvas().fill(ctx.x(), ctx.y(), ctx.x() + Math.round(182 * s.progress()), ctx.y() + 5, 0xFFD02020);
            // Name centred at x + 91, half the bar width, and 9 pixels above it.
            ctx.canvas().drawCenteredText(ctx.bossEvent().getName(), ctx.x() + 91, ctx.y() - 9, 0xFFFFFFFF, true);
            return true;
        });
        // The bar starts full; the drop to 0.6 on frame 2 is what the ghost then trails.
        LerpingBossEvent bar = new LerpingBossEvent(UUID.randomUUID(), Component.translatable("entity.example.boss"), 1f);
        for (int frame = 0; frame < 40; frame++) {
            if (frame == 2) {
                bar.progress = 0.6f;
            }
            // A fresh graphics object per frame, so its calls list holds only that frame's draws.
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(320, 240);
            var event = BUS.post(new CustomizeGuiOverlayEvent.BossEventProgress(graphics, new DeltaTracker(0f), bar, 69, 12, 19));
            // Read after post, since only the renderer call during post refreshes lastSample.
            BossBarGaugeTracker.Sample s = lastSample;
            if (frame == 2) {
                System.out.println("boss bar: vanilla cancelled=" + event.isCanceled() + ", calls " + graphics.calls);
            }
            // Prints frames 2, 10, 18, 26 and 34, starting with the frame where progress dropped.
            if (frame % 8 == 2) {
                System.out.printf("boss bar frame %d: live=%.2f ghost=%.2f%n", frame, s.progress(), s.ghostProgress());
            }
            // One tick between frames, so the tracker sees game time advance.
            tick(1);
        }
    }

    static void screenFx() {
        // Puts the player at the origin, so the two flashAt origins are 3 and 30 blocks away
        // against the 12 passed for both.
        MC.player.setPos(0, 0, 0);
        HpsScreenFx.flash(0.8f, 0xFFFFFF);
        HpsScreenFx.vignette(0.6f, 0x800000);
        HpsScreenFx.flashAt(new Vec3(3, 0, 0), 12, 1f, 0xFF8000);
        HpsScreenFx.flashAt(new Vec3(30, 0, 0), 12, 1f, 0x00FF00);
        for (int frame = 0; frame < 3; frame++) {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(320, 240);
            BUS.post(new RenderGuiEvent.Post(graphics, new DeltaTracker(1f)));
            for (GuiGraphicsExtractor.Call call : graphics.calls) {
                // For fill the colour is argument 4 (after x1, y1, x2, y2, as the boss bar fills
                // show); for any other op it is taken from argument 11.
                int argb = (int) call.args().get(call.op().equals("fill") ? 4 : 11);
                // The unsigned shift keeps alpha in 0..255 even when its top bit is set, e.g. 0xCC
                // from 0xCC112233.
                System.out.printf("screen fx frame %d: %s alpha=%d rgb=%06X%n", frame, call.op(), argb >>> 24, argb & 0xFFFFFF);
            }
            // Two ticks between frames, so each frame shows the effects further along.
            tick(2);
        }
        NativeImage noise = MC.getTextureManager().getTexture(HpsNoiseTexture.location()).getPixels();
        System.out.printf("noise texture %s: %dx%d, pixel(0,0)=%08X pixel(100,37)=%08X%n", HpsNoiseTexture.location(),
                noise.getWidth(), noise.getHeight(), noise.getPixel(0, 0), noise.getPixel(100, 37));
        // Writes a known pixel into the main target just before capture, so reading the same pixel
        // from the copy shows it carried over.
        MC.getMainRenderTarget().getColorTexture().setPixel(3, 4, 0xFF336699);
        HpsSceneCopy.capture();
        System.out.printf("scene copy: ready=%s pixel(3,4)=%08X%n", HpsSceneCopy.isReady(),
                HpsSceneCopy.textureView().texture().getPixel(3, 4));
    }

    /** A ground ring telegraph that glows and lives a number of ticks. */
    record Telegraph(Vec3 center, int[] life) implements HpsWorldEffect {
        /**
         * life is a one-element array because record components are final; start 3 returns true,
         * true, then false on the third call.
         */
        public boolean tick(ClientLevel level) {
            return --life[0] > 0;
        }

        /**
         * Two submissions per frame: a ring from radius 2.5 to 3.0 in 32 segments with two
         * colours, and a glowing ground quad of size 3.0 using the white texture.
         */
        public void render(HpsWorldVfx.RenderContext ctx) {
            ctx.submit(HpsVfxRenderTypes.solidTranslucent(), (pose, consumer) -> HpsVfxGeometry.solidFlatRing(
                    consumer, pose.pose(), center, 2.5, 3.0, 32, 0.0, 0x40FF0000, 0xC0FF0000));
            ctx.submit(HpsVfxRenderTypes.autoAdditiveGlow(HpsShaderCompat.WHITE_TEXTURE), (pose, consumer) ->
                    HpsVfxGeometry.texturedGroundQuad(consumer, pose, center, 3.0, 0x80FFFFFF));
        }

        public Vec3 anchorPos() {
            return center;
        }

        /**
         * At 64, the telegraph at x 500 is far past it from a player at the origin.
         */
        public double maxRenderDistance() {
            return 64;
        }

        public boolean isDisposable() {
            return false;
        }

        public int priority() {
            return 10;
        }
    }

    static void worldVfx() {
        // Lives of 3, 6 and 6 ticks; the third sits at x 500 to show the distance cut.
        HpsWorldVfx.add(new Telegraph(new Vec3(2, 0, 2), new int[]{3}));
        HpsWorldVfx.add(new Telegraph(new Vec3(-4, 0, 1), new int[]{6}));
        HpsWorldVfx.add(new Telegraph(new Vec3(500, 0, 0), new int[]{6}));
        for (int frame = 0; frame < 3; frame++) {
            IrisApi.shaderPackInUse = frame == 2;
            // Cleared so the counts reflect only this frame's submissions.
            MC.renderBuffers().bufferSource().buffers.clear();
            BUS.post(new RenderLevelStageEvent.AfterTranslucentParticles(new PoseStack()));
            StringBuilder counts = new StringBuilder();
            MC.renderBuffers().bufferSource().buffers.forEach((type, c) -> counts.append(type).append('=').append(c.vertices.size()).append(' '));
            System.out.printf("vfx frame %d: %d effects, shader pack %s, vertices %s%n", frame, HpsWorldVfx.activeCount(),
                    HpsShaderCompat.isShaderPackActive() ? "on" : "off", counts.toString().trim());
            // If each effect is ticked once per client tick, the 3-tick telegraph returns false on
            // the third tick and is gone by frame 2, while the 6-tick ones remain.
            tick(2);
        }
        IrisApi.shaderPackInUse = false;
    }

    static void combat() {
        // A server level of its own, separate from the client level used above.
        ServerLevel level = new ServerLevel();
        LivingEntity boss = new LivingEntity(level);
        boss.registerAttribute(Attributes.ATTACK_DAMAGE, 8);
        // A row of full stone blocks at y -1 from x -8 to 8 gives the targets ground.
        for (int x = -8; x <= 8; x++) {
            level.setBlock(new BlockPos(x, -1, 0), new BlockState(false, VoxelShape.box(0, 0, 0, 1, 1, 1)));
        }
        ServerPlayer front = new ServerPlayer(level);
        // front lies on the cone's +x axis within 8, and behind mirrors it on -x.
        front.setPos(4, 0, 0.5);
        ServerPlayer behind = new ServerPlayer(level);
        behind.setPos(-4, 0, 0.5);
        for (LivingEntity target : HpsCombatUtil.findTargetsInCone(level, boss, boss.position(), new Vec3(1, 0, 0), 8, Math.PI / 4, 2, null)) {
            // With attack damage 8 and multiplier 1.5, each target takes 12, so 20 health drops to
            // 8.
            HpsCombatUtil.hurtWithMultiplier(boss, target, 1.5, 1);
            HpsCombatUtil.knockbackFrom(target, boss.position(), 0.8, 0.3, 0.85);
        }
        System.out.printf("combat: front health=%.1f motion=%s, behind health=%.1f motion=%s, ground under front y=%.1f%n",
                front.getHealth(), front.getDeltaMovement(), behind.getHealth(), behind.getDeltaMovement(),
                HpsCombatUtil.findGroundY(level, 4, 3, 0, 4, 8));
        for (int i = 0; i < 2; i++) {
            // Called twice with the same key; the second result shows whether stats are applied
            // again.
            boolean applied = HpsEntityAttributes.applyBaseStatsOnce(boss, "example:boss_stats", 300, 12, 10, 4, 0.8, true);
            System.out.printf("attributes call %d: applied=%s health=%.0f/%.0f attack=%.0f%n", i + 1, applied,
                    boss.getHealth(), boss.getMaxHealth(), boss.getAttributeValue(Attributes.ATTACK_DAMAGE));
        }
    }

    static void mixinGate() throws Exception {
        // The binary name keeps '$' for the nested class, and the class file path below keeps it
        // too.
        String target = "dev.ftb.mods.ftbquests.client.gui.MultilineTextEditorScreen$Toolbar";
        String[] mixins = {"org.hp.hpslib.mixin.ftbquests.MultilineTextEditorToolbarMixin",
                "org.hp.hpslib.mixin.ftbquests.MultilineTextEditorToolbarLayoutMixin"};
        HpslibFtbQuestsMixinPlugin plugin = new HpslibFtbQuestsMixinPlugin();
        // The first load runs with no FTB mods in the mod list.
        plugin.onLoad("org.hp.hpslib.mixin.ftbquests");
        System.out.println("mixin gate, no FTB mods: " + plugin.shouldApplyMixin(target, mixins[0]) + " " + plugin.shouldApplyMixin(target, mixins[1]));

        // An ftbquests mod folder holding a toolbar class of the newer, layout-based shape.
        Path modDir = Path.of("run", "mods", "ftbquests");
        Path classFile = modDir.resolve(target.replace('.', '/') + ".class");
        Files.createDirectories(classFile.getParent());
        // Builds a class file holding only declarations: a constructor taking the screen and a
        // panel, addWidgets, and getLayout returning a WidgetLayout.
        ClassWriter cw = new ClassWriter(0);
        cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, target.replace('.', '/'), null, "java/lang/Object", null);
        cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "(Ldev/ftb/mods/ftbquests/client/gui/MultilineTextEditorScreen;Ldev/ftb/mods/ftblibrary/client/gui/widget/Panel;)V", null, null);
        cw.visitMethod(Opcodes.ACC_PUBLIC, "addWidgets", "()V", null, null);
        cw.visitMethod(Opcodes.ACC_PUBLIC, "getLayout", "()Ldev/ftb/mods/ftblibrary/client/gui/layout/WidgetLayout;", null, null);
        Files.write(classFile, cw.toByteArray());
        ModFileInfo ftbQuests = new ModFileInfo(new ModFile(modDir));
        // Both ftbquests and ftblibrary are listed and point at the same folder.
        LoadingModList.set(new LoadingModList(Map.of("ftbquests", ftbQuests, "ftblibrary", new ModFileInfo(new ModFile(modDir)))));
        // Loaded again so the plugin reads the new mod list and the written class.
        plugin.onLoad("org.hp.hpslib.mixin.ftbquests");
        System.out.println("mixin gate, layout toolbar: legacy=" + plugin.shouldApplyMixin(target, mixins[0]) + " layout=" + plugin.shouldApplyMixin(target, mixins[1]));
    }
}
