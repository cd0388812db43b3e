// Part of the Minecraft/Fabric stand-in (stubs/): what hurt an entity (message id + causing/direct entity).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public String getMsgId() { return msgId; }

    /** The entity responsible (e.g. the player who attacked). */
    public Entity getEntity() { return causingEntity; }

    /** The entity that dealt the hit directly (e.g. the arrow, or the attacker itself). */
    public Entity getDirectEntity() { return directEntity; }
}
