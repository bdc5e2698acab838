/*
 * Singleton that owns the live scene: its units, boxes and effects, plus caches of role sprites
 * and role profiles read from the role archive. Units are kept both in a name-keyed Hashtable and
 * in a dense array whose live length is the table's size, so addObject and removeObject must be
 * the only way either changes. Each frame updateObjects runs unit logic, takes finished deaths out
 * and queues respawnable ones with a timestamp, then checkHits resolves damage. resolveMove,
 * isFree and isFreeFor answer movement questions using shared scratch rects. clearAll and
 * flushPending bracket a sweep of respawnable units, and load and save persist units, the removal
 * queue and boxes in matching order.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class SceneObjectManager {
   /**
    * Created lazily by getInstance on first use.
    */
   private static SceneObjectManager instance;
   private ImageArchive resourcePackage;
   /**
    * Role caches of initial size 30 keyed by role id; spriteCache and roleCache hold separate
    * Sprite objects loaded from the same file.
    */
   IndexedList spriteCache;
   private IndexedList profileCache;
   private IndexedList roleCache;
   /**
    * The table's size is the live length of objectList, so unit names must be unique: a duplicate
    * name replaces the mapping without growing the count.
    */
   Hashtable objectsByName;
   /**
    * Dense array: slots 0 to objectsByName.size()-1 are live, and removal swaps the last unit into
    * the gap.
    */
   Unit[] objectList;
   /**
    * Set by clearAll and cleared by flushPending; while set, updateObjects puts no timed units
    * back.
    */
   boolean sweeping;
   static boolean companionsEnabled;
   /**
    * Paired by index with removeTimes: -1 means queued with no timer, any other value is the frame
    * time at removal.
    */
   Unit[] removedUnits;
   int[] removeTimes;
   int pendingCount;
   Box[] boxes;
   int boxCount;
   Effect[] effectList;
   int effectCount;
   Unit selectedObject;
   /**
    * Scratch rects shared by the collision and hit methods; box checks overwrite collisionRect, so
    * it holds no meaning between calls.
    */
   Rect collisionRect = new Rect();
   Rect tempRect = new Rect();
   private Rect otherRect = new Rect();
   /**
    * Packed hit markers for the current frame, filled by recordHit and handed to the scene.
    */
   private int[] hitRects = new int[5];
   private int hitRectCount;

   public static SceneObjectManager getInstance() {
      if (instance == null) {
         instance = new SceneObjectManager();
      }

      return instance;
   }

   /**
    * Only selectable, active units are taken, and the scene is told the new name.
    */
   public final void selectObject(Unit unit) {
      if (unit.template.selectable) {
         if (unit.active) {
            this.selectedObject = unit;
            Game.scene.selectName(this.selectedObject.name);
         }
      }
   }

   private SceneObjectManager() {
      this.resourcePackage = new ImageArchive("/role.idx", "/role.pkg");
      this.reset();
   }

   /**
    * Every array gets a fixed capacity of 80 and the add methods don't grow them.
    */
   public final void reset() {
      this.hitRects = new int[5];
      this.spriteCache = new IndexedList(30);
      this.profileCache = new IndexedList(30);
      this.roleCache = new IndexedList(30);
      this.objectsByName = new Hashtable();
      this.objectList = new Unit[80];
      this.removedUnits = new Unit[80];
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
    * Strips the four-character prefix and the four-character suffix: "role12.dat" gives
    * substring(4, 6) = "12", so id 12. A non-numeric middle throws NumberFormatException.
    */
   public static short parseRoleId(String fileName) {
      return (short)Integer.parseInt(fileName.substring(4, fileName.length() - 4));
   }

   /**
    * Inverse of parseRoleId: id 12 builds "role12.dat".
    */
   private static String buildRoleFileName(short id) {
      StringBuffer buffer;
      (buffer = new StringBuffer("role")).append(id);
      buffer.append(".dat");
      return buffer.toString();
   }

   /**
    * Cached by the numeric id parsed from the name, so two names with the same id share one
    * role.
    */
   public final Sprite loadRole(String fileName) {
      // The file is loaded by the given name, not a rebuilt one, so "role012.dat" is cached under
      // 12 even though getRole(12) would have built "role12.dat".
      short id = parseRoleId(fileName);
      Sprite role;
      if ((role = (Sprite)this.roleCache.get(id)) == null) {
         (role = new Sprite()).id = id;
         role.load(fileName);
         this.roleCache.put(id, role);
      }

      return role;
   }

   /**
    * Shares roleCache with loadRole, so whichever call comes first for an id decides the cached
    * Sprite.
    */
   public final Sprite getRole(short id) {
      Sprite role;
      if ((role = (Sprite)this.roleCache.get(id)) == null) {
         String fileName = buildRoleFileName(id);
         (role = new Sprite()).id = id;
         role.load(fileName);
         this.roleCache.put(id, role);
      }

      return role;
   }

   /**
    * Sprites share the role file with getRole and getRoleInfo but live in their own cache keyed
    * by the same id.
    */
   public final Sprite getSprite(short id) {
      // Separate cache, so the same id loads the role file a second time here.
      Sprite sprite;
      if ((sprite = (Sprite)this.spriteCache.get(id)) == null) {
         String fileName = buildRoleFileName(id);
         (sprite = new Sprite()).id = id;
         sprite.load(fileName);
         this.spriteCache.put(id, sprite);
      }

      return sprite;
   }

   /**
    * Reads only the header part of the role file into a RoleInfo and caches it in profileCache.
    */
   public final RoleInfo getRoleInfo(short id) {
      RoleInfo info;
      if ((info = (RoleInfo)this.profileCache.get(id)) == null) {
         String fileName = buildRoleFileName(id);
         info = new RoleInfo();

         // If any read fails, the partly filled info is still cached below, so the file is not
         // read again for that id.
         try {
            DataInputStream stream = getInstance().openStream(fileName);
            info.roleId = parseRoleId(fileName);
            // A leading short and a string are skipped; the flags follow in this fixed order.
            stream.readShort();
            stream.readUTF();
            info.hurtsHero = stream.readBoolean();
            info.piercing = stream.readBoolean();
            info.isLocked = stream.readBoolean();
            info.isReady = stream.readBoolean();
            info.isActive = stream.readBoolean();
            info.damage = stream.readShort();
            // Masked to unsigned so values above 32767 stay positive; e.g. a raw 65000 gives a
            // timer of 650.
            int rawCost = stream.readShort() & 0xFFFF;
            info.range = stream.readShort();
            info.timer = rawCost / 100;
            // The status effect and the two sprite sheets are read in sequence from the same
            // stream, after the fixed fields.
            info.statusEffect = SkillEffect.readEffect(stream);
            info.flightAction = SpriteSheet.read(stream);
            info.rightPart = SpriteSheet.read(stream);
            stream.close();
         } catch (Exception e) {
         }

         this.profileCache.put(id, info);
      }

      return info;
   }

   /**
    * Appends at boxCount; there is no check against the 80-slot array.
    */
   public final void addBox(Box box) {
      this.boxes[this.boxCount] = box;
      ++this.boxCount;
   }

   /**
    * Linear scan that returns the first box with an equal name, or null.
    */
   public final Box findBox(String name) {
      for(int i = 0; i < this.boxCount; ++i) {
         if (this.boxes[i].name.equals(name)) {
            return this.boxes[i];
         }
      }

      return null;
   }

   /**
    * The count drops only when removeFromArray reports success; the last box moves into the freed
    * slot.
    */
   public final void removeBox(Box box) {
      if (removeFromArray(this.boxes, this.boxCount, box) && this.boxCount > 0) {
         --this.boxCount;
      }

   }

   /**
    * The unit goes into the slot at the current table size, and that slot becomes live once the
    * name is put into the table. A selectable unit is also passed to selectObject, which takes it
    * only if it is active.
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
    * A time of -1 keeps updateObjects from respawning the unit on a timer; only flushPending
    * brings it back.
    */
   public final void queueRemoval(Unit unit) {
      this.removeTimes[this.pendingCount] = -1;
      this.removedUnits[this.pendingCount] = unit;
      ++this.pendingCount;
   }

   /**
    * The count is read before the table shrinks, so removeFromArray sees the pre-removal length.
    */
   public final void removeObject(Unit unit) {
      int count = this.objectsByName.size();
      this.objectsByName.remove(unit.name);
      removeFromArray(this.objectList, count, unit);
      // When the selection is removed, the loop picks the last selectable unit in the array, since
      // later matches overwrite earlier ones; the active flag is not checked.
      if (unit == this.selectedObject) {
         this.selectedObject = null;
         count = this.objectsByName.size();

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

   /**
    * Three passes: run each unit's logic, remove units whose death has finished, then return timed
    * units that have waited long enough.
    */
   public final void updateObjects() {
      int count = this.objectsByName.size();

      int i;
      Unit unit;
      for(i = 0; i < count; ++i) {
         if ((unit = this.objectList[i]) != null) {
            unit.updateLogic();
            // Unit logic may add or remove units, so the bound is re-read after every update.
            count = this.objectsByName.size();
         }
      }

      for(i = 0; i < this.objectsByName.size(); ++i) {
         // The bound is re-read each pass because removeObject shrinks the table.
         if ((unit = this.objectList[i]).isDeathFinished()) {
            this.removeObject(unit);
            unit.releaseTarget();
            // removeObject swapped the last unit into slot i, so the same index is checked again.
            --i;
            // Units that cannot respawn, or whose template does not respawn, get onDeath; the rest
            // are queued with the current frame time.
            if (!unit.isRespawnable() || !unit.template.respawns) {
               unit.onDeath();
            } else {
               this.removeTimes[this.pendingCount] = GameCanvas.frameTime;
               this.removedUnits[this.pendingCount] = unit;
               ++this.pendingCount;
            }
         }
      }

      // Respawns wait while a script is running and during a clearAll sweep.
      if ((Game.script == null || Game.script.isFinished()) && !this.sweeping) {
         for(i = 0; i < this.pendingCount; ++i) {
            Unit pending = this.removedUnits[i];
            // timed entries are put back into the scene once 600 time units have passed
            if (this.removeTimes[i] >= 0 && GameCanvas.frameTime - this.removeTimes[i] >= 600) {
               // Mirrors the swap-with-last that removeFromArray performs on removedUnits so
               // times stay paired with units.
               this.removeTimes[i] = this.removeTimes[this.pendingCount - 1];
               // Clears the old last slot once its time has been copied down.
               this.removeTimes[this.pendingCount - 1] = 0;
               if (removeFromArray(this.removedUnits, this.pendingCount, pending) && this.pendingCount > 0) {
                  --this.pendingCount;
               }

               // The unit is reset and flagged as spawning before it re-enters the scene.
               pending.respawn();
               pending.spawning = true;
               this.addObject(pending);
               // The last queued unit now sits at i, so the index is visited again.
               --i;
            }
         }

      }
   }

   public final void updateEffects() {
      // An effect whose alive flag is false after update is removed; the flag is kept set while
      // it is still running.
      for(int i = 0; i < this.effectCount; ++i) {
         Effect effect;
         (effect = this.effectList[i]).update();
         if (!effect.alive) {
            this.removeEffect(effect);
            // Step back because the last effect was swapped into slot i; the effect is also taken
            // off the effect layer.
            --i;
            Game.effectLayer.remove(effect);
         }
      }
   }

   /**
    * Marks every effect dead, so the next updateEffects removes them all.
    */
   final void clearEffectFlags() {
      for(int i = 0; i < this.effectCount; ++i) {
         this.effectList[i].alive = false;
      }

   }

   /**
    * Drops the selection and triggers, resets player flags, removes summoned or non-selectable
    * allied units, and kills every effect before returning the player to a standard state.
    */
   final void clearScene() {
      Game.scene.clearSelection();
      this.selectedObject = null;
      TriggerScript.clearTriggers();
      Player player;
      (player = Game.player).invulnerable = false;
      player.casting = false;
      player.moving = false;

      Unit unit;
      int i;
      for(i = 0; i < this.objectsByName.size(); ++i) {
         // Because && binds before ||, a unit goes if it is a non-selectable active ally, or if
         // its template is any of the player's five listed templates.
         if (!(unit = this.objectList[i]).template.selectable && unit.ally && unit.active || unit.template == player.bigRoleData || unit.template == player.fairyData || unit.template == player.fieldData || unit.template == player.iceData || unit.template == player.shadowData) {
            this.removeObject(unit);
            unit.releaseTarget();
            --i;
         }
      }

      // Effects are only marked dead and taken off the layer here; they leave effectList on the
      // next updateEffects.
      for(i = 0; i < this.effectCount; ++i) {
         Effect effect = this.effectList[i];
         Game.effectLayer.remove(effect);
         effect.alive = false;
      }

      Game.player.invulnerable = false;
      Game.scene.setControlMode(0);
      Game.player.actionState = 2;
      Game.player.refresh();
   }

   /**
    * Returns false and adjusts the actor's moveX and moveY when the step to (x, y) is blocked.
    * Facing 0 or 1 moves vertically, with the swept rect widened 5 to each side; facings 2 and 3
    * move horizontally, widened 4 above and below.
    */
   public final boolean resolveMove(Actor actor, int x, int y) {
      int facing;
      if ((facing = actor.direction) <= 1) {
         this.collisionRect.setBounds(actor.x - 5, actor.y, x + 5, y);
      } else {
         this.collisionRect.setBounds(actor.x, actor.y - 4, x, y + 4);
      }

      int count = this.objectsByName.size();

      for(int i = 0; i < count; ++i) {
         Unit other;
         // Skips inactive units, allied units that can move, moving units with a respawning
         // template, and units whose template neither respawns nor has an empty trigger list.
         if ((!(other = this.objectList[i]).ally || !other.canMove) && (!other.template.respawns || !other.canMove) && other.active && (other.template.respawns || other.template.triggers.length == 0)) {
            // A unit that cannot move blocks only when its hit box contains the target point, and
            // the actor then keeps its current position.
            if (!other.canMove) {
               other.fillHitBox(this.tempRect);
               this.tempRect.translate(other.x, other.y);
               if (this.tempRect.contains(x, y)) {
                  actor.moveX = actor.x;
                  actor.moveY = actor.y;
                  return false;
               }
            } else {
               // A moving unit is treated as a 10 by 8 box around its position.
               this.tempRect.setBounds(other.x - 5, other.y - 4, other.x + 5, other.y + 4);
               if (this.collisionRect.intersects(this.tempRect)) {
                  int newPos;
                  switch(facing) {
                  case 0:
                     if (actor.y > other.y) {
                        // The actor is placed one pixel beyond the 8-pixel box, e.g. other.y 100
                        // gives 109, but only if tile row 109 >> 4 = 6 is passable; moving toward
                        // the unit stops the actor instead.
                        newPos = other.y + 8 + 1;
                        if (Game.map.isPassable(x >> 4, newPos >> 4)) {
                           actor.moveY = newPos;
                        }
                     } else {
                        actor.moveX = actor.x;
                        actor.moveY = actor.y;
                     }
                     break;
                  case 1:
                     if (actor.y < other.y) {
                        newPos = other.y - 8 - 1;
                        if (Game.map.isPassable(x >> 4, newPos >> 4)) {
                           actor.moveY = newPos;
                        }
                     } else {
                        actor.moveX = actor.x;
                        actor.moveY = actor.y;
                     }
                     break;
                  case 2:
                     if (actor.x > other.x) {
                        newPos = other.x + 10 + 1;
                        if (Game.map.isPassable(newPos >> 4, y >> 4)) {
                           actor.moveX = newPos;
                        }
                     } else {
                        actor.moveX = actor.x;
                        actor.moveY = actor.y;
                     }
                     break;
                  case 3:
                     if (actor.x < other.x) {
                        newPos = other.x - 10 - 1;
                        if (Game.map.isPassable(newPos >> 4, y >> 4)) {
                           actor.moveX = newPos;
                        }
                     } else {
                        actor.moveX = actor.x;
                        actor.moveY = actor.y;
                     }
                  }

                  // Any contact reports blocked, even when the actor was slid aside.
                  return false;
               }
            }
         }
      }

      for(int j = 0; j < this.boxCount; ++j) {
         Box box;
         if ((box = this.boxes[j]).active) {
            // collisionRect is overwritten with each box's hit box; the swept rect is no longer
            // needed at this point.
            box.fillHitBox(this.collisionRect);
            this.collisionRect.translate(box.x, box.y);
            if (this.collisionRect.contains(x, y)) {
               switch(facing) {
               case 0:
                  // Equivalent to moveY = bottom + 2, e.g. bottom 80 puts the actor at 82; the
                  // other cases set top - 2, right + 2 and left - 2.
                  actor.moveY += this.collisionRect.bottom - actor.moveY + 2;
                  break;
               case 1:
                  actor.moveY -= actor.moveY - this.collisionRect.top + 2;
                  break;
               case 2:
                  actor.moveX += this.collisionRect.right - actor.moveX + 2;
                  break;
               case 3:
                  actor.moveX -= actor.moveX - this.collisionRect.left + 2;
               }

               return false;
            }
         }
      }

      return true;
   }

   /**
    * Tests a foot box 10 wide and 4 high, ending at (x, y), against the active units that are not
    * moving allies, then against active boxes by point containment.
    */
   public final boolean isFree(int x, int y) {
      this.collisionRect.setBounds(x - 5, y - 4, x + 5, y);
      int count = this.objectsByName.size();

      Unit unit;
      for(int i = 0; i < count; ++i) {
         if ((!(unit = this.objectList[i]).ally || !unit.canMove) && unit.active) {
            this.tempRect.setBounds(unit.x - 5, unit.y - 4, unit.x + 5, unit.y);
            if (this.collisionRect.intersects(this.tempRect)) {
               return false;
            }
         }
      }

      for(int j = 0; j < this.boxCount; ++j) {
         Box box;
         if ((box = this.boxes[j]).active) {
            box.fillHitBox(this.collisionRect);
            this.collisionRect.translate(box.x, box.y);
            if (this.collisionRect.contains(x, y)) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Unlike isFree, only active units on the mover's own side count, with the mover itself
    * skipped, and the player's foot box is checked as well.
    */
   public final boolean isFreeFor(Unit mover, int x, int y) {
      this.collisionRect.setBounds(x - 5, y - 4, x + 5, y);
      int count = this.objectsByName.size();

      int i;
      Unit other;
      for(i = 0; i < count; ++i) {
         if ((other = this.objectList[i]) != mover && other.active && mover.ally == other.ally) {
            this.tempRect.setBounds(other.x - 5, other.y - 4, other.x + 5, other.y);
            if (this.collisionRect.intersects(this.tempRect)) {
               return false;
            }
         }
      }

      this.tempRect.setBounds(Game.player.x - 5, Game.player.y - 4, Game.player.x + 5, Game.player.y);
      if (this.collisionRect.intersects(this.tempRect)) {
         return false;
      } else {
         for(i = 0; i < this.boxCount; ++i) {
            Box box;
            if ((box = this.boxes[i]).active) {
               box.fillHitBox(this.collisionRect);
               this.collisionRect.translate(box.x, box.y);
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

   /**
    * Unlinks every live unit from its companion.
    */
   public final void clearCompanions() {
      int count = this.objectsByName.size();

      for(int i = 0; i < count; ++i) {
         this.objectList[i].companion = null;
      }

   }

   /**
    * Returns the first other unit whose hit box contains the actor's position, whether or not it
    * is active. It uses its own Rect, so the shared scratch rects are left untouched.
    */
   public final Actor findObjectAt(Actor actor) {
      Rect hitBox = new Rect();
      int count = this.objectsByName.size();

      for(int i = 0; i < count; ++i) {
         Unit unit;
         if ((unit = this.objectList[i]) != actor) {
            unit.fillHitBox(hitBox);
            hitBox.translate(unit.x, unit.y);
            if (hitBox.contains(actor.x, actor.y)) {
               return unit;
            }
         }
      }

      return null;
   }

   /**
    * Removes by identity by swapping the last entry into the found slot; e.g. removing A from [A,
    * B, C] leaves [C, B, null]. The caller adjusts its own count only on a true result.
    */
   private static boolean removeFromArray(Object[] items, int count, Object item) {
      if (count == 0) {
         // An empty array logs a not-found message and reports failure.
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

            items[found] = items[count - 1];
            items[count - 1] = null;
            return true;
         }
      }
   }

   private void removeEffect(Effect effect) {
      if (removeFromArray(this.effectList, this.effectCount, effect) && this.effectCount > 0) {
         --this.effectCount;
      }

   }

   /**
    * Runs all hit tests for one frame: player attack on allies, non-ally shadows on allies, allies
    * on the player, then effects; hits are recorded as packed hit markers.
    */
   public final void checkHits() {
      // Nothing is tested unless the player is active and alive and no script is running.
      if (Game.player.active) {
         Player player;
         if ((player = Game.player) == null) {
            return;
         }

         if (Game.script == null || Game.script.isFinished()) {
            if (!Game.player.dead) {
               this.hitRectCount = 0;
               // A fresh marker array each frame keeps markers from the previous frame out of this
               // one.
               this.hitRects = new int[5];
               if (player.isAttacking()) {
                  this.collisionRect.clear();
                  player.fillBounds(this.collisionRect);
                  if (!this.collisionRect.isEmpty()) {
                     this.collisionRect.translate(player.x, player.y);
                     int unitCount = this.objectsByName.size();

                     for(int i = 0; i < unitCount; ++i) {
                        Unit target;
                        // Only moving allies without the hasFrames flag can be hit by the player's
                        // attack bounds.
                        if ((target = this.objectList[i]).ally && target.canMove && !target.hasFrames) {
                           target.fillHitBox(this.tempRect);
                           this.tempRect.translate(target.x, target.y);
                           if (this.collisionRect.intersects(this.tempRect)) {
                              target.onHitByItem(player);
                              this.recordHit(this.tempRect, target);
                           }
                        }
                     }
                  }
               }

               int count = this.objectsByName.size();

               int i;
               Unit source;
               for(i = 0; i < count; ++i) {
                  // Sources are units that are not moving allies, i.e. non-allies and static
                  // allies, and only those with non-empty attack bounds.
                  if (!(source = this.objectList[i]).ally || !source.canMove) {
                     source.fillBounds(this.otherRect);
                     if (!this.otherRect.isEmpty()) {
                        this.otherRect.translate(source.x, source.y);

                        for(int j = 0; j < count; ++j) {
                           Unit target;
                           if ((target = this.objectList[j]).ally && target.canMove && !target.hasFrames) {
                              target.fillHitBox(this.tempRect);
                              this.tempRect.translate(target.x, target.y);
                              // hitMode 0 hits on any overlap; otherwise the target's position
                              // must lie inside the shadow rect.
                              if (this.otherRect.intersects(this.tempRect) && (source.template.hitMode == 0 || this.otherRect.contains(target.x, target.y))) {
                                 target.onHitByUnit(source);
                                 this.recordHit(this.tempRect, target);
                              }
                           }
                        }
                     }
                  }
               }

               // The player's hit box stays in collisionRect for the attacker and effect passes
               // below.
               Game.player.fillHitBox(this.collisionRect);
               this.collisionRect.translate(player.x, player.y);
               count = this.objectsByName.size();

               Unit attacker;
               for(i = 0; i < count; ++i) {
                  // Only moving allies can hit the player.
                  if ((attacker = this.objectList[i]).ally && attacker.canMove) {
                     attacker.fillBounds(this.tempRect);
                     if (!this.tempRect.isEmpty()) {
                        this.tempRect.translate(attacker.x, attacker.y);
                        // The && binds tighter than ||, so a rect containing the player hits
                        // regardless of hitMode or overlap.
                        if (this.collisionRect.intersects(this.tempRect) && attacker.template.hitMode == 0 || this.tempRect.contains(player.x, player.y)) {
                           Game.player.hitBy(attacker);
                        }
                     }
                  }
               }

               for(i = 0; i < this.effectCount; ++i) {
                  Effect effect;
                  (effect = this.effectList[i]).fillRect(this.tempRect);
                  this.tempRect.translate(effect.x, effect.y);
                  // Effects whose profile hurts the hero test only the player; all others test
                  // moving allies.
                  if (effect.profile.hurtsHero) {
                     if (this.tempRect.intersects(this.collisionRect)) {
                        Game.player.hitBy(effect);
                     }
                  } else {
                     int unitCount = this.objectsByName.size();

                     for(int j = 0; j < unitCount; ++j) {
                        Unit target;
                        if ((target = this.objectList[j]).ally && target.canMove && !target.hasFrames) {
                           target.fillHitBox(this.otherRect);
                           this.otherRect.translate(target.x, target.y);
                           if (this.tempRect.intersects(this.otherRect)) {
                              target.onHitByMissile(effect);
                              this.recordHit(this.otherRect, target);
                           }
                        }
                     }
                  }
               }

               if (this.hitRectCount != 0) {
                  Game.scene.setHitMarks(this.hitRects, this.hitRectCount + 1);
               }

            }
         }
      }
   }

   /**
    * Skips the marker when the unit's hit effect is active and of kind 6, or of kind 3 while the
    * player's current skill is its first skill.
    */
   private void recordHit(Rect rect, Unit unit) {
      if (unit.hitEffect == null || !unit.hitEffect.active || unit.hitEffect.kind != 6 && (unit.hitEffect.kind != 3 || Game.player.currentSkill != Game.player.skills[0])) {
         // x in the high 16 bits, the rect's vertical middle in the low 16 bits, top bit marks a critical hit
         this.hitRects[this.hitRectCount] = unit.x << 16 | unit.y - (rect.height() >> 1) & 0xFFFF;
         // Example: x 100, y 200 and a rect 20 high give (100 << 16) | 190 = 6553790; a critical
         // hit also sets the sign bit.
         if (unit.critical) {
            this.hitRects[this.hitRectCount] |= 0x80000000;
         }

         ++this.hitRectCount;
         // When full, the count is pinned at the last slot, so further hits overwrite it.
         if (this.hitRectCount >= this.hitRects.length) {
            this.hitRectCount = this.hitRects.length - 1;
         }

      }
   }

   /**
    * Ends a sweep: every queued unit is respawned and added back whatever its timer, and the queue
    * is emptied.
    */
   public final void flushPending() {
      this.sweeping = false;

      for(int i = 0; i < this.pendingCount; ++i) {
         Unit unit;
         (unit = this.removedUnits[i]).respawn();
         unit.spawning = true;
         this.addObject(unit);
         this.removedUnits[i] = null;
      }

      this.pendingCount = 0;
   }

   /**
    * Starts a sweep: respawnable allies are queued with no timer and taken out of the scene, and
    * every effect is removed, so they stay out until flushPending.
    */
   public final void clearAll() {
      this.sweeping = true;
      int count = this.objectsByName.size();

      for(int i = 0; i < count; ++i) {
         Unit unit;
         if ((unit = this.objectList[i]).ally && unit.isRespawnable()) {
            unit.releaseTarget();
            // Queued before removal; the bound is re-read and the index stepped back because
            // removeObject swaps the last unit into slot i.
            this.queueRemoval(unit);
            this.removeObject(unit);
            count = this.objectsByName.size();
            --i;
         }
      }

      // Always removes slot 0; each removal moves the last effect there until the list is empty.
      while(this.effectCount > 0) {
         Effect effect = this.effectList[0];
         Game.effectLayer.remove(effect);
         this.removeEffect(effect);
      }

   }

   /**
    * Stream layout: flag, live units, units with a removal time (negative queues them), boxes with
    * two scripts, then a trailing short; reading order must match the writer exactly.
    */
   public final void load(DataInputStream stream) throws IOException {
      // The leading flag is read and ignored.
      stream.readBoolean();
      companionsEnabled = false;
      short count = stream.readShort();

      int i;
      Unit unit;
      for(i = 0; i < count; ++i) {
         (unit = new Unit()).load(stream);
         // Active units are also inserted into the effect, box or unit layer chosen by their
         // template's flags.
         this.addObject(unit);
         if (unit.active) {
            if (unit.template.effectLayer) {
               Game.effectLayer.insert(unit);
            } else if (unit.template.boxLayer) {
               Game.boxLayer.insert(unit);
            } else {
               Game.unitLayer.insert(unit);
            }
         }
      }

      count = stream.readShort();

      int removeTime;
      for(i = 0; i < count; ++i) {
         (unit = new Unit()).load(stream);
         // A negative time queues the unit with -1; otherwise it is added live at once and the
         // stored time is dropped.
         if ((removeTime = stream.readInt()) < 0) {
            this.queueRemoval(unit);
         } else {
            this.addObject(unit);
            if (unit.active) {
               if (unit.template.effectLayer) {
                  Game.effectLayer.insert(unit);
               } else if (unit.template.boxLayer) {
                  Game.boxLayer.insert(unit);
               } else {
                  Game.unitLayer.insert(unit);
               }
            }
         }
      }

      count = stream.readShort();
      AnimationCache animations = AnimationCache.getInstance();

      // Per box: role id, state, x, y, visible, facing, name, then the close and open scripts,
      // matching save.
      for(i = 0; i < count; ++i) {
         short roleId = stream.readShort();
         byte state = stream.readByte();
         short x = stream.readShort();
         short y = stream.readShort();
         boolean visible = stream.readBoolean();
         byte facing = stream.readByte();
         String name = stream.readUTF();
         Box box = new Box(name, x, y);
         // The box template comes from roleCache and is registered with the animation cache under
         // the role id.
         Sprite role = this.getRole(roleId);
         box.template = role;
         animations.register(role.id, box);
         box.active = visible;
         System.out.println(new StringBuffer().append("载入宝箱").append(box.name).append(" visible:").append(visible).append(";当前状态：").append(state).toString());
         box.direction = facing;
         box.actionState = state;
         // Called after the state and facing are set, so the template reflects them.
         box.refreshTemplate();
         this.addBox(box);
         if (visible) {
            Game.unitLayer.insert(box);
         }

         box.onClose = readScript(stream);
         box.onOpen = readScript(stream);
      }

      // The trailing short is read and discarded.
      stream.readShort();
   }

   /**
    * Writes what load reads: the flag, the live units, the queued units with their removal times,
    * the boxes with their close and open scripts, and the trailing short.
    */
   public final void save(DataOutputStream stream) throws IOException {
      // Always writes true for the flag that load skips.
      stream.writeBoolean(true);
      int count = this.objectsByName.size();
      stream.writeShort(count);

      int i;
      for(i = 0; i < count; ++i) {
         this.objectList[i].save(stream);
      }

      // Queued units are written with their times, so a -1 entry reloads as queued and a timed one
      // reloads as live.
      stream.writeShort(this.pendingCount);

      for(i = 0; i < this.pendingCount; ++i) {
         this.removedUnits[i].save(stream);
         stream.writeInt(this.removeTimes[i]);
      }

      stream.writeShort(this.boxCount);

      for(i = 0; i < this.boxCount; ++i) {
         Box box = this.boxes[i];
         // Field order must match load exactly, since load reads positionally.
         stream.writeShort(box.template.id);
         stream.writeByte(box.actionState);
         stream.writeShort(box.x);
         stream.writeShort(box.y);
         stream.writeBoolean(box.active);
         stream.writeByte(box.direction);
         stream.writeUTF(box.name);
         writeScript(stream, box.onClose);
         writeScript(stream, box.onOpen);
      }

      stream.writeShort(0);
   }

   public static ScriptRunner readScript(DataInputStream stream) throws IOException {
      String text;
      // An empty string, as written by writeScript for null, reads back as null.
      return (text = stream.readUTF()) != null && text.length() != 0 ? new ScriptRunner(text) : null;
   }

   /**
    * Writes only the script name, which readScript passes back to ScriptRunner; null is written as
    * an empty string.
    */
   public static void writeScript(DataOutputStream stream, ScriptRunner runner) throws IOException {
      if (runner == null) {
         stream.writeUTF("");
      } else {
         stream.writeUTF(runner.scriptName);
      }

   }
}
