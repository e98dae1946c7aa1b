/*
 * Turns opcodes into 5-byte records queued on a FrameState, and keeps a countdown pair for each
 * opcode. emitOpcode bounds-checks the opcode and reads that opcode's row in limitTable. It first
 * queues part records on partQueue according to frameState.mode. It then routes the row's header
 * record, often after a headerMarker record, to the frame's tagQueue or idleQueue or to the
 * partner's partnerQueue. appendBytes builds every record, and consumeAll separately counts down
 * the pair in each limitTable row. All fields are static, so every caller shares the same tables
 * and counters.
 */
import java.util.Vector;

public final class Opcodes {
    /**
     * Not final, and assigned in the static block at the end of the class; emitOpcode uses it for
     * the single part record queued when frameState.mode is 1.
     */
    public static byte[] partHeaderA;
    /**
     * partHeaderB, partHeaderC and partHeaderD are the part-record headers emitOpcode uses in
     * modes 0 and 3: D alone for opcode 0, otherwise eight B records followed by one C.
     */
    public static final byte[] partHeaderB = new byte[]{0, 11, 0, 0};
    public static final byte[] partHeaderC = new byte[]{0, 14, 0, 0};
    public static final byte[] partHeaderD = new byte[]{0, 8, 0, 0};
    /**
     * Header of limitTable row 81, whose counter pair is {0, 0}; both halves are equal, so
     * consumeLimit never changes that row.
     */
    public static final byte[] frameEnd = new byte[]{10, 0, 0, 0};
    public static final byte[] frameStart = new byte[]{2, 0, 0, 0};
    public static final byte[] signalHigh = new byte[]{2, 1, -8, -8};
    public static final byte[] signalMid = new byte[]{2, 2, -8, -8};
    public static final byte[] signalLow = new byte[]{2, 3, -8, -8};
    public static final byte[] tagJ = new byte[]{2, 4, 0, 0};
    public static final byte[] tagK = new byte[]{2, 5, 0, 0};
    public static final byte[] tagL = new byte[]{2, 6, 0, 0};
    public static final byte[] tagM = new byte[]{2, 7, 0, 0};
    public static final byte[] typeN = new byte[]{6, 0, -8, -8};
    public static final byte[] typeO = new byte[]{6, 1, -8, -8};
    public static final byte[] typeP = new byte[]{6, 2, -8, -8};
    public static final byte[] typeQ = new byte[]{6, 3, 0, 0};
    public static final byte[] typeR = new byte[]{6, 4, 0, 0};
    public static final byte[] lengthS = new byte[]{5, 0, 0, 0};
    public static final byte[] lengthT = new byte[]{5, 3, 0, 0};
    public static final byte[] countU = new byte[]{5, 4, -8, -8};
    public static final byte[] countV = new byte[]{5, 5, -8, -8};
    public static final byte[] codeW = new byte[]{4, 0, 0, 0};
    public static final byte[] codeX = new byte[]{4, 3, -8, -8};
    public static final byte[] codeY = new byte[]{4, 4, -8, -8};
    public static final byte[] codeZ = new byte[]{4, 5, -8, -8};
    public static final byte[] valueA = new byte[]{3, 0, 0, 0};
    public static final byte[] valueB = new byte[]{3, 3, 0, 0};
    public static final byte[] valueC = new byte[]{3, 6, 0, 0};
    public static final byte[] valueD = new byte[]{3, 7, 0, 0};
    public static final byte[] valueE = new byte[]{3, 10, -8, -8};
    public static final byte[] sizeF = new byte[]{11, 0, 0, 0};
    public static final byte[] sizeG = new byte[]{11, 3, -8, -8};
    public static final byte[] sizeH = new byte[]{11, 4, 0, 0};
    public static final byte[] sizeI = new byte[]{11, 5, -8, -8};
    public static final byte[] sizeJ = new byte[]{11, 7, 0, 0};
    public static final byte[] sizeK = new byte[]{11, 6, 0, 0};
    public static final byte[] sizeL = new byte[]{12, 0, 0, 0};
    public static final byte[] sizeM = new byte[]{12, 3, -8, -8};
    public static final byte[] sizeN = new byte[]{12, 4, 0, 0};
    public static final byte[] sizeO = new byte[]{12, 5, 0, 0};
    public static final byte[] sizeP = new byte[]{12, 6, 0, 0};
    public static final byte[] markerQ = new byte[]{8, 0, 0, 0};
    public static final byte[] markerR = new byte[]{9, 0, 0, 0};
    public static final byte[] zeroS = new byte[]{9, 47, 0, 0};
    public static final byte[] opTypeT = new byte[]{1, 0, 0, 0};
    public static final byte[] opTypeU = new byte[]{1, 1, 0, 0};
    public static final byte[] opTypeV = new byte[]{1, 2, 0, 0};
    /**
     * Holds the same bytes as levelUpEffect but is a separate array. emitOpcode queues it with
     * variant 0, phase 0 and opcode byte -1. In some branches it goes to this frame's tagQueue
     * while the header record it accompanies goes to the partner's partnerQueue.
     */
    public static final byte[] headerMarker = new byte[]{1, 3, 0, 0};
    public static final byte[] opTypeX = new byte[]{1, 7, 0, 0};
    public static final byte[] opTypeY = new byte[]{1, 5, 0, 0};
    public static final byte[] opTypeZ = new byte[]{1, 6, 0, 0};
    public static final byte[] opTypeAa = new byte[]{1, 4, 0, 0};
    public static final byte[] opTypeAb = new byte[]{1, 8, 0, 0};
    public static final byte[] opTypeAc = new byte[]{1, 9, 0, 0};
    public static final byte[] opTypeAd = new byte[]{1, 10, -8, -8};
    public static final byte[] opTypeAe = new byte[]{1, 11, -8, -8};
    public static final byte[] markerAf = new byte[]{7, 0, 0, 0};
    public static final byte[] markerAg = new byte[]{111, 0, 0, 0};
    public static final byte[] selectionRing = new byte[]{1, 0, 0, 0};
    public static final byte[] playerRing = new byte[]{1, 1, 0, 0};
    public static final byte[] hitFlash = new byte[]{1, 2, 0, 0};
    public static final byte[] levelUpEffect = new byte[]{1, 3, 0, 0};
    public static final byte[] reviveEffect = new byte[]{1, 4, 0, 0};
    public static final byte[] flagEffect200 = new byte[]{1, 5, 0, 0};
    public static final byte[] flagEffect400 = new byte[]{1, 6, 0, 0};
    public static final byte[] flagEffect800 = new byte[]{1, 7, 0, 0};
    public static final byte[] flagEffect1000 = new byte[]{1, 8, 0, 0};
    public static final byte[] flagEffect2000 = new byte[]{1, 9, 0, 0};
    public static final byte[] flagEffect4000 = new byte[]{1, 10, 0, 0};
    public static final byte[] targetKinds = new byte[]{2, 2, 2, 2, 2, 4, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 4, 2, 2, 1, 1, 2, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 1, 2, 2, 2, 1, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 2, 1, 2, 2, 1, 2, 2, 1, 1, 2, 2, 2, 2, 1, 2, 2, 1, 1, 2, 2, 2, 2, 2, 2, 2, 1, 2, 1, 1, 1, 2, 2, 2, 2};
    /**
     * emitOpcode only tests whether an entry is zero. In modes 0 and 3, an opcode above 0 gets
     * part records only when its entry is 0. For example index 1 holds 0 and index 4 holds 6, so
     * opcode 4 queues no part records in those modes.
     */
    public static final byte[] stackDeltas = new byte[]{0, 0, 0, 0, 6, 0, 1, 1, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 0, 0, 0, 0, 1, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 4, 0, 1, 3, 0, 1, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 5, 5, 5, 5, 5, 5, 0, 0, 0, 1, 1, 1, 1, 1, 10, 10, 1, 1, 1, 0, 0, 1, 7, 1, 1, 1, 8, 9, 9, 8};
    /**
     * Indexed by opcode, with 95 rows for opcodes 0 to 94. Each row is {header, {current, reset},
     * byte}: emitOpcode queues the header and consumeAll counts the pair down. The third element
     * is not read in this class. Row 0 has a pair but a null header. Rows 13 to 20, 33 to 40 and
     * 53 to 60 are all null, so consumeAll skips them. Rows may share one header array, such as
     * tagK in rows 7 and 10. Static fields initialize in textual order, so this table must stay
     * below the headers it names or it would capture nulls.
     */
    public static Object[][] limitTable = new Object[][]{
        {null, new int[]{2000, 2000}, new Byte((byte)2)},
        {Opcodes.lengthS, new int[]{2000, 2000}, new Byte((byte)2)},
        {Opcodes.countV, new int[]{2000, 2000}, new Byte((byte)4)},
        {Opcodes.countU, new int[]{2000, 2000}, new Byte((byte)4)},
        {Opcodes.signalHigh, new int[]{60000, 60000}, new Byte((byte)4)},
        {Opcodes.zeroS, new int[]{8000, 8000}, new Byte((byte)4)},
        {Opcodes.tagL, new int[]{500, 500}, new Byte((byte)0)},
        {Opcodes.tagK, new int[]{30000, 30000}, new Byte((byte)0)},
        {Opcodes.zeroS, new int[]{5000, 5000}, new Byte((byte)0)},
        {Opcodes.frameStart, new int[]{500, 500}, new Byte((byte)0)},
        {Opcodes.tagK, new int[]{500, 500}, new Byte((byte)0)},
        {Opcodes.tagL, new int[]{500, 500}, new Byte((byte)0)},
        {Opcodes.tagK, new int[]{30000, 30000}, new Byte((byte)0)},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {Opcodes.valueA, new int[]{2000, 2000}, new Byte((byte)2)},
        {Opcodes.valueC, new int[]{2000, 2000}, new Byte((byte)4)},
        {Opcodes.signalMid, new int[]{30000, 30000}, new Byte((byte)4)},
        {Opcodes.signalLow, new int[]{60000, 60000}, new Byte((byte)4)},
        {Opcodes.zeroS, new int[]{8000, 8000}, new Byte((byte)4)},
        {Opcodes.valueE, new int[]{2000, 2000}, new Byte((byte)4)},
        {Opcodes.valueD, new int[]{60000, 60000}, new Byte((byte)4)},
        {Opcodes.zeroS, new int[]{5000, 5000}, new Byte((byte)4)},
        {Opcodes.frameStart, new int[]{500, 500}, new Byte((byte)0)},
        {Opcodes.valueB, new int[]{2000, 2000}, new Byte((byte)2)},
        {Opcodes.tagL, new int[]{500, 500}, new Byte((byte)0)},
        {Opcodes.zeroS, new int[]{30000, 30000}, new Byte((byte)4)},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {Opcodes.typeN, new int[]{2000, 2000}, new Byte((byte)4)},
        {Opcodes.typeO, new int[]{2000, 2000}, new Byte((byte)4)},
        {Opcodes.typeP, new int[]{2000, 2000}, new Byte((byte)4)},
        {Opcodes.tagK, new int[]{30000, 30000}, new Byte((byte)0)},
        {Opcodes.tagJ, new int[]{15000, 15000}, new Byte((byte)4)},
        {Opcodes.lengthT, new int[]{500, 500}, new Byte((byte)4)},
        {Opcodes.tagM, new int[]{90000, 90000}, new Byte((byte)4)},
        {Opcodes.tagK, new int[]{500, 500}, new Byte((byte)0)},
        {Opcodes.typeQ, new int[]{500, 500}, new Byte((byte)4)},
        {Opcodes.opTypeAd, new int[]{60000, 60000}, new Byte((byte)4)},
        {Opcodes.opTypeAe, new int[]{30000, 30000}, new Byte((byte)4)},
        {Opcodes.typeR, new int[]{16000, 16000}, new Byte((byte)4)},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {Opcodes.codeW, new int[]{2000, 2000}, new Byte((byte)2)},
        {Opcodes.tagL, new int[]{120000, 120000}, new Byte((byte)0)},
        {Opcodes.codeX, new int[]{2000, 2000}, new Byte((byte)4)},
        {Opcodes.codeY, new int[]{2000, 2000}, new Byte((byte)4)},
        {Opcodes.tagK, new int[]{30000, 30000}, new Byte((byte)0)},
        {Opcodes.tagK, new int[]{30000, 30000}, new Byte((byte)4)},
        {Opcodes.signalMid, new int[]{60000, 60000}, new Byte((byte)4)},
        {Opcodes.frameStart, new int[]{30000, 30000}, new Byte((byte)0)},
        {Opcodes.zeroS, new int[]{30000, 30000}, new Byte((byte)0)},
        {Opcodes.signalLow, new int[]{60000, 60000}, new Byte((byte)4)},
        {Opcodes.codeZ, new int[]{15000, 15000}, new Byte((byte)4)},
        {Opcodes.sizeF, new int[]{2000, 2000}, new Byte((byte)2)},
        {Opcodes.sizeG, new int[]{2000, 2000}, new Byte((byte)4)},
        {Opcodes.zeroS, new int[]{500, 500}, new Byte((byte)0)},
        {Opcodes.sizeH, new int[]{30000, 30000}, new Byte((byte)2)},
        {Opcodes.sizeI, new int[]{30000, 30000}, new Byte((byte)4)},
        {Opcodes.signalHigh, new int[]{500, 500}, new Byte((byte)0)},
        {Opcodes.tagL, new int[]{500, 500}, new Byte((byte)0)},
        {Opcodes.sizeJ, new int[]{30000, 30000}, new Byte((byte)2)},
        {Opcodes.sizeK, new int[]{30000, 30000}, new Byte((byte)2)},
        {Opcodes.frameEnd, new int[]{0, 0}, new Byte((byte)0)},
        {Opcodes.tagM, new int[]{60000, 60000}, new Byte((byte)4)},
        {Opcodes.opTypeAd, new int[]{60000, 60000}, new Byte((byte)2)},
        {Opcodes.sizeL, new int[]{2000, 2000}, new Byte((byte)2)},
        {Opcodes.sizeM, new int[]{2000, 2000}, new Byte((byte)4)},
        {Opcodes.tagL, new int[]{60000, 60000}, new Byte((byte)0)},
        {Opcodes.sizeN, new int[]{5000, 5000}, new Byte((byte)2)},
        {Opcodes.zeroS, new int[]{500, 500}, new Byte((byte)0)},
        {Opcodes.tagK, new int[]{500, 500}, new Byte((byte)0)},
        {Opcodes.tagL, new int[]{500, 500}, new Byte((byte)0)},
        {Opcodes.sizeO, new int[]{40000, 40000}, new Byte((byte)2)},
        {Opcodes.sizeP, new int[]{20000, 20000}, new Byte((byte)2)},
        {Opcodes.opTypeAd, new int[]{20000, 20000}, new Byte((byte)2)},
        {Opcodes.opTypeAd, new int[]{40000, 40000}, new Byte((byte)2)}
    };
    /**
     * The row index is the card id; Card.readState(0x6C) sets the row's counter to the card's time.
     */
    public static Object[][] cardTable = new Object[][]{
        {null, null},
        {Opcodes.tagJ, new int[]{2000, 2000}},
        {Opcodes.tagK, new int[]{2000, 2000}},
        {Opcodes.tagL, new int[]{2000, 2000}},
        {Opcodes.tagM, new int[]{2000, 2000}}
    };
    /**
     * Assigned {2000, 2000} in the static block rather than here; it has the same shape as the
     * counter pairs in limitTable.
     */
    public static int[] defaultLimit;

    /**
     * Queues a new 5-byte record: the header's bytes with the second byte offset by variant plus
     * 14 times phase, then the opcode. For example partHeaderB {0, 11, 0, 0} with variant 2 and
     * phase 1 gives {0, 27, 0, 0, opcode}. The sum is cast to byte, so it wraps past 127. The
     * header must be non-null with at least four bytes, or the call throws before anything is
     * queued.
     */
    public static void appendBytes(final Vector queue, final byte[] header, final byte variant, final byte phase, final byte opcode) {
        queue.addElement(new byte[]{header[0], (byte)(header[1] + variant + phase * 14), header[2], header[3], opcode});
    }

    /**
     * Visits every limitTable row that has a counter pair and skips rows whose second element is
     * null. cardTable's counters are not touched here.
     */
    public static void consumeAll(final int elapsed) {
        for (int i = 0; i < Opcodes.limitTable.length; ++i) {
            final Object[] entry = Opcodes.limitTable[i];
            if (entry[1] != null) {
                consumeLimit(elapsed, (int[])entry[1]);
            }
        }
    }

    // Counts limit[0] down by the elapsed amount and restores limit[1] once it runs out.
    public static void consumeLimit(final int elapsed, final int[] limit) {
        // Equal halves mean the counter is at rest, so it is left alone. Only a pair whose first
        // half has been set below the second counts down.
        if (limit[0] != limit[1]) {
            // Reaching or passing zero restores the reset value. Example with {2000, 2000}: once
            // the first half is set to 1500, elapsed 600 leaves 900, and a later elapsed of 900 or
            // more restores 2000.
            if (limit[0] <= elapsed) {
                limit[0] = limit[1];
            }
            else {
                limit[0] -= elapsed;
            }
        }
    }

    /**
     * Queues the records for one opcode on frameState, and for some opcodes on its partner. It
     * never reads or changes the limitTable counters. Part records are queued before the switch,
     * so they stay queued even when a branch then returns because partner is null.
     */
    public static void emitOpcode(final FrameState frameState, final int opcode, final int variant) {
        // Opcodes outside 0 to 94 queue nothing at all.
        if (opcode > Opcodes.limitTable.length - 1 || opcode < 0) {
            return;
        }
        final Object[] entry = Opcodes.limitTable[opcode];
        // This is null for opcode 0 and for the empty rows. Every switch case that reads header
        // belongs to a row that has one, and the null rows fall to default.
        final byte[] header = (byte[])entry[0];
        // Modes 0 and 3 share the same part-record rules, mode 1 gets a single partHeaderA record,
        // and any other mode gets none.
        if (frameState.mode == 3 || frameState.mode == 0) {
            if (opcode == 0) {
                appendBytes(frameState.partQueue, Opcodes.partHeaderD, (byte)variant, frameState.phase, (byte)opcode);
            }
            else if (Opcodes.stackDeltas[opcode] == 0) {
                for (int i = 0; i < 8; ++i) {
                    appendBytes(frameState.partQueue, Opcodes.partHeaderB, (byte)variant, frameState.phase, (byte)opcode);
                }
                appendBytes(frameState.partQueue, Opcodes.partHeaderC, (byte)variant, frameState.phase, (byte)opcode);
            }
        }
        else if (frameState.mode == 1) {
            appendBytes(frameState.partQueue, Opcodes.partHeaderA, (byte)variant, frameState.phase, (byte)opcode);
        }
        // Every opcode with a non-null header has a case below. Default is reached only by opcode
        // 0 and the empty rows, which end after their part records.
        switch (opcode) {
            default: {
                return;
            }
            case 1:
            case 21:
            case 27:
            case 30:
            case 61:
            case 72:
            case 81:
            case 84: {
                // The headerMarker record carries opcode byte -1 and precedes the header record in
                // tagQueue. Real opcodes are 0..94, so -1 sets the marker apart. Only this group
                // passes variant into the header record; every other branch uses 0.
                appendBytes(frameState.tagQueue, Opcodes.headerMarker, (byte)0, (byte)0, (byte)(-1));
                appendBytes(frameState.tagQueue, header, (byte)variant, (byte)0, (byte)opcode);
                return;
            }
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 29:
            case 31:
            case 44:
            case 48:
            case 62:
            case 65:
            case 68:
            case 69:
            case 74:
            case 77:
            case 78:
            case 86:
            case 88:
            case 89:
            case 90: {
                // A single record with variant 0 and no marker; these opcodes never touch partner
                // or tagQueue.
                appendBytes(frameState.idleQueue, header, (byte)0, (byte)0, (byte)opcode);
                return;
            }
            case 8: {
                appendBytes(frameState.tagQueue, Opcodes.headerMarker, (byte)0, (byte)0, (byte)(-1));
                // Same two records as the first group, except that the header record uses variant
                // 0 instead of the passed variant.
                appendBytes(frameState.tagQueue, header, (byte)0, (byte)0, (byte)opcode);
                return;
            }
            case 2:
            case 3:
            case 22:
            case 26:
            case 41:
            case 42:
            case 43:
            case 47:
            case 50:
            case 63:
            case 64:
            case 73:
            case 76:
            case 82:
            case 85: {
                // Without a partner these opcodes queue nothing beyond the part records.
                if (frameState.partner == null) {
                    return;
                }
                // The marker goes into this frame's tagQueue while the header record goes into the
                // partner's partnerQueue, so the two end up in different queues.
                appendBytes(frameState.tagQueue, Opcodes.headerMarker, (byte)0, (byte)0, (byte)(-1));
                appendBytes(frameState.partner.partnerQueue, header, (byte)0, (byte)0, (byte)opcode);
                return;
            }
            case 32: {
                if (frameState.partner == null) {
                    return;
                }
                // This opcode needs a partner but queues only its header, with no marker, into
                // this frame's own tagQueue.
                appendBytes(frameState.tagQueue, header, (byte)0, (byte)0, (byte)opcode);
                return;
            }
            case 4:
            case 23:
            case 24:
            case 46:
            case 49:
            case 51:
            case 52:
            case 66:
            case 67:
            case 70:
            case 71:
            case 75:
            case 79:
            case 80:
            case 83:
            case 87:
            case 91:
            case 92:
            case 93:
            case 94: {
                if (frameState.partner == null) {
                    return;
                }
                // Only the header record goes to the partner's partnerQueue; no marker is queued
                // anywhere.
                appendBytes(frameState.partner.partnerQueue, header, (byte)0, (byte)0, (byte)opcode);
                return;
            }
            case 5:
            case 25:
            case 28: {
                // The marker always lands in this frame's tagQueue. The header goes to the partner
                // only if one exists and its partnerMode is 0 or 3. For example, partnerMode 1 or
                // no partner keeps the header in this frame's tagQueue.
                if (frameState.partner == null || (frameState.partner.partnerMode != 0 && frameState.partner.partnerMode != 3)) {
                    appendBytes(frameState.tagQueue, Opcodes.headerMarker, (byte)0, (byte)0, (byte)(-1));
                    appendBytes(frameState.tagQueue, header, (byte)0, (byte)0, (byte)opcode);
                }
                else {
                    appendBytes(frameState.tagQueue, Opcodes.headerMarker, (byte)0, (byte)0, (byte)(-1));
                    appendBytes(frameState.partner.partnerQueue, header, (byte)0, (byte)0, (byte)opcode);
                }
                return;
            }
            case 45: {
                if (frameState.partner == null) {
                    return;
                }
                // A partner is required, yet both the marker and the header go into this frame's
                // own tagQueue.
                appendBytes(frameState.tagQueue, Opcodes.headerMarker, (byte)0, (byte)0, (byte)(-1));
                appendBytes(frameState.tagQueue, header, (byte)0, (byte)0, (byte)opcode);
                return;
            }
        }
    }

    static {
        // Runs after all the field initializers above, because static initialization follows
        // textual order. limitTable names neither partHeaderA nor defaultLimit, so it does not
        // matter that both are still null while limitTable is built.
        Opcodes.partHeaderA = new byte[] { 0, 6, 0, 0 };
        Opcodes.defaultLimit = new int[] { 2000, 2000 };
    }
}
