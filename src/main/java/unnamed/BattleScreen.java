/*
 * Runs one turn-based battle from setup to the reward sequence. enter() builds the party from
 * GameState.teamSlots, rolls or copies the enemies, and loads sprites. After that, update() is
 * called every tick and render() every frame. update() drives an int state machine: -1 charges
 * turn gauges, 1 is the command menu, 3 the skill list, 0 and 2 pick an ally or enemy target, 8
 * stages effect sprites, 7 resolves the action, 10 rolls an escape, 11 steps through rewards and
 * 12 handles defeat. performAction turns the chosen actionMode into damage or healing and queues
 * numbers in a ten-slot popup ring that render draws. The static unit, boss and skill tables must
 * be loaded first, and several static fields are shared with other screens.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

public final class BattleScreen {
    /**
     * Per-kind enemy stat rows filled by loadUnitTable. buildBattlefield copies one row per random
     * enemy into unitStatsTable, so damage dealt in battle never changes this table. Columns as
     * this class reads them: 0 enemy attack, 1 defence against ally hits, 2 health, 4 evade
     * percent, 5 charge rate, 6 crit percent, 7 status kind it can inflict, 8 height used to lift
     * the health bar, 9 sprite bundle id and 10 the divisor applied to its damage.
     */
    private static short[][] monsterStats;
    private static byte monsterStatColumns;
    /**
     * Reference level for random encounters. Each enemy rolls baseLevel - 1, baseLevel or
     * baseLevel + 1, with a floor of 1, and scaleEnemyStat compares that roll with baseLevel. A
     * one-level difference therefore moves columns 0 and 2 by a tenth.
     */
    public static byte baseLevel;
    /**
     * Boss skill rows as [boss row][variant][field], filled by loadSkillTable. Fields read here: 0
     * becomes actionMode (11 one ally, 12 every ally), 2 the damage amount, 3 the effect bundle, 4
     * the effect animation, 8 the status kind, 11 the sprite count and 12 the screen style (0
     * dims, 1 shakes, 2 both).
     */
    public static short[][][] bossSkills;
    /**
     * Encoded name glyphs per monster kind. They are handed straight to UiRenderer.drawGlyphs
     * through enemyNames, not turned into a String.
     */
    private static short[][] monsterNames;
    private static short[][] bossNames;
    /**
     * Boss stat rows read in scripted battles. Beyond the monster columns, buildBattlefield
     * multiplies column 2 by ten when copying and takes the level from column 11. update reads
     * column 12 as the skill chance, and setState(11) reads columns 17 to 23 as the fixed rewards
     * and drops.
     */
    private static short[][] bossStats;
    private static int bossStatColumns;
    private static int bossKindCount;
    /**
     * Row of MenuScreen.filteredItems picked by selectItem. performAction reads the item kind from
     * column 4 and its percent from column 5, and state 7 passes the row to GameState.applyBonus.
     */
    public static int selectedIndex;
    /**
     * Shared code for what the current turn does. -100 means no action chosen yet, -2 is a skill
     * on every ally, -1 a skill or item on one ally, 0 a plain ally attack, 1 a skill on one
     * enemy, 2 a skill on every enemy, 10 a plain enemy attack, and 11 or 12 a boss skill on one
     * ally or on all. States 7 and 8 and performAction branch on it.
     */
    public static int actionMode;
    /**
     * Party slot an item was used on, set from outside this class. While state 5 is active, any
     * value other than -1 ends the acting member's turn and refreshes that slot. setState(5)
     * clears it to -1 first so an old value cannot end a later turn.
     */
    public static int itemTargetSlot = -1;
    /**
     * Column of each member's panel in the three-panel HUD; render multiplies it by 120 for the x
     * position.
     */
    private static int[] slotX = {0, 1, 2};
    /**
     * Damage factor for an ally critical hit. It is reset to 2 every time an ally's gauge fills,
     * then raised to 3, 4 or 5 when useCrit is set and MenuScreen.equipLevels[0] is 3, 4 or 5.
     */
    private static int critMultiplier = 2;
    /**
     * Number of completed passes of the attacker's animation that state 7 waits for before a plain
     * attack ends. Equip levels 4 and 5 raise it to 2 and 3, so the hit ticks have longer to land.
     */
    private static int attackLoops = 1;
    /**
     * Chosen boss skill variant, or -1 for none. setState(-1) and several other states reset it so
     * applyStatusEffect knows whether a boss skill is active.
     */
    public static int skillVariant = -1;
    /**
     * shakePhase counts 0 to 9 in updateShake, and only its parity matters to the offset.
     */
    private static int shakePhase = 0;
    private static int shakeAmount = 0;
    private static int shakeScrollX = 0;
    private static boolean shaking = false;
    public static boolean keepShaking = false;
    /**
     * Number of sprites in targetSprites for the running skill or item effect. States 7 and 8 loop
     * to this count, so it must match the array whenever targetSprites is not null.
     */
    public static int targetCount = 0;
    /**
     * While set, render fills the screen with colour 0 after the gauges and before the units and
     * effects, so only those draw over it. Skill setup sets it, and the resolving code clears it
     * once the last effect sprite finishes.
     */
    public static boolean dimField = false;
    /**
     * Tick counter for staggered casts in state 8. Each third (or second) tick activates the next
     * effect sprite, and it returns to 0 when the cast moves on to state 7.
     */
    public static int castStep = 0;
    /**
     * Per-skill offset pairs {x, y} for staggered effect sprites, indexed by skillId and, for some
     * boss skills, by row 14. State 8 subtracts x from the cast origin and adds y to originY, so
     * positive x moves a sprite left. Each filled row holds twelve pairs, so a staggered cast can
     * use at most twelve sprites. Empty rows belong to skills that never take the staggered path.
     */
    public static int[][][] skillAreaOffsets = {{{0, 50}, {10, 75}, {20, 0}, {10, 25}, {20, 100}, {0, 50}, {10, 0}, {20, 50},
            {10, 75}, {20, 100}, {0, 50}, {20, 0}}, new int[0][], new int[0][], new int[0][], new int[0][],
            new int[0][],
            {{-10, 50}, {0, 75}, {10, 0}, {0, 25}, {10, 100}, {-10, 50}, {0, 25}, {10, 100}, {0, 75}, {10, 0},
            {-10, 50}, {10, 0}},
            {{-30, 20}, {-20, 35}, {-10, -30}, {-20, -5}, {-10, 70}, {-30, 20}, {-20, -5}, {-10, 70}, {-20, 35},
            {10, 0}, {-10, 50}, {10, 0}}, new int[0][],
            {{0, 0}, {10, 50}, {20, -50}, {10, 25}, {20, -25}, {0, 75}, {10, 25}, {20, 100}, {10, 75}, {20, 0}, {0, 50},
            {20, 0}}, new int[0][],
            {{0, 50}, {10, 75}, {20, 0}, {10, 25}, {20, 100}, {0, 50}, {10, 25}, {20, 100}, {10, 75}, {20, 0}, {30, 50},
            {50, 0}}, new int[0][],
            {{0, 50}, {10, 75}, {20, 0}, {10, 25}, {20, 100}, {0, 50}, {10, 25}, {20, 100}, {10, 75}, {20, 0}, {30, 50},
            {50, 0}},
            {{-20, 0}, {-10, 25}, {-15, -50}, {-15, -25}, {-20, 50}, {-10, 75}, {-20, -75}, {-15, -100}, {-10, 100},
            {-20, 0}, {-15, 50}, {-15, -50}}};
    /**
     * Set while the defeat branch of state 12 has handed control to a menu or popup, so that
     * branch runs only once. resetUnits and setState(12) clear it.
     */
    public static boolean retreating = false;
    /**
     * Health taken back from the attacking enemy after an enemy hit when the struck member has
     * drain gear. performAction sets it, state 7 subtracts it from the enemy's column 2, and
     * render shows it through popupTimer.
     */
    private static int drainAmount = 0;
    /**
     * Transform value per ordered portrait; buildPortraits sets 8192 on some and 0 on the rest.
     */
    private static int[] portraitFlips = {0, 0, 0};
    /**
     * Extra x offset per ordered portrait; render adds 60 to it.
     */
    private static int[] portraitOffsets = {0, 0, 0};
    /**
     * Maps a menu slot (menuIndex) to a command id. Slot 0 is command 5, which pays 5000 coins and
     * wins via applyRetreatCost. Slot 1 is command 0, the plain attack. Slot 2 is the skill list,
     * slot 3 the item menu and slot 4 MenuScreen screen 4. Slot 5 is command 4, the escape roll of
     * state 10.
     */
    private static final byte[] menuOrder = {5, 0, 1, 2, 3, 4};
    /**
     * Offsets of the highlighted menu icon per menu slot, added to 167 and 227 in render.
     */
    private static final int[][] menuPositions = {{-1, -62}, {-1, -1}, {-34, 0}, {0, -32}, {35, 0}, {0, 32}};
    /**
     * Roll from enter(). A value of 35 or less adds the slot at allyCount + 1 to lootList, and
     * setState(11) then sets that slot to 1.
     */
    private static int randRoll = 0;
    /**
     * Number of monster kinds. It starts at 12 and loadUnitTable replaces it with the count read
     * from the file. buildBattlefield clamps rolled kinds to it.
     */
    private static int monsterKindCount = 12;
    /**
     * Random drop items by level band. setState(11) picks row (level - 1) / 10, capped at 4, and a
     * random column.
     */
    private static final short[][] dropPool = {{300, 301, 307, 308}, {300, 301, 307, 308}, {300, 301, 307, 308},
            {300, 301, 307, 308}, {300, 301, 307, 308}};
    /**
     * Taken from row 0, so every row must have at least this many entries (four here).
     */
    private static byte dropPoolSize = (byte) BattleScreen.dropPool[0].length;
    /**
     * Boss-table row for each enemy slot in a scripted battle. It is set from outside before
     * enter() and also indexes bossSkills.
     */
    public static byte[] unitIndex = new byte[3];
    /**
     * Enemy count for scripted battles. enter() copies it into enemyCount, so it must be 1 to 3 by
     * then.
     */
    public static byte bossCount = -1;
    /**
     * Counts back from the end of targetSprites to the sprite whose finish ends a multi-sprite
     * ally effect. 1 means the last sprite. Setup code raises it when the last ally slot is fallen
     * and hidden, and resolving sets it back to 1.
     */
    public static int targetSlot = 1;
    /**
     * Particles for the heal effect, one row each: [0] x, [1] y, [2] x step, [3] y step, [4] phase
     * (0 drifting, 1 homing, -1 arrived), [5] and [6] the signs added to the steps while drifting.
     */
    private int[][] floatFx;
    /**
     * Current state of the machine described at the top. setState also resets per-state fields,
     * but some branches assign the field directly.
     */
    private int state;
    /**
     * Number of leading skill slots the acting member has reached the level for. Slots from this
     * index on draw as locked and cannot be chosen.
     */
    private byte learnedCount;
    private GameImage uiSprite;
    private GameImage frameSprite;
    /**
     * First of the three skill rows visible in state 3.
     */
    private byte skillPage;
    private GameImage headerSprite;
    private GameImage iconSheet;
    /**
     * Battle sprites: allies in [0, allyCount) and enemies after them. This is why enemy e is
     * always read as actors[allyCount + e].
     */
    private Actor[] actors;
    /**
     * Indexes into actors in paint order, re-sorted by y after every move.
     */
    private byte[] drawOrder;
    private byte skillCursor;
    /**
     * Battle centre in world coordinates: the scroll position plus 180 and 240, taken once in
     * enter(). Formation offsets are measured from it.
     */
    private int originX;
    private int originY;
    /**
     * encounterSlotA and encounterSlotB each pick an entry of GameState.stageMonsterKinds. Every
     * random enemy uses one of the two, so a random battle mixes at most two kinds.
     */
    private byte encounterSlotA;
    private byte encounterSlotB;
    private int enemyCount;
    private int allyCount;
    private Actor menuPanel;
    /**
     * Levels each ally gains from its award, from GameState.levelsGained. A fallen member's entry
     * is zeroed.
     */
    private byte[] levelUps;
    /**
     * lootCount is the full lootList length including drops; lootStep is the victory step,
     * starting at -1.
     */
    private byte lootCount;
    private byte lootStep;
    private byte lootLength;
    /**
     * Battle rewards by slot: [0, allyCount) experience per ally, [allyCount] coins, [allyCount +
     * 1] the optional extra reward handed to rewardCrystals, then one item id per drop appended at
     * the end. A member who falls has its entry set to 0.
     */
    private int[] lootList;
    /**
     * -1 while no heal particles are running, otherwise the number that have arrived. drawEffects
     * applies the heal when it reaches effectCount.
     */
    private int effectPhase;
    private int effectCount;
    /**
     * Ally slot that the particle heal restores.
     */
    private int effectTarget;
    /**
     * Level shown for each ally during the reward steps. It is raised by one per level-up message
     * so skill checks use the new level.
     */
    private byte[] levels;
    private int effectTargetX;
    private int effectTargetY;
    /**
     * Selected ally, or 100 for every ally. During an enemy turn it is the ally being struck.
     * Comparisons like currentIndex > allyCount in render and setState rely on 100 being above any
     * slot.
     */
    private int currentIndex = -1;
    /**
     * Ally slot that is acting. It is kept while currentIndex moves to the chosen target.
     */
    private int previousIndex = -1;
    /**
     * Selected enemy, or 100 for every enemy. During an enemy turn it is the enemy acting.
     */
    private int targetIndex = -1;
    /**
     * Copy of targetIndex taken when a choice starts, so backing out can restore it and the enemy
     * turn can spend the right gauge.
     */
    private int savedTargetIndex = -1;
    /**
     * Frame counter from 0 to 15. (blinkTick >> 3 << 2) is 0 for ticks 0 to 7 and 4 for 8 to 15,
     * which bobs cursors and icons by four pixels.
     */
    private int blinkTick = 0;
    /**
     * Index into ResourceLoader.glyphLabels drawn as the title in the top bar.
     */
    private int panelTitle = 0;
    /**
     * Length of row 0 of GameState.gridTable. The skill list uses it for every member, so every
     * row must be at least this long.
     */
    private final byte skillCount = (byte) GameState.gridTable[0].length;
    /**
     * Chosen skill id, or -1. The targeting and resolving code treats the value -100 as aiming at
     * fallen members.
     */
    public int skillId = -1;
    /**
     * Item kind from column 4 of the chosen item row. 12 aims at fallen members; 10 and 12 show a
     * percent of max column 2, and 11 a percent of max column 3.
     */
    public int itemKind = -1;
    /**
     * Screen position and remaining frames of the drain number drawn by render.
     */
    private int popupX = 0;
    private int popupY = 0;
    private int popupTimer = 0;
    /**
     * Counts hit ticks of the current action. Only the tick where it is 0 passes applyEffect, so a
     * status lands once per action even when several ticks deal damage.
     */
    private int actionTurn = 0;
    /**
     * fxTick counts drawEffects frames; lastFxTick limits the HUD bar redraw to frames at least
     * two ticks apart.
     */
    private int fxTick = 0;
    private int lastFxTick = 0;
    /**
     * Set by setState(11) when the battle is won.
     */
    public boolean battleWon = false;
    /**
     * Skill id to announce on the next confirm of the reward sequence, or -1.
     */
    private byte learnedSkill = -1;
    /**
     * Level-up messages still to show for the current reward step.
     */
    private byte levelUpsLeft = -1;
    /**
     * Ally slot read by recoverUnit.
     */
    private byte recoverIndex = -1;
    /**
     * scrollTick delays the hint text scroll in state 3, and scrollOffset is the scroll distance
     * in pixels.
     */
    private int scrollTick = 0;
    private int scrollOffset = 0;
    /**
     * Inner-power cost of the highlighted skill, computed by prepareSkill and subtracted when the
     * cast starts.
     */
    private int skillCost = 0;
    /**
     * menuIndex is the highlighted menu slot; savedMenuIndex is restored by resetMenu(false) when
     * a submenu is left.
     */
    private int menuIndex = 0;
    private int savedMenuIndex = 0;
    /**
     * Snapshot of column 2 at [member] and column 3 at [member + 3] for member ids 0 to 2. enter()
     * refreshes it while any member lives and writes it back after a wipe.
     */
    private int[] savedStats = new int[6];
    /**
     * True when any party member has value 2 in MenuScreen.equipSlots column 1. It raises the drop
     * chance and the coin reward.
     */
    private boolean hasPet = false;
    /**
     * True when the acting member has value 0 in equipSlots column 1. Only then do weapon levels
     * raise critMultiplier and attackLoops.
     */
    private boolean useCrit = false;
    /**
     * True when the struck member (or for an all-ally boss skill, any member) has value 1 in
     * equipSlots column 1. It enables the damage cut and drain in performAction.
     */
    private boolean hasDrain = false;
    /**
     * portraits is the active member's picture, altPortraits the picture used for the other
     * members, and orderedPortraits the order render paints them in.
     */
    private GameImage[] portraits = new GameImage[3];
    private GameImage[] altPortraits = new GameImage[3];
    private GameImage[] orderedPortraits = new GameImage[3];
    private Actor[] statusIcons = new Actor[6];
    /**
     * Gauge icons: entries 0 to 2 are per member id and entry 3 is shared by all enemies. enter()
     * loads /f/bh0 to /f/bh3.
     */
    private GameImage[] unitSprites = new GameImage[4];
    private byte[] unitKind = new byte[3];
    private byte[] unitLevel = new byte[3];
    /**
     * Amount added to each enemy gauge per charging tick, from stat column 5.
     */
    private int[] enemyChargeRate = new int[3];
    /**
     * Enemy turn gauges. An enemy acts on reaching 1000, and finishTurn keeps any excess.
     */
    private int[] gauge = new int[3];
    /**
     * Ally gauge step per charging tick, copied from GameState.maxStats column 5.
     */
    private int[] chargeRate = new int[3];
    /**
     * Ally turn gauges. An ally acts on reaching 1000, and the starting value is random from 0 to
     * 500.
     */
    private int[] chargeGauge = new int[3];
    /**
     * Height of each enemy from stat column 8. render raises the health bar by this plus 5 above
     * the sprite's y.
     */
    private byte[] unitHeights = new byte[3];
    /**
     * Next slot of the ten-slot popup ring, wrapping to 0 after 9.
     */
    private byte popupIndex = 0;
    private boolean[] popupCrit = new boolean[10];
    private Actor[] popups = new Actor[10];
    /**
     * Per popup: [0] frames left, [1] amount, [2] and [3] screen position. render adds the frame
     * count to y and counts it down, so the number rises one pixel per frame. Amount -1 draws
     * nothing, 0 draws the miss image, negative values draw as heals and positive ones as damage.
     */
    private int[][] popupData;
    /**
     * Six status pairs per ally as [timer, value]. Pair 0 is damage per turn, pair 1 slows
     * charging by the value, pair 2 cuts defence by a percent, pair 3 cuts attack by a percent and
     * pair 4 speeds charging. Index 10 alone stops charging while above 0. countDownStatus lowers
     * each timer.
     */
    private int[][] allyBuffs;
    /**
     * Same pair layout as allyBuffs. For enemies, pair 0 deals its damage each time the timer
     * reaches a value ending in 1.
     */
    private int[][] enemyBuffs;
    /**
     * Effect sprites of the running skill or item, or null when none. Every reader checks for null
     * or runs only while an effect has been set up.
     */
    private Actor[] targetSprites;
    /**
     * Field boost raised by ally skill ids 10 to 14. Only one of the five flags is set at a time,
     * and it lasts until member id 2 has taken four more turns.
     */
    private Actor boostBox;
    private boolean boostActive;
    private int boostTurns;
    private boolean atkBoost;
    private boolean defBoost;
    private boolean critBoost;
    private boolean spdBoost;
    private boolean dodgeBoost;
    /**
     * Name glyphs of each enemy slot, taken from the monster or boss name table.
     */
    private short[][] enemyNames;
    /**
     * Per-battle copy of each enemy's stat row. Column 2 is its current health and the only column
     * changed during a fight, apart from 15, which applyStatusEffect uses as scratch.
     */
    private int[][] unitStatsTable;
    /**
     * Column 2 when the battle was set up. render divides current health by it for the 30-pixel
     * bar, so it must not be 0 for a living enemy.
     */
    private int[] enemyMaxHp;
    /**
     * Added to every enemy animation number. It is set to 0 in both setup branches.
     */
    private int[] enemyAnimBase;
    /**
     * Experience award of each ally before fallen members are zeroed. refreshUnit and resetUnits
     * copy it back.
     */
    private int[] savedAwards;
    /**
     * Percent chance of an item drop per enemy, compared with a roll from 0 to 100.
     */
    private byte dropChance;
    /**
     * Formation offsets as [unit count - 1][slot] = {dx, dy}. Allies stand at originX + dx and
     * enemies at originX - dx, both at originY + dy. With two enemies they stand at (originX -
     * 100, originY + 80) and (originX - 100, originY).
     */
    private final byte[][][] formationOffsets;
    /**
     * Member id (0 to 2) in each party slot. Every GameState and MenuScreen lookup for an ally
     * goes through it.
     */
    private int[] partyIds;

    /**
     * Allocates the per-battle arrays. enter() must run before update or render, because actors,
     * lootList and the other battle data are created there.
     */
    public BattleScreen() {
        popupData = new int[10][4];
        allyBuffs = new int[3][12];
        enemyBuffs = new int[3][12];
        targetSprites = null;
        boostBox = null;
        boostActive = false;
        boostTurns = 0;
        atkBoost = false;
        defBoost = false;
        critBoost = false;
        spdBoost = false;
        dodgeBoost = false;
        enemyNames = new short[3][];
        unitStatsTable = new int[3][];
        enemyMaxHp = new int[3];
        enemyAnimBase = new int[3];
        savedAwards = new int[3];
        dropChance = 0;
        formationOffsets = new byte[][][]{{{80, 50}}, {{100, 80}, {100, 0}}, {{80, 60}, {120, 0}, {120, 120}}};
        partyIds = new int[3];
    }

    /**
     * Reads the skill id at skillCursor in the acting member's grid row. The cost is the base in
     * skillTable column 1 plus typeMap times statTable column 0: base 10, type 2 and stat 3 give
     * 16. setSkillDescription then fills the hint text that state 3 draws. currentIndex must be a
     * real slot here, not 100.
     */
    private void prepareSkill() {
        this.skillId = GameState.gridTable[this.partyIds[this.currentIndex]][this.skillCursor];
        this.skillCost = GameState.skillTable[this.skillId][1] + GameState.typeMap[this.skillId] * GameState.statTable[this.skillId][0];
        GameState.setSkillDescription(this.skillId, this.skillCost);
    }

    /**
     * Chooses the title label for the command behind the highlighted menu slot, so update calls it
     * after every menu move.
     */
    private void setPanelTitle() {
        switch (BattleScreen.menuOrder[this.menuIndex]) {
            case 0:
                this.panelTitle = 23;
                break;
            case 1:
                this.panelTitle = 91;
                break;
            case 2:
                this.panelTitle = 79;
                break;
            case 3:
                this.panelTitle = 92;
                break;
            case 4:
                this.panelTitle = 97;
                break;
            case 5:
                this.panelTitle = 96;
                break;
            default:
                break;
        }
    }

    /**
     * Builds every sprite for a battle and fills the per-enemy tables. enter() must have set
     * allyCount, enemyCount, partyIds and the origin first, because positions come from
     * formationOffsets rows chosen by those counts.
     */
    private void buildBattlefield() {
        // Menu frame 1 is used when GameScreen.isUnlockedFor(1) holds, matching the extra slot 0
        // that menu navigation only allows in that case.
        this.menuPanel = ResourceLoader.loadBundle(100);
        this.menuPanel.place(this.originX, this.originY, GameScreen.isUnlockedFor(1) ? (byte) 1 : (byte) 0);
        this.menuPanel.setActive(true);
        // Clears all ten popup slots so numbers from an earlier battle do not reappear.
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < this.popupData[i].length; j++) {
                this.popupData[i][j] = 0;
            }
            this.popupCrit[i] = false;
        }
        this.popupIndex = 0;
        // Only slot 0 loads bundle 104. The other nine are copies of it, started hidden, which
        // performAction places and shows.
        for (int i = 0; i < 10; i++) {
            if (i == 0) {
                this.popups[i] = ResourceLoader.loadBundle(104);
            } else {
                this.popups[i] = Actor.copyOf(this.popups[0]);
            }
            this.popups[i].setActive(false);
        }
        this.actors = new Actor[this.allyCount + this.enemyCount];
        this.drawOrder = new byte[this.allyCount + this.enemyCount];
        for (int i = 0; i < this.allyCount; i++) {
            // A random start from 0 to 500 means turn order differs each battle even for equal
            // charge rates.
            this.chargeGauge[i] = MathUtils.randomInRangeUnordered(0, 500);
            this.chargeRate[i] = GameState.maxStats[this.partyIds[i]][5];
            // Ally sprite bundles are numbered from 101 by member id, so member 2 uses bundle 103.
            this.actors[i] = ResourceLoader.loadBundle((byte) (this.partyIds[i] + 100 + 1));
            this.actors[i].place(this.formationOffsets[this.allyCount - 1][i][0] + this.originX,
                    this.formationOffsets[this.allyCount - 1][i][1] + this.originY,
                    GameState.currentStats[this.partyIds[i]][2] > 0 ? (byte) 0 : (byte) 6);
            this.actors[i].setActive(true);
            this.drawOrder[i] = (byte) i;
        }
        for (int slot = this.allyCount; slot < this.allyCount + this.enemyCount; slot++) {
            int enemy = slot - this.allyCount;
            this.gauge[enemy] = MathUtils.randomInRangeUnordered(0, 500);
            // Enemies come from two tables. The scriptedBattle path takes fixed units by unitIndex
            // from the boss table, with their level in column 11. The other path rolls a kind
            // and a level.
            if (GameScreen.scriptedBattle) {
                this.unitKind[enemy] = BattleScreen.unitIndex[enemy];
                this.enemyNames[enemy] = BattleScreen.bossNames[BattleScreen.unitIndex[enemy]];
                this.unitStatsTable[enemy] = new int[BattleScreen.bossStatColumns];
                for (int column = 0; column < BattleScreen.bossStatColumns; column++) {
                    this.unitStatsTable[enemy][column] = BattleScreen.bossStats[BattleScreen.unitIndex[enemy]][column];
                    // Boss health in the table is stored at a tenth of its battle value, so 50
                    // becomes 500 here.
                    if (column == 2) {
                        this.unitStatsTable[enemy][column] *= 10;
                    }
                }
                this.enemyAnimBase[enemy] = 0;
                this.unitLevel[enemy] = (byte) this.unitStatsTable[enemy][11];
            } else {
                // A level of baseLevel ± 1 keeps random enemies close to the stage level. Levels
                // at or below 0 are raised to 1.
                this.unitLevel[enemy] = (byte) (BattleScreen.baseLevel + MathUtils.randomInRangeUnordered(-1, 1));
                if (this.unitLevel[enemy] <= 0) {
                    this.unitLevel[enemy] = 1;
                }
                // A coin flip chooses between the two kinds rolled for this battle in enter().
                this.unitKind[enemy] = GameState.stageMonsterKinds[MathUtils.randomInRangeUnordered(0, 1) == 0 ? this.encounterSlotA : this.encounterSlotB];
                // Kinds beyond the loaded table are clamped to the last row so monsterNames and
                // monsterStats stay in range.
                if (this.unitKind[enemy] > BattleScreen.monsterKindCount - 1) {
                    this.unitKind[enemy] = (byte) (BattleScreen.monsterKindCount - 1);
                }
                this.enemyNames[enemy] = BattleScreen.monsterNames[this.unitKind[enemy]];
                this.unitStatsTable[enemy] = new int[BattleScreen.monsterStatColumns];
                for (int column = 0; column < BattleScreen.monsterStatColumns; column++) {
                    this.unitStatsTable[enemy][column] = BattleScreen.monsterStats[this.unitKind[enemy]][column];
                    if (column == 0) {
                        // Only columns 0 and 2 are scaled, and only by a tenth. With baseLevel 5,
                        // a level 6 enemy with 50 in column 0 gets 55 and a level 4 enemy gets 45.
                        this.scaleEnemyStat(enemy, column, BattleScreen.baseLevel, this.unitLevel[enemy]);
                    }
                    if (column == 2) {
                        this.scaleEnemyStat(enemy, column, BattleScreen.baseLevel, this.unitLevel[enemy]);
                    }
                }
                this.enemyAnimBase[enemy] = 0;
            }
            // enemyMaxHp keeps the starting column 2 value, which is used as the full width of the
            // enemy health bar.
            this.enemyMaxHp[enemy] = this.unitStatsTable[enemy][2];
            // Charge rate and bar height come from the copied row, so scaling and boss multipliers
            // are already applied.
            this.enemyChargeRate[enemy] = this.unitStatsTable[enemy][5];
            this.unitHeights[enemy] = (byte) this.unitStatsTable[enemy][8];
            // Enemies of the same kind share one loaded sprite bundle
            boolean shared = false;
            // Looks back over earlier enemy slots for the same kind. A match copies that actor
            // instead of loading the bundle again.
            for (int other = slot - 1; other >= this.allyCount; other--) {
                if (this.unitKind[enemy] == this.unitKind[other - this.allyCount]) {
                    this.actors[slot] = Actor.copyOf(this.actors[other]);
                    shared = true;
                    break;
                }
            }
            if (!shared) {
                int bundle = this.unitStatsTable[enemy][9];
                this.actors[slot] = ResourceLoader.loadBundle(bundle);
            }
            // Enemies are placed on the mirrored side of the origin in idle animation
            // enemyAnimBase + 0.
            this.actors[slot].place(this.originX - this.formationOffsets[this.enemyCount - 1][enemy][0],
                    this.originY + this.formationOffsets[this.enemyCount - 1][enemy][1],
                    (byte) (this.enemyAnimBase[enemy] + 0));
            this.drawOrder[slot] = (byte) slot;
        }
        // Sets the first paint order once every actor has a position.
        this.sortDrawOrder(-1);
    }

    /**
     * Counts each status timer of one unit ([0], [2] ... [10]) down by one, stopping at 0.
     */
    private static void countDownStatus(int[] buffs) {
        for (int slot = 0; slot < 6; slot++) {
            if (buffs[slot << 1] > 0) {
                buffs[slot << 1]--;
            }
        }
    }

    /**
     * Starts a horizontal shake of amount pixels. updateShake, called at the start of every
     * render, keeps it going until keepShaking is cleared.
     */
    public static void startShake(int amount) {
        BattleScreen.shaking = true;
        BattleScreen.keepShaking = true;
        BattleScreen.shakeAmount = amount;
        // shakeScrollX holds the horizontal scroll to return to.
        BattleScreen.shakeScrollX = TileMap.getScrollX();
    }

    /**
     * Stores where render draws the drain number and starts its 6-frame timer. The number is read
     * from drainAmount, so that must be set first.
     */
    private void showDrainPopup(int x, int y, int unused) {
        this.popupX = x;
        this.popupY = y;
        System.out.println("" + this.popupX);
        this.popupTimer = 6;
    }

    /**
     * Raises or lowers one copied stat by a tenth, rounded down, when the enemy's level differs
     * from referenceLevel. Equal levels leave it unchanged. Integer division means values under 10
     * never change.
     */
    private void scaleEnemyStat(int enemy, int stat, int referenceLevel, int level) {
        if (level < referenceLevel) {
            this.unitStatsTable[enemy][stat] = this.unitStatsTable[enemy][stat] - this.unitStatsTable[enemy][stat] / 10;
        } else if (level > referenceLevel) {
            this.unitStatsTable[enemy][stat] = this.unitStatsTable[enemy][stat] + this.unitStatsTable[enemy][stat] / 10;
        }
    }

    /**
     * Resolves one hit or heal for the current actionMode. ally and enemy are slot indexes,
     * onEnemy picks whose sprite the popup anchors to, and defeated shows only the death effect
     * with no number. showEffect places an effect sprite, and applyEffect lets a status be applied
     * on this tick. The result goes into the next popup slot, which then advances.
     */
    private void performAction(int ally, int enemy, boolean onEnemy, boolean defeated, boolean showEffect, boolean applyEffect) {
        int y;
        int x;
        byte effect;
        // Popups over an ally sit at a fixed offset using effect 4. Popups over an enemy get a
        // random offset and one of effects 0 to 3, so repeated hits do not stack exactly.
        if (!onEnemy) {
            x = this.actors[ally].x + 10;
            y = this.actors[ally].y - 15;
            effect = 4;
        } else {
            x = this.actors[this.allyCount + enemy].x + MathUtils.randomInRangeUnordered(-30, -10);
            y = this.actors[this.allyCount + enemy].y + MathUtils.randomInRangeUnordered(-40, -15);
            effect = (byte) MathUtils.randomInRangeUnordered(0, 3);
        }
        // A defeated enemy shows effect 5 with a zero timer, so render draws no number for it.
        if (defeated) {
            this.popupData[this.popupIndex][0] = 0;
            effect = 5;
        } else {
            // Twelve frames make the number rise twelve pixels before it disappears.
            this.popupData[this.popupIndex][0] = 12;
            int[] popup = this.popupData[this.popupIndex];
            int amount = 0;
            this.popupCrit[this.popupIndex] = false;
            // Each case sets amount, where positive is damage and negative is healing, and applies
            // it through applyDamage or applyPartyDamage where needed. The value is then stored
            // for the popup.
            switch (BattleScreen.actionMode) {
                case -2:
                case -1:
                    if (BattleScreen.menuOrder[this.menuIndex] == 1) {
                        if (GameState.skillTable[this.skillId][2] > 0) {
                            // Ally skill heal: a skill with power in column 2 heals its base cost
                            // plus 11 per level above 1. At level 3 with base 30 the amount is -1
                            // - (30 + 22) = -53, a heal of 53. Without power it is -1, which shows
                            // no number.
                            amount = -1 - (GameState.getBaseCost(this.skillId) + (GameState.getLevel(this.partyIds[ally]) - 1) * 11);
                        } else {
                            amount = -1;
                        }
                        if (applyEffect) {
                            this.applyStatusEffect(true, GameState.statTable[this.skillId][0], ally, enemy, false);
                        }
                        // Adds the heal to current health and caps it at the member's maximum.
                        int heal = -amount;
                        short[] stats = GameState.currentStats[this.partyIds[ally]];
                        stats[2] = (short) (heal + stats[2]);
                        if (GameState.currentStats[this.partyIds[ally]][2] > GameState.maxStats[this.partyIds[ally]][2]) {
                            GameState.currentStats[this.partyIds[ally]][2] = GameState.maxStats[this.partyIds[ally]][2];
                        }
                        break;
                    }
                    // Items only set the number shown here; the item's own effect comes from
                    // GameState.applyBonus in state 7. Kinds 10 and 12 show the percent in column
                    // 5 of max column 2. With max 200 and 30 percent the popup reads a 60 heal.
                    // Kind 11 uses max column 3, and other kinds show 0.
                    if (BattleScreen.menuOrder[this.menuIndex] == 2) {
                        if (MenuScreen.filteredItems[BattleScreen.selectedIndex][4] != 10
                                && MenuScreen.filteredItems[BattleScreen.selectedIndex][4] != 12) {
                            if (MenuScreen.filteredItems[BattleScreen.selectedIndex][4] == 11) {
                                amount = -(GameState.maxStats[this.partyIds[this.currentIndex]][3] * MenuScreen.filteredItems[BattleScreen.selectedIndex][5] / 100);
                            }
                            break;
                        }
                        amount = -(GameState.maxStats[this.partyIds[this.currentIndex]][2] * MenuScreen.filteredItems[BattleScreen.selectedIndex][5] / 100);
                    }
                    break;
                case 0:
                    // Enemy column 4 is its evade percent. An evaded hit does 0 and shows the miss
                    // image.
                    if (MathUtils.randomInRangeUnordered(0, 100) < this.unitStatsTable[enemy][4]) {
                        amount = 0;
                    } else {
                        int attack = GameState.currentStats[this.partyIds[ally]][0];
                        int defense = this.unitStatsTable[enemy][1];
                        // defBoost raises attack by a fifth and dodgeBoost doubles it, so with
                        // both an attack of 50 becomes 60 and then 120.
                        if (this.defBoost) {
                            attack += attack * 20 / 100;
                        }
                        if (this.dodgeBoost) {
                            attack += attack;
                        }
                        // A defence cut on the enemy (pair 2) and an attack cut on the attacker
                        // (pair 3) each scale by 100 minus their percent.
                        if (this.enemyBuffs[enemy][4] > 0) {
                            defense = defense * (100 - this.enemyBuffs[enemy][5]) / 100;
                        }
                        if (this.allyBuffs[ally][6] > 0) {
                            attack = attack * (100 - this.allyBuffs[ally][7]) / 100;
                        }
                        // Spread grows with level: 1 to 3 up to level 10, 1 to 4 up to 40 and 1 to
                        // 5 above 40.
                        int spread = 0;
                        if (GameState.getLevel(this.partyIds[ally]) <= 10) {
                            spread = MathUtils.randomInRange(1, 3);
                        }
                        if (GameState.getLevel(this.partyIds[ally]) > 10 && GameState.getLevel(this.partyIds[ally]) <= 40) {
                            spread = MathUtils.randomInRange(1, 4);
                        }
                        if (GameState.getLevel(this.partyIds[ally]) > 40) {
                            spread = MathUtils.randomInRange(1, 5);
                        }
                        int damage;
                        // When attack beats defence by less than level × spread, the margin is
                        // moved up or down by spread × 5 at random. Attack 45 against 40 at level
                        // 5 with spread 2 gives 15 or |5 - 10| = 5. A larger margin adds level ×
                        // spread: attack 60 against 40 gives 20 + 10 = 30. Otherwise the damage is
                        // 4.
                        if (attack - defense > 0) {
                            if (GameState.getLevel(this.partyIds[ally]) * spread - (attack - defense) > 0) {
                                if (MathUtils.randomInRange(1, 2) == 1) {
                                    damage = Math.abs(attack - defense + spread * 5);
                                } else {
                                    damage = Math.abs(attack - defense - spread * 5);
                                }
                            } else {
                                damage = Math.abs(attack - defense + GameState.getLevel(this.partyIds[ally]) * spread);
                            }
                        } else {
                            damage = 4;
                        }
                        // Ally crit chance comes from current stats column 6. critBoost lowers it
                        // by 20 and dodgeBoost raises it by 10, and the result is kept within 0 to
                        // 100.
                        int critChance = GameState.currentStats[this.partyIds[ally]][6];
                        if (this.critBoost) {
                            critChance -= 20;
                        }
                        if (this.dodgeBoost) {
                            critChance += 10;
                        }
                        if (critChance < 0) {
                            critChance = 0;
                        }
                        int chance = critChance > 100 ? 100 : critChance;
                        if (MathUtils.randomInRangeUnordered(0, 100) < chance) {
                            damage *= BattleScreen.critMultiplier;
                            this.popupCrit[this.popupIndex] = true;
                        }
                        // The result is divided by GameState.flags for the member, so that value
                        // must be non-zero. A divisor of 2 halves a 30-point hit to 15.
                        amount = damage / GameState.flags[this.partyIds[ally]];
                    }
                    this.applyDamage(enemy, amount);
                    break;
                case 1:
                case 2:
                    // Skill damage uses the same base plus 11 per level as the ally heal, without
                    // the -1 offset. A skill without power deals -1, which heals the enemy by 1
                    // and draws no number. spdBoost adds a fifth.
                    if (GameState.skillTable[this.skillId][2] > 0) {
                        amount = GameState.getBaseCost(this.skillId) + (GameState.getLevel(this.partyIds[ally]) - 1) * 11;
                    } else {
                        amount = -1;
                    }
                    if (this.spdBoost) {
                        amount += amount * 20 / 100;
                    }
                    if (applyEffect) {
                        this.applyStatusEffect(true, GameState.statTable[this.skillId][0], ally, enemy, false);
                    }
                    this.applyDamage(enemy, amount);
                    break;
                case 10: {
                    // Enemy attack: the member evades on a roll below current stats column 4, plus
                    // 10 with dodgeBoost.
                    int evade = GameState.currentStats[this.partyIds[ally]][4];
                    int evadeChance = this.dodgeBoost ? evade + 10 : evade;
                    if (MathUtils.randomInRangeUnordered(0, 100) < evadeChance) {
                        amount = 0;
                    } else {
                        int attack = this.unitStatsTable[enemy][0];
                        int defense = GameState.currentStats[this.partyIds[ally]][1];
                        // Boosts change the member's defence or the enemy's attack. atkBoost
                        // doubles defence, defBoost and critBoost each cut it by a quarter,
                        // spdBoost cuts enemy attack by a fifth and dodgeBoost triples defence.
                        if (this.atkBoost) {
                            defense += defense;
                        }
                        if (this.defBoost) {
                            defense -= defense * 25 / 100;
                        }
                        if (this.critBoost) {
                            defense -= defense * 25 / 100;
                        }
                        if (this.spdBoost) {
                            attack -= attack * 20 / 100;
                        }
                        if (this.dodgeBoost) {
                            defense += defense * 2;
                        }
                        // A defence cut on the member and an attack cut on the enemy scale by
                        // their percents. The difference is raised to at least 4.
                        int finalDefense = this.allyBuffs[ally][4] > 0 ? defense * (100 - this.allyBuffs[ally][5]) / 100 : defense;
                        int damage = (this.enemyBuffs[enemy][6] > 0 ? attack * (100 - this.enemyBuffs[enemy][7]) / 100 : attack) - finalDefense;
                        if (damage < 4) {
                            damage = 4;
                        }
                        // Enemy column 6 is its crit percent. A crit multiplies by 1.3, so 20
                        // becomes 26.
                        if (MathUtils.randomInRangeUnordered(0, 100) < this.unitStatsTable[enemy][6]) {
                            damage = damage * 13 / 10;
                            this.popupCrit[this.popupIndex] = true;
                        }
                        // Enemy column 10 divides the damage, so it must be non-zero.
                        amount = damage / this.unitStatsTable[enemy][10];
                        if (this.hasDrain) {
                            // drainAmount is cleared first so a value from an earlier hit is never
                            // returned. Equip level 2 cuts the hit by 5 percent, level 3 by 7
                            // percent, and levels 4 and 5 drain 30 percent of it back from the
                            // enemy.
                            BattleScreen.drainAmount = 0;
                            if (MenuScreen.equipLevels[1] == 2) {
                                amount -= amount * 5 / 100;
                            } else if (MenuScreen.equipLevels[1] == 3) {
                                amount -= amount * 7 / 100;
                            } else if (MenuScreen.equipLevels[1] == 4) {
                                BattleScreen.drainAmount = amount * 30 / 100;
                            } else if (MenuScreen.equipLevels[1] == 5) {
                                BattleScreen.drainAmount = amount * 30 / 100;
                            }
                        }
                        if (applyEffect) {
                            // The status tier is the enemy's level divided by 10, so levels 1 to 9
                            // use tier 0.
                            this.applyStatusEffect(false, this.unitLevel[enemy] / 10, ally, enemy, false);
                        }
                    }
                    this.applyPartyDamage(ally, amount);
                    break;
                }
                case 11:
                case 12:
                    // Boss skill damage is fixed by the variant's field 2, so attack and defence
                    // do not apply. atkBoost adds 30 percent and critBoost 20 percent.
                    amount = BattleScreen.bossSkills[BattleScreen.unitIndex[this.targetIndex]][BattleScreen.skillVariant][2];
                    if (this.atkBoost) {
                        amount += amount * 30 / 100;
                    }
                    if (this.critBoost) {
                        amount += amount * 20 / 100;
                    }
                    // Against boss skills drain gear only cuts damage at levels 2 and 3. Level 5
                    // drains 20 percent, and level 4 does neither.
                    if (this.hasDrain) {
                        BattleScreen.drainAmount = 0;
                        if (MenuScreen.equipLevels[1] == 2) {
                            amount -= amount * 5 / 100;
                        } else if (MenuScreen.equipLevels[1] == 3) {
                            amount -= amount * 7 / 100;
                        } else if (MenuScreen.equipLevels[1] == 5) {
                            BattleScreen.drainAmount = amount * 20 / 100;
                        }
                    }
                    if (applyEffect) {
                        this.applyStatusEffect(false, this.unitLevel[enemy] / 10, ally, enemy, true);
                    }
                    this.applyPartyDamage(ally, amount);
                    break;
                default:
                    break;
            }
            // A zero amount plays the miss pose (5 for an ally, idle for an enemy). A hit on an
            // enemy or a damaging hit on an ally plays animation 3. Ally heals and boss skills use
            // 0, which leaves the effect sprites to show the hit.
            popup[1] = amount;
            if (this.popupData[this.popupIndex][1] == 0) {
                if (!onEnemy) {
                    this.actors[ally].setAnim((byte) 5);
                } else {
                    this.actors[this.allyCount + enemy].setAnim((byte) 0);
                }
            } else if (!onEnemy) {
                if (BattleScreen.actionMode != 11 && BattleScreen.actionMode != 12 && BattleScreen.actionMode != -1 && BattleScreen.actionMode != -2) {
                    this.actors[ally].setAnim((byte) 3);
                } else {
                    this.actors[ally].setAnim((byte) 0);
                }
            } else {
                this.actors[this.allyCount + enemy].setAnim((byte) 3);
            }
            // Positions are stored in screen space so the number stays put if the view scrolls or
            // shakes.
            this.popupData[this.popupIndex][2] = x - TileMap.getScrollX();
            this.popupData[this.popupIndex][3] = y - TileMap.getScrollY();
        }
        if (showEffect) {
            this.popups[this.popupIndex].place(x, y, effect);
            this.popups[this.popupIndex].setActive(true);
        }
        // The ring holds ten popups; an eleventh reuses slot 0 even if it is still showing.
        this.popupIndex++;
        if (this.popupIndex >= 10) {
            this.popupIndex = 0;
        }
    }

    /**
     * Draws the bobbing target cursor. The screen centre is (180, 240) because originX and originY
     * are the scroll position plus those values. A target index at or beyond the unit count, such
     * as 100, marks every living unit. Enemy cursors use transform 8192 and move left as they bob;
     * ally cursors move right.
     */
    private void drawTargetMarkers(GameGraphics g, boolean allies, boolean enemies) {
        UiRenderer.setFullClip(g);
        if (enemies) {
            if (this.targetIndex < this.enemyCount) {
                UiRenderer.drawImageAt(g, ResourceLoader.imageC, 0, 0, 18, 16, 8192,
                        180 - this.formationOffsets[this.enemyCount - 1][this.targetIndex][0] + 5 - (this.blinkTick >> 3 << 2),
                        this.formationOffsets[this.enemyCount - 1][this.targetIndex][1] + 240 - (this.unitStatsTable[this.targetIndex][8] >> 1));
            } else {
                for (int i = 0; i < this.enemyCount; i++) {
                    if (this.unitStatsTable[i][2] > 0) {
                        UiRenderer.drawImageAt(g, ResourceLoader.imageC, 0, 0, 18, 16, 8192,
                                180 - this.formationOffsets[this.enemyCount - 1][i][0] + 5 - (this.blinkTick >> 3 << 2),
                                this.formationOffsets[this.enemyCount - 1][i][1] + 240 - (this.unitStatsTable[i][8] >> 1));
                    }
                }
            }
        }
        if (allies) {
            if (this.currentIndex < this.allyCount) {
                UiRenderer.drawImageAt(g, ResourceLoader.imageC, 0, 0, 18, 16, 0,
                        this.formationOffsets[this.allyCount - 1][this.currentIndex][0] + 180 - 19 + (this.blinkTick >> 3 << 2),
                        this.formationOffsets[this.allyCount - 1][this.currentIndex][1] + 240 - 40);
            } else {
                for (int i = 0; i < this.allyCount; i++) {
                    if (GameState.currentStats[this.partyIds[i]][2] > 0) {
                        UiRenderer.drawImageAt(g, ResourceLoader.imageC, 0, 0, 18, 16, 0,
                                this.formationOffsets[this.allyCount - 1][i][0] + 180 - 19 + (this.blinkTick >> 3 << 2),
                                this.formationOffsets[this.allyCount - 1][i][1] + 240 - 40);
                    }
                }
            }
        }
    }

    /**
     * Queues a status damage number without an effect sprite and with a 10-frame timer. mirrored
     * moves the random x offset to the other side of the actor, which update uses for allies.
     */
    private void addPopup(Actor actor, boolean mirrored, int amount) {
        this.popupCrit[this.popupIndex] = false;
        int x;
        int y;
        if (mirrored) {
            x = actor.x - MathUtils.randomInRangeUnordered(-30, -10);
            y = actor.y + MathUtils.randomInRangeUnordered(-40, -15);
        } else {
            x = actor.x + MathUtils.randomInRangeUnordered(-30, -10);
            y = actor.y + MathUtils.randomInRangeUnordered(-40, -15);
        }
        this.popupData[this.popupIndex][0] = 10;
        this.popupData[this.popupIndex][1] = amount;
        this.popupData[this.popupIndex][2] = x - TileMap.getScrollX();
        this.popupData[this.popupIndex][3] = y - TileMap.getScrollY();
        this.popupIndex++;
        if (this.popupIndex >= 10) {
            this.popupIndex = 0;
        }
    }

    /**
     * File layout: an unsigned byte for the entry count, then for each entry an unsigned byte for
     * the variant count, then for each variant an unsigned byte length followed by that many
     * big-endian shorts. On IOException the method returns quietly and bossSkills keeps whatever
     * was filled so far.
     */
    public static void loadSkillTable(String name) {
        try {
            DataInputStream stream = new DataInputStream(MIDPHelper.h(new StringBuffer().append("/d/").append(name)
                    .append(".hy").toString()));
            // The header byte sets the number of boss rows; each row is then read in full before
            // the next.
            byte count = (byte) stream.readUnsignedByte();
            BattleScreen.bossSkills = new short[count][][];
            for (int i = 0; i < count; i++) {
                int variants = stream.readUnsignedByte();
                BattleScreen.bossSkills[i] = new short[variants][];
                for (int j = 0; j < variants; j++) {
                    int length = stream.readUnsignedByte();
                    BattleScreen.bossSkills[i][j] = new short[length];
                    for (int k = 0; k < length; k++) {
                        BattleScreen.bossSkills[i][j][k] = stream.readShort();
                    }
                }
            }
            stream.close();
            // A garbage collection after closing the stream frees the read buffers before sprites
            // are loaded.
            System.gc();
            return;
        } catch (IOException e) {
        }
    }

    /**
     * Runs each tick of state 7 for an ally skill. onEnemies selects the damage path, otherwise
     * the heal or boost path. Damage lands on every tick where CollisionResolver.canMove reports
     * true for the driving sprite, but a status only on the first, through actionTurn. When the
     * driving animation finishes, the effect is torn down and either the battle is won or the turn
     * ends.
     */
    private void resolveAllySkill(boolean onEnemies) {
        if (onEnemies) {
            // Skills with their own effect sprites are driven by the last sprite. Skills without
            // them are driven by the caster's own animation below.
            if (this.targetSprites != null) {
                if (CollisionResolver.canMove(this.targetSprites[BattleScreen.targetCount - 1])) {
                    for (byte b = 0; b < this.enemyCount; b++) {
                        // targetIndex 100 hits every living enemy; otherwise only the chosen one.
                        if ((this.targetIndex == 100 || this.targetIndex == b) && this.unitStatsTable[b][2] > 0) {
                            this.performAction(this.previousIndex, b, true, false, onEnemies, this.actionTurn == 0);
                        }
                    }
                    this.actionTurn++;
                }
                for (int i = 0; i < BattleScreen.targetCount; i++) {
                    if (this.targetSprites[i].isFinished(1)) {
                        this.targetSprites[i].setActive(false);
                    }
                }
                // Once the last sprite finishes, dimming and shaking stop before teardown. Victory
                // is checked first so finishTurn does not undo setState(11).
                if (this.targetSprites[BattleScreen.targetCount - 1].isFinished(1)) {
                    BattleScreen.dimField = false;
                    BattleScreen.keepShaking = false;
                    this.toggleAllySkillEffect(false);
                    if (this.allEnemiesDead()) {
                        this.setState(11);
                        return;
                    }
                    this.finishTurn(this.previousIndex, true);
                }
                return;
            }
            if (CollisionResolver.canMove(this.actors[this.previousIndex])) {
                for (byte b = 0; b < this.enemyCount; b++) {
                    if ((this.targetIndex == 100 || this.targetIndex == b) && this.unitStatsTable[b][2] > 0) {
                        this.performAction(this.previousIndex, b, true, false, onEnemies, this.actionTurn == 0);
                    }
                }
                this.actionTurn++;
            }
            if (this.actors[this.previousIndex].isFinished(1)) {
                this.toggleAllySkillEffect(false);
                if (this.allEnemiesDead()) {
                    this.setState(11);
                } else {
                    this.finishTurn(this.previousIndex, true);
                }
            }
        } else if (this.targetSprites != null) {
            // The heal path waits for the sprite targetSlot places from the end. When the last
            // member is fallen and its sprite hidden, an earlier sprite ends the effect.
            if (this.targetSprites[BattleScreen.targetCount - BattleScreen.targetSlot].isFinished(1)) {
                for (byte b = 0; b < this.allyCount; b++) {
                    if (this.currentIndex == 100 || this.currentIndex == b) {
                        // This branch acts on each ally only for skill ids below 10. Ids 10 and up
                        // show the boost box and raise one field boost instead.
                        if (this.skillId < 10 && this.skillId < 14) {
                            // Fallen members are skipped unless skillId is -100. In that case
                            // refreshUnit restores their award and clears their status.
                            if (GameState.currentStats[this.partyIds[b]][2] > 0 || this.skillId == -100) {
                                this.performAction(b, -1, false, false, onEnemies, this.actionTurn == 0);
                            }
                            if (this.skillId == -100) {
                                this.refreshUnit(b, true);
                            }
                        } else {
                            // The boost box is loaded once and kept. A new boost replaces the old
                            // flag and restarts boostTurns at 0.
                            if (this.boostBox == null) {
                                this.boostBox = ResourceLoader.loadBundle(124);
                            }
                            // Skill ids 10 to 14 select boost box frames 0 to 4.
                            this.boostBox.place(this.originX + 70, TileMap.getScrollY() + 60, (byte) (this.skillId % 10));
                            this.boostBox.setActive(true);
                            this.boostActive = true;
                            this.boostTurns = 0;
                            this.atkBoost = false;
                            this.defBoost = false;
                            this.critBoost = false;
                            this.spdBoost = false;
                            this.dodgeBoost = false;
                            if (this.skillId == 10) {
                                this.atkBoost = true;
                            } else if (this.skillId == 11) {
                                this.defBoost = true;
                            } else if (this.skillId == 12) {
                                this.critBoost = true;
                            } else if (this.skillId == 13) {
                                this.spdBoost = true;
                            } else if (this.skillId == 14) {
                                this.dodgeBoost = true;
                            }
                        }
                    }
                }
                // targetSlot goes back to 1 so the next effect waits on its last sprite by
                // default.
                BattleScreen.targetSlot = 1;
                this.toggleAllySkillEffect(false);
                this.finishTurn(this.previousIndex, true);
                this.actionTurn++;
                return;
            }
        } else if (this.actors[this.previousIndex].isFinished(1)) {
            for (byte b = 0; b < this.allyCount; b++) {
                if ((this.currentIndex == 100 || this.currentIndex == b)
                        && (GameState.currentStats[this.partyIds[b]][2] > 0 || this.skillId == -100)) {
                    this.performAction(b, -1, false, false, onEnemies, this.actionTurn == 0);
                }
            }
            this.toggleAllySkillEffect(false);
            this.finishTurn(this.previousIndex, true);
            this.actionTurn++;
            return;
        }
    }

    /**
     * Applies one status. For an ally skill, skillTable column 8 picks the kind. Otherwise an
     * enemy hit picks from its stat column 7 at 30 percent, or a boss skill from variant field 8
     * at 110, which is above any roll in the 0 to 100 range. GameState.thresholds[kind] sets the
     * duration and growthTable[kind][tier] the strength.
     */
    private void applyStatusEffect(boolean byAlly, int tier, int ally, int enemy, boolean enemySkill) {
        if (byAlly) {
            if (this.skillId >= 0) {
                if (GameState.skillTable[this.skillId][8] == 0) {
                    this.enemyBuffs[enemy][0] = GameState.thresholds[0];
                    this.enemyBuffs[enemy][1] = GameState.growthTable[0][tier];
                } else if (GameState.skillTable[this.skillId][8] == 4) {
                    this.allyBuffs[ally][8] = GameState.thresholds[4];
                    this.allyBuffs[ally][9] = GameState.growthTable[4][tier];
                    this.allyBuffs[ally][2] = 0;
                    this.allyBuffs[ally][3] = 0;
                } else if (GameState.skillTable[this.skillId][8] == 1) {
                    this.enemyBuffs[enemy][2] = GameState.thresholds[1];
                    this.enemyBuffs[enemy][3] = GameState.growthTable[1][tier];
                    this.enemyBuffs[enemy][8] = 0;
                    this.enemyBuffs[enemy][9] = 0;
                } else if (GameState.skillTable[this.skillId][8] == 2) {
                    this.enemyBuffs[enemy][4] = GameState.thresholds[2];
                    this.enemyBuffs[enemy][5] = GameState.growthTable[2][tier];
                } else if (GameState.skillTable[this.skillId][8] == 3) {
                    this.enemyBuffs[enemy][6] = GameState.thresholds[3];
                    this.enemyBuffs[enemy][7] = GameState.growthTable[3][tier];
                } else if (GameState.skillTable[this.skillId][8] == 5) {
                    // Kind 5 stores its strength straight into the stop-charging slot [10], so
                    // that number also counts as the duration.
                    this.enemyBuffs[enemy][10] = GameState.growthTable[5][tier];
                } else if (GameState.skillTable[this.skillId][8] == 6) {
                    // Kind 6 pushes the enemy gauge back by ten times the strength, never below 0.
                    // A strength of 15 takes 150 off.
                    this.gauge[enemy] -= GameState.growthTable[6][tier] * 10;
                    if (this.gauge[enemy] < 0) {
                        this.gauge[enemy] = 0;
                    }
                }
            }
        } else {
            int column;
            int chance;
            if (enemySkill) {
                if (BattleScreen.skillVariant >= 0) {
                    // The boss variant's status kind is copied into scratch column 15 so the
                    // branch below can read both sources from one column.
                    this.unitStatsTable[enemy][15] = BattleScreen.bossSkills[BattleScreen.unitIndex[enemy]][BattleScreen.skillVariant][8];
                } else {
                    this.unitStatsTable[enemy][15] = -1;
                }
                column = 15;
                chance = 110;
            } else {
                column = 7;
                chance = 30;
            }
            if (MathUtils.randomInRangeUnordered(0, 100) < chance) {
                if (this.unitStatsTable[enemy][column] == 0) {
                    this.allyBuffs[ally][0] = GameState.thresholds[0];
                    this.allyBuffs[ally][1] = GameState.growthTable[0][tier];
                } else if (this.unitStatsTable[enemy][column] == 4) {
                    // Kind 4 from an enemy speeds the enemy itself and clears its slow, instead of
                    // affecting the member.
                    this.enemyBuffs[enemy][8] = GameState.thresholds[4];
                    this.enemyBuffs[enemy][9] = GameState.growthTable[4][tier];
                    this.enemyBuffs[enemy][2] = 0;
                    this.enemyBuffs[enemy][3] = 0;
                } else if (this.unitStatsTable[enemy][column] == 1) {
                    // Slow, defence cut and attack cut on a member replace one another: setting
                    // one clears the other two.
                    this.allyBuffs[ally][2] = GameState.thresholds[1];
                    this.allyBuffs[ally][3] = GameState.growthTable[1][tier];
                    this.allyBuffs[ally][4] = 0;
                    this.allyBuffs[ally][5] = 0;
                    this.allyBuffs[ally][6] = 0;
                    this.allyBuffs[ally][7] = 0;
                } else if (this.unitStatsTable[enemy][column] == 2) {
                    this.allyBuffs[ally][4] = GameState.thresholds[2];
                    this.allyBuffs[ally][5] = GameState.growthTable[2][tier];
                    this.allyBuffs[ally][2] = 0;
                    this.allyBuffs[ally][3] = 0;
                    this.allyBuffs[ally][6] = 0;
                    this.allyBuffs[ally][7] = 0;
                } else if (this.unitStatsTable[enemy][column] == 3) {
                    this.allyBuffs[ally][6] = GameState.thresholds[3];
                    this.allyBuffs[ally][7] = GameState.growthTable[3][tier];
                    this.allyBuffs[ally][2] = 0;
                    this.allyBuffs[ally][3] = 0;
                    this.allyBuffs[ally][4] = 0;
                    this.allyBuffs[ally][5] = 0;
                } else if (this.unitStatsTable[enemy][column] == 5) {
                    this.allyBuffs[ally][10] = GameState.growthTable[5][tier];
                } else if (this.unitStatsTable[enemy][column] == 6) {
                    this.chargeGauge[ally] -= GameState.growthTable[6][tier] * 10;
                    if (this.chargeGauge[ally] < 0) {
                        this.chargeGauge[ally] = 0;
                    }
                }
                // Places an icon for each running status beside the HUD. Pair 0 sits on the first
                // row, and the others on a second row with icon 4 next to them.
                for (int slot = 0; slot < 6; slot++) {
                    if (this.allyBuffs[ally][slot << 1] > 0) {
                        if (slot == 0) {
                            this.statusIcons[slot].place(TileMap.getScrollX() + 60 + 20 + 70 + 120 + 5,
                                    TileMap.getScrollY() + 480 - 25, (byte) slot);
                        } else {
                            this.statusIcons[slot].place(TileMap.getScrollX() + 60 + 20 + 70 + 120 + 5,
                                    TileMap.getScrollY() + 480 - 25 + 16, (byte) slot);
                            this.statusIcons[4].place(TileMap.getScrollX() + 60 + 20 + 70 + 120 + 16 + 5,
                                    TileMap.getScrollY() + 480 - 25 + 16, (byte) 4);
                        }
                    }
                }
            }
        }
    }

    /**
     * Health floors at 0. A negative amount, as from a powerless skill, raises health with no cap.
     */
    private void applyDamage(int enemy, int amount) {
        this.unitStatsTable[enemy][2] -= amount;
        if (this.unitStatsTable[enemy][2] <= 0) {
            this.unitStatsTable[enemy][2] = 0;
        }
    }

    /**
     * Returns to charging and takes 1000 from the actor's gauge, carrying the rest: 1040 becomes
     * 40. A gauge under 1000 is left as it is, as after a status knock-back.
     */
    private void finishTurn(int index, boolean isAlly) {
        this.setState(-1);
        if (isAlly) {
            if (this.chargeGauge[index] >= 1000) {
                this.chargeGauge[index] -= 1000;
            }
        } else if (this.gauge[index] >= 1000) {
            this.gauge[index] -= 1000;
        }
    }

    /**
     * A new turn opens the menu on slot 1; backing out of a submenu returns to the slot chosen
     * before.
     */
    private void resetMenu(boolean first) {
        if (first) {
            this.menuIndex = 1;
            this.savedMenuIndex = 1;
            this.setPanelTitle();
        } else {
            this.menuIndex = this.savedMenuIndex;
            this.setPanelTitle();
        }
    }

    /**
     * begin sets up a skill's sprites, hides or moves the caster, and takes the skill cost. The
     * other branch drops the sprites and puts every unit back in formation. Setup must come before
     * state 8, because state 8 and resolveAllySkill read targetSprites and targetCount.
     */
    private void toggleAllySkillEffect(boolean begin) {
        if (!begin) {
            // Dropping targetSprites is what tells render and resolveAllySkill that no effect is
            // running.
            if (this.targetSprites != null) {
                this.targetSprites = null;
                System.gc();
            }
            this.sortDrawOrder(-1);
            for (int i = 0; i < this.allyCount; i++) {
                this.actors[i].place(this.formationOffsets[this.allyCount - 1][i][0] + this.originX,
                        this.formationOffsets[this.allyCount - 1][i][1] + this.originY,
                        GameState.currentStats[this.partyIds[i]][2] > 0 ? (byte) 0 : (byte) 6);
                this.actors[i].setActive(true);
            }
            for (int i = this.allyCount; i < this.allyCount + this.enemyCount; i++) {
                this.actors[i].place(this.originX - this.formationOffsets[this.enemyCount - 1][i - this.allyCount][0],
                        this.formationOffsets[this.enemyCount - 1][i - this.allyCount][1] + this.originY,
                        this.unitStatsTable[i - this.allyCount][2] > 0 ? (byte) 0 : (byte) 6);
            }
            if (this.skillId == -100) {
                this.actors[this.currentIndex].setAnim((byte) 0);
            }
            return;
        }
        // Skills whose column 3 is 105 or more have their own effect bundle, loaded once and
        // copied for the other sprites. Column 11 gives the count, raised to the number of allies
        // or enemies for all-target skills.
        if (GameState.skillTable[this.skillId][3] >= 105) {
            BattleScreen.targetCount = GameState.skillTable[this.skillId][11];
            switch (BattleScreen.actionMode) {
                case -2:
                    if (BattleScreen.targetCount <= this.allyCount) {
                        BattleScreen.targetCount = this.allyCount;
                    }
                    break;
                case 2:
                    if (BattleScreen.targetCount <= this.enemyCount) {
                        BattleScreen.targetCount = this.enemyCount;
                    }
                    break;
                default:
                    break;
            }
            this.targetSprites = new Actor[BattleScreen.targetCount];
            for (int i = 0; i < BattleScreen.targetCount; i++) {
                if (i == 0) {
                    this.targetSprites[i] = ResourceLoader.loadBundle(GameState.skillTable[this.skillId][3]);
                } else {
                    this.targetSprites[i] = Actor.copyOf(this.targetSprites[0]);
                }
            }
            // Column 12 chooses the effect style: 0 dims, 1 shakes by 5 pixels and 2 does both.
            if (GameState.skillTable[this.skillId][12] == 0 || GameState.skillTable[this.skillId][12] == 2) {
                BattleScreen.dimField = true;
            }
            if (GameState.skillTable[this.skillId][12] == 1 || GameState.skillTable[this.skillId][12] == 2) {
                BattleScreen.startShake(5);
            }
            // Sprites are placed here only when the count fits the formation. Larger counts are
            // placed one at a time by state 8 using skillAreaOffsets.
            if (BattleScreen.targetCount <= this.allyCount || BattleScreen.targetCount <= this.enemyCount) {
                switch (BattleScreen.actionMode) {
                    case -2:
                        for (int i = 0; i < BattleScreen.targetCount; i++) {
                            this.targetSprites[i].place(this.originX + this.formationOffsets[this.allyCount - 1][i][0],
                                    this.originY + this.formationOffsets[this.allyCount - 1][i][1],
                                    (byte) GameState.skillTable[this.skillId][4]);
                            // A sprite over a fallen member stays hidden. If that member is the
                            // third slot, targetSlot 2 makes resolveAllySkill wait on the sprite
                            // before it.
                            if (GameState.currentStats[this.partyIds[i]][2] > 0) {
                                this.targetSprites[i].setActive(true);
                            } else {
                                this.targetSprites[i].setActive(false);
                                System.out.println("i=" + i);
                                if (i == 2) {
                                    BattleScreen.targetSlot = i;
                                }
                            }
                        }
                        break;
                    case -1:
                        this.targetSprites[0].place(this.actors[this.currentIndex].x, this.actors[this.currentIndex].y,
                                (byte) GameState.skillTable[this.skillId][4]);
                        this.targetSprites[0].setActive(true);
                        break;
                    case 1:
                        this.targetSprites[0].place(this.actors[this.allyCount + this.targetIndex].x,
                                this.actors[this.allyCount + this.targetIndex].y, (byte) GameState.skillTable[this.skillId][4]);
                        this.targetSprites[0].setActive(true);
                        break;
                    case 2:
                        for (int i = 0; i < BattleScreen.targetCount; i++) {
                            this.targetSprites[i].place(this.originX - this.formationOffsets[this.enemyCount - 1][i][0],
                                    this.originY + this.formationOffsets[this.enemyCount - 1][i][1],
                                    (byte) GameState.skillTable[this.skillId][4]);
                            this.targetSprites[i].setActive(true);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Any column 5 other than 0 hides all ally sprites, so only the caster, set up below,
        // stays visible.
        if (GameState.skillTable[this.skillId][5] != 0) {
            for (int i = 0; i < this.allyCount; i++) {
                this.actors[i].setActive(false);
            }
        }
        switch (GameState.skillTable[this.skillId][5]) {
            case -1:
                this.sortDrawOrder(-1);
                break;
            case 0:
                // Column 5 selects the caster's move. 0 plays animation column 6 in place, 1 moves
                // onto the target enemy one pixel lower so it paints in front, and 2 moves to the
                // front enemy slot of the three-enemy formation.
                this.actors[this.previousIndex].setAnim((byte) GameState.skillTable[this.skillId][6]);
                this.actors[this.previousIndex].setActive(true);
                this.sortDrawOrder(-1);
                break;
            case 1:
                this.actors[this.previousIndex].place(this.actors[this.allyCount + this.targetIndex].x,
                        this.actors[this.allyCount + this.targetIndex].y + 1, (byte) GameState.skillTable[this.skillId][6]);
                this.actors[this.previousIndex].setActive(true);
                this.sortDrawOrder(-1);
                break;
            case 2:
                this.actors[this.previousIndex].place(this.originX - this.formationOffsets[2][0][0],
                        this.originY + this.formationOffsets[2][0][1] + 1, (byte) GameState.skillTable[this.skillId][6]);
                this.actors[this.previousIndex].setActive(true);
                // Passing the caster keeps it painted over the unit it now overlaps.
                this.sortDrawOrder(this.previousIndex);
                break;
            default:
                break;
        }
        // The cost is taken when the cast starts, even if the skill then misses. State 3 checks
        // there is enough first.
        GameState.currentStats[this.partyIds[this.previousIndex]][3] -= this.skillCost;
    }

    /**
     * Draws a 16-pixel tiled border. Edges repeat width / 16 and height / 16 times and the corners
     * are drawn last over them. A 360-wide frame places 22 edge tiles, covering 352 pixels, and
     * the right corner sits at 344.
     */
    private static void drawFrame(GameGraphics g, int x, int y, int width, int height) {
        UiRenderer.setFullClip(g);
        for (int i = 0; i < width >> 4; i++) {
            UiRenderer.drawImageAt(g, ResourceLoader.imageE, 16, 0, 16, 16, 0, x + i * 16, y);
            UiRenderer.drawImageAt(g, ResourceLoader.imageE, 16, 0, 16, 16, 16384, x + i * 16, y + height - 16);
        }
        for (int i = 0; i < height >> 4; i++) {
            UiRenderer.drawImageAt(g, ResourceLoader.imageE, 32, 0, 16, 16, 0, x, y + i * 16);
            UiRenderer.drawImageAt(g, ResourceLoader.imageE, 32, 0, 16, 16, 8192, x + width - 16, y + i * 16);
        }
        UiRenderer.drawImageAt(g, ResourceLoader.imageE, 0, 0, 16, 16, 0, x, y);
        UiRenderer.drawImageAt(g, ResourceLoader.imageE, 0, 0, 16, 16, 8192, x + width - 16, y);
        UiRenderer.drawImageAt(g, ResourceLoader.imageE, 0, 0, 16, 16, 16384, x, y + height - 16);
        UiRenderer.drawImageAt(g, ResourceLoader.imageE, 0, 0, 16, 16, 24576, x + width - 16, y - 16 + height);
    }

    /**
     * Item effects always use one sprite from bundle 121, placed on the chosen ally. Turning it
     * off releases the sprite before the draw order is re-sorted.
     */
    private void toggleItemEffect(boolean show) {
        if (show) {
            BattleScreen.targetCount = 1;
            this.targetSprites = new Actor[BattleScreen.targetCount];
            this.targetSprites[0] = ResourceLoader.loadBundle(121);
            switch (BattleScreen.actionMode) {
                case -1:
                    this.targetSprites[0].place(this.actors[this.currentIndex].x, this.actors[this.currentIndex].y, (byte) 0);
                    break;
                default:
                    break;
            }
            this.targetSprites[0].setActive(true);
        } else if (this.targetSprites != null) {
            this.targetSprites[0].setActive(false);
            this.targetSprites = null;
            System.gc();
        }
        this.sortDrawOrder(-1);
    }

    /**
     * A member reduced to 0 loses its experience award and level-ups and plays animation 6.
     */
    private void applyPartyDamage(int ally, int amount) {
        GameState.currentStats[this.partyIds[ally]][2] -= amount;
        if (GameState.currentStats[this.partyIds[ally]][2] <= 0) {
            GameState.currentStats[this.partyIds[ally]][2] = 0;
            this.lootList[ally] = 0;
            this.levelUps[ally] = 0;
            this.actors[ally].setAnim((byte) 6);
        }
    }

    /**
     * Layout: an unsigned byte for the kind count, which also becomes monsterKindCount; per kind a
     * short length and that many shorts of encoded name text; then a signed byte for the column
     * count and kinds × columns shorts of stats.
     */
    public static void loadUnitTable(String name) {
        try {
            DataInputStream stream = new DataInputStream(MIDPHelper.h(new StringBuffer().append("/d/").append(name)
                    .append(".hy").toString()));
            BattleScreen.monsterNames = new short[BattleScreen.monsterKindCount = stream.readUnsignedByte()][];
            for (int i = 0; i < BattleScreen.monsterKindCount; i++) {
                short length = stream.readShort();
                BattleScreen.monsterNames[i] = new short[length];
                for (int j = 0; j < length; j++) {
                    BattleScreen.monsterNames[i][j] = stream.readShort();
                }
            }
            BattleScreen.monsterStatColumns = stream.readByte();
            BattleScreen.monsterStats = new short[BattleScreen.monsterKindCount][BattleScreen.monsterStatColumns];
            for (int i = 0; i < BattleScreen.monsterKindCount; i++) {
                for (int j = 0; j < BattleScreen.monsterStatColumns; j++) {
                    BattleScreen.monsterStats[i][j] = stream.readShort();
                }
            }
            stream.close();
            System.gc();
            return;
        } catch (IOException e) {
        }
    }

    /**
     * Boss version of toggleAllySkillEffect, reading the variant in skillVariant. The count comes
     * from field 11, raised to the party size for action 12. Teardown returns every unit to idle
     * or fallen in place, without moving it.
     */
    private void toggleEnemySkillEffect(boolean begin) {
        if (begin) {
            BattleScreen.targetCount = BattleScreen.bossSkills[BattleScreen.unitIndex[this.targetIndex]][BattleScreen.skillVariant][11];
            switch (BattleScreen.actionMode) {
                case 12:
                    if (BattleScreen.targetCount <= this.allyCount) {
                        BattleScreen.targetCount = this.allyCount;
                    }
                    break;
                default:
                    break;
            }
            this.targetSprites = new Actor[BattleScreen.targetCount];
            for (int i = 0; i < BattleScreen.targetCount; i++) {
                if (i == 0) {
                    this.targetSprites[i] = ResourceLoader.loadBundle(BattleScreen.bossSkills[BattleScreen.unitIndex[this.targetIndex]][BattleScreen.skillVariant][3]);
                } else {
                    this.targetSprites[i] = Actor.copyOf(this.targetSprites[0]);
                }
            }
            // Field 12 has the same styles as ally skills, but the shake is 3 pixels.
            if (BattleScreen.bossSkills[BattleScreen.unitIndex[this.targetIndex]][BattleScreen.skillVariant][12] == 0
                    || BattleScreen.bossSkills[BattleScreen.unitIndex[this.targetIndex]][BattleScreen.skillVariant][12] == 2) {
                BattleScreen.dimField = true;
            }
            if (BattleScreen.bossSkills[BattleScreen.unitIndex[this.targetIndex]][BattleScreen.skillVariant][12] == 1
                    || BattleScreen.bossSkills[BattleScreen.unitIndex[this.targetIndex]][BattleScreen.skillVariant][12] == 2) {
                BattleScreen.startShake(3);
            }
            if (BattleScreen.targetCount <= this.allyCount) {
                switch (BattleScreen.actionMode) {
                    case 11:
                        this.targetSprites[0].place(this.actors[this.currentIndex].x, this.actors[this.currentIndex].y,
                                (byte) BattleScreen.bossSkills[BattleScreen.unitIndex[this.targetIndex]][BattleScreen.skillVariant][4]);
                        this.targetSprites[0].setActive(true);
                        return;
                    case 12:
                        // Since the loop runs upward, targetSlot ends as allyCount minus the last
                        // living slot. With three members and slot 2 fallen it is 2, so state 7
                        // waits on sprite 1.
                        for (int i = 0; i < this.allyCount; i++) {
                            this.targetSprites[i].place(this.originX + this.formationOffsets[this.allyCount - 1][i][0],
                                    this.originY + this.formationOffsets[this.allyCount - 1][i][1],
                                    (byte) BattleScreen.bossSkills[BattleScreen.unitIndex[this.targetIndex]][BattleScreen.skillVariant][4]);
                            if (GameState.currentStats[this.partyIds[i]][2] > 0) {
                                this.targetSprites[i].setActive(true);
                                if (i == 2) {
                                    BattleScreen.targetSlot = this.allyCount - i;
                                } else if (i == 1) {
                                    BattleScreen.targetSlot = this.allyCount - i;
                                } else if (i == 0) {
                                    BattleScreen.targetSlot = this.allyCount - i;
                                }
                            } else {
                                this.targetSprites[i].setActive(false);
                            }
                        }
                        return;
                    default:
                        return;
                }
            }
            return;
        }
        // Sprites are hidden before the array is dropped, then every unit gets idle or fallen
        // animation by its health.
        if (this.targetSprites != null) {
            for (int i = 0; i < BattleScreen.targetCount; i++) {
                this.targetSprites[i].setActive(false);
            }
            this.targetSprites = null;
            System.gc();
        }
        for (int i = 0; i < this.allyCount; i++) {
            this.actors[i].setAnim(GameState.currentStats[this.partyIds[i]][2] > 0 ? (byte) 0 : (byte) 6);
            this.actors[i].setActive(true);
        }
        for (int i = this.allyCount; i < this.allyCount + this.enemyCount; i++) {
            this.actors[i].setAnim(this.unitStatsTable[i - this.allyCount][2] > 0 ? (byte) 0 : (byte) 6);
            this.actors[i].setActive(true);
        }
        this.sortDrawOrder(-1);
    }

    /**
     * Steps from index in direction step, wrapping at both ends, until a living enemy is found. At
     * least one enemy must be alive or the loop never ends.
     */
    private void moveTargetCursor(int index, int step) {
        while (this.unitStatsTable[index][2] <= 0) {
            index += step;
            if (index < 0) {
                index = (byte) (this.enemyCount - 1);
                continue;
            }
            if (index > this.enemyCount - 1) {
                index = 0;
            }
        }
        this.targetIndex = index;
    }

    /**
     * Same layout as loadUnitTable, filling the name and stat tables used when
     * GameScreen.scriptedBattle is set.
     */
    public static void loadBossTable(String name) {
        try {
            DataInputStream stream = new DataInputStream(MIDPHelper.h(new StringBuffer().append("/d/").append(name)
                    .append(".hy").toString()));
            BattleScreen.bossNames = new short[BattleScreen.bossKindCount = stream.readUnsignedByte()][];
            for (int i = 0; i < BattleScreen.bossKindCount; i++) {
                short length = stream.readShort();
                BattleScreen.bossNames[i] = new short[length];
                for (int j = 0; j < length; j++) {
                    BattleScreen.bossNames[i][j] = stream.readShort();
                }
            }
            BattleScreen.bossStatColumns = stream.readByte();
            BattleScreen.bossStats = new short[BattleScreen.bossKindCount][BattleScreen.bossStatColumns];
            for (int i = 0; i < BattleScreen.bossKindCount; i++) {
                for (int j = 0; j < BattleScreen.bossStatColumns; j++) {
                    BattleScreen.bossStats[i][j] = stream.readShort();
                }
            }
            stream.close();
            System.gc();
            return;
        } catch (IOException e) {
        }
    }

    /**
     * Ally version of moveTargetCursor, skipping members with no health. At least one must be
     * alive.
     */
    private void moveActorCursor(int index, int step) {
        while (GameState.currentStats[this.partyIds[index]][2] <= 0) {
            index += step;
            if (index < 0) {
                index = (byte) (this.allyCount - 1);
                continue;
            }
            if (index > this.allyCount - 1) {
                index = 0;
            }
        }
        this.currentIndex = index;
    }

    // Steps from start over living members and returns the first fallen one, or -1 if none
    private int findFallenIndex(int start, int step) {
        // With three members all alive, a start of 0 and step 1 visit 1, 2 and 0, then give -1.
        int index = start;
        while (GameState.currentStats[this.partyIds[index]][2] > 0) {
            index += step;
            if (index < 0) {
                index = (byte) (this.allyCount - 1);
            } else if (index > this.allyCount - 1) {
                index = 0;
            }
            if (start == index) {
                index = -1;
                break;
            }
        }
        return index;
    }

    /**
     * Moves the heal particles and applies the heal once the last one lands. Each particle first
     * drifts while its steps shrink toward 0, then homes on (effectTargetX, effectTargetY). It
     * counts as arrived once the gap in y is below its y step. Particles are drawn only at equip
     * level 4, or at level 5 with two styles in turn.
     */
    private void drawEffects(GameGraphics g) {
        if (this.effectPhase >= 0) {
            this.fxTick++;
            for (int i = 0; i < this.effectCount; i++) {
                if (this.floatFx[i][4] >= 0) {
                    if (this.effectTargetY - this.floatFx[i][1] < this.floatFx[i][3]) {
                        // While particles land, the acting member's two HUD bars are repainted at
                        // most every other tick.
                        if (this.fxTick - this.lastFxTick > 1) {
                            this.lastFxTick = this.fxTick;
                            for (int bar = 0; bar < 2; bar++) {
                                UiRenderer.paintBar(g, 190, bar * 18 + 448, GameText.hudColors[bar << 1], GameText.hudColors[(bar << 1) + 1],
                                        GameState.currentStats[this.partyIds[this.currentIndex]][bar + 2] * 102 / GameState.maxStats[this.partyIds[this.currentIndex]][bar + 2], 102, 7);
                            }
                        }
                        this.floatFx[i][4] = -1;
                        this.effectPhase++;
                        // The last arrival heals 30 percent of max health at equip level 4. At
                        // level 5 it heals 80 percent and 50 percent of column 3, each capped at
                        // the maximum.
                        if (this.effectPhase == this.effectCount) {
                            if (GameState.currentStats[this.partyIds[this.effectTarget]][2] < GameState.maxStats[this.partyIds[this.effectTarget]][2]) {
                                if (MenuScreen.equipLevels[3] == 4) {
                                    GameState.currentStats[this.partyIds[this.effectTarget]][2] += GameState.maxStats[this.partyIds[this.effectTarget]][2] * 30 / 100;
                                } else if (MenuScreen.equipLevels[3] == 5) {
                                    GameState.currentStats[this.partyIds[this.effectTarget]][2] += GameState.maxStats[this.partyIds[this.effectTarget]][2] * 80 / 100;
                                }
                                if (GameState.currentStats[this.partyIds[this.effectTarget]][2] > GameState.maxStats[this.partyIds[this.effectTarget]][2]) {
                                    GameState.currentStats[this.partyIds[this.effectTarget]][2] = GameState.maxStats[this.partyIds[this.effectTarget]][2];
                                }
                            }
                            if (GameState.currentStats[this.partyIds[this.effectTarget]][3] < GameState.maxStats[this.partyIds[this.effectTarget]][3]) {
                                if (MenuScreen.equipLevels[3] == 5) {
                                    GameState.currentStats[this.partyIds[this.effectTarget]][3] += GameState.maxStats[this.partyIds[this.effectTarget]][3] * 50 / 100;
                                }
                                if (GameState.currentStats[this.partyIds[this.effectTarget]][3] > GameState.maxStats[this.partyIds[this.effectTarget]][3]) {
                                    GameState.currentStats[this.partyIds[this.effectTarget]][3] = GameState.maxStats[this.partyIds[this.effectTarget]][3];
                                }
                            }
                        }
                    } else {
                        if (this.floatFx[i][4] == 0) {
                            // Drifting: a step of -6 with sign +1 becomes -5, -4 and so on,
                            // reaching 0 after six frames. Once both steps are 0, the particle
                            // switches to homing.
                            if (Math.abs(this.floatFx[i][2]) > 0) {
                                this.floatFx[i][2] += this.floatFx[i][5];
                            }
                            if (Math.abs(this.floatFx[i][3]) > 0) {
                                this.floatFx[i][3] += this.floatFx[i][6];
                            }
                            if (this.floatFx[i][2] == 0 && this.floatFx[i][3] == 0) {
                                this.floatFx[i][4] = 1;
                                // Each homing step covers an eighth of the distance, and y gets
                                // one extra pixel so it keeps closing even when the eighth rounds
                                // to 0.
                                this.floatFx[i][2] = (this.effectTargetX - this.floatFx[i][0]) / 8;
                                this.floatFx[i][3] = (this.effectTargetY - this.floatFx[i][1]) / 8 + 1;
                            }
                        }
                        this.floatFx[i][0] += this.floatFx[i][2];
                        this.floatFx[i][1] += this.floatFx[i][3];
                        int y;
                        int style;
                        int x;
                        if (MenuScreen.equipLevels[3] == 4) {
                            x = this.floatFx[i][0];
                            y = this.floatFx[i][1];
                            style = 8;
                        } else {
                            if (MenuScreen.equipLevels[3] != 5) {
                                continue;
                            }
                            x = this.floatFx[i][0];
                            y = this.floatFx[i][1];
                            if (i % 2 == 0) {
                                style = 5;
                            } else {
                                style = 8;
                            }
                        }
                        UiRenderer.paintStyledButton(g, x, y, 9, 9, style);
                    }
                }
            }
            if (this.effectPhase >= this.effectCount) {
                this.effectPhase = -1;
            }
            return;
        }
    }

    /**
     * Sorts drawOrder by y, so units lower on screen paint over those higher up. With a unit
     * given, that unit is then exchanged with the entry recorded by the final comparison, which
     * toggleAllySkillEffect uses to lift the attacker when it stands at the front enemy slot.
     */
    private void sortDrawOrder(int unit) {
        byte last = 0;
        int lastPosition = 0;
        for (int i = 0; i < this.allyCount + this.enemyCount - 1; i++) {
            for (int j = i + 1; j < this.allyCount + this.enemyCount; j++) {
                // Lower sprites move later in the order, so they paint over those above.
                if (this.actors[this.drawOrder[j]].y < this.actors[this.drawOrder[i]].y) {
                    last = this.drawOrder[i];
                    this.drawOrder[i] = this.drawOrder[j];
                    this.drawOrder[j] = last;
                    lastPosition = i;
                } else {
                    last = this.drawOrder[j];
                    lastPosition = j;
                }
            }
        }
        if (unit != -1) {
            for (int i = 0; i < this.allyCount + this.enemyCount; i++) {
                if (unit == this.drawOrder[i] && unit != last) {
                    this.drawOrder[i] = last;
                    this.drawOrder[lastPosition] = (byte) unit;
                }
            }
            return;
        }
    }

    /**
     * Enters a state and resets the fields it depends on. Calling it with the current state, as
     * the cursor code does, re-runs that reset.
     */
    private void setState(int state) {
        this.state = state;
        switch (this.state) {
            case -1:
                // State -1 clears any chosen skill, item and variant before charging resumes.
                this.skillId = -1;
                this.itemKind = -1;
                BattleScreen.skillVariant = -1;
                this.panelTitle = 95;
                break;
            case 0:
                if (this.currentIndex <= this.allyCount) {
                    new StringBuffer().append(GameState.nameList[this.partyIds[this.currentIndex]]).append("[\u7b49\u7ea7: ")
                            .append(GameState.getLevel(this.partyIds[this.currentIndex])).append("]").toString();
                }
                break;
            case 1:
                this.skillId = -1;
                this.itemKind = -1;
                BattleScreen.skillVariant = -1;
                break;
            case 2:
                if (this.targetIndex <= this.enemyCount) {
                    new StringBuffer().append(this.enemyNames[this.targetIndex]).append("[\u7b49\u7ea7:")
                            .append(this.unitLevel[this.targetIndex]).append("][\u751f\u547d:")
                            .append(this.unitStatsTable[this.targetIndex][2]).append("]").toString();
                }
                break;
            case 3: {
                // Scans from the last slot down for the first skill whose required level (column
                // 7) has been reached, so slots must be ordered by level. At level 12 with
                // requirements 1, 5, 10 and 15, learnedCount is 3.
                this.skillPage = 0;
                this.skillCursor = 0;
                int member = this.partyIds[this.currentIndex];
                byte learned = 0;
                for (byte slot = (byte) (this.skillCount - 1); slot >= 0; slot--) {
                    if (GameState.getLevel(member) >= GameState.skillTable[GameState.gridTable[member][slot]][7]) {
                        learned = (byte) (slot + 1);
                        break;
                    }
                }
                this.learnedCount = learned;
                this.prepareSkill();
                this.panelTitle = 91;
                break;
            }
            case 5:
                this.panelTitle = 80;
                BattleScreen.itemTargetSlot = -1;
                break;
            case 6:
                this.panelTitle = 92;
                break;
            case 7:
                this.actionTurn = 0;
                this.panelTitle = 94;
                break;
            case 8:
                this.actionTurn = 0;
                this.panelTitle = 94;
                break;
            case 11:
                // Scripted rewards come from enemy 0's row: column 17 is each ally's experience,
                // 18 the coins, 20 the extra slot and 19 the drop chance. GameScreen.cheatFlag
                // gives each ally 1 instead.
                if (GameScreen.scriptedBattle) {
                    for (int i = 0; i < this.allyCount; i++) {
                        if (GameScreen.cheatFlag) {
                            this.lootList[i] = 1;
                        } else {
                            this.lootList[i] = this.unitStatsTable[0][17];
                        }
                    }
                    this.lootList[this.allyCount] = this.unitStatsTable[0][18];
                    this.lootList[this.allyCount + 1] = this.unitStatsTable[0][20];
                    this.dropChance = (byte) this.unitStatsTable[0][19];
                    // Up to three items in columns 21 to 23 are each appended when present and
                    // below 99 in stock. A capped item in column 21 or 22 ends the drops there.
                    drops: {
                        if (MathUtils.randomInRangeUnordered(0, 100) <= this.dropChance) {
                            if (this.unitStatsTable[0][21] >= 0) {
                                if (GameState.getItemCount(this.unitStatsTable[0][21]) >= 99) {
                                    break drops;
                                }
                                int[] previous = this.lootList;
                                int length = previous.length;
                                this.lootList = new int[this.lootList.length + 1];
                                System.arraycopy(previous, 0, this.lootList, 0, length);
                                this.lootList[length] = this.unitStatsTable[0][21];
                            }
                            if (this.unitStatsTable[0][22] >= 0) {
                                if (GameState.getItemCount(this.unitStatsTable[0][22]) >= 99) {
                                    break drops;
                                }
                                int[] previous = this.lootList;
                                int length = previous.length;
                                this.lootList = new int[this.lootList.length + 1];
                                System.arraycopy(previous, 0, this.lootList, 0, length);
                                this.lootList[length] = this.unitStatsTable[0][22];
                            }
                            if (this.unitStatsTable[0][23] >= 0 && GameState.getItemCount(this.unitStatsTable[0][23]) < 99) {
                                int[] previous = this.lootList;
                                int length = previous.length;
                                this.lootList = new int[this.lootList.length + 1];
                                System.arraycopy(previous, 0, this.lootList, 0, length);
                                this.lootList[length] = this.unitStatsTable[0][23];
                            }
                        }
                    }
                } else {
                    for (int enemy = 0; enemy < this.enemyCount; enemy++) {
                        // Experience per enemy is level × 6, scaled by 100 minus a third of 20 ×
                        // the level gap, plus 1. A level 8 ally beating a level 5 enemy gets (100
                        // - 20) × 30 / 100 + 1 = 25. A level 2 ally gets 120 percent, 37. A gap of
                        // 10 or more gives 1.
                        int baseExp = this.unitLevel[enemy] * 6;
                        for (int ally = 0; ally < this.allyCount; ally++) {
                            int levelGap = GameState.getLevel(this.partyIds[ally]) - this.unitLevel[enemy];
                            if (levelGap >= 10) {
                                this.lootList[ally]++;
                            } else {
                                this.lootList[ally] += (100 - levelGap * 20 / 3) * baseExp / 100 + 1;
                            }
                        }
                        // Coins add four per enemy level, so a level 5 enemy gives 20.
                        this.lootList[this.allyCount] += (this.unitLevel[enemy] << 1) * 2;
                        if (BattleScreen.randRoll <= 35) {
                            this.lootList[this.allyCount + 1] = 1;
                        }
                        if (MathUtils.randomInRangeUnordered(0, 100) <= this.dropChance) {
                            // The pool row is (level - 1) / 10, capped at 4. Levels 1 to 10 use
                            // row 0 and levels 41 and up use row 4. The column is a random index
                            // within dropPoolSize.
                            short item = BattleScreen.dropPool[(this.unitLevel[enemy] - 1) / 10 > 3 ? 4 : (this.unitLevel[enemy] - 1) / 10][MathUtils.randomInRangeUnordered(0, BattleScreen.dropPoolSize - 1)];
                            if (GameState.getItemCount(item) >= 99) {
                                continue;
                            }
                            GameState.addItemById(item, 1);
                            int[] previous = this.lootList;
                            int length = previous.length;
                            this.lootList = new int[this.lootList.length + 1];
                            System.arraycopy(previous, 0, this.lootList, 0, length);
                            this.lootList[length] = item;
                        }
                    }
                }
                // Coins rise by 15, 20, 25, 30 or 50 percent for equip levels 1 to 5 when any
                // member has the gear counted by hasPet.
                if (this.hasPet) {
                    if (MenuScreen.equipLevels[2] == 1) {
                        this.lootList[this.allyCount] += this.lootList[this.allyCount] * 15 / 100;
                    } else if (MenuScreen.equipLevels[2] == 2) {
                        this.lootList[this.allyCount] += this.lootList[this.allyCount] * 20 / 100;
                    } else if (MenuScreen.equipLevels[2] == 3) {
                        this.lootList[this.allyCount] += this.lootList[this.allyCount] * 25 / 100;
                    } else if (MenuScreen.equipLevels[2] == 4) {
                        this.lootList[this.allyCount] += this.lootList[this.allyCount] * 30 / 100;
                    } else if (MenuScreen.equipLevels[2] == 5) {
                        this.lootList[this.allyCount] += this.lootList[this.allyCount] * 50 / 100;
                    }
                }
                for (int i = 0; i < this.allyCount; i++) {
                    // Experience is doubled unless GameScreen.unlockCheck is set. In that case it
                    // is multiplied by five only when requirement 4 holds, and otherwise left as
                    // it is.
                    if (GameScreen.unlockCheck) {
                        if (GameScreen.checkRequirement(4)) {
                            this.lootList[i] = this.lootList[i] * 5;
                        }
                    } else {
                        this.lootList[i] = this.lootList[i] << 1;
                    }
                    if (MenuScreen.equipSlots[this.partyIds[i]][1] == 2) {
                        if (MenuScreen.equipLevels[2] == 1) {
                            this.lootList[this.allyCount] += this.lootList[this.allyCount] * 30 / 100;
                        } else if (MenuScreen.equipLevels[2] == 2) {
                            // A member with that gear gets 10, 25, 40 or 60 percent more
                            // experience at equip levels 2 to 5.
                            this.lootList[i] += this.lootList[i] * 10 / 100;
                        } else if (MenuScreen.equipLevels[2] == 3) {
                            this.lootList[i] += this.lootList[i] * 25 / 100;
                        } else if (MenuScreen.equipLevels[2] == 4) {
                            this.lootList[i] += this.lootList[i] * 40 / 100;
                        } else if (MenuScreen.equipLevels[2] == 5) {
                            this.lootList[i] += this.lootList[i] * 60 / 100;
                        }
                    }
                    // The award is saved in savedAwards before refreshUnit, which copies it back and
                    // turns it into a level-up count. Fallen members are zeroed only afterwards,
                    // so savedAwards still holds their full award for resetUnits.
                    this.savedAwards[i] = this.lootList[i];
                    this.refreshUnit(i, false);
                    if (GameState.currentStats[this.partyIds[i]][2] <= 0) {
                        this.lootList[i] = 0;
                        this.levelUps[i] = 0;
                    }
                }
                // lootCount counts every entry, including appended drops. lootLength is the
                // length fixed in enter(), so the victory sequence can tell fixed entries from
                // dropped items.
                this.lootCount = (byte) this.lootList.length;
                this.lootStep = -1;
                this.battleWon = true;
                this.levelUpsLeft = -1;
                this.learnedSkill = -1;
                this.skillId = -1;
                this.itemKind = -1;
                BattleScreen.skillVariant = -1;
                this.panelTitle = 89;
                break;
            case 12:
                BattleScreen.retreating = false;
                this.skillId = -1;
                this.itemKind = -1;
                BattleScreen.skillVariant = -1;
                this.panelTitle = 90;
                UiRenderer.showMessage("\u5168\u519b\u9635\u4ea1", 3085102);
                break;
            default:
                break;
        }
    }

    // Shakes the view horizontally while a shake is running
    public static boolean updateShake() {
        // Called at the start of every render. The returned flag says whether a shake is still
        // running.
        if (BattleScreen.shaking) {
            if (BattleScreen.keepShaking) {
                // The view alternates between the recorded scroll and that scroll plus shakeAmount
                // on every call, while shakePhase wraps after 9. With amount 5 the offsets go 0,
                // 5, 0, 5 and so on. Clearing keepShaking restores the recorded scroll on the next
                // call.
                TileMap.setScrollX(BattleScreen.shakeScrollX + BattleScreen.shakeAmount * (BattleScreen.shakePhase % 2), false);
                if (++BattleScreen.shakePhase > 9) {
                    BattleScreen.shakePhase = 0;
                }
            } else {
                TileMap.setScrollX(BattleScreen.shakeScrollX, true);
                BattleScreen.shaking = false;
                BattleScreen.shakeAmount = 0;
            }
        }
        return BattleScreen.shaking;
    }

    /**
     * Both checks return true for zero units, so an empty side counts as beaten.
     */
    private boolean allEnemiesDead() {
        for (int i = 0; i < this.enemyCount; i++) {
            if (this.unitStatsTable[i][2] > 0) {
                return false;
            }
        }
        return true;
    }

    private boolean allAlliesDead() {
        for (int i = 0; i < this.allyCount; i++) {
            if (GameState.currentStats[this.partyIds[i]][2] > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Orders the portraits for the HUD: the acting member's own picture first, then the others'
     * alternate pictures, with per-layout offsets and transforms. It returns the shared array, so
     * callers see later changes, and currentIndex must be a real slot.
     */
    public final GameImage[] buildPortraits() {
        for (int i = 0; i < this.allyCount; i++) {
            BattleScreen.portraitFlips[i] = 0;
        }
        switch (this.allyCount) {
            case 1:
                this.orderedPortraits[0] = this.portraits[this.currentIndex];
                BattleScreen.portraitOffsets[0] = 25;
                break;
            case 2:
                if (this.currentIndex == 0) {
                    this.orderedPortraits[0] = this.portraits[this.currentIndex];
                    this.orderedPortraits[1] = this.altPortraits[1];
                    BattleScreen.portraitOffsets[0] = 10;
                    BattleScreen.portraitOffsets[1] = 50;
                    BattleScreen.portraitFlips[1] = 8192;
                    break;
                }
                if (this.currentIndex == 1) {
                    this.orderedPortraits[0] = this.portraits[this.currentIndex];
                    this.orderedPortraits[1] = this.altPortraits[0];
                    BattleScreen.portraitOffsets[0] = 10;
                    BattleScreen.portraitOffsets[1] = 45;
                }
                break;
            case 3:
                if (this.currentIndex == 0) {
                    this.orderedPortraits[0] = this.portraits[this.currentIndex];
                    this.orderedPortraits[1] = this.altPortraits[2];
                    this.orderedPortraits[2] = this.altPortraits[1];
                    BattleScreen.portraitOffsets[0] = 20;
                    BattleScreen.portraitOffsets[1] = -5;
                    BattleScreen.portraitOffsets[2] = 60;
                    BattleScreen.portraitFlips[2] = 8192;
                    break;
                }
                if (this.currentIndex == 1) {
                    this.orderedPortraits[0] = this.portraits[this.currentIndex];
                    this.orderedPortraits[1] = this.altPortraits[2];
                    this.orderedPortraits[2] = this.altPortraits[0];
                    BattleScreen.portraitOffsets[0] = 20;
                    BattleScreen.portraitOffsets[1] = -5;
                    BattleScreen.portraitOffsets[2] = 55;
                    break;
                }
                if (this.currentIndex == 2) {
                    this.orderedPortraits[0] = this.portraits[this.currentIndex];
                    this.orderedPortraits[1] = this.altPortraits[0];
                    this.orderedPortraits[2] = this.altPortraits[1];
                    BattleScreen.portraitOffsets[0] = 35;
                    BattleScreen.portraitOffsets[1] = -15;
                    BattleScreen.portraitOffsets[2] = 65;
                    BattleScreen.portraitFlips[2] = 8192;
                }
                break;
            default:
                break;
        }
        return this.orderedPortraits;
    }

    /**
     * Restores a member's saved award and recomputes its level-ups and shown level, so a revived
     * member earns again. It also clears all of that member's statuses, and playIdle puts the
     * sprite back in idle.
     */
    public final void refreshUnit(int unit, boolean playIdle) {
        this.lootList[unit] = this.savedAwards[unit];
        this.levelUps[unit] = (byte) GameState.levelsGained(this.partyIds[unit], this.lootList[unit]);
        this.levels[unit] = GameState.getLevel(this.partyIds[unit]);
        if (playIdle) {
            this.actors[unit].setAnim((byte) 0);
        }
        for (int i = 0; i < 12; i++) {
            this.allyBuffs[unit][i] = 0;
        }
    }

    /**
     * Draws one frame, back to front: background, top bar and title, turn gauges, field boost,
     * dimming, units in drawOrder, enemy health bars, effect sprites, popups, bottom HUD, state
     * overlays, then heal particles and any GameScreen popup.
     */
    public final void render(GameGraphics g) {
        BattleScreen.updateShake();
        UiRenderer.fillScreen(g, 1007731);
        g.drawImage(this.headerSprite, 0, 435, 36);
        UiRenderer.paintButton(g, 0, 0, 360, 30, 2);
        if (this.state == 0) {
            // currentIndex above allyCount, as with 100 for every ally, shows a shared label
            // instead of a name and level.
            if (this.currentIndex > this.allyCount) {
                UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[93], 10, 12, 15526577, 0);
            } else {
                UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[GameState.sequenceIds[this.partyIds[this.currentIndex]]], 10, 12, 15526577, 0);
                UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[19], 58, 12, 15526577, 0);
                MenuScreen.renderValue(g, GameState.getLevel(this.partyIds[this.currentIndex]), 84, 12, 0);
            }
        } else if (this.state == 2) {
            if (this.targetIndex > this.enemyCount) {
                UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[93], 10, 12, 15526577, 0);
            } else {
                UiRenderer.drawGlyphs(g, this.enemyNames[this.targetIndex], 10, 12, 15526577, 0);
                UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[19], 70, 12, 15526577, 0);
                MenuScreen.renderValue(g, this.unitLevel[this.targetIndex], 96, 12, 0);
                UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[20], 118, 12, 15526577, 0);
                MenuScreen.renderValue(g, this.unitStatsTable[this.targetIndex][2], 144, 12, 0);
            }
        } else {
            UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[this.panelTitle], 10, 12, 15526577, 0);
            // Highlighting menu slot 0 shows its 5000-coin price.
            if (BattleScreen.menuOrder[this.menuIndex] == 5 && this.state == 1) {
                UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[124], 46, 12, 15526577, 0);
                MenuScreen.renderValue(g, 5000, 60, 12, 0);
                UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[30], 86, 12, 15526577, 0);
            }
        }
        BattleScreen.drawFrame(g, 0, 0, 360, 32);
        UiRenderer.setFullClip(g);
        UiRenderer.drawImage(g, this.frameSprite, 0, 180, 50, 3);
        for (int i = 0; i < this.allyCount; i++) {
            if (GameState.currentStats[this.partyIds[i]][2] > 0) {
                // Gauge icons sit at x 130 plus gauge / 10, capped at 230, so a full gauge reaches
                // the spot state 0 and 2 use for the actor. Ally icons sit at y 33, enemy icons at
                // y 17.
                int position = this.chargeGauge[i] / 10;
                GameImage icon = this.unitSprites[this.partyIds[i]];
                if (position > 100) {
                    position = 100;
                }
                UiRenderer.drawImage(g, icon, 0, position + 130, 50, 33);
            }
        }
        for (int i = 0; i < this.enemyCount; i++) {
            if (this.unitStatsTable[i][2] > 0) {
                int position = this.gauge[i] / 10;
                GameImage icon = this.unitSprites[3];
                if (position > 100) {
                    position = 100;
                }
                UiRenderer.drawImage(g, icon, 0, position + 130, 50, 17);
            }
        }
        switch (this.state) {
            case 0:
                // While a target is chosen, the actor's icon and the chosen units' icons bob with
                // blinkTick, allies up and enemies down.
                UiRenderer.drawImage(g, this.unitSprites[this.partyIds[this.previousIndex]], 0, 230, 50 - (this.blinkTick >> 3), 33);
                if (BattleScreen.actionMode != -100) {
                    for (int i = 0; i < this.allyCount; i++) {
                        if (this.currentIndex == i || this.currentIndex == 100) {
                            int position = this.chargeGauge[i] / 10;
                            GameImage icon = this.unitSprites[this.partyIds[i]];
                            if (position > 100) {
                                position = 100;
                            }
                            UiRenderer.drawImage(g, icon, 0, position + 130, 50 - (this.blinkTick >> 3), 33);
                        }
                    }
                }
                break;
            case 2:
                UiRenderer.drawImage(g, this.unitSprites[this.partyIds[this.previousIndex]], 0, 230, 50 - (this.blinkTick >> 3), 33);
                for (int i = 0; i < this.enemyCount; i++) {
                    if (this.unitStatsTable[i][2] > 0 && (this.targetIndex == i || this.targetIndex == 100)) {
                        int position = this.gauge[i] / 10;
                        GameImage icon = this.unitSprites[3];
                        if (position > 100) {
                            position = 100;
                        }
                        UiRenderer.drawImage(g, icon, 0, position + 130, (this.blinkTick >> 3) + 50, 17);
                    }
                }
                break;
            default:
                break;
        }
        if (this.boostActive) {
            this.boostBox.paint(g);
        }
        if (BattleScreen.dimField) {
            UiRenderer.fillScreen(g, 0);
        }
        for (int i = 0; i < this.allyCount + this.enemyCount; i++) {
            this.actors[this.drawOrder[i]].paint(g);
        }
        for (int i = 0; i < this.enemyCount; i++) {
            if (this.unitStatsTable[i][2] > 0) {
                // Each living enemy gets a 30-pixel bar: 45 health out of 90 fills 15 pixels.
                UiRenderer.paintSmallBar(g, this.actors[this.allyCount + i].x - TileMap.getScrollX() - 38,
                        this.actors[this.allyCount + i].y - TileMap.getScrollY() - this.unitHeights[i] - 5, 5,
                        GameText.hudColors[0], GameText.hudColors[1], this.unitStatsTable[i][2] * 30 / this.enemyMaxHp[i], 30);
            }
        }
        if (this.targetSprites != null) {
            // Effect sprites paint last to first so the first sprite ends on top.
            for (int i = BattleScreen.targetCount - 1; i >= 0; i--) {
                this.targetSprites[i].paint(g);
            }
        }
        // Damage and heal popups
        for (int i = 0; i < 10; i++) {
            this.popups[i].paint(g);
            if (this.popups[i].isFinished(1)) {
                this.popups[i].setActive(false);
            }
            if (this.popupData[i][0] > 0) {
                // Amount -1 draws nothing. 0 draws the miss image, a crit draws a crit image and
                // the value, negative values draw as heals and positive ones as damage. All are
                // drawn as absolute values.
                if (this.popupData[i][1] != -1) {
                    if (this.popupData[i][1] == 0) {
                        UiRenderer.drawImageAt(g, ResourceLoader.images[0], 0, 0, 40, 22, 0, this.popupData[i][2] - 20,
                                this.popupData[i][0] + (this.popupData[i][3] - 40 - 12));
                    } else if (this.popupCrit[i]) {
                        UiRenderer.drawImageAt(g, ResourceLoader.images[0], 0, 22, 40, 22, 0, this.popupData[i][2] - 20,
                                this.popupData[i][0] + (this.popupData[i][3] - 40 - 12));
                        UiRenderer.drawImageAt(g, ResourceLoader.images[3], 160, 0, 16, 22, 0, this.popupData[i][2] - 15,
                                this.popupData[i][0] + (this.popupData[i][3] - 20 - 12));
                        UiRenderer.drawNumber(g, Math.abs(this.popupData[i][1]), this.popupData[i][2],
                                this.popupData[i][0] + (this.popupData[i][3] - 20 - 12), 0, 3, 20);
                    } else if (this.popupData[i][1] < 0) {
                        UiRenderer.drawImageAt(g, ResourceLoader.images[4], 130, 0, 13, 18, 0, this.popupData[i][2] - 30,
                                this.popupData[i][0] + (this.popupData[i][3] - 20 - 12));
                        UiRenderer.drawNumber(g, Math.abs(this.popupData[i][1]), this.popupData[i][2] - 15,
                                this.popupData[i][0] + (this.popupData[i][3] - 20 - 12), 1, 4, 20);
                    } else if (this.popupData[i][1] > 0) {
                        UiRenderer.drawImageAt(g, ResourceLoader.images[1], 130, 0, 13, 18, 0, this.popupData[i][2] - 15,
                                this.popupData[i][0] + (this.popupData[i][3] - 20 - 12));
                        UiRenderer.drawNumber(g, Math.abs(this.popupData[i][1]), this.popupData[i][2],
                                this.popupData[i][0] + (this.popupData[i][3] - 20 - 12), 1, 1, 20);
                    }
                }
                this.popupData[i][0]--;
            }
        }
        // The drain number rises for six frames, drawn in the damage style.
        if (this.popupTimer > 0) {
            UiRenderer.drawImageAt(g, ResourceLoader.images[1], 130, 0, 13, 18, 0, this.popupX - 15,
                    this.popupTimer + (this.popupY - 20 - 12));
            UiRenderer.drawNumber(g, Math.abs(BattleScreen.drainAmount), this.popupX,
                    this.popupTimer + (this.popupY - 20 - 12), 1, 1, 20);
            this.popupTimer--;
        }
        UiRenderer.paintButton(g, 0, 435, 360, 45, 2);
        // The charging state and all-ally choices show three member panels; other states show the
        // portraits and the acting member's bars and status icons.
        if (this.state != -1) {
            if (this.currentIndex != 100) {
                BattleScreen.drawFrame(g, 0, 435, 360, 45);
                for (int i = this.allyCount - 1; i >= 0; i--) {
                    UiRenderer.drawImage(g, this.orderedPortraits[i], BattleScreen.portraitFlips[i], BattleScreen.portraitOffsets[i] + 60, 480, 33);
                    if (this.currentIndex == i) {
                        UiRenderer.paintStatBars(g, 165, 442, this.partyIds[this.currentIndex], 98, 15526577, true, true);
                        if (GameState.maxStats[this.partyIds[i]][2] > 0) {
                            for (int slot = 0; slot < 6; slot++) {
                                if (this.allyBuffs[i][slot << 1] > 0) {
                                    this.statusIcons[slot].paint(g);
                                    if (slot != 0) {
                                        this.statusIcons[4].paint(g);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                for (int i = 0; i < this.allyCount; i++) {
                    BattleScreen.drawFrame(g, i * 120, 435, 120, 45);
                    UiRenderer.drawImageAt(g, this.iconSheet, this.partyIds[i] * 16, 0, 16, 47, 0, BattleScreen.slotX[i] * 120 + 10, 435);
                    UiRenderer.paintStatBars(g, BattleScreen.slotX[i] * 120, 442, this.partyIds[i], 90, 15526577, false, true);
                }
            }
        } else {
            for (int i = 0; i < this.allyCount; i++) {
                BattleScreen.drawFrame(g, i * 120, 435, 120, 45);
                UiRenderer.drawImageAt(g, this.iconSheet, this.partyIds[i] * 16, 0, 16, 47, 0, BattleScreen.slotX[i] * 120 + 10, 435);
                UiRenderer.paintStatBars(g, BattleScreen.slotX[i] * 120, 442, this.partyIds[i], 90, 15526577, false, true);
            }
        }
        switch (this.state) {
            case 0:
                this.drawTargetMarkers(g, true, false);
                break;
            case 1:
                this.menuPanel.paint(g);
                // Slots 0 and 1 use 29-pixel icons, and slots 2 to 5 use 26-pixel icons further
                // along the sheet.
                if (this.menuIndex != 1 && this.menuIndex != 0) {
                    UiRenderer.drawImageAt(g, this.uiSprite, (this.menuIndex - 2) * 26 + 58, 0, 26, 29, 0,
                            BattleScreen.menuPositions[this.menuIndex][0] + 167, BattleScreen.menuPositions[this.menuIndex][1] + 227);
                    break;
                }
                UiRenderer.drawImageAt(g, this.uiSprite, this.menuIndex * 29, 0, 29, 29, 0,
                        BattleScreen.menuPositions[this.menuIndex][0] + 167, BattleScreen.menuPositions[this.menuIndex][1] + 227);
                break;
            case 2:
                this.drawTargetMarkers(g, false, true);
                break;
            case 3: {
                int member = this.currentIndex;
                UiRenderer.paintStyledButton(g, 81, 153, 198, 174, 2);
                UiRenderer.paintStyledButton(g, 86, 239, 188, 84, 2);
                UiRenderer.paintScrollBar(g, 262, 158, 73, this.skillCount, this.skillCursor);
                for (int row = this.skillPage; row < this.skillPage + 3; row++) {
                    UiRenderer.paintStyledButton(g, 105, (row - this.skillPage) * 27 + 158, 136, 26, this.skillCursor == row ? 0 : 2);
                    // Rows from learnedCount on show the locked label. If the cursor is on one,
                    // the panel below shows the required level instead of the hint text.
                    if (row >= this.learnedCount) {
                        UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[GameState.codeList[GameState.lockedSkillIndex]], 173,
                                (row - this.skillPage) * 27 + 172, 11184810, 3);
                    } else {
                        UiRenderer.drawGlyphs(g, ResourceLoader.glyphLabels[GameState.codeList[GameState.gridTable[this.partyIds[member]][row]]], 173,
                                (row - this.skillPage) * 27 + 178, this.skillCursor == row ? 3085102 : 15526577, 33);
                    }
                }
                UiRenderer.paintPanel(g, 86, 242, 188, 78, 1);
                if (this.skillCursor >= this.learnedCount) {
                    UiRenderer.drawText(g, new StringBuffer().append("\u4e60\u5f97\u7b49\u7ea7:")
                            .append(GameState.skillTable[GameState.gridTable[this.partyIds[member]][this.skillCursor]][7]).append("\u7ea7").toString(),
                            180, 283, 3, 15526577);
                    break;
                }
                for (int i = 0; i < GameState.hintText.length; i++) {
                    UiRenderer.drawText(g, GameState.hintText[i], 180, 256 - GameText.halfFontHeight + i * 27 - this.scrollOffset, 17, 15526577);
                }
                // Hint text longer than three lines waits 15 frames, then scrolls a pixel per
                // frame. It starts again from 84 pixels below once it has scrolled its full
                // height.
                if (GameState.hintText.length > 3) {
                    this.scrollTick++;
                    if (this.scrollTick > 15) {
                        this.scrollOffset++;
                        if (this.scrollOffset > GameState.hintText.length * 27) {
                            this.scrollOffset = -84;
                        }
                    }
                }
                break;
            }
            case 11:
                // The victory banner shows until the first confirm and reward steps show while
                // lootStep is below lootCount, neither while a message is open.
                if (!UiRenderer.messageActive && !UiRenderer.dualMessageActive) {
                    if (this.lootStep < 0) {
                        UiRenderer.paintButton(g, 100, 240 - GameText.lineHeight - 6, 160, (GameText.lineHeight + 6) << 1, 2);
                        UiRenderer.drawText(g, "\u6218\u6597\u80dc\u5229", 180, 240, 3, 15526577);
                        break;
                    }
                    if (this.lootStep < this.lootCount) {
                        GameScreen.drawReward(g);
                    }
                }
                break;
            default:
                break;
        }
        this.drawEffects(g);
        GameScreen.drawPopup(g);
    }

    /**
     * Called by the item menu with the chosen filtered row. Kind 12 first looks for a fallen
     * member and shows a message if there is none. Otherwise the cursor goes to the member before
     * the user in state 0. Any other item targets the user first.
     */
    public final void selectItem(int index) {
        BattleScreen.actionMode = -1;
        BattleScreen.selectedIndex = index;
        this.itemKind = MenuScreen.filteredItems[BattleScreen.selectedIndex][4];
        if (this.itemKind == 12) {
            if (this.findFallenIndex(0, 1) == -1) {
                UiRenderer.showMessage("\u65e0\u590d\u6d3b\u5bf9\u8c61", 16711680);
            } else {
                this.previousIndex = this.currentIndex;
                this.currentIndex = this.findFallenIndex(this.currentIndex, -1);
                this.setState(0);
            }
        } else {
            this.previousIndex = this.currentIndex;
            this.savedTargetIndex = this.targetIndex;
            switch (BattleScreen.actionMode) {
                case -1:
                    this.currentIndex = this.previousIndex;
                    this.setState(0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Prepares a new battle. Every battle field is reset, the party and enemy count are chosen,
     * lootList is sized and sprites are loaded. buildBattlefield places the units and the state
     * starts at -1. Static tables and, for scripted battles, unitIndex and bossCount must already
     * be set.
     */
    public final void enter() {
        UiRenderer.messageActive = false;
        UiRenderer.dualMessageActive = false;
        this.battleWon = false;
        this.targetIndex = 0;
        this.currentIndex = 0;
        this.effectPhase = -1;
        this.atkBoost = false;
        this.defBoost = false;
        this.critBoost = false;
        this.spdBoost = false;
        this.dodgeBoost = false;
        this.boostActive = false;
        this.boostTurns = 0;
        this.originX = TileMap.getScrollX() + 180;
        this.originY = TileMap.getScrollY() + 240;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 12; j++) {
                this.enemyBuffs[i][j] = 0;
                this.allyBuffs[i][j] = 0;
            }
        }
        this.allyCount = 0;
        // The loop includes index teamCount. Only slots holding member ids 0 to 2 join the party.
        for (int i = 0; i <= GameState.teamCount; i++) {
            if (GameState.teamSlots[i] >= 0 && GameState.teamSlots[i] <= 2) {
                this.partyIds[this.allyCount] = GameState.teamSlots[i];
                this.allyCount++;
            }
        }
        boolean allFallen = true;
        for (int i = 0; i < this.allyCount; i++) {
            if (GameState.currentStats[this.partyIds[i]][2] > 0) {
                allFallen = false;
                break;
            }
        }
        // A party that was wiped out starts again with the stats saved at the last battle
        if (allFallen) {
            for (int i = 0; i < this.allyCount; i++) {
                GameState.currentStats[this.partyIds[i]][2] = (short) this.savedStats[this.partyIds[i]];
                GameState.currentStats[this.partyIds[i]][3] = (short) this.savedStats[this.partyIds[i] + 3];
            }
        } else {
            for (int i = 0; i < this.allyCount; i++) {
                this.savedStats[this.partyIds[i]] = GameState.currentStats[this.partyIds[i]][2];
                this.savedStats[this.partyIds[i] + 3] = GameState.currentStats[this.partyIds[i]][3];
            }
        }
        this.hasPet = false;
        // hasPet is worked out before the drop chance, which it raises at equip levels 2 to 5.
        for (int i = 0; i < this.allyCount; i++) {
            if (MenuScreen.equipSlots[this.partyIds[i]][1] == 2) {
                this.hasPet = true;
            }
        }
        if (GameScreen.scriptedBattle) {
            this.enemyCount = BattleScreen.bossCount;
        } else {
            this.dropChance = 15;
            if (this.hasPet && MenuScreen.equipLevels[2] != 1) {
                if (MenuScreen.equipLevels[2] == 2) {
                    this.dropChance += 10;
                } else if (MenuScreen.equipLevels[2] == 3) {
                    this.dropChance += 12;
                } else if (MenuScreen.equipLevels[2] == 4) {
                    this.dropChance += 15;
                } else if (MenuScreen.equipLevels[2] == 5) {
                    this.dropChance += 18;
                }
            }
            // A lone member meets one or two enemies; a larger party meets one to three.
            this.enemyCount = (byte) MathUtils.randomInRangeUnordered(1, this.allyCount < 2 ? 2 : 3);
            this.encounterSlotA = (byte) MathUtils.randomInRangeUnordered(0, GameState.stageMonsterKindCount - 1);
            this.encounterSlotB = (byte) MathUtils.randomInRangeUnordered(0, GameState.stageMonsterKindCount - 1);
        }
        // The extra slot at allyCount + 1 exists only for scripted battles or when randRoll is
        // 35 or less. The victory code writes that slot under the same two conditions.
        if (GameScreen.scriptedBattle) {
            this.lootList = new int[this.allyCount + 2];
        } else if ((BattleScreen.randRoll = MathUtils.randomInRangeUnordered(0, 100)) <= 35) {
            this.lootList = new int[this.allyCount + 2];
        } else {
            this.lootList = new int[this.allyCount + 1];
        }
        // lootLength marks where fixed rewards end, so state 11 treats later entries as drops.
        this.lootLength = (byte) this.lootList.length;
        this.levelUps = new byte[this.allyCount];
        this.levels = new byte[this.allyCount];
        this.headerSprite = ResourceLoader.loadPackedImage("/f/2m");
        this.uiSprite = ResourceLoader.loadPackedImage("/f/ui");
        for (int i = 0; i < this.unitSprites.length; i++) {
            this.unitSprites[i] = ResourceLoader.loadPackedImage(new StringBuffer().append("/f/bh").append(i).toString());
        }
        // Only missing shared images are loaded; releaseResources keeps 1 and 2 between battles.
        for (int i = 0; i < ResourceLoader.images.length; i++) {
            if (ResourceLoader.images[i] == null) {
                ResourceLoader.images[i] = ResourceLoader.loadPackedImage(new StringBuffer().append("/f/n").append(i).toString());
            }
        }
        this.frameSprite = ResourceLoader.loadPackedImage("/f/r");
        this.iconSheet = ResourceLoader.loadPackedImage("/f/n");
        for (int i = 0; i < this.allyCount; i++) {
            this.portraits[i] = ResourceLoader.loadPackedImage(new StringBuffer().append("/f/h").append(this.partyIds[i]).toString());
            this.altPortraits[i] = ResourceLoader.loadPackedImage(new StringBuffer().append("/f/ah").append(this.partyIds[i]).toString());
        }
        // Portraits need currentIndex 0 from above, and buildBattlefield needs the counts, origin
        // and partyIds.
        this.buildPortraits();
        this.buildBattlefield();
        this.setState(-1);
    }

    /**
     * Advances the battle one tick. Nothing moves while a GameScreen popup or a UiRenderer message
     * is open. Key code 196640 accepts a choice in each state, and 262144 returns to the command
     * menu.
     */
    public final void update() {
        if (!GameScreen.showingPopup && !UiRenderer.messageActive && !UiRenderer.dualMessageActive) {
            this.blinkTick++;
            if (this.blinkTick > 15) {
                this.blinkTick = 0;
            }
            switch (this.state) {
                // Allies are charged first and the first to reach 1000 acts, so allies win ties. A
                // still gauge (slot 10) beats slow, slow beats speed-up, and field boosts apply
                // only when none of these is running.
                case -1: {
                    // Charge the turn gauges; the first member to reach 1000 acts
                    boolean allyReady = false;
                    for (int i = 0; i < this.allyCount; i++) {
                        if (GameState.currentStats[this.partyIds[i]][2] > 0) {
                            if (this.allyBuffs[i][10] > 0) {
                                this.chargeGauge[i] += 0;
                            } else if (this.allyBuffs[i][2] > 0) {
                                this.chargeGauge[i] += this.chargeRate[i] - this.allyBuffs[i][3];
                            } else if (this.allyBuffs[i][8] > 0) {
                                this.chargeGauge[i] += this.chargeRate[i] + this.allyBuffs[i][9];
                            } else if (this.critBoost) {
                                this.chargeGauge[i] += this.chargeRate[i] + 5;
                            } else if (this.dodgeBoost) {
                                this.chargeGauge[i] += this.chargeRate[i] + 5;
                            } else {
                                this.chargeGauge[i] += this.chargeRate[i];
                            }
                            // Ally status timers, [10] included, drop by one on every charging
                            // update, as the enemies' do below.
                            countDownStatus(this.allyBuffs[i]);
                            if (this.chargeGauge[i] >= 1000) {
                                // Damage over time on an ally lands when its turn comes. If it
                                // kills, the turn is skipped and the defeat check runs.
                                if (this.allyBuffs[i][0] > 0) {
                                    this.addPopup(this.actors[i], true, this.allyBuffs[i][1]);
                                    GameState.currentStats[this.partyIds[i]][2] -= this.allyBuffs[i][1];
                                    if (GameState.currentStats[this.partyIds[i]][2] <= 0) {
                                        GameState.currentStats[this.partyIds[i]][2] = 0;
                                        this.actors[i].setAnim((byte) 6);
                                        this.lootList[i] = 0;
                                        this.levelUps[i] = 0;
                                        this.allyBuffs[i][0] = 0;
                                        this.allyBuffs[i][1] = 0;
                                        if (this.allAlliesDead()) {
                                            this.setState(12);
                                            break;
                                        }
                                        this.setState(-1);
                                        break;
                                    }
                                }
                                this.currentIndex = i;
                                // Only member id 2's turns count toward the boost, which ends on
                                // its fourth turn after casting.
                                if (this.boostActive) {
                                    if (this.partyIds[i] == 2) {
                                        this.boostTurns++;
                                    }
                                    if (this.boostTurns > 3) {
                                        this.boostActive = false;
                                        this.boostTurns = 0;
                                        this.atkBoost = false;
                                        this.defBoost = false;
                                        this.critBoost = false;
                                        this.spdBoost = false;
                                        this.dodgeBoost = false;
                                    }
                                }
                                this.buildPortraits();
                                this.previousIndex = this.currentIndex;
                                // The enemy cursor starts on the first living enemy.
                                this.moveTargetCursor(0, 1);
                                this.useCrit = false;
                                if (MenuScreen.equipSlots[this.partyIds[i]][1] == 0) {
                                    this.useCrit = true;
                                } else if (MenuScreen.equipSlots[this.partyIds[i]][1] == 3 && MenuScreen.equipLevels[3] >= 4) {
                                    int member = this.currentIndex;
                                    this.fxTick = 0;
                                    this.lastFxTick = 0;
                                    this.effectPhase = 0;
                                    this.effectTarget = member;
                                    this.effectTargetX = 216;
                                    this.effectTargetY = 467;
                                    this.effectCount = 10;
                                    this.floatFx = new int[this.effectCount][7];
                                    for (int j = 0; j < this.effectCount; j++) {
                                        this.floatFx[j][5] = (MathUtils.randomInRangeUnordered(0, 1) << 1) - 1;
                                        this.floatFx[j][6] = (MathUtils.randomInRangeUnordered(0, 1) << 1) - 1;
                                        this.floatFx[j][0] = 230;
                                        this.floatFx[j][1] = 50;
                                        this.floatFx[j][2] = -this.floatFx[j][5] * MathUtils.randomInRangeUnordered(3, 12);
                                        this.floatFx[j][3] = -this.floatFx[j][6] * MathUtils.randomInRangeUnordered(3, 12);
                                        this.floatFx[j][4] = 0;
                                    }
                                }
                                allyReady = true;
                                break;
                            }
                        }
                    }
                    // Weapon levels 3, 4 and 5 set the crit factor to 3, 4 and 5. Levels 4 and 5
                    // also add attack passes.
                    if (allyReady) {
                        BattleScreen.critMultiplier = 2;
                        BattleScreen.attackLoops = 1;
                        if (this.useCrit) {
                            if (MenuScreen.equipLevels[0] == 3) {
                                BattleScreen.critMultiplier = 3;
                            } else if (MenuScreen.equipLevels[0] == 4) {
                                BattleScreen.critMultiplier = 4;
                                BattleScreen.attackLoops = 2;
                            } else if (MenuScreen.equipLevels[0] == 5) {
                                BattleScreen.critMultiplier = 5;
                                BattleScreen.attackLoops = 3;
                            }
                        }
                        this.resetMenu(true);
                        this.setState(1);
                        BattleScreen.actionMode = -100;
                        break;
                    }
                    boolean enemyReady = false;
                    for (byte e = 0; e < this.enemyCount; e++) {
                        if (this.unitStatsTable[e][2] > 0) {
                            if (this.enemyBuffs[e][10] > 0) {
                                this.gauge[e] += 0;
                            } else if (this.enemyBuffs[e][2] > 0) {
                                this.gauge[e] += this.enemyChargeRate[e] - this.enemyBuffs[e][3];
                            } else if (this.enemyBuffs[e][8] > 0) {
                                this.gauge[e] += this.enemyChargeRate[e] + this.enemyBuffs[e][9];
                            } else if (this.spdBoost) {
                                this.gauge[e] += this.enemyChargeRate[e] - 5;
                            } else {
                                this.gauge[e] += this.enemyChargeRate[e];
                            }
                            // Enemy damage over time lands when the timer ends in 1. A timer
                            // starting at 31 hits at 31, 21, 11 and 1, four times.
                            if (this.enemyBuffs[e][0] > 0 && this.enemyBuffs[e][0] % 10 == 1) {
                                this.addPopup(this.actors[this.allyCount + e], false, this.enemyBuffs[e][1]);
                                this.unitStatsTable[e][2] -= this.enemyBuffs[e][1];
                                if (this.unitStatsTable[e][2] <= 0) {
                                    this.unitStatsTable[e][2] = 0;
                                    // An enemy killed by status is hidden and shows the death
                                    // effect; the next enemy is then checked.
                                    this.actors[this.allyCount + e].setActive(false);
                                    this.performAction(-1, e, true, true, true, false);
                                    this.enemyBuffs[e][0] = 0;
                                    this.enemyBuffs[e][1] = 0;
                                    if (this.allEnemiesDead()) {
                                        this.setState(11);
                                        break;
                                    }
                                    continue;
                                }
                            }
                            // Enemy status timers drop by one on every update this enemy is alive
                            // in the charging state. Durations therefore count charging ticks, not
                            // turns. It also counts down [10], the charge-stop value.
                            countDownStatus(this.enemyBuffs[e]);
                            if (this.gauge[e] >= 1000) {
                                this.targetIndex = e;
                                this.savedTargetIndex = this.targetIndex;
                                // An enemy attacks a random living member. hasDrain is set from
                                // that member's gear.
                                this.moveActorCursor(MathUtils.randomInRangeUnordered(0, this.allyCount - 1), 1);
                                this.previousIndex = this.currentIndex;
                                this.hasDrain = false;
                                if (MenuScreen.equipSlots[this.partyIds[this.currentIndex]][1] == 1) {
                                    this.hasDrain = true;
                                }
                                this.buildPortraits();
                                enemyReady = true;
                                break;
                            }
                        }
                    }
                    if (enemyReady) {
                        if (GameScreen.scriptedBattle) {
                            // In scripted battles, column 12 is the percent chance of a skill
                            // instead of a plain attack, with the variant picked at random.
                            if (MathUtils.randomInRangeUnordered(0, 100) < this.unitStatsTable[this.targetIndex][12]) {
                                BattleScreen.skillVariant = MathUtils.randomInRangeUnordered(0, BattleScreen.bossSkills[BattleScreen.unitIndex[this.targetIndex]].length - 1);
                                BattleScreen.actionMode = BattleScreen.bossSkills[BattleScreen.unitIndex[this.targetIndex]][BattleScreen.skillVariant][0];
                                this.toggleEnemySkillEffect(true);
                                switch (BattleScreen.actionMode) {
                                    case 11:
                                        // Both boss skill modes play the cast animation (base +
                                        // 4). Action 12 aims at every member and checks drain on
                                        // the whole party.
                                        this.actors[this.targetIndex + this.allyCount].setAnim((byte) (this.enemyAnimBase[this.targetIndex] + 4));
                                        this.sortDrawOrder(-1);
                                        break;
                                    case 12:
                                        this.currentIndex = 100;
                                        this.hasDrain = false;
                                        for (int i = 0; i < this.allyCount; i++) {
                                            if (MenuScreen.equipSlots[this.partyIds[i]][1] == 1) {
                                                this.hasDrain = true;
                                            }
                                        }
                                        this.actors[this.targetIndex + this.allyCount].setAnim((byte) (this.enemyAnimBase[this.targetIndex] + 4));
                                        this.sortDrawOrder(-1);
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                this.actors[this.targetIndex + this.allyCount].setAnim((byte) (this.enemyAnimBase[this.targetIndex] + 1));
                                BattleScreen.actionMode = 10;
                                this.sortDrawOrder(-1);
                            }
                        } else {
                            this.actors[this.targetIndex + this.allyCount].setAnim((byte) (this.enemyAnimBase[this.targetIndex] + 1));
                            BattleScreen.actionMode = 10;
                            this.sortDrawOrder(-1);
                        }
                        // Every enemy action passes through state 8 to stage its movement or
                        // sprites.
                        this.setState(8);
                    }
                    break;
                }
                case 0:
                    // -100 means the turn began without a choice yet, so accepting only reopens
                    // the command menu.
                    if (BattleScreen.actionMode == -100) {
                        if (GameScreen.consumeKey(196640)) {
                            this.resetMenu(true);
                            this.setState(1);
                        }
                        break;
                    }
                    if (GameScreen.consumeKey(33024)) {
                        if (this.currentIndex <= this.allyCount) {
                            this.currentIndex--;
                            if (this.currentIndex < 0) {
                                this.currentIndex = (byte) (this.allyCount - 1);
                            }
                            // Reviving skills and items cycle over fallen members; everything else
                            // cycles over living ones.
                            if (this.skillId != -100 && this.itemKind != 12) {
                                this.moveActorCursor(this.currentIndex, -1);
                            } else {
                                this.currentIndex = this.findFallenIndex(this.currentIndex, -1);
                            }
                            this.buildPortraits();
                            this.setState(this.state);
                        }
                        break;
                    }
                    if (GameScreen.consumeKey(16388)) {
                        if (this.currentIndex <= this.allyCount) {
                            this.currentIndex++;
                            if (this.currentIndex > this.allyCount - 1) {
                                this.currentIndex = 0;
                            }
                            if (this.skillId != -100 && this.itemKind != 12) {
                                this.moveActorCursor(this.currentIndex, 1);
                            } else {
                                this.currentIndex = this.findFallenIndex(this.currentIndex, 1);
                            }
                            this.buildPortraits();
                            this.setState(this.state);
                        }
                        break;
                    }
                    // Accepting an ally target starts the skill or item effect before staging in
                    // state 8.
                    if (GameScreen.consumeKey(196640)) {
                        if (BattleScreen.menuOrder[this.menuIndex] == 1) {
                            this.toggleAllySkillEffect(true);
                        } else if (BattleScreen.menuOrder[this.menuIndex] == 2) {
                            this.toggleItemEffect(true);
                        }
                        this.setState(8);
                        break;
                    }
                    // Backing out restores the acting member and the saved enemy target before
                    // reopening the menu.
                    if (GameScreen.consumeKey(262144)) {
                        this.currentIndex = this.previousIndex;
                        this.targetIndex = this.savedTargetIndex;
                        this.buildPortraits();
                        this.resetMenu(false);
                        this.setState(1);
                    }
                    break;
                case 1:
                    // Menu navigation is a fixed map between the six slots. Slot 0 can only be
                    // reached from slot 3 when GameScreen.isUnlockedFor(1) holds.
                    if (GameScreen.consumeKey(4112)) {
                        if (this.menuIndex == 1) {
                            this.menuIndex = 2;
                        } else if (this.menuIndex == 3) {
                            this.menuIndex = 2;
                        } else if (this.menuIndex == 4) {
                            this.menuIndex = 1;
                        } else if (this.menuIndex == 5) {
                            this.menuIndex = 2;
                        }
                        this.setPanelTitle();
                    } else if (GameScreen.consumeKey(8256)) {
                        if (this.menuIndex == 1) {
                            this.menuIndex = 4;
                        } else if (this.menuIndex == 3) {
                            this.menuIndex = 4;
                        } else if (this.menuIndex == 2) {
                            this.menuIndex = 1;
                        } else if (this.menuIndex == 5) {
                            this.menuIndex = 4;
                        }
                        this.setPanelTitle();
                    }
                    if (GameScreen.consumeKey(16388)) {
                        if (!GameScreen.isUnlockedFor(1)) {
                            if (this.menuIndex == 1) {
                                this.menuIndex = 3;
                            } else if (this.menuIndex == 2) {
                                this.menuIndex = 3;
                            } else if (this.menuIndex == 4) {
                                this.menuIndex = 3;
                            } else if (this.menuIndex == 5) {
                                this.menuIndex = 1;
                            }
                        } else if (this.menuIndex == 1) {
                            this.menuIndex = 3;
                        } else if (this.menuIndex == 2) {
                            this.menuIndex = 3;
                        } else if (this.menuIndex == 4) {
                            this.menuIndex = 3;
                        } else if (this.menuIndex == 5) {
                            this.menuIndex = 1;
                        } else if (this.menuIndex == 3) {
                            this.menuIndex = 0;
                        }
                        this.setPanelTitle();
                        break;
                    }
                    if (GameScreen.consumeKey(33024)) {
                        if (!GameScreen.isUnlockedFor(1)) {
                            if (this.menuIndex == 1) {
                                this.menuIndex = 5;
                            } else if (this.menuIndex == 2) {
                                this.menuIndex = 5;
                            } else if (this.menuIndex == 3) {
                                this.menuIndex = 1;
                            } else if (this.menuIndex == 4) {
                                this.menuIndex = 5;
                            }
                        } else if (this.menuIndex == 1) {
                            this.menuIndex = 5;
                        } else if (this.menuIndex == 2) {
                            this.menuIndex = 5;
                        } else if (this.menuIndex == 3) {
                            this.menuIndex = 1;
                        } else if (this.menuIndex == 4) {
                            this.menuIndex = 5;
                        } else if (this.menuIndex == 0) {
                            this.menuIndex = 3;
                        }
                        this.setPanelTitle();
                        break;
                    }
                    if (GameScreen.consumeKey(196640)) {
                        // The actor, target and slot are saved so backing out of any submenu can
                        // restore them.
                        this.previousIndex = this.currentIndex;
                        this.savedTargetIndex = this.targetIndex;
                        this.savedMenuIndex = this.menuIndex;
                        switch (BattleScreen.menuOrder[this.menuIndex]) {
                            case 0:
                                BattleScreen.actionMode = 0;
                                this.setState(2);
                                break;
                            case 1:
                                BattleScreen.actionMode = -100;
                                this.setState(3);
                                break;
                            case 2:
                                BattleScreen.actionMode = -100;
                                MenuScreen.enterScreen(2);
                                this.setState(5);
                                break;
                            case 3:
                                BattleScreen.actionMode = -100;
                                MenuScreen.enterScreen(4);
                                this.setState(6);
                                break;
                            case 4:
                                BattleScreen.actionMode = -100;
                                this.setState(10);
                                break;
                            case 5:
                                BattleScreen.actionMode = -100;
                                // Command 5 costs 5000 coins and ends the battle as a win. With
                                // fewer coins, a message shows and the menu stays open.
                                if (GameState.getCoins() >= 5000) {
                                    GameState.addCoins(-5000);
                                    this.applyRetreatCost();
                                    break;
                                }
                                UiRenderer.showMessage("\u91d1\u5e01\u4e0d\u8db3", 16711680);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 2:
                    // Moving the enemy cursor wraps at both ends and then skips fallen enemies in
                    // the same direction.
                    if (GameScreen.consumeKey(37136)) {
                        if (this.targetIndex <= this.enemyCount) {
                            this.targetIndex--;
                            if (this.targetIndex < 0) {
                                this.targetIndex = (byte) (this.enemyCount - 1);
                            }
                            this.moveTargetCursor(this.targetIndex, -1);
                            this.setState(this.state);
                        }
                        break;
                    }
                    if (GameScreen.consumeKey(24644)) {
                        if (this.targetIndex <= this.enemyCount) {
                            this.targetIndex++;
                            if (this.targetIndex > this.enemyCount - 1) {
                                this.targetIndex = 0;
                            }
                            this.moveTargetCursor(this.targetIndex, 1);
                            this.setState(this.state);
                        }
                        break;
                    }
                    if (GameScreen.consumeKey(196640)) {
                        // A plain attack plays the attacker's animation 1 here; skills set up
                        // their sprites. State 8 then moves the actor.
                        switch (BattleScreen.actionMode) {
                            case 0:
                                this.actors[this.previousIndex].setAnim((byte) 1);
                                this.sortDrawOrder(-1);
                                break;
                            case 1:
                            case 2:
                                this.toggleAllySkillEffect(true);
                                break;
                            default:
                                break;
                        }
                        this.setState(8);
                        break;
                    }
                    if (GameScreen.consumeKey(262144)) {
                        this.currentIndex = this.previousIndex;
                        this.targetIndex = this.savedTargetIndex;
                        this.resetMenu(false);
                        this.setState(1);
                    }
                    break;
                case 3:
                    if (GameScreen.consumeKey(16388)) {
                        this.scrollTick = 0;
                        this.scrollOffset = 0;
                        this.skillCursor--;
                        // The page moves up when the cursor reaches the top visible row. Wrapping
                        // past the first skill jumps to the last, with the page showing the final
                        // three rows.
                        if (this.skillPage > 0 && this.skillCursor - this.skillPage <= 0) {
                            this.skillPage--;
                        }
                        if (this.skillCursor < 0) {
                            this.skillCursor = (byte) (this.skillCount - 1);
                            this.skillPage = (byte) (this.skillCount - 3);
                            if (this.skillPage < 0) {
                                this.skillPage = 0;
                            }
                        }
                        if (this.skillCursor < this.learnedCount) {
                            this.prepareSkill();
                        }
                        break;
                    }
                    if (GameScreen.consumeKey(33024)) {
                        this.scrollTick = 0;
                        this.scrollOffset = 0;
                        this.skillCursor++;
                        // The page moves down when the cursor reaches the third visible row,
                        // unless the last page is showing. Wrapping past the end returns to the
                        // top.
                        if (this.skillPage + 3 < this.skillCount && this.skillCursor - this.skillPage >= 2) {
                            this.skillPage++;
                        }
                        if (this.skillCursor > this.skillCount - 1) {
                            this.skillCursor = 0;
                            this.skillPage = 0;
                        }
                        if (this.skillCursor < this.learnedCount) {
                            this.prepareSkill();
                        }
                        break;
                    }
                    if (GameScreen.consumeKey(196640)) {
                        if (this.skillCursor < this.learnedCount) {
                            this.scrollTick = 0;
                            this.scrollOffset = 0;
                            // The cost check comes before actionMode is set, so a refused skill
                            // leaves the previous mode.
                            if (GameState.currentStats[this.partyIds[this.currentIndex]][3] < this.skillCost) {
                                UiRenderer.showMessage("\u5185\u529b\u4e0d\u8db3", 16711680);
                                break;
                            }
                            BattleScreen.actionMode = GameState.skillTable[this.skillId][0];
                            if (this.skillId == -100) {
                                if (this.findFallenIndex(0, 1) == -1) {
                                    UiRenderer.showMessage("\u65e0\u590d\u6d3b\u5bf9\u8c61", 16711680);
                                    break;
                                }
                                this.previousIndex = this.currentIndex;
                                this.currentIndex = this.findFallenIndex(this.currentIndex, -1);
                                this.setState(0);
                                break;
                            }
                            this.previousIndex = this.currentIndex;
                            this.savedTargetIndex = this.targetIndex;
                            // The skill's column 0 mode picks the target step: -2 and -1 choose
                            // among allies, 1 chooses an enemy and 2 preselects every enemy with
                            // 100.
                            switch (BattleScreen.actionMode) {
                                case -2:
                                    this.currentIndex = 100;
                                    this.setState(0);
                                    break;
                                case -1:
                                    this.currentIndex = this.previousIndex;
                                    this.setState(0);
                                    break;
                                case 1:
                                    this.targetIndex = this.savedTargetIndex;
                                    this.setState(2);
                                    break;
                                case 2:
                                    this.targetIndex = 100;
                                    this.setState(2);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        UiRenderer.showMessage("\u6280\u80fd\u5c1a\u672a\u4e60\u5f97", 16711680);
                        break;
                    }
                    if (GameScreen.consumeKey(262144)) {
                        this.scrollTick = 0;
                        this.scrollOffset = 0;
                        this.currentIndex = this.previousIndex;
                        this.targetIndex = this.savedTargetIndex;
                        this.resetMenu(false);
                        this.setState(1);
                    }
                    break;
                case 5:
                    // A set itemTargetSlot ends the turn and refreshes that member. Otherwise
                    // the item menu just returns to the command menu.
                    if (BattleScreen.itemTargetSlot != -1) {
                        this.resetMenu(false);
                        this.finishTurn(this.previousIndex, true);
                        this.refreshUnit(BattleScreen.itemTargetSlot, true);
                        BattleScreen.itemTargetSlot = -1;
                        break;
                    }
                    // Leaving the item menu without using an item returns to the command menu with
                    // the turn still open.
                    this.resetMenu(false);
                    this.setState(1);
                    break;
                case 6:
                    this.resetMenu(false);
                    this.setState(1);
                    break;
                case 7:
                    switch (BattleScreen.actionMode) {
                        case -2:
                        case -1:
                            if (BattleScreen.menuOrder[this.menuIndex] == 1) {
                                this.resolveAllySkill(false);
                                break;
                            }
                            // Item use waits for the single item sprite to finish, then applies
                            // the item through GameState.applyBonus and shows its number.
                            if (BattleScreen.menuOrder[this.menuIndex] == 2 && this.targetSprites != null && this.targetSprites[0].isFinished(1)) {
                                for (byte b = 0; b < this.allyCount; b++) {
                                    if (this.currentIndex == b) {
                                        if (GameState.currentStats[this.partyIds[b]][2] > 0 || this.itemKind == 12) {
                                            GameState.applyBonus(this.partyIds[b], BattleScreen.selectedIndex);
                                            this.performAction(b, -1, false, false, false, this.actionTurn == 0);
                                        }
                                        if (this.itemKind == 12) {
                                            this.refreshUnit(b, true);
                                        }
                                    }
                                }
                                this.toggleItemEffect(false);
                                this.finishTurn(this.previousIndex, true);
                                this.actionTurn++;
                            }
                            break;
                        case 1:
                        case 2:
                            this.resolveAllySkill(true);
                            break;
                        case 10:
                            // Enemy attack: hit ticks follow CollisionResolver.canMove on the
                            // enemy sprite. When its animation ends it returns to formation, and
                            // the drain, defeat and victory checks run in that order.
                            if (CollisionResolver.canMove(this.actors[this.allyCount + this.targetIndex])) {
                                this.performAction(this.currentIndex, this.targetIndex, false, false, true, this.actionTurn == 0);
                                this.actionTurn++;
                            }
                            if (this.actors[this.allyCount + this.targetIndex].isFinished(1)) {
                                Actor attacker = this.actors[this.allyCount + this.targetIndex];
                                int x = this.originX - this.formationOffsets[this.enemyCount - 1][this.targetIndex][0];
                                attacker.place(x, this.formationOffsets[this.enemyCount - 1][this.targetIndex][1] + this.originY,
                                        (byte) (this.enemyAnimBase[this.targetIndex] + 0));
                                this.sortDrawOrder(-1);
                                this.actors[this.currentIndex].setAnim(GameState.currentStats[this.partyIds[this.currentIndex]][2] > 0 ? (byte) 0 : (byte) 6);
                                if (this.allAlliesDead()) {
                                    this.setState(12);
                                } else {
                                    if (this.hasDrain) {
                                        this.showDrainPopup(this.actors[this.allyCount + this.targetIndex].x + MathUtils.randomInRangeUnordered(-30, -10) - TileMap.getScrollX(),
                                                this.actors[this.allyCount + this.targetIndex].y + MathUtils.randomInRangeUnordered(-40, -15) - TileMap.getScrollY(), 6);
                                        this.unitStatsTable[this.targetIndex][2] -= BattleScreen.drainAmount;
                                    }
                                    if (this.unitStatsTable[this.targetIndex][2] > 0) {
                                        // The enemy's gauge is spent through savedTargetIndex, the
                                        // enemy copied when its turn began.
                                        this.finishTurn(this.savedTargetIndex, false);
                                    } else {
                                        this.actors[this.allyCount + this.targetIndex].setActive(false);
                                        if (this.allEnemiesDead()) {
                                            this.setState(11);
                                        } else {
                                            this.finishTurn(this.savedTargetIndex, false);
                                        }
                                    }
                                }
                            }
                            break;
                        case 11:
                        case 12:
                            // Boss skill hits land on ticks of the last sprite and strike each
                            // living chosen member.
                            if (CollisionResolver.canMove(this.targetSprites[BattleScreen.targetCount - 1])) {
                                for (byte b = 0; b < this.allyCount; b++) {
                                    if ((this.currentIndex == 100 || this.currentIndex == b) && GameState.currentStats[this.partyIds[b]][2] > 0) {
                                        this.performAction(b, this.savedTargetIndex, false, false, false, this.actionTurn == 0);
                                    }
                                }
                                this.actionTurn++;
                            }
                            for (int i = 0; i < BattleScreen.targetCount; i++) {
                                if (this.targetSprites[i].isFinished(1)) {
                                    this.targetSprites[i].setActive(false);
                                }
                            }
                            // The effect ends when the sprite chosen by targetSlot finishes. Drain
                            // and a possible enemy death are checked before the enemy's turn ends.
                            if (this.targetSprites[BattleScreen.targetCount - BattleScreen.targetSlot].isFinished(1)) {
                                BattleScreen.dimField = false;
                                BattleScreen.keepShaking = false;
                                this.toggleEnemySkillEffect(false);
                                BattleScreen.targetSlot = 1;
                                if (this.allAlliesDead()) {
                                    this.setState(12);
                                } else {
                                    if (this.hasDrain) {
                                        this.showDrainPopup(this.actors[this.allyCount + this.targetIndex].x + MathUtils.randomInRangeUnordered(-30, -10) - TileMap.getScrollX(),
                                                this.actors[this.allyCount + this.targetIndex].y + MathUtils.randomInRangeUnordered(-40, -15) - TileMap.getScrollY(), 6);
                                        this.unitStatsTable[this.targetIndex][2] -= BattleScreen.drainAmount;
                                    }
                                    if (this.unitStatsTable[this.targetIndex][2] <= 0) {
                                        this.actors[this.allyCount + this.targetIndex].setActive(false);
                                        if (this.allEnemiesDead()) {
                                            this.setState(11);
                                            break;
                                        }
                                    }
                                    this.finishTurn(this.savedTargetIndex, false);
                                }
                            }
                            break;
                        default:
                            // Default is the plain ally attack. Hits follow the attacker's sprite,
                            // then every ally goes back to formation and the struck enemy plays
                            // idle or fallen.
                            if (CollisionResolver.canMove(this.actors[this.currentIndex])) {
                                this.performAction(this.currentIndex, this.targetIndex, true, false, true, this.actionTurn == 0);
                                this.actionTurn++;
                            }
                            // The attacker's action must finish attackLoops times before the turn
                            // ends, so higher weapon tiers hold the attack longer.
                            if (this.actors[this.currentIndex].isFinished(BattleScreen.attackLoops)) {
                                for (int i = 0; i < this.allyCount; i++) {
                                    this.actors[i].place(this.formationOffsets[this.allyCount - 1][i][0] + this.originX,
                                            this.formationOffsets[this.allyCount - 1][i][1] + this.originY,
                                            GameState.currentStats[this.partyIds[i]][2] > 0 ? (byte) 0 : (byte) 6);
                                    this.actors[i].setActive(true);
                                }
                                this.sortDrawOrder(-1);
                                this.actors[this.allyCount + this.targetIndex].setAnim(this.unitStatsTable[this.targetIndex][2] > 0 ? (byte) 0 : (byte) 6);
                                if (this.allEnemiesDead()) {
                                    this.setState(11);
                                } else {
                                    this.finishTurn(this.previousIndex, true);
                                }
                            }
                            break;
                    }
                    break;
                case 8:
                    switch (BattleScreen.actionMode) {
                        case -2:
                        case -1:
                            this.setState(7);
                            break;
                        case 1:
                        case 2:
                            // One-sprite skills go straight to resolving. Larger counts place one
                            // sprite every third tick at skillAreaOffsets: a count of 4 places
                            // them at ticks 0, 3, 6 and 9 and resolves at 12.
                            if (BattleScreen.targetCount == 1) {
                                this.setState(7);
                                break;
                            }
                            if (BattleScreen.castStep % 3 == 0) {
                                this.targetSprites[BattleScreen.castStep / 3].place(
                                        this.originX - this.formationOffsets[this.allyCount - 1][0][0] - BattleScreen.skillAreaOffsets[this.skillId][BattleScreen.castStep / 3][0],
                                        this.originY + BattleScreen.skillAreaOffsets[this.skillId][BattleScreen.castStep / 3][1],
                                        (byte) GameState.skillTable[this.skillId][4]);
                                this.targetSprites[BattleScreen.castStep / 3].setActive(true);
                            }
                            for (int i = 0; i < BattleScreen.targetCount; i++) {
                                if (this.targetSprites[i].isFinished(1)) {
                                    this.targetSprites[i].setActive(false);
                                }
                            }
                            if (++BattleScreen.castStep >= BattleScreen.targetCount * 3) {
                                this.setState(7);
                                BattleScreen.castStep = 0;
                            }
                            break;
                        case 10:
                            // The enemy moves onto the member it attacks, one pixel lower, in its
                            // attack animation.
                            this.actors[this.targetIndex + this.allyCount].place(this.actors[this.currentIndex].x,
                                    this.actors[this.currentIndex].y + 1, (byte) (this.enemyAnimBase[this.targetIndex] + 2));
                            this.sortDrawOrder(-1);
                            this.setState(7);
                            break;
                        case 11:
                        case 12:
                            // Boss skills that fit the party were placed at setup. Larger ones are
                            // staggered per boss row and variant below; other rows reach state 7
                            // only through their own branch.
                            if (BattleScreen.targetCount <= this.allyCount) {
                                this.setState(7);
                                break;
                            }
                            switch (BattleScreen.unitIndex[this.targetIndex]) {
                                case 2:
                                case 6:
                                case 7:
                                case 8:
                                case 12:
                                    if (BattleScreen.skillVariant == 0) {
                                        if (BattleScreen.castStep % 3 == 0) {
                                            this.targetSprites[BattleScreen.castStep / 3].place(
                                                    this.originX - BattleScreen.skillAreaOffsets[14][BattleScreen.castStep / 3][0],
                                                    this.originY + BattleScreen.skillAreaOffsets[14][BattleScreen.castStep / 3][1],
                                                    (byte) BattleScreen.bossSkills[BattleScreen.unitIndex[this.targetIndex]][BattleScreen.skillVariant][4]);
                                            this.targetSprites[BattleScreen.castStep / 3].setActive(true);
                                        }
                                        if (++BattleScreen.castStep >= BattleScreen.targetCount * 3) {
                                            this.setState(7);
                                            BattleScreen.castStep = 0;
                                        }
                                    }
                                    break;
                                case 10:
                                case 11:
                                    // Variant 2 places one sprite every second tick, each 24
                                    // pixels further, at the struck member's height.
                                    if (BattleScreen.skillVariant == 2) {
                                        if (BattleScreen.castStep % 2 == 0) {
                                            this.targetSprites[BattleScreen.castStep / 2].place(
                                                    this.originX - this.formationOffsets[this.allyCount - 1][0][0] + BattleScreen.castStep * 12,
                                                    this.actors[this.currentIndex].y,
                                                    (byte) BattleScreen.bossSkills[BattleScreen.unitIndex[this.targetIndex]][BattleScreen.skillVariant][4]);
                                            this.targetSprites[BattleScreen.castStep / 2].setActive(true);
                                        }
                                        if (++BattleScreen.castStep >= BattleScreen.targetCount * 2) {
                                            this.setState(7);
                                            BattleScreen.castStep = 0;
                                        }
                                        break;
                                    }
                                    // Variant 3 places a column with one sprite per member every
                                    // second tick, with targetCount / allyCount columns. A count
                                    // of 9 with three members takes six ticks.
                                    if (BattleScreen.skillVariant == 3) {
                                        if (BattleScreen.castStep % 2 == 0) {
                                            for (int i = 0; i < this.allyCount; i++) {
                                                this.targetSprites[BattleScreen.castStep / 2 * this.allyCount + i].place(
                                                        this.originX - this.formationOffsets[this.allyCount - 1][0][0] + BattleScreen.castStep * 12,
                                                        this.originY + this.formationOffsets[this.allyCount - 1][i][1],
                                                        (byte) BattleScreen.bossSkills[BattleScreen.unitIndex[this.targetIndex]][BattleScreen.skillVariant][4]);
                                                if (GameState.currentStats[this.partyIds[i]][2] > 0) {
                                                    this.targetSprites[BattleScreen.castStep / 2 * this.allyCount + i].setActive(true);
                                                    if (i == 2) {
                                                        BattleScreen.targetSlot = this.allyCount - i;
                                                    } else if (i == 1) {
                                                        BattleScreen.targetSlot = this.allyCount - i;
                                                    } else if (i == 0) {
                                                        BattleScreen.targetSlot = this.allyCount - i;
                                                    }
                                                } else {
                                                    this.targetSprites[BattleScreen.castStep / 2 * this.allyCount + i].setActive(false);
                                                }
                                            }
                                        }
                                        if (++BattleScreen.castStep >= BattleScreen.targetCount / this.allyCount * 2) {
                                            this.setState(7);
                                            BattleScreen.castStep = 0;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            for (int i = 0; i < BattleScreen.targetCount; i++) {
                                if (this.targetSprites[i].isFinished(1)) {
                                    this.targetSprites[i].setActive(false);
                                }
                            }
                            break;
                        default:
                            // A plain attack waits for the wind-up, then moves the attacker onto
                            // the enemy in animation 2.
                            if (this.actors[this.previousIndex].isFinished(1)) {
                                this.actors[this.previousIndex].place(this.actors[this.allyCount + this.targetIndex].x,
                                        this.actors[this.allyCount + this.targetIndex].y + 1, (byte) 2);
                                this.sortDrawOrder(-1);
                                this.setState(7);
                            }
                            break;
                    }
                    break;
                case 10:
                    // Scripted battles refuse escape and go back to charging without spending the
                    // turn.
                    if (GameScreen.scriptedBattle) {
                        UiRenderer.showMessage("\u65e0\u6cd5\u9003\u8dd1", 3085102);
                        this.setState(-1);
                        break;
                    }
                    // Escape succeeds on 20%, and scripted battles never allow it. A failed
                    // escape spends the turn.
                    if (MathUtils.randomInRangeUnordered(0, 100) < 20) {
                        UiRenderer.showMessage("\u9003\u8dd1\u6210\u529f", 3085102);
                        this.state = -2;
                        break;
                    }
                    UiRenderer.showMessage("\u9003\u8dd1\u5931\u8d25", 3085102);
                    this.finishTurn(this.previousIndex, true);
                    break;
                case 11:
                    if (GameScreen.consumeKey(196640) && GameScreen.rewardReady()) {
                        // A pending skill message and remaining level-ups are shown one per
                        // confirm before the step advances.
                        if (this.learnedSkill >= 0) {
                            GameScreen.showSkillLearned(this.partyIds[this.lootStep], this.learnedSkill);
                            this.learnedSkill = -1;
                            break;
                        }
                        if (this.levelUpsLeft > 0) {
                            this.levels[this.lootStep]++;
                            GameScreen.showLevelUp(this.partyIds[this.lootStep], this.levels[this.lootStep]);
                            int member = this.partyIds[this.lootStep];
                            byte level = this.levels[this.lootStep];
                            byte newSkill = -1;
                            // A skill is announced only when the new level equals its required
                            // level exactly, so skipped levels announce nothing.
                            for (byte slot = (byte) (this.skillCount - 1); slot >= 0; slot--) {
                                if (level == GameState.skillTable[GameState.gridTable[member][slot]][7]) {
                                    newSkill = GameState.gridTable[member][slot];
                                    break;
                                }
                            }
                            this.learnedSkill = newSkill;
                            this.levelUpsLeft--;
                            break;
                        }
                        // Each confirm advances one step of the victory sequence. It goes through
                        // each ally's award and level-ups, then the coin slot, then fixed entries
                        // up to lootLength, then dropped items up to lootCount, and finally
                        // scene 14.
                        this.lootStep++;
                        if (this.lootStep < this.allyCount) {
                            GameScreen.rewardExperience(this.partyIds[this.lootStep], this.lootList[this.lootStep]);
                            if (this.levelUps[this.lootStep] > 0) {
                                this.levelUpsLeft = this.levelUps[this.lootStep];
                            }
                            break;
                        }
                        // In scripted battles the coin step also adds 200 to GameScreen.statD.
                        if (this.lootStep == this.allyCount) {
                            GameScreen.rewardCoins(this.lootList[this.lootStep]);
                            if (GameScreen.scriptedBattle) {
                                GameScreen.statD += 200;
                            }
                            break;
                        }
                        if (this.lootStep < this.lootLength) {
                            GameScreen.rewardCrystals(this.lootList[this.lootStep]);
                            break;
                        }
                        if (this.lootStep < this.lootCount) {
                            // The bag check runs before each drop is shown; scripted drops go
                            // through GameScreen.rewardItem.
                            if (GameState.canAddItems(1)) {
                                UiRenderer.showMessage("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3", 16711680);
                                break;
                            }
                            if (GameScreen.scriptedBattle) {
                                GameScreen.rewardItem(this.lootList[this.lootStep], 1, false);
                                break;
                            }
                            // Outside scripted battles, an item id is shown as hundreds and remainder.
                            // 307 is passed as 3 and 7.
                            GameScreen.showItemDrop((byte) (this.lootList[this.lootStep] / 100), (byte) (this.lootList[this.lootStep] % 100), 1);
                            break;
                        }
                        GameScreen.enterScene((byte) 14);
                    }
                    break;
                case 12:
                    // With unlockCheck set, defeat opens a menu or popup once. Otherwise it goes
                    // straight to scene 13.
                    if (GameScreen.unlockCheck && !BattleScreen.retreating) {
                        BattleScreen.retreating = true;
                        if (GameScreen.isUnlockedFor(1)) {
                            GameScreen.startMenu(-2, true);
                            break;
                        }
                        GameScreen.openDefeatPopup();
                        break;
                    }
                    if (!BattleScreen.retreating) {
                        GameScreen.enterScene((byte) 13);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Restores every member to full health and column 3, returns their awards and clears their
     * statuses. finishTurn returns to charging and spends the saved enemy's gauge.
     */
    public final void resetUnits() {
        BattleScreen.retreating = false;
        this.finishTurn(this.savedTargetIndex, false);
        for (int i = 0; i < this.allyCount; i++) {
            this.lootList[i] = this.savedAwards[i];
            GameState.currentStats[this.partyIds[i]][2] = GameState.maxStats[this.partyIds[i]][2];
            GameState.currentStats[this.partyIds[i]][3] = GameState.maxStats[this.partyIds[i]][3];
            this.actors[i].setAnim((byte) 0);
            for (int j = 0; j < 12; j++) {
                this.allyBuffs[i][j] = 0;
            }
        }
    }

    /**
     * Kills every living enemy with its death effect and moves to the victory state. Rewards then
     * follow the normal rules.
     */
    public final void applyRetreatCost() {
        for (int i = 0; i < this.enemyCount; i++) {
            if (this.unitStatsTable[i][2] > 0) {
                this.unitStatsTable[i][2] = 0;
                this.actors[this.allyCount + i].setActive(false);
                this.performAction(-1, i, true, true, true, false);
            }
        }
        this.setState(11);
    }

    /**
     * Sets the member's award to expForLevel of its level minus its experience minus 1, and its
     * level-ups to 0.
     */
    public final void recoverUnit() {
        this.levels[this.recoverIndex] = GameState.getLevel(this.partyIds[this.recoverIndex]);
        this.lootList[this.recoverIndex] = GameState.expForLevel(this.levels[this.recoverIndex]) - GameState.getExp(this.partyIds[this.recoverIndex]) - 1;
        this.levelUps[this.recoverIndex] = 0;
    }

    /**
     * Drops the battle sprites and images so the garbage collector can reclaim them. Shared images
     * 1 and 2 are kept for the next battle.
     */
    public final void releaseResources() {
        for (int i = 0; i < this.allyCount + this.enemyCount; i++) {
            this.actors[i] = null;
        }
        for (int i = 0; i < 10; i++) {
            this.popups[i] = null;
        }
        this.menuPanel = null;
        this.targetSprites = null;
        this.boostBox = null;
        for (int i = 0; i < ResourceLoader.images.length; i++) {
            if (i != 1 && i != 2) {
                ResourceLoader.images[i] = null;
            }
        }
        for (int i = 0; i < this.unitSprites.length; i++) {
            this.unitSprites[i] = null;
        }
        for (int i = 0; i < this.allyCount; i++) {
            this.portraits[i] = null;
            this.altPortraits[i] = null;
            this.orderedPortraits[i] = null;
        }
        this.headerSprite = null;
        this.uiSprite = null;
        this.frameSprite = null;
        this.iconSheet = null;
        System.gc();
    }
}
