/*
 * Routes each boss bar progress overlay event to the first registered renderer whose matcher
 * accepts the bar. If that renderer reports success, the vanilla drawing is cancelled.
 * Registrations sit in a static list kept in descending priority order, and translation-key
 * registration is a shortcut onto the matcher form. Each handled event gets a fresh Context with
 * the event, a canvas over its GUI graphics, the client level and a tick-based render time,
 * through which renderers reach one shared gauge tracker. The tracker is cleared when the client
 * level changes or the player logs out, and a hot-reloaded config file supplies a global on/off
 * switch.
 */
package org.hp.hpslib.render.bossbar;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;

import org.hp.hpslib.config.HpsHotConfig;

/**
 * HPSlib Boss 血条自定义渲染总管。
 *
 * <p>监听 {@link CustomizeGuiOverlayEvent.BossEventProgress}，根据上下文交给注册的 {@link BossBarRenderer}
 * 完全接管渲染并取消原版绘制。多个 caller 通过 {@link #registerByMatcher} 注册各自的 matcher（按优先级顺序匹配）。
 *
 * <p>内置共享的 {@link BossBarGaugeTracker} 用作"缓降残影"动画求解器。
 */
@EventBusSubscriber(modid = "hpslib", value = Dist.CLIENT)
public final class HpsBossBar {

    /**
     * Global settings parsed from the config file: only the enabled switch, which defaults to
     * true.
     */
    public record BossBarConfig(boolean enabled) {
        public static BossBarConfig defaults() {
            return new BossBarConfig(true);
        }
    }

    @FunctionalInterface
    public interface BossBarRenderer {
        /**
         * @param context 当前 Boss 血条上下文
         * @return true 表示已绘制完成并将取消原版渲染；false 表示未处理（保留原版渲染）
         */
        boolean render(Context context);
    }

    /**
     * 渲染上下文。Canvas 包装原版 {@code GuiGraphicsExtractor}。
     */
    public static final class Context {
        private final CustomizeGuiOverlayEvent.BossEventProgress event;
        private final HpsBossBarCanvas canvas;
        private final ClientLevel level;
        private final float renderTimeTicks;
        private final float partialTick;

        Context(
                CustomizeGuiOverlayEvent.BossEventProgress event,
                HpsBossBarCanvas canvas,
                ClientLevel level,
                float renderTimeTicks,
                float partialTick
        ) {
            this.event = event;
            this.canvas = canvas;
            this.level = level;
            this.renderTimeTicks = renderTimeTicks;
            this.partialTick = partialTick;
        }

        public LerpingBossEvent bossEvent() {
            return event.getBossEvent();
        }

        public HpsBossBarCanvas canvas() {
            return canvas;
        }

        public ClientLevel level() {
            return level;
        }

        public int x() {
            return event.getX();
        }

        public int y() {
            return event.getY();
        }

        public int increment() {
            return event.getIncrement();
        }

        public void setIncrement(int increment) {
            event.setIncrement(increment);
        }

        public float renderTimeTicks() {
            return renderTimeTicks;
        }

        public float partialTick() {
            return partialTick;
        }

        /**
         * 由共享的 {@link BossBarGaugeTracker} 给出当前帧的渲染数据（缓降残影、受击闪光、转阶闪光）。
         */
        public BossBarGaugeTracker.Sample sampleSharedGauge(int phase) {
            // This is keyed by the boss event's UUID, so every caller sampling the same bar shares
            // one ghost state. The phase always comes from the caller.
            return SHARED_TRACKER.sample(event.getBossEvent().getId(), event.getBossEvent().getProgress(), renderTimeTicks, phase);
        }
    }

    private record Registration(String id, int priority, Predicate<LerpingBossEvent> matcher, BossBarRenderer renderer) {
    }

    /**
     * Copy-on-write, so iteration during rendering sees a stable snapshot while registrations
     * change. Every change rebuilds the list and re-sorts it by descending priority.
     */
    private static final List<Registration> REGISTRATIONS = new CopyOnWriteArrayList<>();
    private static final BossBarGaugeTracker SHARED_TRACKER = BossBarGaugeTracker.defaultLinear();
    /**
     * Level seen on the previous handled event; a different instance triggers a tracker reset.
     */
    private static ClientLevel lastLevel;

    private HpsBossBar() {
    }

    public static void registerByTranslationKey(String translationKey, BossBarRenderer renderer) {
        Objects.requireNonNull(translationKey, "translationKey");
        // Matches only names built from exactly this translation key; literal names never match.
        // The "key:" id makes re-registering the same key replace the earlier renderer, at
        // priority 0.
        registerByMatcher("key:" + translationKey, boss -> {
            ComponentContents contents = boss.getName().getContents();
            return contents instanceof TranslatableContents tc && translationKey.equals(tc.getKey());
        }, renderer, 0);
    }

    public static void registerByMatcher(String registrationId, Predicate<LerpingBossEvent> matcher, BossBarRenderer renderer, int priority) {
        Objects.requireNonNull(registrationId, "registrationId");
        Objects.requireNonNull(matcher, "matcher");
        Objects.requireNonNull(renderer, "renderer");
        // Removing by id first keeps ids unique. The stable sort then puts higher priorities first
        // and keeps equal priorities in insertion order.
        REGISTRATIONS.removeIf(r -> r.id().equals(registrationId));
        REGISTRATIONS.add(new Registration(registrationId, priority, matcher, renderer));
        REGISTRATIONS.sort(Comparator.comparingInt(Registration::priority).reversed());
    }

    public static void unregister(String registrationId) {
        if (registrationId == null) {
            return;
        }
        REGISTRATIONS.removeIf(r -> r.id().equals(registrationId));
    }

    public static BossBarGaugeTracker sharedTracker() {
        return SHARED_TRACKER;
    }

    @SubscribeEvent
    public static void onBossBarProgress(CustomizeGuiOverlayEvent.BossEventProgress event) {
        // The empty check comes first, so the config is never read while nothing is registered.
        if (REGISTRATIONS.isEmpty()) {
            return;
        }
        if (!config().enabled()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        // Comparing by identity catches every new ClientLevel, so ghost states from a previous
        // world cannot carry over.
        if (level != lastLevel) {
            lastLevel = level;
            SHARED_TRACKER.clear();
        }
        LerpingBossEvent boss = event.getBossEvent();
        // Only the first matching registration is used. If its renderer returns false, the loop
        // still ends and vanilla drawing proceeds without trying lower priorities.
        for (Registration reg : REGISTRATIONS) {
            if (!reg.matcher().test(boss)) {
                continue;
            }
            float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            // Game time plus the partial tick gives the fractional tick clock that the tracker's
            // stale and backwards-time checks compare against.
            float renderTime = level.getGameTime() + partialTick;
            Context ctx = new Context(event, new HpsBossBarCanvas(event.getGuiGraphics()), level, renderTime, partialTick);
            boolean replaced = reg.renderer().render(ctx);
            if (replaced) {
                event.setCanceled(true);
            }
            return;
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Forgetting the level as well makes the next world's first event count as a level change.
        lastLevel = null;
        SHARED_TRACKER.clear();
    }

    private static final String DEFAULT_CONFIG_CONTENT = """
            # HPSlib 自定义 Boss 血条全局配置 / HPSlib custom boss bar global configuration
            # 修改保存后约 0.5 秒自动生效，无需重启游戏 / Changes apply automatically within ~0.5s without restarting

            # 是否启用由 HPSlib 接管的自定义 Boss 血条样式（设为 false 可一键全部回退为原版血条）
            # Master toggle for HPSlib-managed custom boss bars (set to false to restore vanilla boss bars)
            enabled=true
            """;

    /**
     * Created lazily by the first config() call. It is volatile so the unlocked read in
     * hotConfig() sees a fully built instance.
     */
    private static volatile HpsHotConfig<BossBarConfig> hotConfig;

    public static Path getConfigFile() {
        return HpsHotConfig.hpslibFile("bossbar.toml");
    }

    public static BossBarConfig config() {
        return hotConfig().get();
    }

    private static HpsHotConfig<BossBarConfig> hotConfig() {
        HpsHotConfig<BossBarConfig> existing = hotConfig;
        if (existing != null) {
            return existing;
        }
        synchronized (HpsBossBar.class) {
            // The second null test, under the class lock, ensures only one HpsHotConfig is built
            // even if several threads pass the first check together.
            if (hotConfig == null) {
                // The parser passes true as the fallback for the enabled key, and
                // BossBarConfig::defaults supplies the fallback object.
                hotConfig = new HpsHotConfig<>(
                        getConfigFile(),
                        DEFAULT_CONFIG_CONTENT,
                        BossBarConfig::defaults,
                        values -> new BossBarConfig(HpsHotConfig.parseBoolean(values.get("enabled"), true))
                );
            }
            return hotConfig;
        }
    }

}
