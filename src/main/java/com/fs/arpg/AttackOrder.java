package com.fs.arpg;

/**
 * Operand of trigger action 6: the unit plays an attack action with a status effect, then waits.
 * Read inline by TriggerScript.load.
 */
public final class AttackOrder {
    /** The attack action played. */
    SpriteSheet role;
    /** Effect put on what the attack hits. */
    SkillEffect skill;
    /** Set on the unit as its keep-direction bit (Unit.setKeepDir), which nothing reads. */
    boolean keepDir;
    int delay;
    /** Wait after the attack in milliseconds (read as whole seconds). */
    int timeMs;
}
