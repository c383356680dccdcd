/* Stand-in for Minecraft's attribute holders (host stub for building and testing hpslib; not the game's code). */
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/** The attributes the code reads and writes. */
public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = Holder.direct(new Attribute("max_health"));
    public static final Holder<Attribute> ATTACK_DAMAGE = Holder.direct(new Attribute("attack_damage"));
    public static final Holder<Attribute> ARMOR = Holder.direct(new Attribute("armor"));
    public static final Holder<Attribute> ARMOR_TOUGHNESS = Holder.direct(new Attribute("armor_toughness"));
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = Holder.direct(new Attribute("knockback_resistance"));

    private Attributes() {
    }
}
