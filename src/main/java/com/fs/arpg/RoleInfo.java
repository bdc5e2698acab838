package com.fs.arpg;

/**
 * Plain field holder with no behaviour.
 */
public final class RoleInfo {

    int level;
    boolean isHidden;
    int x;
    int y;
    boolean isDead;
    boolean isLocked;
    boolean isReady;
    boolean isActive;
    SpriteSheet leftPart;
    SpriteSheet rightPart;
    SkillEffect owner;
    int timer;
}
