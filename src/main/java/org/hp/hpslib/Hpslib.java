/*
 * The mod's entry class. The loader constructs it once for mod id "hpslib"; the library's client
 * features register themselves through @EventBusSubscriber, so the constructor only announces the
 * load. LOGGER is the one logger the library's classes share.
 */
package org.hp.hpslib;

import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HPSlib 模组入口 / HPSlib mod entry point.
 */
@Mod(Hpslib.MODID)
public final class Hpslib {
    public static final String MODID = "hpslib";
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    public Hpslib() {
        LOGGER.info("HPSlib loaded");
    }
}
