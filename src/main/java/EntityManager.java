/*
 * Holds the client-side state of map entities (the local player, other roles, minions and map
 * objects) as FrameState records, and turns incoming hits and path queues into movement, animation
 * frames and drawing. On each call updateAll reconciles the entity list, routes or snaps idle
 * entities, steps each one along its path through updateEntity, and returns the visible ones
 * sorted by tile and y. drawEntity then paints one entity with its queued commands, moves,
 * effects, sprites and damage numbers. The apply*Hit methods feed those queues and
 * recentAttackers. The movement helpers share the static targetX and targetY, so their results
 * depend on whichever entity last set them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static. Per-entity state lives in the FrameState objects passed in, and this
 * class holds only the shared lists, flags and movement target.
 */
public final class EntityManager {

    /**
     * Wander spread passed to Util.roll around a minion's anchor: spreadX for the column and
     * spreadY for the row when updateMovement picks a random stroll tile.
     */
    public static short spreadX = 2;

    public static short spreadY = 2;

    public static boolean isRunning = false;
    /**
     * States recently involved in hits with the player. The apply*Hit methods cap it at ten by
     * dropping the oldest entry before adding an eleventh, and they remove an entry once its hp
     * reaches zero.
     */
    public static Vector recentAttackers = new Vector(10);
    /**
     * Cleared whenever the player's selected target is dropped, unless pendingUpdate is set.
     * Command -6 sets it to true.
     */
    public static boolean needsRedraw;
    public static boolean pendingUpdate;
    public static boolean isPaused;
    /**
     * Shared movement goal in pixels. The step helpers and isAtTarget read it. moveVertically,
     * moveHorizontally and updateEntity write it, the last one for the player (type 3) only.
     */
    public static int targetX;

    public static int targetY;
    private static final byte[] offsets = new byte[]{5, 6, 3, 4};

    /**
     * updateAll swaps these lists when entitiesChanged is set. entityList becomes currentEntities,
     * and the old list is kept in previousEntities until new arrivals have been detected, after
     * which it is cleared.
     */
    public static Vector previousEntities = new Vector();
    public static Vector currentEntities = new Vector();
    public static Vector entityList = new Vector();

    /**
     * Rebuilt on every updateAll by refreshEntityArea. It holds only entities whose box overlapped
     * the view on that call.
     */
    public static Vector visibleEntities = new Vector();
    /**
     * Maps a role id, boxed as an Integer, to its FrameState. findEntity reads it for every id
     * except the player's.
     */
    public static IdMap entityMap = new IdMap();
    /**
     * Starts true, so the first updateAll sees an empty previousEntities and treats every listed
     * entity as new.
     */
    public static boolean entitiesChanged = true;


    /**
     * Stores the raw direction byte in dirRaw and re-derives the rest frame if the moving flag
     * flips. It then maps frameIndex to a tier, a base for animLength and a row offset for the
     * overlay. A zero frameIndex clears animLength and leaves the overlay array as it was.
     */
    public static void applyAnimation(FrameState fs, byte frameIndex, byte direction, byte flags, boolean moving) {
        fs.dirRaw = flags;
        if (fs.moving != moving) {
            fs.moving = moving;
            updateState(fs);
        }
        // The byte is read unsigned, so codes above 127 arrive intact. For example, byte -106
        // becomes 150.
        int frames = 0xFF & frameIndex;
        if (frames == 0) {
            fs.animLength = 0;
            return;
        }
        int base = 0;
        int offset = 0;
        // Six bands of eight codes each pick a tier (0 to 2), a base and an offset. Outside 145 to
        // 192 no band matches: base and offset stay 0, and tier keeps its previous value.
        if (frames >= 145 && frames <= 152) {
            fs.tier = 1;
            base = 60;
            offset = 10;
        } else if (frames >= 153 && frames <= 160) {
            fs.tier = 0;
            base = 30;
            offset = 19;
        } else if (frames >= 161 && frames <= 168) {
            fs.tier = 0;
            base = 50;
            offset = 1;
        } else if (frames >= 169 && frames <= 176) {
            fs.tier = 1;
            base = 40;
            offset = 28;
        } else if (frames >= 177 && frames <= 184) {
            fs.tier = 2;
            base = 70;
            offset = 19;
        } else if (frames >= 185 && frames <= 192) {
            fs.tier = 2;
            base = 80;
            offset = 1;
        }
        // Within a band, the position 0 to 7 is increased by one and halved, giving 0 to 4.
        // Example: 150 is position 5, and (5+1)/2 = 3, so in the 145 to 152 band animLength is 60
        // + 3 = 63.
        fs.animLength = (byte) (base + (((frames - 145) % 8 + 1) / 2));
        // Directions below 4 carry no overlay, so the array is dropped and drawEntityBody skips
        // it.
        if (direction < 4) {
            fs.bubble = null;
            return;
        }
        // Each direction step past 4 moves the overlay row by 3. Example: offset 10 with direction
        // 5 gives offsetY 13. bubble[1] then adds the group of fs.direction, so it becomes 15 when
        // fs.direction is 3 or 4.
        fs.offsetY = (byte) (offset + (direction - 4) * 3);
        // The four-byte array is reused across calls; only its contents are rewritten.
        if (fs.bubble == null) {
            fs.bubble = new byte[4];
        }
        fs.bubble[0] = 9;
        fs.bubble[1] = (byte) (fs.offsetY + toDirectionGroup(fs.direction));
        fs.bubble[2] = 0;
        fs.bubble[3] = 0;
    }

    /**
     * The category and role reference are narrowed to bytes, so values outside -128 to 127 wrap.
     */
    public static void setEntityType(FrameState fs, int category, int id, int roleRef) {
        fs.entityType = (byte) category;
        fs.entityId = id;
        fs.roleRef = (byte) roleRef;
    }

    /**
     * Categories 1 and 4 each load from their own resource folder and cache. Every other category,
     * including 0, 2 and 3, shares the third folder and cache. The method is synchronized, so
     * concurrent callers reach SpriteSet.load one at a time.
     */
    public static synchronized SpriteSet getSpriteSet(int category, int id) {
        if (category == 1) {
            return SpriteSet.load("/mo/", id, SpriteSet.moCache);
        }
        if (category == 4) {
            return SpriteSet.load("/sk/", id, SpriteSet.skCache);
        }
        return SpriteSet.load("/gb/", id, SpriteSet.gbCache);
    }

    /**
     * A non-empty actionQueue takes priority and is played through drawSprites. Otherwise the pose
     * depends on entityType: 2 draws a static icon, 1 draws its sprite set and blinks while bit 4
     * of flags is set, and 0 or 3 draw a pose or sprite set 10 while moving. Other types draw no
     * body. The applyAnimation overlay is drawn last.
     */
    private static void drawEntityBody(Graphics g, FrameState fs, int screenX, int screenY, int screenW, int screenH, boolean flip, byte layer) {
        if (fs.actionQueue.isEmpty()) {
            if (fs.entityType == 2) {
                Image icon = null;
                // Ids whose absolute value ends in 01 use map icon 91; for example, id -301 does.
                // Other ids load an npc image chosen by roleRef % 100.
                if (Util.abs(fs.entityId) % 100 == 1) {
                    icon = MapData.loadIcon(91);
                } else {
                    icon = Util.loadCachedImage(fs.roleRef % 100, MapObject.npcCache, "/npc/");
                }
                if (icon != null) {
                    // Centres the image on screenX and places its bottom edge 5 pixels below
                    // screenY.
                    int halfW = icon.getWidth() / 2;
                    int h = icon.getHeight();
                    g.drawImage(icon, screenX - halfW, screenY - h + 5, 0);
                }
            } else if (fs.entityType != 3 && fs.entityType != 0) {
                if (fs.entityType == 1) {
                    // While bit 4 is set the minion stops pathing and flickers. tickCount is
                    // raised before the test, so ticks 1 to 6 all draw, after which only even
                    // ticks draw. At tick 20 the flags and the counter reset and the minion is
                    // marked done.
                    if ((fs.flags & 4) == 4) {
                        if (!fs.pathQueue.isEmpty()) {
                            fs.pathQueue.removeAllElements();
                            updateState(fs);
                        }
                        fs.tickCount++;
                        if (fs.tickCount % 2 == 0 || fs.tickCount <= 5) {
                            Painter.drawSet(g, getSpriteSet(fs.entityType, fs.roleRef), fs, screenX, screenY, screenW, screenH, flip, layer);
                        }
                        // Popups are cleared on every tick spent in this state.
                        Hud.popups.removeAllElements();
                        Minion m = MapData.findMinion(fs.entityId);
                        if (m != null) {
                            // If the player has this minion targeted, the selection is released,
                            // and needsRedraw is cleared unless an update is pending.
                            if (Role.localState.target != null && Role.localState.target.entityId == m.id) {
                                if (!EntityManager.pendingUpdate) {
                                    EntityManager.needsRedraw = false;
                                }
                                Role.localState.target.selected = false;
                                Role.localState.target = null;
                            }
                            if (fs.tickCount >= 20) {
                                fs.flags = 0;
                                fs.tickCount = 0;
                                m.done = true;
                            }
                        }
                    } else {
                        Painter.drawSet(g, getSpriteSet(fs.entityType, fs.roleRef), fs, screenX, screenY, screenW, screenH, flip, layer);
                    }
                }
            } else {
                // For roles and the player, bit 4 pins the pose to frame 4 + tier*14 and stops the
                // move animation. For example, tier 2 pins frame 32. When the bit clears while
                // that frame is still shown, updateState restores the normal rest frame.
                if ((fs.flags & 4) == 4) {
                    fs.moving = false;
                    fs.animIndex = (byte) (4 + fs.tier * 14);
                } else if (fs.animIndex == (byte) (4 + fs.tier * 14)) {
                    updateState(fs);
                }
                // While moving, the entity is drawn from sprite set 10 of its category, with
                // facing passed as the layer, instead of from roleRef's set.
                if (fs.moving) {
                    Painter.drawSet(g, getSpriteSet(fs.entityType, 10), fs, screenX, screenY, screenW, screenH, flip, fs.facing);
                } else {
                    Painter.drawSet(g, getSpriteSet(fs.entityType, fs.roleRef), fs, screenX, screenY, screenW, screenH, flip, layer);
                }
            }
        } else {
            drawSprites(g, fs, screenX, screenY, screenW, screenH, fs.actionQueue, layer, false);
        }
        // The overlay row is recomputed from layer on every draw, not from fs.direction as in
        // applyAnimation. The overlay is hidden while the entity moves.
        if (fs.animLength != 0 && fs.bubble != null && !fs.moving) {
            fs.bubble[1] = (byte) (fs.offsetY + toDirectionGroup(layer));
            Painter.drawFrame(g, 4, 9, -1, -1, fs.bubble, null, screenX, screenY, screenW, screenH, flip, layer);
        }
    }


    /**
     * Paints one entity in this order: shadow, selection ring, moves of kind 3, 2 or 11 beneath
     * the body, the body, name and title labels, HP bar, status overlays, the type-specific icon
     * or badge, rising damage numbers, the remaining moves above, and finally the head effect and
     * head sprite. For the player (type 3) it also refreshes target status flags on Role.
     */
    public static void drawEntity(Graphics g, FrameState fs, int screenX, int screenY, int screenW, int screenH, boolean flip, byte layer) {
        byte activeMove = -1;
        // A queued command starts only when the entity has no path and no move running, so
        // commands wait for walking and for earlier moves. At most one command is taken per draw.
        if (fs.pathQueue.isEmpty() && !fs.commandQueue.isEmpty() && fs.moveQueue.isEmpty()) {
            startCommand(fs, ((Byte) fs.commandQueue.elementAt(0)).byteValue());
            fs.commandQueue.removeElementAt(0);
            trimQueue(fs.commandQueue);
        }
        // Byte 4 of the head move sequence decides whether moves are drawn under or over the body.
        if (!fs.moveQueue.isEmpty()) {
            byte[] seq = (byte[]) fs.moveQueue.elementAt(0);
            activeMove = seq[4];
        }
        if (fs.entityType != 2) {
            // The shadow image is drawn from 12 pixels left of and 6 pixels above the feet point.
            // Objects (type 2) get no shadow.
            g.drawImage(Hud.shadow, screenX - 12, screenY - 6, 0);
        }
        if (fs.selected) {
            Painter.drawFrame(g, 4, 1, -1, -1, Opcodes.selectionRing, null, screenX, screenY, screenW, screenH, flip, (byte) 1);
        } else if (fs.entityType == 3) {
            Painter.drawFrame(g, 4, 1, -1, -1, Opcodes.playerRing, null, screenX, screenY, screenW, screenH, flip, (byte) 1);
        }
        if (activeMove == 3 || activeMove == 2 || activeMove == 11) {
            drawSprites(g, fs, screenX, screenY, screenW, screenH, fs.moveQueue, layer, true);
        }
        drawEntityBody(g, fs, screenX, screenY, screenW, screenH, flip, layer);
        String label = "";
        int labelColor = 16777215;
        if (fs.entityType == 3) {
            // These Role statics are refreshed each time the player is drawn. They come from the
            // target's flags and from the player's own flag bits 8, 16, 32 and 64.
            Role.targetHasFlag = fs.target != null && (fs.target.flags & 2048) == 2048;
            Role.inCombat = (fs.flags & 8) == 8 || (fs.flags & 16) == 16 || (fs.flags & 32) == 32 || (fs.flags & 64) == 64;
            if (fs.target != null) {
                if (fs.target.entityType == 0) {
                    // Role targets take their hp from the shared Role record, so the thresholds
                    // below use the values that applyHit stored last.
                    Role r = Role.getOrCreateRole(fs.target.entityId);
                    fs.target.curHp = r.curHp;
                    fs.target.maxHp = r.maxHp;
                }
                // The thresholds use integer arithmetic. With maxHp 100, targetLow is set below 75
                // (100*3/4) and targetCritical below 25 (100/4).
                Role.targetLow = fs.target.curHp < fs.target.maxHp * 3 / 4;
                Role.targetCritical = fs.target.curHp < fs.target.maxHp / 4;
            } else {
                Role.targetLow = false;
                Role.targetCritical = false;
            }
            Role.targetHighlight = fs.target != null && (fs.target.flags & 262144) == 262144;
            labelColor = 780273;
            // labelMode 1 shows the title and labelMode 3 shows the intro, each wrapped in bracket
            // characters. An empty title or intro leaves the second line empty.
            if (Hud.labelMode == 1 && !Game.player.title.equals("")) {
                label = "\u3010" + Game.player.title + "\u3011";
            } else if (Hud.labelMode == 3 && !Game.player.intro.equals("")) {
                label = "\u3010" + Game.player.intro + "\u3011";
            }
            // displayName is refreshed only while labels are on or the entity is selected, so
            // otherwise it keeps whatever it held before.
            if (Hud.labelMode > 0 || fs.selected) {
                fs.displayName = Game.player.nickname;
            }
        } else if (fs.entityType == 0) {
            labelColor = 780273;
            if (Hud.labelMode == 1 && !Role.getOrCreateRole(fs.entityId).title.equals("")) {
                label = "\u3010" + Role.getOrCreateRole(fs.entityId).title + "\u3011";
            } else if (Hud.labelMode == 3 && !Role.getOrCreateRole(fs.entityId).intro.equals("")) {
                label = "\u3010" + Role.getOrCreateRole(fs.entityId).intro + "\u3011";
            }
            if (Hud.labelMode > 0 || fs.selected) {
                fs.displayName = Role.getOrCreateRole(fs.entityId).nickname;
            }
            if (fs.frozen) {
                labelColor = 16724991;
            }
        } else if (fs.entityType == 1) {
            fs.displayName = Minion.nameOf(fs.textId);
        } else if (fs.entityType == 2) {
            labelColor = 65280;
        }
        // Colour precedence: alerted beats selected, and selected beats the per-type colour.
        if (fs.selected) {
            labelColor = 16776960;
        }
        if (fs.alerted) {
            labelColor = 16711680;
        }
        // The name is drawn 45 pixels plus one text line above the feet, and 20 pixels higher
        // while moving. The title or intro line sits one more line above it.
        if (fs.selected || Hud.labelMode == 2 || Hud.labelMode == 3 || (Hud.labelMode == 1 && (fs.entityType == 0 || fs.entityType == 3))) {
            int textY = screenY - 45 - Util.lineHeight;
            if (fs.moving) {
                textY -= 20;
            }
            Util.drawText(g, fs.displayName, screenX, textY, Graphics.TOP | Graphics.HCENTER, labelColor);
            if (Hud.labelMode == 3 || Hud.labelMode == 1) {
                Util.drawText(g, label, screenX, textY - Util.lineHeight, Graphics.TOP | Graphics.HCENTER, labelColor);
            }
        }
        // The HP bar is 40 pixels wide and filled in proportion. For example, curHp 30 of maxHp
        // 120 fills 30*40/120 = 10 pixels. Objects show the bar only while their curHp is above
        // zero.
        if (fs.selected || Hud.labelMode == 2 || Hud.labelMode == 3) {
            if (fs.entityType == 1 || (fs.entityType == 2 && fs.curHp > 0)) {
                Util.drawBar(g, screenX - 20, (screenY - 45 - Util.lineHeight) - 5, fs.curHp * 40 / fs.maxHp, 40, 0);
            }
        }
        drawOverlays(g, fs, screenX, screenY, screenW, screenH);
        // Objects show the icon for wanderState 0 to 3 above their name area; any other value
        // shows none.
        if (fs.entityType == 2) {
            if (fs.wanderState == 2) {
                g.drawImage(MapObject.icons[2], screenX - MapObject.icons[2].getWidth() / 2, ((screenY - 60) - 5) - Util.lineHeight, 0);
            } else if (fs.wanderState == 0) {
                g.drawImage(MapObject.icons[0], screenX - MapObject.icons[0].getWidth() / 2, ((screenY - 60) - 5) - Util.lineHeight, 0);
            } else if (fs.wanderState == 1) {
                g.drawImage(MapObject.icons[1], screenX - MapObject.icons[1].getWidth() / 2, ((screenY - 60) - 5) - Util.lineHeight, 0);
            } else if (fs.wanderState == 3) {
                g.drawImage(MapObject.icons[3], screenX - MapObject.icons[3].getWidth() / 2, ((screenY - 60) - 5) - Util.lineHeight, 0);
            }
        } else if ((fs.entityType == 3 || fs.entityType == 0) && fs.showBadge) {
            int badgeX = screenX;
            int badgeY = screenY - 45 - (Util.lineHeight + Hud.nameIcon.getHeight()) / 2;
            if (fs.moving) {
                badgeY -= 20;
            }
            if (fs.selected || Hud.labelMode == 2 || Hud.labelMode == 3 || (Hud.labelMode == 1 && (fs.entityType == 0 || fs.entityType == 3))) {
                badgeX = screenX + Util.font.stringWidth(fs.displayName) / 2;
            }
            if (fs.badgeAlt) {
                g.drawImage(Hud.nameIcon, badgeX, badgeY, 0);
            } else {
                g.drawImage(Hud.nameIconAlt, badgeX, badgeY, 0);
            }
        }
        // Numbers are anchored 40 pixels above screenY.
        if (!fs.damageNumbers.isEmpty()) {
            for (int k = 0; k < fs.damageNumbers.size(); k++) {
                int[] number = (int[]) fs.damageNumbers.elementAt(k);
                drawDamageNumber(g, fs, k, number, screenX, screenY - 40);
                // An expired number has been removed, so the next one now stands at k.
                if (number[0] == -1) {
                    k--;
                }
            }
        }
        // Moves that were not drawn beneath the body are drawn here on top, so the head move is
        // drawn once per call.
        if (activeMove != 3 && activeMove != 2 && activeMove != 11) {
            drawSprites(g, fs, screenX, screenY, screenW, screenH, fs.moveQueue, layer, true);
        }
        // Only the head effect is drawn on each call.
        if (!fs.effectQueue.isEmpty()) {
            byte[] anim = (byte[]) fs.effectQueue.elementAt(0);
            Painter.drawFrame(g, 4, anim[0], -1, -1, anim, fs.effectQueue, screenX, screenY, screenW, screenH, true, (byte) 1);
            trimQueue(fs.effectQueue);
        }
        // Sprites and pending damage numbers come last, so they appear above everything else.
        drawQueuedSprites(g, fs, screenX, screenY, screenW, screenH, fs.spriteQueue);
    }

    /**
     * Draws each non-null status overlay slot filled by updateOverlays as a category-4 frame. An
     * entity without the array draws none.
     */
    private static void drawOverlays(Graphics g, FrameState fs, int screenX, int screenY, int screenW, int screenH) {
        if (fs.overlaySprites == null) {
            return;
        }
        for (int i = 0; i < fs.overlaySprites.length; i++) {
            if (fs.overlaySprites[i] == null) {
                continue;
            }
            Painter.drawFrame(g, 4, fs.overlaySprites[i][0], -1, -1, fs.overlaySprites[i], null, screenX, screenY, screenW, screenH, true, (byte) 1);
        }
    }

    // Drops the five oldest entries once a queue has grown to eight.
    private static void trimQueue(Vector queue) {
        // Example: at size 8 the five oldest entries go and three remain; at size 7 the queue is
        // untouched.
        if (queue.size() >= 8) {
            for (int i = 0; i < 5; i++) {
                queue.removeElementAt(0);
            }
        }
    }


    /**
     * Draws the head sprite frame, then applies at most one pending damage entry. Damage waits
     * while the head frame's bytes 3 and 2 differ, so a number appears only when no sprite is
     * queued or those bytes match.
     */
    private static void drawQueuedSprites(Graphics g, FrameState fs, int screenX, int screenY, int screenW, int screenH, Vector queue) {
        byte[] frame = null;
        if (!queue.isEmpty()) {
            frame = (byte[]) queue.elementAt(0);
            Painter.drawFrame(g, 4, frame[0], -1, -1, frame, queue, screenX, screenY, screenW, screenH, true, (byte) 1);
            trimQueue(queue);
        }
        if (frame != null && frame[3] != frame[2]) {
            return;
        }
        // Each entry is {source, {value, flags, entityType, defenderType}}. The stored entityType
        // picks the cast: 3 or 0 means a Role, 2 a MapObject, 1 a Minion. The flags, narrowed to a
        // short, become the number's style, and bit 1 of the style selects the larger digit
        // images.
        if (fs.damageQueue != null && !fs.damageQueue.isEmpty()) {
            Object[] entry = (Object[]) fs.damageQueue.elementAt(0);
            int[] data = (int[]) entry[1];
            if (data[2] == 3 || data[2] == 0) {
                Role target = (Role) entry[0];
                FrameState targetState = findEntity(target.roleId);
                // If the role has no state, the method returns before the removal, so the entry
                // stays at the head for the next draw.
                if (targetState == null) {
                    return;
                }
                addDamageEntry(target, data[0], (short) data[1], true);
            } else if (data[2] == 2) {
                MapObject obj = (MapObject) entry[0];
                addObjectDamageEntry(obj, data[0], (short) data[1], true);
            } else if (data[2] == 1) {
                Minion m = (Minion) entry[0];
                addMinionDamageEntry(m, data[0], (short) data[1], true);
            }
            fs.damageQueue.removeElementAt(0);
            trimQueue(fs.damageQueue);
        }
    }

    /**
     * Six flag bits each own one overlay slot: 512 is slot 0, 2048 slot 1, 8192 slot 2, 16384 slot
     * 3, 4096 slot 4 and 1024 slot 5. A set bit fills an empty slot and a cleared bit empties it.
     * overlaySprites must already hold at least six slots.
     */
    public static void updateOverlays(FrameState fs) {
        if ((fs.flags & 512) == 512) {
            setOverlay(fs, 0, Opcodes.flagEffect200);
        } else {
            fs.overlaySprites[0] = null;
        }
        if ((fs.flags & 2048) == 2048) {
            setOverlay(fs, 1, Opcodes.flagEffect800);
        } else {
            fs.overlaySprites[1] = null;
        }
        if ((fs.flags & 8192) == 8192) {
            setOverlay(fs, 2, Opcodes.flagEffect2000);
        } else {
            fs.overlaySprites[2] = null;
        }
        if ((fs.flags & 16384) == 16384) {
            setOverlay(fs, 3, Opcodes.flagEffect4000);
        } else {
            fs.overlaySprites[3] = null;
        }
        if ((fs.flags & 4096) == 4096) {
            setOverlay(fs, 4, Opcodes.flagEffect1000);
        } else {
            fs.overlaySprites[4] = null;
        }
        if ((fs.flags & 1024) == 1024) {
            setOverlay(fs, 5, Opcodes.flagEffect400);
        } else {
            fs.overlaySprites[5] = null;
        }
    }

    /**
     * A filled slot is left alone, so an overlay already running is not restarted when the same
     * flags arrive again. The copy goes into a new four-byte array, so data can be at most four
     * bytes long.
     */
    private static void setOverlay(FrameState fs, int slot, byte[] data) {
        if (fs.overlaySprites[slot] != null) {
            return;
        }
        fs.overlaySprites[slot] = new byte[4];
        for (int i = 0; i < data.length; i++) {
            fs.overlaySprites[slot][i] = data[i];
        }
    }

    /**
     * Draws the head frame of queue; Painter.drawFrame also receives the queue itself. If the
     * queue is empty afterwards and it is the entity's own queue (effect false), updateState
     * returns the entity to its rest frame.
     */
    public static void drawSprites(Graphics g, FrameState fs, int screenX, int screenY, int screenW, int screenH, Vector queue, byte layer, boolean effect) {
        if (queue.isEmpty()) {
            return;
        }
        byte[] frame = (byte[]) queue.elementAt(0);
        // Frames with a negative first byte are not drawn. Without effect, the entity's own sprites
        // are used; with effect, the frame is a standalone category-4 effect.
        if (frame[0] >= 0) {
            if (!effect) {
                Painter.drawFrame(g, fs.entityType, fs.roleRef, fs.animLength, fs.dirRaw, frame, queue, screenX, screenY, screenW, screenH, true, layer);
            } else {
                Painter.drawFrame(g, 4, frame[0], -1, -1, frame, queue, screenX, screenY, screenW, screenH, true, layer);
            }
        }
        if (queue.isEmpty() && !effect) {
            updateState(fs);
        }
    }


    /**
     * FrameState keeps tileRow as the index divided by map.width and tileCol as the remainder, so
     * the row is the one multiplied by width. Example: width 20 with row 2 and column 5 gives
     * index 45. Both arguments are bytes, so values past 127 wrap negative.
     */
    public static void setTilePosition(FrameState fs, byte tileRow, byte tileCol, byte direction, MapData map) {
        fs.tileRow = tileRow;
        fs.tileCol = tileCol;
        fs.tileIndex = (short) (tileRow * map.width + tileCol);
        fs.direction = direction;
        int[] center = map.centerOfIndex(fs.tileIndex);
        fs.posX = center[0];
        fs.posY = center[1];
    }

    /**
     * This follows the same convention as setTilePosition: index 45 on a width-20 map gives
     * tileRow 2 and tileCol 5.
     */
    public static void setTileIndex(FrameState fs, int tileIndex, byte direction, MapData map) {
        fs.tileIndex = tileIndex;
        fs.direction = direction;
        fs.tileRow = (byte) (tileIndex / map.width);
        fs.tileCol = (byte) (tileIndex % map.width);
        int[] center = map.centerOfIndex(fs.tileIndex);
        fs.posX = center[0];
        fs.posY = center[1];
    }

    /**
     * Row and column come from the map's pixel lookup and are narrowed to bytes.
     */
    public static void setPixelPosition(FrameState fs, int posX, int posY, byte direction, MapData map) {
        fs.posX = posX;
        fs.posY = posY;
        fs.direction = direction;
        fs.tileRow = (byte) map.rowOf(posX, posY);
        fs.tileCol = (byte) map.colOf(posX, posY);
        // The index is rebuilt with the same rule, tileRow times width plus tileCol, so all three
        // setters agree.
        fs.tileIndex = (short) (fs.tileRow * map.width + fs.tileCol);
    }

    /**
     * Codes past the last limitTable entry are dropped without sending anything.
     */
    public static void sendAction(FrameState fs, int actionCode) {
        if (actionCode > Opcodes.limitTable.length - 1) {
            return;
        }
        byte targetType = 0;
        int[] payload;
        // Target kind 2 needs a target, and player targets (type 3) are sent as type 0. Kind 1
        // always sends the player's own id. Kind 4 uses a selected role or player, otherwise the
        // player's own id. Other kinds send nothing. Every packet is type 11 with {id, type,
        // code}.
        if (Opcodes.targetKinds[actionCode] == 2) {
            targetType = (byte) (fs.target.entityType != 3 ? fs.target.entityType : 0);
            payload = new int[3];
            payload[0] = fs.target.entityId;
            payload[1] = targetType;
            payload[2] = actionCode;
            Game.sendPacket(payload, 11);
            return;
        }
        if (Opcodes.targetKinds[actionCode] == 1) {
            payload = new int[3];
            payload[0] = Game.player.roleId;
            payload[1] = 0;
            payload[2] = actionCode;
            Game.sendPacket(payload, 11);
            return;
        }
        if (Opcodes.targetKinds[actionCode] != 4) {
            return;
        }
        if (fs.target == null || fs.target.entityType == 1 || fs.target.entityType == 2) {
            payload = new int[3];
            payload[0] = Game.player.roleId;
            payload[1] = 0;
            payload[2] = actionCode;
            Game.sendPacket(payload, 11);
            return;
        }
        targetType = (byte) (fs.target.entityType != 3 ? fs.target.entityType : 0);
        payload = new int[3];
        payload[0] = fs.target.entityId;
        payload[1] = targetType;
        payload[2] = actionCode;
        Game.sendPacket(payload, 11);
    }

    /**
     * Animates one number record {value, rise, style}. Each call raises rise by 2. Once rise has
     * passed 20, the record is marked expired (value -1, rise 0) and removed in the same call.
     * Starting from rise 0, a number is drawn eleven times at rise 2 through 22 and removed on the
     * twelfth call.
     */
    private static void drawDamageNumber(Graphics g, FrameState fs, int index, int[] data, int anchorX, int anchorY) {
        String valueStr = Integer.toString(-data[0]);
        int digits = valueStr.length();
        if (data[1] > 20) {
            data[0] = -1;
            data[1] = 0;
        } else {
            data[1] += 2;
        }
        int riseY = anchorY - data[1];
        int cellW = 0;
        int cellH = 0;
        // Cell size and image depend on the sign, style bit 1 and the rise. Negative values use
        // 11x16 cells. Style bit 1 uses 12x15 cells until rise 10, then 14x18. Other values use
        // 9x10 cells, then 10x12.
        if (data[0] < 0) {
            cellW = 11;
            cellH = 16;
        } else if ((data[2] & 1) == 1) {
            if (data[1] < 10) {
                cellW = 12;
                cellH = 15;
            } else {
                cellW = 14;
                cellH = 18;
            }
        } else if (data[1] < 10) {
            cellW = 9;
            cellH = 10;
        } else {
            cellW = 10;
            cellH = 12;
        }
        // Shifts left by half the total digit width. For example, 3 digits in 9-pixel cells shift
        // 13 pixels (27/2).
        if (digits != 0) {
            anchorX -= (digits * cellW) / 2;
        }
        anchorY = riseY - cellH;
        // A zero value draws the text MISS instead of digits. -1 is the expiry marker, so that
        // record is removed rather than drawn.
        if (data[0] == 0) {
            Util.drawText(g, "MISS", anchorX, anchorY, Graphics.TOP | Graphics.HCENTER, 16777215);
        } else if (data[0] == -1) {
            fs.damageNumbers.removeElementAt(index);
            trimQueue(fs.damageNumbers);
        } else {
            Image digitImage;
            if (data[0] < 0) {
                digitImage = Hud.missImage;
            } else if ((data[2] & 1) == 1) {
                if (data[1] < 10) {
                    digitImage = Hud.critSmall;
                } else {
                    digitImage = Hud.critLarge;
                }
            } else if (data[1] < 10) {
                digitImage = Hud.hitSmall;
            } else {
                digitImage = Hud.hitLarge;
            }
            Util.drawNumber(g, digitImage, -data[0], anchorX, anchorY, cellW, cellH, 0);
        }
    }

    // Moves half a stride per call toward the given point while it is within view; otherwise jumps there.
    public static void slideTo(FrameState fs, int destX, int destY, MapData map) {
        int startX = fs.posX;
        int startY = fs.posY;
        // With tileW 32 the stride is 16, so each call moves 8 pixels per axis, and a remaining
        // gap of 8 or less closes in one call. Example: a gap of 20 closes as 8, then 8, then a
        // snap of 4.
        int stride = MapData.tileW / 2;
        if (Util.abs(destX - startX) <= Util.viewW && Util.abs(destY - startY) <= Util.viewH) {
            int stepX = 0;
            if (destX - startX > 0) {
                stepX = 1;
            } else if (destX - startX < 0) {
                stepX = -1;
            }
            int stepY = 0;
            if (destY - startY > 0) {
                stepY = 1;
            } else if (destY - startY < 0) {
                stepY = -1;
            }
            if (Util.abs(destX - startX) > 0) {
                if (Util.abs(destX - startX) > stride / 2) {
                    fs.posX = fs.posX + stepX * stride / 2;
                } else {
                    fs.posX = destX;
                }
            }
            if (Util.abs(destY - startY) > 0) {
                if (Util.abs(destY - startY) > stride / 2) {
                    fs.posY = fs.posY + stepY * stride / 2;
                } else {
                    fs.posY = destY;
                }
            }
            // Horizontal motion sets the direction. Pure vertical motion uses 2 for rising y and 1
            // for falling y. Nothing changes when both steps are zero.
            if (stepX == 0) {
                if (stepY > 0) {
                    fs.direction = 2;
                    fs.animIndex = (byte) (fs.moving ? 1 : 0);
                } else if (stepY < 0) {
                    fs.direction = 1;
                    fs.animIndex = 1;
                }
            } else if (stepX > 0) {
                fs.direction = 4;
                fs.facing = 4;
                fs.animIndex = (byte) (fs.moving ? 1 : 2);
            } else if (stepX < 0) {
                fs.direction = 3;
                fs.facing = 3;
                fs.animIndex = (byte) (fs.moving ? 1 : 2);
            }
            // Once at the point, the entity takes Game.focus's direction and its own rest frame.
            // This happens only while the focus has no path and this entity has no moves or
            // actions queued.
            if (stepX == 0 && stepY == 0 && Game.focus != null && Game.focus.pathQueue.isEmpty() && fs.moveQueue.isEmpty() && fs.actionQueue.isEmpty()) {
                fs.direction = Game.focus.direction;
                updateState(fs);
            }
            // The view recentres on the local player after every step, whichever entity was moved.
            setPixelPosition(fs, fs.posX, fs.posY, fs.direction, map);
            Util.centerView(Role.localState.posX, Role.localState.posY, map);
            return;
        }
        // Beyond one view away, the entity jumps to the point and takes the focus's direction, so
        // Game.focus must be set on this path. For the local player the view recentres and both
        // cached view coordinates are reset to -1.
        fs.posX = destX;
        fs.posY = destY;
        fs.direction = Game.focus.direction;
        if (fs == Role.localState) {
            Util.centerView(fs.posX, fs.posY, Game.currentMap);
            MapData.cachedViewX = -1;
            MapData.cachedViewY = -1;
        }
    }

    /**
     * Builds {index, tileIndex, posY} keys for each state and returns indices into states in
     * sorted order. The states vector itself is not reordered.
     */
    private static int[] sortedIndices(Vector states) {
        int count = states.size();
        int[][] keys = new int[count][3];
        for (int i = 0; i < count; i++) {
            FrameState fs = (FrameState) states.elementAt(i);
            keys[i][0] = i;
            keys[i][1] = fs.tileIndex;
            keys[i][2] = fs.posY;
        }
        return sortByPosition(keys);
    }

    // Orders entries by tile index, then by y, and returns their original indices.
    private static int[] sortByPosition(int[][] entries) {
        int size = entries.length;
        for (int i = 0; i < size - 1; i++) {
            for (int j = i + 1; j < size; j++) {
                // The pair is swapped when the first tile is larger, or when the tiles are equal
                // and the first y is larger or equal. Equal keys are therefore swapped too, so
                // ties do not keep their input order. Example: (tile 40, y 90) and (tile 40, y 70)
                // swap, while (tile 39, y 99) stays ahead of both.
                if (entries[i][1] >= entries[j][1] && (entries[i][1] != entries[j][1]
                        || entries[i][2] >= entries[j][2] && (entries[i][2] != entries[j][2] || entries[i][1] >= entries[j][1]))) {
                    int[] temp = entries[i];
                    entries[i] = entries[j];
                    entries[j] = temp;
                }
            }
        }
        int[] result = new int[size];
        for (int i = 0; i < size; i++) {
            result[i] = entries[i][0];
        }
        return result;
    }

    /**
     * Picks the rest frame. Minions (type 1) use the direction group alone, and moving entities
     * use frame 0. Others use 5 + group + tier*14; for example, tier 1 facing direction 3 gives 5
     * + 2 + 14 = 21.
     */
    public static void updateState(FrameState fs) {
        byte frame;
        if (fs.entityType == 1) {
            frame = toDirectionGroup(fs.direction);
        } else if (fs.moving) {
            frame = 0;
        } else {
            frame = (byte) (5 + toDirectionGroup(fs.direction) + fs.tier * 14);
        }
        fs.animIndex = frame;
    }

    /**
     * Turns toward the target along the dominant axis. A target at smaller x gives direction 3 and
     * one at larger x gives 4. When |dy| wins or ties, a target at smaller y gives 1, otherwise 2.
     * facing changes only on horizontal turns.
     */
    public static void faceTarget(FrameState fs) {
        if (fs.target == null) {
            return;
        }
        int dx = fs.posX - fs.target.posX;
        int dy = fs.posY - fs.target.posY;
        if (Util.abs(dx) > Util.abs(dy)) {
            if (dx > 0) {
                fs.direction = 3;
                fs.facing = 3;
            } else {
                fs.direction = 4;
                fs.facing = 4;
            }
        } else {
            fs.direction = (byte) (dy > 0 ? 1 : 2);
        }
    }

    /**
     * Speeds not divisible by 4 always count as arrived, so handleCommand starts a fresh tile move
     * on every call for them. Otherwise arrival means the position equals the shared targetX and
     * targetY exactly.
     */
    public static boolean isAtTarget(FrameState fs) {
        if (fs.speed % 4 != 0) {
            return true;
        }
        if (fs.posX == targetX && fs.posY == targetY) {
            return true;
        }
        return false;
    }

    /**
     * Collapses a direction into three groups: 1 (falling y) stays 1, 3 and 4 (horizontal) become
     * 2, and 2 or any other value becomes 0. The group is an offset for rest frames and overlay
     * rows.
     */
    private static byte toDirectionGroup(byte facing) {
        byte group;
        switch (facing) {
            case 1:
                group = 1;
                break;
            case 2:
            default:
                group = 0;
                break;
            case 3:
            case 4:
                group = 2;
                break;
        }
        return group;
    }

    /**
     * The entity turns to its target first, so the opcode is emitted with the group of the new
     * direction.
     */
    public static void startCommand(FrameState fs, int opCode) {
        faceTarget(fs);
        Opcodes.emitOpcode(fs, opCode, toDirectionGroup(fs.direction));
    }

    /**
     * Moves along one axis per call, x before y, after snapping any axis that is within one speed
     * of the target. Example: with speed 6, posX 100 and targetX 103, posX snaps to 103, and y
     * then moves by 6 if it still differs.
     */
    private static void stepTowardTarget(FrameState fs) {
        if (Util.abs(fs.posX - targetX) < fs.speed) {
            fs.posX = targetX;
        }
        if (Util.abs(fs.posY - targetY) < fs.speed) {
            fs.posY = targetY;
        }
        if (fs.posX < targetX) {
            fs.posX += fs.speed;
        } else if (fs.posX > targetX) {
            fs.posX -= fs.speed;
        } else if (fs.posY < targetY) {
            fs.posY += fs.speed;
        } else if (fs.posY > targetY) {
            fs.posY -= fs.speed;
        }
    }

    /**
     * Moves both axes at once, with y at half speed, keeping a 2:1 slope: speed 8 moves 8 in x and
     * 4 in y. Each axis snaps when it is within its own step.
     */
    private static void stepDiagonal(FrameState fs) {
        if (Util.abs(fs.posX - targetX) < fs.speed) {
            fs.posX = targetX;
        }
        if (Util.abs(fs.posY - targetY) < fs.speed / 2) {
            fs.posY = targetY;
        }
        if (fs.posX < targetX) {
            fs.posX += fs.speed;
        } else if (fs.posX > targetX) {
            fs.posX -= fs.speed;
        }
        if (fs.posY < targetY) {
            fs.posY += fs.speed / 2;
        } else if (fs.posY > targetY) {
            fs.posY -= fs.speed / 2;
        }
    }

    /**
     * Starts one vertical step in direction 1 (falling y) or 2 (rising y) and detours sideways
     * around blocked tiles. It sets targetX and targetY to the point it moves to, so with a speed
     * divisible by 4 isAtTarget holds right after the step. On the corner tiles it does not move:
     * row 0 and column 0 going 1, or the last row and column going 2.
     */
    private static void moveVertically(MapData map, FrameState fs) {
        short next = -1;
        boolean left = false;
        boolean right = false;
        short step = 0;
        if (fs.direction == 2) {
            step = (short) fs.speed;
        } else if (fs.direction == 1) {
            step = (short) (-fs.speed);
        }
        // Row and column come from index / width and index % width, matching setTileIndex.
        int idx = map.tileAt(fs.posX, fs.posY);
        int row = idx / map.width;
        int col = idx % map.width;
        if (row == 0 && col == 0 && fs.direction == 1) {
            return;
        }
        if (row == map.height - 1 && col == map.width - 1 && fs.direction == 2) {
            return;
        }
        // On the first row going 1, or the last column going 2, a single neighbouring index is
        // probed. If it is free, the entity moves diagonally: half a step in y and a full speed
        // toward smaller x.
        if ((row == 0 && fs.direction == 1) || (col == map.width - 1 && fs.direction == 2)) {
            if (fs.direction == 1) {
                next = (short) (idx - 1);
            } else if (fs.direction == 2) {
                next = (short) (idx + map.width - 1);
            }
            if (!MapData.isBlocked(next)) {
                targetY = step > 0 ? fs.posY + fs.speed / 2 : fs.posY - fs.speed / 2;
                fs.facing = 3;
                targetX = fs.posX - fs.speed;
                fs.posY += step / 2;
                fs.posX -= fs.speed;
                return;
            }
        } else if ((row == map.height - 1 && fs.direction == 2) || (col == 0 && fs.direction == 1)) {
            if (fs.direction == 1) {
                next = (short) (idx - map.width);
            } else if (fs.direction == 2) {
                next = (short) (idx - map.width + 1);
            }
            if (!MapData.isBlocked(next)) {
                targetY = step > 0 ? fs.posY + fs.speed / 2 : fs.posY - fs.speed / 2;
                fs.facing = 4;
                targetX = fs.posX + fs.speed;
                fs.posY += step / 2;
                fs.posX += fs.speed;
                return;
            }
        } else {
            // Inside the map, the tile one speed ahead in y is probed. If it is free, the entity
            // takes a full step straight in y.
            if (fs.direction == 2) {
                next = map.tileAt(fs.posX, fs.posY + fs.speed);
            } else if (fs.direction == 1) {
                next = map.tileAt(fs.posX, fs.posY - fs.speed);
            }
            boolean blocked = MapData.isBlocked(next);
            // When the probed tile is blocked, its two side tiles decide the detour. If only the
            // one tested as right is blocked, the entity slides toward smaller x; if only left is
            // blocked, it slides toward larger x; if both are blocked, it stays.
            if (blocked) {
                if (fs.direction == 2) {
                    left = MapData.isBlocked((short) (next - 1));
                    right = MapData.isBlocked((short) (next - map.width));
                } else if (fs.direction == 1) {
                    right = MapData.isBlocked((short) (next + 1));
                    left = MapData.isBlocked((short) (next + map.width));
                }
                if (!left && right) {
                    targetY = step > 0 ? fs.posY + fs.speed / 2 : fs.posY - fs.speed / 2;
                    fs.facing = 3;
                    targetX = fs.posX - fs.speed;
                    fs.posY += step / 2;
                    fs.posX -= fs.speed;
                    return;
                } else if (left && !right) {
                    targetY = step > 0 ? fs.posY + fs.speed / 2 : fs.posY - fs.speed / 2;
                    fs.facing = 4;
                    targetX = fs.posX + fs.speed;
                    fs.posY += step / 2;
                    fs.posX += fs.speed;
                    return;
                } else if (!left && !right && fs.speed % 4 != 0) {
                    int[] center = map.centerOfIndex(next);
                    if (fs.posX > center[0]) {
                        targetY = step > 0 ? fs.posY + fs.speed / 2 : fs.posY - fs.speed / 2;
                        fs.facing = 4;
                        targetX = fs.posX + fs.speed;
                        fs.posY += step / 2;
                        fs.posX += fs.speed;
                        return;
                    } else if (fs.posX < center[0]) {
                        targetY = step > 0 ? fs.posY + fs.speed / 2 : fs.posY - fs.speed / 2;
                        fs.facing = 3;
                        targetX = fs.posX - fs.speed;
                        fs.posY += step / 2;
                        fs.posX -= fs.speed;
                        return;
                    }
                    return;
                }
                return;
            }
            targetY = step > 0 ? fs.posY + fs.speed : fs.posY - fs.speed;
            fs.posY += step;
        }
    }

    /**
     * Starts one horizontal step in direction 3 (falling x) or 4 (rising x). It uses detour rules
     * like moveVertically's but slants y by half the speed. Every branch that does not return ends
     * with the full step in x.
     */
    private static void moveHorizontally(MapData map, FrameState fs) {
        boolean top = false;
        boolean bottom = false;
        short step = 0;
        if (fs.direction == 3) {
            step = (short) (-fs.speed);
        } else if (fs.direction == 4) {
            step = (short) fs.speed;
        }
        short idx = map.tileAt(fs.posX, fs.posY);
        int row = idx / map.width;
        int col = idx % map.width;
        if (row == 0 && col == map.width - 1 && fs.direction == 4) {
            return;
        }
        if (row == map.height - 1 && col == 0 && fs.direction == 3) {
            return;
        }
        // On the first row going 4, or the first column going 3, the current tile is checked and
        // the move slants toward larger y. On the last row going 3, or the last column going 4,
        // the tile at idx - width - 1 is checked and the move slants toward smaller y.
        if ((row == 0 && fs.direction == 4) || (col == 0 && fs.direction == 3)) {
            if (MapData.isBlocked(idx)) {
                return;
            }
            targetX = step > 0 ? fs.posX + fs.speed : fs.posX - fs.speed;
            targetY = fs.posY + fs.speed / 2;
            fs.posY += fs.speed / 2;
        } else if ((row == map.height - 1 && fs.direction == 3) || (col == map.width - 1 && fs.direction == 4)) {
            idx = (short) (idx - map.width - 1);
            if (MapData.isBlocked(idx)) {
                return;
            }
            targetX = step > 0 ? fs.posX + fs.speed : fs.posX - fs.speed;
            targetY = fs.posY - fs.speed / 2;
            fs.posY -= fs.speed / 2;
        } else {
            idx = map.tileAt(fs.posX + step, fs.posY);
            boolean blocked = MapData.isBlocked(idx);
            // The side tiles of the probed tile are tested before it is known whether the probe is
            // blocked; they matter only when it is.
            if (fs.direction == 4) {
                top = MapData.isBlocked((short) (idx + map.width));
                bottom = MapData.isBlocked((short) (idx - 1));
            } else if (fs.direction == 3) {
                top = MapData.isBlocked((short) (idx + 1));
                bottom = MapData.isBlocked((short) (idx - map.width));
            }
            if (blocked) {
                // If only top is blocked, the move slants toward smaller y; if only bottom is
                // blocked, toward larger y. With both free and a speed not divisible by 4, it
                // slants away from the line tileH/2 below the blocked tile's centre. On that line,
                // or with both sides blocked, it stays.
                if (top && !bottom) {
                    targetX = step > 0 ? fs.posX + fs.speed : fs.posX - fs.speed;
                    targetY = fs.posY - fs.speed / 2;
                    fs.posY -= fs.speed / 2;
                } else if (!top && bottom) {
                    targetX = step > 0 ? fs.posX + fs.speed : fs.posX - fs.speed;
                    targetY = fs.posY + fs.speed / 2;
                    fs.posY += fs.speed / 2;
                } else {
                    if (top || bottom || fs.speed % 4 == 0) {
                        return;
                    }
                    int[] center = map.centerOfIndex(idx);
                    if (fs.posY > center[1] + MapData.tileH / 2) {
                        targetX = step > 0 ? fs.posX + fs.speed : fs.posX - fs.speed;
                        targetY = fs.posY + fs.speed / 2;
                        fs.posY += fs.speed / 2;
                    } else if (fs.posY < center[1] + MapData.tileH / 2) {
                        targetX = step > 0 ? fs.posX + fs.speed : fs.posX - fs.speed;
                        targetY = fs.posY - fs.speed / 2;
                        fs.posY -= fs.speed / 2;
                    } else {
                        return;
                    }
                }
            } else {
                // A free tile needs no slant, so only targetX changes.
                targetX = step > 0 ? fs.posX + fs.speed : fs.posX - fs.speed;
            }
        }
        fs.posX += step;
    }

    /**
     * Codes -1 to -4 start a tile step in directions 1 to 4 once the previous step has arrived,
     * and otherwise keep interpolating toward targetX and targetY. Code -5 and unknown codes only
     * finish an interpolation, and only when no path is queued. Code -6 stops the entity and opens
     * a menu for lastCommand.
     */
    public static void handleCommand(int command, FrameState fs, MapData map) {
        // Flag bits 1024, 512 and 4 freeze movement, so only the rest frame and the tile fields
        // are refreshed.
        if ((fs.flags & 1024) == 1024 || (fs.flags & 512) == 512 || (fs.flags & 4) == 4) {
            updateState(fs);
            setPixelPosition(fs, fs.posX, fs.posY, fs.direction, Game.currentMap);
            return;
        }
        switch (command) {
            case -6:
                // A sound plays only if the entity was moving; the path is dropped either way.
                if (fs.moving) {
                    fs.moving = false;
                    Game.playSound(null, 85);
                }
                fs.pathQueue.removeAllElements();
                needsRedraw = true;
                // Commands of 100 and above open a dialog; lower ones open a prompt.
                if (fs.lastCommand >= 100) {
                    Menu.openDialog(fs.lastCommand);
                } else {
                    Menu.openPrompt(fs.lastCommand);
                }
                break;
            case -5:
            default:
                if (fs.pathQueue.isEmpty()) {
                    // The step is diagonal while both axes still differ, otherwise straight.
                    if (fs.posX != targetX && fs.posY != targetY) {
                        stepDiagonal(fs);
                    } else {
                        stepTowardTarget(fs);
                    }
                    if (isAtTarget(fs)) {
                        updateState(fs);
                    }
                }
                break;
            case -4:
                if (isAtTarget(fs)) {
                    fs.animIndex = (byte) (fs.moving ? 1 : 2);
                    fs.facing = 4;
                    fs.direction = 4;
                    moveHorizontally(map, fs);
                } else if (fs.posX != targetX && fs.posY != targetY) {
                    stepDiagonal(fs);
                } else {
                    stepTowardTarget(fs);
                }
                break;
            case -3:
                if (isAtTarget(fs)) {
                    fs.animIndex = (byte) (fs.moving ? 1 : 2);
                    fs.facing = 3;
                    fs.direction = 3;
                    moveHorizontally(map, fs);
                } else if (fs.posX != targetX && fs.posY != targetY) {
                    stepDiagonal(fs);
                } else {
                    stepTowardTarget(fs);
                }
                break;
            case -2:
                if (isAtTarget(fs)) {
                    fs.animIndex = (byte) (fs.moving ? 1 : 0);
                    fs.direction = 2;
                    moveVertically(map, fs);
                } else if (fs.posX != targetX && fs.posY != targetY) {
                    stepDiagonal(fs);
                } else {
                    stepTowardTarget(fs);
                }
                break;
            case -1:
                if (isAtTarget(fs)) {
                    fs.animIndex = 1;
                    fs.direction = 1;
                    moveVertically(map, fs);
                } else if (fs.posX != targetX && fs.posY != targetY) {
                    stepDiagonal(fs);
                } else {
                    stepTowardTarget(fs);
                }
                break;
        }
        // Once the entity has arrived, speed returns to 8 if Role.localState.moving is set, else
        // to 6. Because 6 is not divisible by 4, isAtTarget is then always true, so each later
        // call starts a fresh step.
        if (isAtTarget(fs)) {
            fs.speed = (byte) ((Role.localState.moving) ? 8 : 6);
        }
        // The tile fields are resynchronised from the new pixel position.
        setPixelPosition(fs, fs.posX, fs.posY, fs.direction, map);
    }


    /**
     * Returns indices into visibleEntities, ordered by tile index and then y. objects may be null,
     * but mobs must not be.
     */
    public static int[] updateAll(FrameState fs, MapData map, Vector objects, Vector mobs) {
        if (EntityManager.entitiesChanged) {
            // After the swap, entityList and currentEntities refer to the same Vector, and
            // previousEntities holds the old list for the new-arrival test below.
            previousEntities = entityList;
            entityList = currentEntities;
        }
        visibleEntities.removeAllElements();
        int i = 0;
        while (i < entityList.size()) {
            FrameState other = (FrameState) entityList.elementAt(i);
            if (EntityManager.entitiesChanged) {
                // Entities new to the list start with full HP/MP and a cleared state.
                if (!previousEntities.contains(other)) {
                    Role r = Role.getOrCreateRole(other.entityId);
                    r.curHp = r.maxHp;
                    r.curMp = r.maxMp;
                    other.curHp = r.curHp;
                    other.flags = 0;
                    other.alerted = false;
                    r.groupId = other.flags;
                    updateOverlays(other);
                    updateState(other);
                    // New arrivals are placed directly on their goal tile.
                    setTilePosition(other, other.goalRow, other.goalCol, other.direction, Game.currentMap);
                }
            }
            // Runs before the path check, so visibility, selection and queue clearing reflect this
            // call's positions.
            refreshEntityArea(other);
            if (other.pathQueue.isEmpty()) {
                int[] goal = Game.currentMap.centerOf(other.goalRow, other.goalCol);
                // If neither the entity's 32x48 box nor its goal's box overlaps the view, the
                // entity snaps to the goal without walking; otherwise a route is built. A frozen
                // entity skips both once it has arrived and has no step pending.
                if (!Util.overlaps(other.posX, other.posY, 32, 48, Util.viewX, Util.viewY, Util.viewW, Util.viewH)
                        && !Util.overlaps(goal[0], goal[1], 32, 48, Util.viewX, Util.viewY, Util.viewW, Util.viewH)) {
                    if (!other.frozen || (other.frozen && (other.stepPending || !other.arrived))) {
                        updateState(other);
                        setTilePosition(other, other.goalRow, other.goalCol, other.direction, Game.currentMap);
                    }
                } else if (!other.frozen || (other.frozen && (other.stepPending || !other.arrived))) {
                    Pathfinder.route(other.tileRow, other.tileCol, other.goalRow, other.goalCol, other.pathQueue);
                    // A role that is off its goal but gets no route snaps to the goal instead of
                    // standing still.
                    if (other.entityType == 0 && (other.tileRow != other.goalRow || other.tileCol != other.goalCol) && other.pathQueue.isEmpty()) {
                        setTilePosition(other, other.goalRow, other.goalCol, other.direction, Game.currentMap);
                    }
                }
            }
            updateEntity(other, map);
            i++;
        }
        // The change is taken up once every entity of the new list has been compared.
        if (EntityManager.entitiesChanged) {
            previousEntities.removeAllElements();
            EntityManager.entitiesChanged = false;
        }
        FrameState target = Role.localState.target;
        // A role target that did not make it into visibleEntities on this call is deselected.
        if (target != null && target.entityType == 0 && visibleEntities.indexOf(target) == -1) {
            target.selected = false;
            Role.localState.target = null;
            if (!EntityManager.pendingUpdate) {
                EntityManager.needsRedraw = false;
            }
        }
        i = 0;
        while (i < mobs.size()) {
            Minion m = (Minion) mobs.elementAt(i);
            // Minions marked done are skipped entirely. Others lose a role target that has left
            // entityList.
            if (!m.done) {
                if (m.state.target != null && m.state.target.entityType == 0 && entityList.indexOf(m.state.target) == -1) {
                    m.state.target = null;
                }
                updateEntity(m.state, map);
                // Here refreshEntityArea runs after the update. An off-view minion with bit 4 set
                // is marked done.
                if (!refreshEntityArea(m.state) && (m.state.flags & 4) == 4) {
                    m.done = true;
                }
            }
            i++;
        }
        if (objects != null) {
            i = 0;
            while (i < objects.size()) {
                MapObject obj = (MapObject) objects.elementAt(i);
                refreshEntityArea(obj.state);
                i++;
            }
        }
        // The caller's own state is refreshed last. Its target is kept only while still selected,
        // and refreshEntityArea clears selected on every visible entity except
        // Role.localState.target.
        refreshEntityArea(fs);
        if (fs.target != null) {
            if (!fs.target.selected) {
                fs.target = null;
            }
        }
        return sortedIndices(visibleEntities);
    }

    /**
     * Returns true and adds the entity to visibleEntities when its 32x48 box overlaps the view
     * with the view's height reduced by 32. Visible objects are activated and visible minions run
     * their AI. Off-view entities lose every queue and their selection, and the method returns
     * false.
     */
    public static boolean refreshEntityArea(FrameState fs) {
        if (Util.overlaps(fs.posX, fs.posY, 32, 48, Util.viewX, Util.viewY, Util.viewW, Util.viewH - 32)) {
            if (fs.entityType == 2) {
                MapObject obj = MapData.findMapObject(fs.entityId);
                if (obj != null) {
                    obj.activate();
                }
            } else if (fs.entityType == 1) {
                updateMovement(Game.currentMap, fs);
            }
            visibleEntities.addElement(fs);
            if (fs != Role.localState.target) {
                fs.selected = false;
            }
            return true;
        }
        // An off-view minion keeps its AI running while its target stays within 7 tiles of the
        // anchor on both axes; otherwise it drops the target.
        if (fs.entityType == 1 && fs.target != null) {
            if (Util.abs(fs.target.tileCol - fs.anchorCol) <= 7 && Util.abs(fs.target.tileRow - fs.anchorRow) <= 7) {
                updateMovement(Game.currentMap, fs);
            } else {
                fs.target = null;
            }
        }
        // Before the queues are cleared, the flags of the newest pending damage entry are applied,
        // so the entity is left in the state that hit would have set.
        if (fs.damageQueue != null && !fs.damageQueue.isEmpty()) {
            Object[] lastDmg = (Object[]) fs.damageQueue.lastElement();
            fs.flags = (short) ((int[]) lastDmg[1])[1];
        }
        fs.commandQueue.removeAllElements();
        fs.moveQueue.removeAllElements();
        fs.effectQueue.removeAllElements();
        fs.spriteQueue.removeAllElements();
        fs.actionQueue.removeAllElements();
        fs.damageNumbers.removeAllElements();
        fs.damageQueue.removeAllElements();
        fs.selected = false;
        return false;
    }

    /**
     * Advances an entity one step along its path queue, then, for the player, routes toward
     * Pathfinder.pendingTarget. Any exception during the step is caught and discarded, which
     * leaves the entity as it stood.
     */
    public static void updateEntity(FrameState fs, MapData map) {
        try {
            if ((fs.flags & 1024) == 1024 || (fs.flags & 512) == 512 || (fs.flags & 4) == 4) {
                if (!fs.pathQueue.isEmpty()) {
                    fs.pathQueue.removeAllElements();
                }
                updateState(fs);
                setPixelPosition(fs, fs.posX, fs.posY, fs.direction, Game.currentMap);
                return;
            }
            if (fs.pathQueue != null && !fs.pathQueue.isEmpty()) {
                // The head of pathQueue is the next tile, and tileIndex is set to it before
                // arrival. The aim point is the tile centre moved down by half a tile height.
                int nextTile = ((Integer) fs.pathQueue.elementAt(0)).intValue();
                fs.tileIndex = (short) nextTile;
                int[] dest = map.centerOfIndex(nextTile);
                dest[1] += MapData.tileH / 2;
                // Only the player writes the shared targetX and targetY, so handleCommand's
                // arrival checks follow the player's path.
                if (fs.entityType == 3) {
                    targetX = dest[0];
                    targetY = dest[1];
                }
                // While x is still a full step away, y moves at half speed, giving a 2:1 slope.
                // For example, speed 8 with dx 20 moves x by 8 and y by 4. Direction and frame
                // switch to vertical only once x is done.
                int speedY = fs.speed;
                if (Util.abs(fs.posX - dest[0]) >= fs.speed) {
                    speedY = fs.speed / 2;
                }
                if (dest[0] > fs.posX && Util.abs(fs.posX - dest[0]) >= fs.speed) {
                    fs.facing = 4;
                    fs.direction = 4;
                    // Minions use frame 5 sideways, 3 for rising y and 4 for falling y. Others use
                    // 1 while moving; when not moving they use 2 sideways, 0 for rising y and 1
                    // for falling y.
                    fs.animIndex = (byte) (fs.entityType == 1 ? 5 : (fs.moving ? 1 : 2));
                    fs.posX += fs.speed;
                } else if (dest[0] < fs.posX && Util.abs(fs.posX - dest[0]) >= fs.speed) {
                    fs.facing = 3;
                    fs.direction = 3;
                    fs.animIndex = (byte) (fs.entityType == 1 ? 5 : (fs.moving ? 1 : 2));
                    fs.posX -= fs.speed;
                } else {
                    fs.posX = dest[0];
                }
                if (dest[1] > fs.posY && Util.abs(fs.posY - dest[1]) >= speedY) {
                    if (speedY == fs.speed) {
                        fs.direction = 2;
                        fs.animIndex = (byte) (fs.entityType == 1 ? 3 : (fs.moving ? 1 : 0));
                    }
                    fs.posY += speedY;
                } else if (dest[1] < fs.posY && Util.abs(fs.posY - dest[1]) >= speedY) {
                    if (speedY == fs.speed) {
                        fs.direction = 1;
                        fs.animIndex = (byte) (fs.entityType == 1 ? 4 : 1);
                    }
                    fs.posY -= speedY;
                } else {
                    fs.posY = dest[1];
                }
                // The tile counts as reached when both axes are within a step. It is then popped,
                // and the entity rests after the last tile.
                if (Util.abs(fs.posX - dest[0]) < fs.speed && Util.abs(fs.posY - dest[1]) < speedY) {
                    fs.pathQueue.removeElementAt(0);
                    if (fs.pathQueue.isEmpty()) {
                        fs.waitTicks = 0;
                        updateState(fs);
                        // A pending rescan selects the first map object within 2 tiles of the
                        // arrival tile and turns the player to direction 1. The rescan is cleared
                        // whether or not an object is found.
                        if (fs.entityType == 3 && Hud.rescanPending) {
                            for (int r = 0; r < map.objects.size(); r++) {
                                MapObject obj = (MapObject) Game.currentMap.objects.elementAt(r);
                                fs.tileRow = (byte) map.rowOf(fs.posX, fs.posY);
                                fs.tileCol = (byte) map.colOf(fs.posX, fs.posY);
                                if (Util.abs(obj.col - fs.tileCol) <= 2 && Util.abs(obj.row - fs.tileRow) <= 2) {
                                    fs.direction = 1;
                                    if (fs.target != null) {
                                        fs.target.selected = false;
                                    }
                                    obj.state.selected = true;
                                    fs.target = obj.state;
                                    updateState(fs);
                                    break;
                                }
                            }
                            Hud.rescanPending = false;
                        }
                    }
                }
                setPixelPosition(fs, fs.posX, fs.posY, fs.direction, map);
            }
            // The player keeps routing toward the pendingTarget tile index until it stands within
            // one tile of it on both axes, and then the request is cleared. Example: width 20 and
            // pendingTarget 45 give row 2, col 5, so standing at row 3, col 4 clears it.
            if (fs.pathQueue.isEmpty() && fs.entityType == 3 && Pathfinder.pendingTarget > -1) {
                byte destRow = (byte) (Pathfinder.pendingTarget / map.width);
                byte destCol = (byte) (Pathfinder.pendingTarget % map.width);
                if (Util.abs(fs.tileRow - destRow) <= 1 && Util.abs(fs.tileCol - destCol) <= 1) {
                    Pathfinder.pendingTarget = -1;
                } else {
                    Pathfinder.route(fs.tileIndex, Pathfinder.pendingTarget, fs.pathQueue);
                }
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Minion AI. aiState 0 idles or wanders, 1 plans an approach to the target, 2 follows that
     * route, and 3 returns home. wanderState is a second state machine inside state 0. Spotting a
     * target switches to state 1 at speed 4, and finishing the way home in state 3 returns to
     * state 0 at speed 2.
     */
    private static void updateMovement(MapData map, FrameState fs) {
        switch (fs.aiState) {
            case 0:
                if (fs.target != null) {
                    fs.aiState = 1;
                    fs.speed = 4;
                    fs.idleTicks = 0;
                    fs.pathQueue.removeAllElements();
                } else {
                    // Wander states: 0 routes home and then waits in 3; 1 picks a random tile
                    // around the anchor (when pathOk) and walks in 2. States 2 and 3 choose the
                    // next state once the path ends, 3 only after 20 idle ticks. Unknown values
                    // reset to 0.
                    switch (fs.wanderState) {
                        case 0:
                            updateState(fs);
                            Pathfinder.route(fs.tileIndex, fs.homeTile, fs.pathQueue);
                            fs.wanderState = 3;
                            break;
                        case 1:
                            if (fs.pathOk) {
                                int col = fs.anchorCol + Util.roll(EntityManager.spreadX);
                                int row = fs.anchorRow + Util.roll(EntityManager.spreadY);
                                Pathfinder.route(fs.tileRow, fs.tileCol, row, col, fs.pathQueue);
                            }
                            fs.wanderState = 2;
                            break;
                        case 2:
                            if (fs.pathQueue == null || fs.pathQueue.isEmpty()) {
                                // Shifting right by 3 turns a roll of 0 to 7 into state 0 and a
                                // roll of 8 to 15 into state 1.
                                fs.wanderState = (byte) (Util.random(14) >> 3);
                            }
                            break;
                        case 3:
                            if (fs.pathQueue.isEmpty()) {
                                fs.idleTicks++;
                            }
                            if (fs.idleTicks == 20) {
                                fs.idleTicks = 0;
                                fs.wanderState = (byte) (Util.random(14) >> 3);
                            }
                            break;
                        default:
                            fs.wanderState = 0;
                            break;
                    }
                }
                break;

            case 1:
                if (fs.target != null) {
                    // turn starts as entityId % 3, so minions with different ids pick different
                    // approach directions. Combined with the target's quadrant, it becomes one of
                    // eight codes. Example: id 7 gives 1, and with the target at larger x and
                    // larger y that becomes 4.
                    fs.turn = fs.entityId % 3;
                    if (fs.posX < fs.target.posX) {
                        if (fs.posY < fs.target.posY) {
                            if (fs.turn == 0) {
                                fs.turn = 0;
                            } else if (fs.turn == 1) {
                                fs.turn = 4;
                            } else {
                                fs.turn = 2;
                            }
                        } else if (fs.turn == 0) {
                            fs.turn = 1;
                        } else if (fs.turn == 1) {
                            fs.turn = 5;
                        } else {
                            fs.turn = 2;
                        }
                    } else if (fs.posY < fs.target.posY) {
                        if (fs.turn == 0) {
                            fs.turn = 0;
                        } else if (fs.turn == 1) {
                            fs.turn = 7;
                        } else {
                            fs.turn = 3;
                        }
                    } else if (fs.turn == 0) {
                        fs.turn = 1;
                    } else if (fs.turn == 1) {
                        fs.turn = 6;
                    } else {
                        fs.turn = 3;
                    }
                    int current = fs.tileIndex;
                    // dirTowards is asked for a destination from the target's tile and turn % 8,
                    // and a negative result falls back to fallbackDir. A route is planned only
                    // when the target is more than one tile away on either axis.
                    int chosen = Pathfinder.dirTowards(map.tileAt(fs.target.posX, fs.target.posY), fs.turn % 8);
                    if (chosen < 0) {
                        chosen = Pathfinder.fallbackDir(map.tileAt(fs.target.posX, fs.target.posY));
                    }
                    if (Util.abs(fs.posX - fs.target.posX) > MapData.tileW || Util.abs(fs.posY - fs.target.posY) > MapData.tileH) {
                        Pathfinder.route(current, chosen, fs.pathQueue);
                    }
                }
                fs.aiState = 2;
                break;

            case 2:
                // The target is dropped once it is more than 7 tiles from the anchor on either
                // axis.
                if (fs.target != null && (Util.abs(fs.target.tileCol - fs.anchorCol) > 7 || Util.abs(fs.target.tileRow - fs.anchorRow) > 7)) {
                    fs.target = null;
                }
                if (fs.target != null) {
                    if (fs.pathQueue.isEmpty()) {
                        fs.aiState = 1;
                    }
                    // Within one tile on both axes the minion stops, rests and replans; an empty
                    // path also sends it back to replanning.
                    if (Util.abs(fs.posX - fs.target.posX) <= MapData.tileW && Util.abs(fs.posY - fs.target.posY) <= MapData.tileH) {
                        fs.pathQueue.removeAllElements();
                        updateState(fs);
                        fs.aiState = 1;
                        break;
                    }
                } else {
                    // Without a target, the minion routes home and waits in state 3.
                    Pathfinder.route(fs.tileIndex, fs.homeTile, fs.pathQueue);
                    fs.aiState = 3;
                    break;
                }
                break;

            case 3:
                if (fs.pathQueue.isEmpty()) {
                    fs.aiState = 0;
                    fs.speed = 2;
                    // Unless bit 4 is set, the minion that came home is respawned through its
                    // Minion record, which MapData.findMinion must know.
                    if (4 != (fs.flags & 4)) {
                        Minion m = MapData.findMinion(fs.entityId);
                        m.respawn(map);
                    }
                }
                break;
        }
    }


    /**
     * For role defenders (type 0), the opcode is queued as a command; the player's own state takes
     * only opcode 81, and 81 never overwrites lastCommand. For other defenders, an opcode of target
     * kind 1 queues its effect and positive damage queues a hit flash.
     */
    private static void notifyAttack(FrameState fs, int opCode, int defenderType, int damage) {
        if (defenderType == 0 && (fs.entityType != 3 || opCode == 81)) {
            if (opCode != 81) {
                fs.lastCommand = opCode;
            }
            // A negative opcode can still update lastCommand but queues no command.
            if (opCode > -1) {
                fs.commandQueue.addElement(new Byte((byte) opCode));
            }
        } else if (defenderType != 0) {
            if (opCode > -1 && Opcodes.targetKinds[opCode] == 1) {
                byte[] bytes = (byte[]) Opcodes.limitTable[opCode][0];
                fs.effectQueue.addElement(bytes);
            }
            if (damage > 0) {
                // The hit flash goes to spriteQueue, which drawQueuedSprites plays before
                // releasing pending damage numbers.
                Opcodes.appendBytes(fs.spriteQueue, Opcodes.hitFlash, (byte) 0, (byte) 0, (byte) -1);
            }
        }
    }

    /**
     * Adds a number {value, 0, type} that starts at rise 0. Nothing is added when isHit is false
     * or the role has no state.
     */
    private static void addDamageEntry(Role role, int value, int type, boolean isHit) {
        FrameState fs = findEntity(role.roleId);
        if (fs == null) {
            return;
        }
        if (isHit) {
            fs.damageNumbers.addElement(new int[]{value, 0, type});
        }
    }

    /**
     * Same record as addDamageEntry, placed on the object's own state.
     */
    private static void addObjectDamageEntry(MapObject obj, int value, int type, boolean isHit) {
        if (isHit) {
            obj.state.damageNumbers.addElement(new int[]{value, 0, type});
        }
    }

    /**
     * Same record as addDamageEntry, placed on the minion's own state.
     */
    private static void addMinionDamageEntry(Minion minion, int value, int type, boolean isHit) {
        if (isHit) {
            minion.state.damageNumbers.addElement(new int[]{value, 0, type});
        }
    }


    /**
     * hp and mp are the new values, so the change shown is the old curHp minus hp; for example,
     * 500 - 380 = 120. The defender is notified first. Damage display is queued only for the
     * player's own hits or for hits on the player's state, and recentAttackers is updated for
     * opcodes of target kind 2. Then the new values, flags and overlays are stored.
     */
    public static void applyHit(Role target, int opCode, int hp, int mp, int flags, int defenderType, int attackerId, int attackerCategory, boolean isHpChange) {
        FrameState fs = findEntity(target.roleId);
        if (fs == null) {
            return;
        }
        notifyAttack(fs, opCode, defenderType, target.curHp - hp);

        if ((attackerCategory == 0 && attackerId == Game.player.roleId) || fs == Role.localState) {
            if (defenderType != 0) {
                // A zero change shows MISS only when flag bit 2 is set; otherwise nothing is
                // shown. A non-zero change is queued so drawQueuedSprites shows it once the sprite
                // queue allows.
                if (target.curHp - hp == 0) {
                    if ((flags & 2) == 2) {
                        fs.damageNumbers.addElement(new int[]{0, 0, 0});
                    }
                } else {
                    fs.damageQueue.addElement(new Object[]{target, new int[]{target.curHp - hp, flags, fs.entityType, defenderType}});
                }
            } else if (defenderType == 0 && target.curHp - hp != 0) {
                fs.damageQueue.addElement(new Object[]{target, new int[]{target.curHp - hp, flags, fs.entityType, defenderType}});
            }
        }
        if (opCode > -1 && Opcodes.targetKinds[opCode] == 2) {
            if (isHpChange && attackerCategory == 0 && (attackerId == Game.player.roleId || (Game.focus != null && attackerId == Game.focus.entityId))) {
                // A hit by the player or the focus adds the hit state to recentAttackers. Other
                // hits add it only when the defender is a role. The list holds at most ten entries
                // and drops the oldest first.
                if (fs != Role.localState && fs != Game.focus && !recentAttackers.contains(fs)) {
                    if (recentAttackers.size() > 9) {
                        recentAttackers.removeElementAt(0);
                    }
                    recentAttackers.addElement(fs);
                }
            } else if (isHpChange && defenderType == 0 && !recentAttackers.contains(fs)) {
                if (recentAttackers.size() > 9) {
                    recentAttackers.removeElementAt(0);
                }
                recentAttackers.addElement(fs);
                // The first such hit on a state without a badge marks it alerted, and a fixed
                // warning text with the target's nickname is posted to chat and to the
                // announcement box. The alerted flag stops repeats.
                if (!fs.showBadge && !fs.alerted) {
                    fs.alerted = true;
                    Game.chat.addMessage(target.nickname + " 正在攻击你！", 16711680);
                    Util.announce(target.nickname + " 正在攻击你！", 16777215, Hud.chatBox);
                }
            }
        }
        // A state whose hp reaches zero leaves recentAttackers.
        if (hp == 0) {
            recentAttackers.removeElement(fs);
        }
        target.curMp = mp;
        target.curHp = hp;
        target.groupId = flags;
        fs.flags = flags;
        updateOverlays(fs);
        // maxHp grows to match when the reported hp exceeds it, which keeps the HP bar ratio at
        // most one.
        if (target.maxHp < target.curHp) {
            target.maxHp = target.curHp;
        }
        fs.curHp = target.curHp;
    }

    /**
     * Same flow as applyHit, for map objects, without mp and without the alert. Only the player's
     * own hits on non-role defenders show numbers. curHp is written last, after the change was
     * computed from the old value.
     */
    public static void applyObjectHit(MapObject obj, int opCode, int hp, int flags, int defenderType, int attackerId, int attackerCategory, boolean isHpChange) {
        notifyAttack(obj.state, opCode, defenderType, obj.state.curHp - hp);
        if (attackerCategory == 0 && attackerId == Game.player.roleId && defenderType != 0) {
            if (obj.state.curHp - hp != 0) {
                obj.state.damageQueue.addElement(new Object[]{obj, new int[]{obj.state.curHp - hp, flags, obj.state.entityType, defenderType}});
            } else if ((flags & 2) == 2) {
                obj.state.damageNumbers.addElement(new int[]{0, 0, 0});
            }
        }
        if (isHpChange && attackerCategory == 0 && (attackerId == Game.player.roleId || (Game.focus != null && attackerId == Game.focus.entityId))) {
            if (!recentAttackers.contains(obj.state)) {
                if (recentAttackers.size() > 9) {
                    recentAttackers.removeElementAt(0);
                }
                recentAttackers.addElement(obj.state);
            }
        } else if (isHpChange && defenderType == 0 && !recentAttackers.contains(obj.state)) {
            if (recentAttackers.size() > 9) {
                recentAttackers.removeElementAt(0);
            }
            recentAttackers.addElement(obj.state);
        }
        if (hp == 0) {
            recentAttackers.removeElement(obj.state);
        }
        obj.state.flags = flags;
        updateOverlays(obj.state);
        obj.state.curHp = hp;
    }

    public static void applyMinionHit(Minion minion, int opCode, int hp, int flags, int defenderType, int attackerId, int attackerCategory, boolean isHpChange) {
        // Opcode -2 revives the minion: flags are cleared, the done mark and blink counter reset,
        // and the revive effect is queued as a move, with no attack notification.
        if (opCode == -2) {
            minion.state.tickCount = 0;
            flags = 0;
            minion.done = false;
            Opcodes.appendBytes(minion.state.moveQueue, Opcodes.reviveEffect, (byte) 0, (byte) 0, (byte) 0);
        } else {
            notifyAttack(minion.state, opCode, defenderType, minion.state.curHp - hp);
        }
        if (attackerCategory == 0 && attackerId == Game.player.roleId && defenderType != 0) {
            if (minion.state.curHp - hp != 0) {
                minion.state.damageQueue.addElement(new Object[]{minion, new int[]{minion.state.curHp - hp, flags, minion.state.entityType, defenderType}});
            } else if ((flags & 2) == 2) {
                minion.state.damageNumbers.addElement(new int[]{0, 0, 0});
            }
        }
        if (isHpChange && attackerCategory == 0 && (attackerId == Game.player.roleId || (Game.focus != null && attackerId == Game.focus.entityId))) {
            if (!recentAttackers.contains(minion.state)) {
                if (recentAttackers.size() > 9) {
                    recentAttackers.removeElementAt(0);
                }
                recentAttackers.addElement(minion.state);
            }
        } else if (isHpChange && defenderType == 0 && !recentAttackers.contains(minion.state)) {
            if (recentAttackers.size() > 9) {
                recentAttackers.removeElementAt(0);
            }
            recentAttackers.addElement(minion.state);
        }
        if (hp == 0) {
            recentAttackers.removeElement(minion.state);
        }
        minion.state.flags = flags;
        updateOverlays(minion.state);
        minion.state.curHp = hp;
    }

    /**
     * The player's id maps to Role.localState. Other ids go through entityMap, which returns null
     * when the id is absent.
     */
    public static FrameState findEntity(int roleId) {
        if (roleId == Game.player.roleId) {
            return Role.localState;
        }
        Object result = entityMap.get(new Integer(roleId));
        if (result == null) {
            return null;
        }
        return (FrameState) result;
    }
}
