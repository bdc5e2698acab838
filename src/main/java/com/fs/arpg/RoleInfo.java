package com.fs.arpg;

/**
 * The profile of an effect (projectile), read from its role file by
 * SceneObjectManager.getRoleInfo; see Effect.
 */
public final class RoleInfo {

    int roleId;
    boolean hurtsHero;
    int damage;
    int range;
    boolean piercing;
    boolean isLocked;
    boolean isReady;
    boolean isActive;
    SpriteSheet flightAction;
    SpriteSheet rightPart;
    SkillEffect statusEffect;
    int timer;
}
