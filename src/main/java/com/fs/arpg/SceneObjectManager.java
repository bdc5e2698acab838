package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Lazily created singleton that owns the scene's units, boxes, effects, pending re-adds and the
 * role/sprite/profile caches; fixed 80-slot arrays are never grown, so a 81st add overflows.
 */
public final class SceneObjectManager {
   private static SceneObjectManager instance;
   private ImageArchive resourcePackage;
   IndexedList spriteCache;
   private IndexedList profileCache;
   private IndexedList roleCache;
   Hashtable objectsByName;
   Unit[] objectList;
   boolean sweeping;
   static boolean hasLoaded;
   Unit[] pendingRemoval;
   int[] removeTimes;
   int pendingCount;
   Box[] boxes;
   int boxCount;
   Effect[] effectList;
   int effectCount;
   Unit selectedObject;
   Rect collisionRect = new Rect();
   Rect tempRect = new Rect();
   private Rect tempRect2 = new Rect();
   /**
    * Packed hit markers for the spatial layer; sized 5 so at most 4 entries plus the count+1
    * passed on flush fit.
    */
   private int[] dirtyRects = new int[5];
   private int dirtyCount;

   public static SceneObjectManager getInstance() {
      if (instance == null) {
         instance = new SceneObjectManager();
      }

      return instance;
   }

   public final void selectObject(Unit unit) {
      if (unit.template.selectable) {
         if (unit.visible) {
            this.selectedObject = unit;
            GameWorld.spatialLayer.selectName(this.selectedObject.name);
         }
      }
   }

   private SceneObjectManager() {
      this.resourcePackage = new ImageArchive("/role.idx", "/role.pkg");
      this.reset();
   }

   /**
    * Drops every cache and list; units already added are not notified, so callers must clear
    * layers separately.
    */
   public final void reset() {
      this.dirtyRects = new int[5];
      this.spriteCache = new IndexedList(30);
      this.profileCache = new IndexedList(30);
      this.roleCache = new IndexedList(30);
      new IndexedList(30);
      this.objectsByName = new Hashtable();
      this.objectList = new Unit[80];
      this.pendingRemoval = new Unit[80];
      this.removeTimes = new int[80];
      this.pendingCount = 0;
      this.boxCount = 0;
      this.boxes = new Box[80];
      this.effectList = new Effect[80];
      this.effectCount = 0;
      this.selectedObject = null;
   }

   public final DataInputStream openStream(String name) {
      return this.resourcePackage.openStream(name);
   }

   /**
    * Strips a 4-char prefix and 4-char suffix, e.g. "role12.dat" gives 12; a shorter name throws,
    * and a non-numeric middle throws NumberFormatException.
    */
   public static short parseRoleId(String fileName) {
      return (short)Integer.parseInt(fileName.substring(4, fileName.length() - 4));
   }

   /**
    * Inverse of parseRoleId: 12 becomes "role12.dat".
    */
   private static String buildRoleFileName(short id) {
      StringBuffer buffer;
      (buffer = new StringBuffer("role")).append(id);
      buffer.append(".dat");
      String fileName;
      return fileName = buffer.toString();
   }

   /**
    * Cached by the numeric id parsed from the name, so two names with the same id share one
    * RoleData.
    */
   public final RoleData loadRole(String fileName) {
      short id = parseRoleId(fileName);
      RoleData role;
      if ((role = (RoleData)this.roleCache.get(id)) == null) {
         (role = new RoleData()).id = id;
         role.loadFromFile(fileName);
         this.roleCache.put(id, role);
      }

      return role;
   }

   public final RoleData getRole(short id) {
      RoleData role;
      if ((role = (RoleData)this.roleCache.get(id)) == null) {
         String fileName = buildRoleFileName(id);
         (role = new RoleData()).id = id;
         role.loadFromFile(fileName);
         this.roleCache.put(id, role);
      }

      return role;
   }

   /**
    * Sprites share the role file name with RoleData and RoleInfo but live in their own cache keyed
    * by the same id.
    */
   public final Sprite getSprite(short id) {
      Sprite sprite;
      if ((sprite = (Sprite)this.spriteCache.get(id)) == null) {
         String fileName = buildRoleFileName(id);
         (sprite = new Sprite()).id = id;
         sprite.loadFromFile(fileName);
         this.spriteCache.put(id, sprite);
      }

      return sprite;
   }

   /**
    * Reads only the profile fields of a role file; the leading short and UTF string are skipped.
    */
   public final RoleInfo getRoleInfo(short id) {
      RoleInfo info;
      if ((info = (RoleInfo)this.profileCache.get(id)) == null) {
         String fileName = buildRoleFileName(id);
         RoleInfo created = info = new RoleInfo();
         String path = fileName;
         RoleInfo target = created;

         try {
            DataInputStream stream = getInstance().openStream(path);
            target.id = parseRoleId(path);
            stream.readShort();
            stream.readUTF();
            target.flyable = stream.readBoolean();
            target.swimmable = stream.readBoolean();
            target.solid = stream.readBoolean();
            target.blocking = stream.readBoolean();
            target.flipped = stream.readBoolean();
            target.damage = stream.readShort();
            // Masked to unsigned so values above 32767 divide correctly, e.g. 0xFFFF gives 65535 /
            // 100 = 655.
            int rawCost = stream.readShort() & '\uffff';
            target.range = stream.readShort();
            target.cost = rawCost / 100;
            target.skill = SkillEffect.readEffect(stream);
            target.keyframesA = Keyframes.readKeyframes(stream);
            target.keyframesB = Keyframes.readKeyframes(stream);
            stream.close();
         } catch (Exception e) {
         }

         this.profileCache.put(id, info);
      }

      return info;
   }

   public final void addBox(Box box) {
      this.boxes[this.boxCount] = box;
      ++this.boxCount;
   }

   public final Box findBox(String name) {
      for(int i = 0; i < this.boxCount; ++i) {
         if (this.boxes[i].name.equals(name)) {
            return this.boxes[i];
         }
      }

      return null;
   }

   public final void removeBox(Box box) {
      boolean removed;
      // The count only drops when the box was found in the array.
      if ((removed = removeFromArray(this.boxes, this.boxCount, box)) && this.boxCount > 0) {
         --this.boxCount;
      }

   }

   /**
    * objectsByName.size() doubles as the array length, so adding a unit whose name is already
    * mapped overwrites the map entry but still takes a new slot, desynchronising the two.
    */
   public final void addObject(Unit unit) {
      int count = this.objectsByName.size();
      this.objectList[count] = unit;
      if (unit.template.selectable) {
         this.selectObject(unit);
      }

      this.objectsByName.put(unit.name, unit);
   }

   /**
    * A time of -1 marks an entry that the timed restore in updateObjects never picks up; only
    * flushPending re-adds it.
    */
   public final void queueRemoval(Unit unit) {
      this.removeTimes[this.pendingCount] = -1;
      this.pendingRemoval[this.pendingCount] = unit;
      ++this.pendingCount;
   }

   /**
    * Size is read before removal because removeFromArray needs the old count to find the last
    * slot.
    */
   public final void removeObject(Unit unit) {
      int count = this.objectsByName.size();
      this.objectsByName.remove(unit.name);
      removeFromArray(this.objectList, count, unit);
      if (unit == this.selectedObject) {
         this.selectedObject = null;
         count = this.objectsByName.size();

         // Picks the last selectable unit in array order as the new selection.
         for(int i = 0; i < count; ++i) {
            Unit candidate;
            if ((candidate = this.objectList[i]).template.selectable) {
               this.selectedObject = candidate;
            }
         }
      }

   }

   public final Unit findObject(String name) {
      return (Unit)this.objectsByName.get(name);
   }

   public final void updateObjects() {
      int count = this.objectsByName.size();

      int i;
      Unit unit;
      // The count is re-read after each update since an update may add or remove units.
      for(i = 0; i < count; ++i) {
         if ((unit = this.objectList[i]) != null) {
            unit.update();
            count = this.objectsByName.size();
         }
      }

      SceneObjectManager manager = this;

      for(i = 0; i < manager.objectsByName.size(); ++i) {
         // Index is stepped back after a removal because removeFromArray moves the last unit into
         // this slot.
         if ((unit = manager.objectList[i]).isDead()) {
            manager.removeObject(unit);
            unit.releaseTarget();
            --i;
            if (!unit.isFlag20() || !unit.template.airborne) {
               unit.onDeath();
            } else {
               Unit queued = unit;
               SceneObjectManager owner = manager;
               // Stamped with the current time so the restore loop below re-adds it after 600
               // units.
               manager.removeTimes[owner.pendingCount] = GameConfig.currentTime;
               owner.pendingRemoval[owner.pendingCount] = queued;
               ++owner.pendingCount;
            }
         }
      }

      manager = this;
      // Restores wait while a script runs or a sweep from clearAll is in progress.
      if ((GameWorld.script == null || GameWorld.script.isFinished()) && !manager.sweeping) {
         for(i = 0; i < manager.pendingCount; ++i) {
            Unit pending = manager.pendingRemoval[i];
            // timed entries are put back into the scene once 600 time units have passed
            if (manager.removeTimes[i] >= 0 && GameConfig.currentTime - manager.removeTimes[i] >= 600) {
               int slot = i;
               Unit restored = pending;
               SceneObjectManager self = manager;
               // Mirrors the swap-with-last that removeFromArray performs on pendingRemoval so
               // times stay paired with units.
               manager.removeTimes[slot] = self.removeTimes[self.pendingCount - 1];
               self.removeTimes[self.pendingCount - 1] = 0;
               boolean removed;
               if ((removed = removeFromArray(self.pendingRemoval, self.pendingCount, restored)) && self.pendingCount > 0) {
                  --self.pendingCount;
               }

               pending.die();
               pending.loading = true;
               manager.addObject(pending);
               // Recheck this slot, which now holds the former last entry.
               --i;
            }
         }

      }
   }

   public final void updateEffects() {
      // An effect whose finished flag is false after update is removed; the flag is kept set while
      // it is still running.
      for(int i = 0; i < this.effectCount; ++i) {
         Effect effect;
         (effect = this.effectList[i]).update();
         if (!effect.finished) {
            this.removeEffect(effect);
            --i;
            GameWorld.effectLayer.releaseEffect(effect);
         }
      }
   }

   final void clearEffectFlags() {
      for(int i = 0; i < this.effectCount; ++i) {
         Effect effect;
         (effect = this.effectList[i]).finished = false;
      }

   }

   final void clearScene() {
      GameWorld.spatialLayer.clearSelection();
      this.selectedObject = null;
      TriggerScript.clearTriggers();
      PlayerRole player;
      (player = GameWorld.player).invisible = false;
      player.inputLocked = false;
      player.movable = false;

      Unit unit;
      int i;
      for(i = 0; i < this.objectsByName.size(); ++i) {
         // Removes non-selectable visible allies and any unit using one of the player's own
         // templates.
         if (!(unit = this.objectList[i]).template.selectable && unit.ally && unit.visible || unit.template == player.bigRoleData || unit.template == player.roleData || unit.template == player.effectData || unit.template == player.mapData || unit.template == player.shadowData) {
            this.removeObject(unit);
            unit.releaseTarget();
            --i;
         }
      }

      for(i = 0; i < this.effectCount; ++i) {
         Effect effect = this.effectList[i];
         GameWorld.effectLayer.releaseEffect(effect);
         effect.finished = false;
      }

      GameWorld.player.invisible = false;
      GameWorld.spatialLayer.setMode(0);
      GameWorld.player.spiritState = 2;
      GameWorld.player.resetTurn();
   }

   public final boolean resolveMove(Actor actor, int x, int y) {
      int facing;
      // Facings 0 and 1 sweep a rect 5 wider on each side in x; 2 and 3 sweep 4 taller in y.
      if ((facing = actor.facing) <= 1) {
         this.collisionRect.setBounds(actor.posX - 5, actor.posY, x + 5, y);
      } else {
         this.collisionRect.setBounds(actor.posX, actor.posY - 4, x, y + 4);
      }

      int count = this.objectsByName.size();

      for(int i = 0; i < count; ++i) {
         Unit other;
         // Static units are tested by hit box; moving ones by a fixed 10x8 footprint around their
         // position.
         if ((!(other = this.objectList[i]).ally || !other.canMove) && (!other.template.airborne || !other.canMove) && other.visible && (other.template.airborne || other.template.frames.length == 0)) {
            if (!other.canMove) {
               other.fillHitBox(this.tempRect);
               this.tempRect.moveTo(other.posX, other.posY);
               if (this.tempRect.contains(x, y)) {
                  actor.targetX = actor.posX;
                  actor.targetY = actor.posY;
                  return false;
               }
            } else {
               this.tempRect.setBounds(other.posX - 5, other.posY - 4, other.posX + 5, other.posY + 4);
               if (this.collisionRect.intersects(this.tempRect)) {
                  int newPos;
                  switch(facing) {
                  case 0:
                     if (actor.posY > other.posY) {
                        // Places the actor just past the other's 8-pixel footprint, e.g. other at
                        // y 100 gives 109, accepted only if that tile (y >> 4) is passable.
                        newPos = other.posY + 8 + 1;
                        if (GameWorld.tileMap.isPassable(x >> 4, newPos >> 4)) {
                           actor.targetY = newPos;
                        }
                     } else {
                        actor.targetX = actor.posX;
                        actor.targetY = actor.posY;
                     }
                     break;
                  case 1:
                     if (actor.posY < other.posY) {
                        newPos = other.posY - 8 - 1;
                        if (GameWorld.tileMap.isPassable(x >> 4, newPos >> 4)) {
                           actor.targetY = newPos;
                        }
                     } else {
                        actor.targetX = actor.posX;
                        actor.targetY = actor.posY;
                     }
                     break;
                  case 2:
                     if (actor.posX > other.posX) {
                        // Same as the vertical case using the 10-pixel width, e.g. other at x 50
                        // gives 61.
                        newPos = other.posX + 10 + 1;
                        if (GameWorld.tileMap.isPassable(newPos >> 4, y >> 4)) {
                           actor.targetX = newPos;
                        }
                     } else {
                        actor.targetX = actor.posX;
                        actor.targetY = actor.posY;
                     }
                     break;
                  case 3:
                     if (actor.posX < other.posX) {
                        newPos = other.posX - 10 - 1;
                        if (GameWorld.tileMap.isPassable(newPos >> 4, y >> 4)) {
                           actor.targetX = newPos;
                        }
                     } else {
                        actor.targetX = actor.posX;
                        actor.targetY = actor.posY;
                     }
                  }

                  // Any overlap with a moving unit blocks this step even when the target was
                  // adjusted.
                  return false;
               }
            }
         }
      }

      for(int j = 0; j < this.boxCount; ++j) {
         Box box;
         if ((box = this.boxes[j]).visible) {
            // collisionRect is reused as the box rect here, so the swept rect from above is lost.
            box.fillRect(this.collisionRect);
            this.collisionRect.moveTo(box.posX, box.posY);
            if (this.collisionRect.contains(x, y)) {
               switch(facing) {
               case 0:
                  // Sets targetY to the box edge plus 2, e.g. bottom 40 makes targetY 42 whatever
                  // it was.
                  actor.targetY += this.collisionRect.bottom - actor.targetY + 2;
                  break;
               case 1:
                  actor.targetY -= actor.targetY - this.collisionRect.top + 2;
                  break;
               case 2:
                  actor.targetX += this.collisionRect.right - actor.targetX + 2;
                  break;
               case 3:
                  actor.targetX -= actor.targetX - this.collisionRect.left + 2;
               }

               return false;
            }
         }
      }

      return true;
   }

   /**
    * Uses a 10x4 footprint ending at y, the same shape tempRect gets for each unit.
    */
   public final boolean isFree(int x, int y) {
      this.collisionRect.setBounds(x - 5, y - 4, x + 5, y);
      int count = this.objectsByName.size();

      Unit unit;
      for(int i = 0; i < count; ++i) {
         if ((!(unit = this.objectList[i]).ally || !unit.canMove) && unit.visible) {
            this.tempRect.setBounds(unit.posX - 5, unit.posY - 4, unit.posX + 5, unit.posY);
            if (this.collisionRect.intersects(this.tempRect)) {
               return false;
            }
         }
      }

      for(int j = 0; j < this.boxCount; ++j) {
         Box box;
         if ((box = this.boxes[j]).visible) {
            box.fillRect(this.collisionRect);
            this.collisionRect.moveTo(box.posX, box.posY);
            if (this.collisionRect.contains(x, y)) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Only units on the same side as the mover block it; the player always blocks.
    */
   public final boolean isFreeFor(Unit mover, int x, int y) {
      this.collisionRect.setBounds(x - 5, y - 4, x + 5, y);
      int count = this.objectsByName.size();

      int i;
      Unit other;
      for(i = 0; i < count; ++i) {
         if ((other = this.objectList[i]) != mover && other.visible && mover.ally == other.ally) {
            this.tempRect.setBounds(other.posX - 5, other.posY - 4, other.posX + 5, other.posY);
            if (this.collisionRect.intersects(this.tempRect)) {
               return false;
            }
         }
      }

      this.tempRect.setBounds(GameWorld.player.posX - 5, GameWorld.player.posY - 4, GameWorld.player.posX + 5, GameWorld.player.posY);
      if (this.collisionRect.intersects(this.tempRect)) {
         return false;
      } else {
         for(i = 0; i < this.boxCount; ++i) {
            Box box;
            if ((box = this.boxes[i]).visible) {
               box.fillRect(this.collisionRect);
               this.collisionRect.moveTo(box.posX, box.posY);
               if (this.collisionRect.contains(x, y)) {
                  return false;
               }
            }
         }

         return true;
      }
   }

   public final void addEffect(Effect effect) {
      this.effectList[this.effectCount] = effect;
      ++this.effectCount;
   }

   public final void clearOwners() {
      int count = this.objectsByName.size();

      for(int i = 0; i < count; ++i) {
         Unit unit;
         (unit = this.objectList[i]).owner = null;
      }

   }

   /**
    * Allocates its own rect, so it does not disturb the shared scratch rects.
    */
   public final Actor findObjectAt(Actor actor) {
      Rect hitBox = new Rect();
      int count = this.objectsByName.size();

      for(int i = 0; i < count; ++i) {
         Unit unit;
         if ((unit = this.objectList[i]) != actor) {
            unit.fillHitBox(hitBox);
            hitBox.moveTo(unit.posX, unit.posY);
            if (hitBox.contains(actor.posX, actor.posY)) {
               return unit;
            }
         }
      }

      return null;
   }

   /**
    * Swap-with-last removal on the first count slots: order is not kept and the caller must
    * decrement its count. With count 1 slot 0 is cleared without checking it holds item.
    */
   private static boolean removeFromArray(Object[] items, int count, Object item) {
      if (count == 0) {
         System.out.println("没找到要删除的" + item + "，检查问题");
         return false;
      } else if (count == 1) {
         items[0] = null;
         return true;
      } else {
         int found = -1;

         for(int i = 0; i < count; ++i) {
            if (item == items[i]) {
               found = i;
               break;
            }
         }

         if (found < 0) {
            System.out.println("没找到要删除的" + item + "，检查问题");
            return false;
         } else {
            if (found == count - 1) {
               items[found] = null;
            }

            // When found is the last slot this copies null onto itself, leaving it cleared.
            items[found] = items[count - 1];
            items[count - 1] = null;
            return true;
         }
      }
   }

   private void removeEffect(Effect effect) {
      boolean removed;
      if ((removed = removeFromArray(this.effectList, this.effectCount, effect)) && this.effectCount > 0) {
         --this.effectCount;
      }

   }

   /**
    * Runs all hit tests for one frame: player attack on allies, non-ally shadows on allies, allies
    * on the player, then effects; hits are recorded as packed dirty markers.
    */
   public final void applyPushForces() {
      if (GameWorld.player.isFlag40()) {
         PlayerRole player;
         if ((player = GameWorld.player) == null) {
            return;
         }

         if (GameWorld.script == null || GameWorld.script.isFinished()) {
            if (!GameWorld.player.dead) {
               this.dirtyCount = 0;
               // A fresh array each frame, since the spatial layer keeps the previous one.
               this.dirtyRects = new int[5];
               if (player.isIdle()) {
                  this.collisionRect.clear();
                  player.fillAttackRect(this.collisionRect);
                  boolean hasAttack;
                  if ((hasAttack = !this.collisionRect.isEmpty())) {
                     this.collisionRect.moveTo(player.posX, player.posY);
                     int unitCount = this.objectsByName.size();

                     for(int i = 0; i < unitCount; ++i) {
                        Unit target;
                        if ((target = this.objectList[i]).ally && target.canMove && !target.pushed) {
                           target.fillHitBox(this.tempRect);
                           this.tempRect.moveTo(target.posX, target.posY);
                           if (this.collisionRect.intersects(this.tempRect)) {
                              target.onHitByItem(player);
                              this.recordDirtyRect(this.tempRect, target);
                           }
                        }
                     }
                  }
               }

               int count = this.objectsByName.size();

               int i;
               Unit source;
               for(i = 0; i < count; ++i) {
                  if (!(source = this.objectList[i]).ally || !source.canMove) {
                     source.drawShadow(this.tempRect2);
                     if (!this.tempRect2.isEmpty()) {
                        this.tempRect2.moveTo(source.posX, source.posY);

                        for(int j = 0; j < count; ++j) {
                           Unit target;
                           if ((target = this.objectList[j]).ally && target.canMove && !target.pushed) {
                              target.fillHitBox(this.tempRect);
                              this.tempRect.moveTo(target.posX, target.posY);
                              // attachMode 0 hits on any overlap; otherwise the target's position
                              // must lie inside the shadow rect.
                              if (this.tempRect2.intersects(this.tempRect) && (source.template.attachMode == 0 || this.tempRect2.contains(target.posX, target.posY))) {
                                 target.onHitByUnit(source);
                                 this.recordDirtyRect(this.tempRect, target);
                              }
                           }
                        }
                     }
                  }
               }

               GameWorld.player.fillMoveRect(this.collisionRect);
               this.collisionRect.moveTo(player.posX, player.posY);
               count = this.objectsByName.size();

               Unit attacker;
               for(i = 0; i < count; ++i) {
                  if ((attacker = this.objectList[i]).ally && attacker.canMove) {
                     attacker.drawShadow(this.tempRect);
                     if (!this.tempRect.isEmpty()) {
                        this.tempRect.moveTo(attacker.posX, attacker.posY);
                        // The && binds tighter than ||, so a rect containing the player hits
                        // regardless of attachMode or overlap.
                        if (this.collisionRect.intersects(this.tempRect) && attacker.template.attachMode == 0 || this.tempRect.contains(player.posX, player.posY)) {
                           GameWorld.player.onHit(attacker);
                        }
                     }
                  }
               }

               for(i = 0; i < this.effectCount; ++i) {
                  Effect effect;
                  (effect = this.effectList[i]).fillRect(this.tempRect);
                  this.tempRect.moveTo(effect.posX, effect.posY);
                  if (effect.skill.targetsPlayer) {
                     if (this.tempRect.intersects(this.collisionRect)) {
                        GameWorld.player.onMonsterHit(effect);
                     }
                  } else {
                     int unitCount = this.objectsByName.size();

                     for(int j = 0; j < unitCount; ++j) {
                        Unit target;
                        if ((target = this.objectList[j]).ally && target.canMove && !target.pushed) {
                           target.fillHitBox(this.tempRect2);
                           this.tempRect2.moveTo(target.posX, target.posY);
                           if (this.tempRect.intersects(this.tempRect2)) {
                              target.onHitByMissile(effect);
                              this.recordDirtyRect(this.tempRect2, target);
                           }
                        }
                     }
                  }
               }

               if (this.dirtyCount != 0) {
                  // Passes count + 1, one beyond the entries written.
                  GameWorld.spatialLayer.setDirtyRects(this.dirtyRects, this.dirtyCount + 1);
               }

            }
         }
      }
   }

   private void recordDirtyRect(Rect rect, Unit unit) {
      // Markers are skipped while an active kind-6 hit effect runs, or a kind-3 one while the
      // first weapon slot is active.
      if (unit.hitEffect == null || !unit.hitEffect.active || unit.hitEffect.kind != 6 && (unit.hitEffect.kind != 3 || GameWorld.player.activeWeapon != GameWorld.player.weaponSlots[0])) {
         // x in the high 16 bits, the rect's vertical middle in the low 16 bits, top bit marks a critical hit
         this.dirtyRects[this.dirtyCount] = unit.posX << 16 | unit.posY - (rect.height() >> 1) & '\uffff';
         if (unit.critical) {
            int[] rects;
            (rects = this.dirtyRects)[this.dirtyCount] |= -2147483648;
         }

         ++this.dirtyCount;
         // Saturates at the last slot so further hits overwrite it instead of overflowing.
         if (this.dirtyCount >= this.dirtyRects.length) {
            this.dirtyCount = this.dirtyRects.length - 1;
         }

      }
   }

   /**
    * Re-adds every pending unit regardless of its time and ends any sweep.
    */
   public final void flushPending() {
      this.sweeping = false;

      for(int i = 0; i < this.pendingCount; ++i) {
         Unit unit;
         (unit = this.pendingRemoval[i]).die();
         unit.loading = true;
         this.addObject(unit);
         this.pendingRemoval[i] = null;
      }

      this.pendingCount = 0;
   }

   /**
    * Moves moving-flagged allies to the pending list with time -1 and drops all effects; sweeping
    * blocks timed restores until flushPending.
    */
   public final void clearAll() {
      this.sweeping = true;
      int count = this.objectsByName.size();

      for(int i = 0; i < count; ++i) {
         Unit unit;
         if ((unit = this.objectList[i]).ally && unit.isFlag20()) {
            unit.releaseTarget();
            this.queueRemoval(unit);
            this.removeObject(unit);
            count = this.objectsByName.size();
            --i;
         }
      }

      // Always takes slot 0 since removal moves the last effect there.
      while(this.effectCount > 0) {
         Effect effect = this.effectList[0];
         GameWorld.effectLayer.releaseEffect(effect);
         this.removeEffect(effect);
      }

   }

   /**
    * Stream layout: flag, live units, units with a removal time (negative queues them), boxes with
    * two labels, then a trailing short; reading order must match the writer exactly.
    */
   public final void load(DataInputStream stream) throws IOException {
      stream.readBoolean();
      hasLoaded = false;
      short count = stream.readShort();

      int i;
      Unit unit;
      for(i = 0; i < count; ++i) {
         (unit = new Unit()).load(stream);
         this.addObject(unit);
         if (unit.visible) {
            if (unit.template.effectLayer) {
               GameWorld.effectLayer.addToLayer(unit);
            } else if (unit.template.boxLayer) {
               GameWorld.boxLayer.addToLayer(unit);
            } else {
               GameWorld.unitLayer.addToLayer(unit);
            }
         }
      }

      count = stream.readShort();

      int removeTime;
      for(i = 0; i < count; ++i) {
         (unit = new Unit()).load(stream);
         if ((removeTime = stream.readInt()) < 0) {
            this.queueRemoval(unit);
         } else {
            this.addObject(unit);
            if (unit.visible) {
               if (unit.template.effectLayer) {
                  GameWorld.effectLayer.addToLayer(unit);
               } else if (unit.template.boxLayer) {
                  GameWorld.boxLayer.addToLayer(unit);
               } else {
                  GameWorld.unitLayer.addToLayer(unit);
               }
            }
         }
      }

      count = stream.readShort();
      AnimationCache animations = AnimationCache.getInstance();

      for(i = 0; i < count; ++i) {
         short roleId = stream.readShort();
         byte state = stream.readByte();
         short x = stream.readShort();
         short y = stream.readShort();
         boolean visible = stream.readBoolean();
         byte facing = stream.readByte();
         String name = stream.readUTF();
         Box box = new Box(name, x, y);
         RoleData role = this.getRole(roleId);
         box.template = role;
         animations.register(role.animId, box);
         box.visible = visible;
         System.out.println(new StringBuffer().append("载入宝箱").append(box.name).append(" visible:").append(visible).append(";当前状态：").append(state).toString());
         box.facing = facing;
         box.state = state;
         box.refreshTemplate();
         this.addBox(box);
         if (visible) {
            GameWorld.unitLayer.addToLayer(box);
         }

         box.label = readLabel(stream);
         box.script = readLabel(stream);
      }

      stream.readShort();
   }

   public static ScriptRunner readLabel(DataInputStream stream) throws IOException {
      String text;
      // An empty string, as written by writeLabel for null, reads back as null.
      return (text = stream.readUTF()) != null && text.length() != 0 ? new ScriptRunner(text) : null;
   }

   public static void writeLabel(DataOutputStream stream, ScriptRunner runner) throws IOException {
      if (runner == null) {
         stream.writeUTF("");
      } else {
         stream.writeUTF(runner.scriptName);
      }

   }
}
