/*
 * Runs a two-fighter game on a 128x128 full-screen MIDP Canvas. A loop thread advances a pausable
 * game clock, applies the pending key, updates, and then waits until paint has drawn the frame.
 * The integer screen field selects both the input handling in handleInput and the drawing in
 * paint. setScreen changes that field either at once or through screen 2, where a ready bar covers
 * the loading done by onLeaveScreen and onEnterScreen before changeScreen resets the new screen's
 * state. In a fight (screen 0) the hero and enemy each move through numbered states: setHeroState
 * and setEnemyState charge stamina and deal damage as an attack state ends, and updateAi picks
 * enemy moves using chance values copied from the current levelTable row. Round timers, knockdowns
 * and the hit tallies pick the result screen, and after a win the skill panel adds stat points and
 * advances levelIndex to the next row.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * keyPressed, keyReleased, handleInput, update, paint, setScreen, pauseGame and resumeGame all
 * synchronize on this instance. Key events from the platform thread therefore cannot interleave
 * with the loop thread's update, and run waits on the same monitor until paint signals that the
 * frame is drawn.
 */
public final class GameScreen extends Canvas implements Runnable, CommandListener {
  /**
   * Sheet built from interface.png. Draw calls pass it together with frame indices whose sizes are
   * read from levelFrames, which holds the same sheet's frames.
   */
  static FontSheet gfx;
  FightWithShadow2 midlet;
  /**
   * Handshake with run: run clears repaintDone before asking for a repaint and waits until paint
   * sets it back to true and calls notifyAll. painting keeps a second paint from starting while
   * one is under way.
   */
  private boolean repaintDone;
  private boolean painting;
  /**
   * 1000 means no key. keyPressed stores the mapped code here, and every path through handleInput
   * puts 1000 back, so each press is handled in one loop pass only.
   */
  private int keyDown = 1000;
  private int keyUp = 1000;
  /**
   * Real milliseconds since startClock as of the last updateClock call. Unlike gameClock it keeps
   * moving while paused, and wave reads it for the swaying arrows.
   */
  static long frameTime;
  /**
   * Set by drawIntro when the ready label appears; the plain transition leaves screen 2 2000 ms
   * after this.
   */
  static long pauseTime;
  /**
   * Set once a screen-2 transition's leave and enter hooks have run, after their loading; the fade
   * transition and drawIrisTransition time themselves from it.
   */
  static long stageTime;
  /**
   * gameClock when the current screen was entered; drawIntro, drawCountdown and the logo timeout
   * in update measure from it.
   */
  static long stateTime;
  /**
   * gameClock of the last setScreen call; screens 7 and 9 ignore their exit keys until inputDelay
   * has passed since then.
   */
  static long menuTime;
  /**
   * Scratch value in drawHud, reused for the remaining round time and for the time since
   * roundStart.
   */
  long countdown;
  /**
   * Rebuilt by drawHud each frame as mm:ss or, during a knockdown, as whole seconds.
   */
  String clockText = "06:30";
  private boolean paused = false;
  /**
   * Game time in milliseconds. updateClock adds elapsed real time only while paused is false, so
   * the fight timers, which all read this value, stop on the pause box.
   */
  public static long gameClock = 0L;
  /**
   * Real time at construction; frameTime is measured from it.
   */
  public static long startClock;
  /**
   * Frames of interface.png, used for the sizes of HUD, menu and panel sprites and for their
   * indices.
   */
  Frame[] levelFrames = null;
  /**
   * Frames of shrift1.png; drawListPage takes the sizes of entries 45 and 46 from here.
   */
  Frame[] fontFrames = null;
  /**
   * Loaded by onEnterScreen on the way into the menu and drawn at the origin by drawMenu.
   */
  Image coverImage = null;
  /**
   * Loaded on entering screen 21 and dropped on leaving it.
   */
  Image logoImage = null;
  /**
   * Image revealed cell by cell by drawIrisTransition during a fade transition.
   */
  Image fadeImage = null;
  /**
   * Loaded once in loadResources and repeated across the fight world by drawBackdrop.
   */
  Image backdropImage = null;
  /**
   * Selects both input handling and drawing. It is -1 until loadResources calls setScreen, and 2
   * while a transition to toScreen is in progress.
   */
  public int screen = -1;
  /**
   * Source and target of the transition that screen 2 is running; the hooks and changeScreen
   * receive them when the transition fires.
   */
  private int fromScreen;
  private int toScreen;
  /**
   * False while drawIntro is still opening the ready bar; once true, updateTimers runs the
   * transition's hooks.
   */
  private boolean transitionIn = false;
  /**
   * When set, drawIntro paints the whole screen black before the bar.
   */
  private boolean clearBackground = false;
  /**
   * Makes the leave and enter hooks of one transition run a single time.
   */
  private boolean transitionStarted = false;
  /**
   * True selects the fade transition timed by transitionTime; false selects the plain one timed
   * from pauseTime.
   */
  private boolean transitionMode = false;
  private boolean fadeDone;
  /**
   * Index into menuItems; handleInput wraps it at both ends.
   */
  int menuIndex = 0;
  /**
   * When not -1 and sceneFlag is set, updateTimers moves screen 1 on to nextScreen once half of
   * fadeInTime has passed since this time.
   */
  long sceneStart = 0L;
  boolean sceneFlag = false;
  /**
   * Target of that automatic switch. 0 goes through the screen-2 ready bar; any other value
   * switches at once.
   */
  int nextScreen = 0;
  /**
   * Labels shown by the main menu, rebuilt by onEnterScreen. Selection compares the chosen entry
   * with the label fields by content.
   */
  private String[] menuItems = null;
  /**
   * gameClock when buildList ran; drawListPage animates the panel open for inputDelay after it.
   */
  long listStart = 0L;
  /**
   * Alternating String name and Integer score entries, read and changed by submitInput.
   */
  public Vector items;
  /**
   * Character grid for screen 10: a Vector of pages, each a Vector of String entries, walked by
   * pageIndex and itemIndex.
   */
  Vector pages = null;
  int pageIndex = 0;
  int itemIndex = 0;
  /**
   * Text typed on screen 10, at most 10 characters.
   */
  String inputText = "";
  /**
   * Set when screen 10 input moved the selection or changed the text; paint clears it.
   */
  private boolean textDirty = false;
  /**
   * World x shown at the left screen edge; worldToScreenX subtracts it.
   */
  int scrollX = 0;
  /**
   * gameClock at the start of the current round, opener included. checkRoundEnd, heroKeyPressed,
   * updateAi and drawHud measure round phases from it.
   */
  long roundStart;
  boolean nextRoundDone = false;
  /**
   * Zero-based number of the current round; the opener shows it plus one.
   */
  int roundNumber = 0;
  /**
   * Hits landed on the hero, by attack kind, counted in enemyAttack; the stats panel shows them
   * and checkRoundEnd compares their sum with the hero's.
   */
  int enemyHitsA = 0;
  int enemyHitsB = 0;
  int enemyHitsC = 0;
  int heroHitsA = 0;
  int heroHitsB = 0;
  int heroHitsC = 0;
  /**
   * gameClock of the last landed hit of state 8 or 9. currentShake shakes the camera for
   * shakeDuration ms after it, and 0 means no such hit yet.
   */
  long lastHitTime = 0L;
  int shakeDuration = 600;
  /**
   * Animation names in /geroi.anm3, indexed by hero state number; several states share one
   * animation.
   */
  String[] heroAnimNames = {
    "10",
    "11",
    "12",
    "13",
    "14",
    "10",
    "16",
    "17",
    "18",
    "19",
    "20",
    "21",
    "20",
    "21",
    "24",
    "25",
    "28",
    "31",
    "30",
    "31",
    "32",
    "10",
    "11",
    "11",
    "10",
    "14",
    "14"
  };
  /**
   * For each hero state, the milliseconds after entering it at which updateHero runs the single
   * hit check. The same value is the animation time whose markers heroAttack reads. Only states 6,
   * 7, 8, 9, 16 and 17 use it.
   */
  int[] stateDelays = {
    0,
    0,
    0,
    0,
    0,
    0,
    100,
    150,
    1050,
    1100,
    0,
    0,
    0,
    0,
    0,
    0,
    250,
    500,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0
  };
  /**
   * Attack states picked at random by key 5: the left pair from states 0 or 2, the right pair from
   * states 1 or 3. The AI uses the enemy's copies in the same way.
   */
  int[] heroAttacksLeft = {6, 16};
  int[] heroAttacksRight = {7, 17};
  /**
   * Current hero state. It is only assigned in setHeroState, so costs, damage, timers and flags
   * change together.
   */
  int heroState = 0;
  /**
   * World position; heroDrawX is the screen position, recomputed on each update.
   */
  int heroX = 100;
  int heroY = 100;
  int heroDrawX = 100;
  int heroDrawY = 100;
  /**
   * Score offered to the high-score table by submitInput.
   */
  int score = 12345;
  /**
   * gameClock when heroState was entered; the animation and the state's timers run from it.
   */
  long heroStateStart = gameClock;
  /**
   * heroX at state entry. Walking states set heroX from it plus a distance based on elapsed time,
   * so the position does not depend on the frame rate.
   */
  int heroStartX = 0;
  /**
   * How long a knocked-down hero (state 25) stays down, in ms; a value over 9000 ends the fight.
   */
  int pendingDelay = 0;
  /**
   * Hero knockdowns this fight. Each one lowers the health restored afterwards by 230, and the
   * knockdown that reaches maxHitsFor gets the final 10000 ms wait.
   */
  int hitCount = 0;
  /**
   * Per-state flags: hitDone once the hit check ran, attackDone if the hit landed, counterDone if
   * the target was out of reach. setHeroState clears all three.
   */
  boolean hitDone = false;
  boolean attackDone = false;
  boolean counterDone = false;
  /**
   * Enemy animation names by enemy state. They are identical to heroAnimNames except entry 18, and
   * are looked up in whichever file animPath names.
   */
  String[] enemyAnimNames = {
    "10",
    "11",
    "12",
    "13",
    "14",
    "10",
    "16",
    "17",
    "18",
    "19",
    "20",
    "21",
    "20",
    "21",
    "24",
    "25",
    "28",
    "31",
    "10",
    "31",
    "32",
    "10",
    "11",
    "11",
    "10",
    "14",
    "14"
  };
  int[] enemyAttacksLeft = {6, 16};
  int[] enemyAttacksRight = {7, 17};
  int enemyState = 0;
  int enemyX = 200;
  int enemyY = 100;
  int enemyDrawX = 100;
  int enemyDrawY = 100;
  long enemyStateStart = gameClock;
  int enemyStartX = 0;
  int enemyPendingDelay = 0;
  int enemyHitCount = 0;
  /**
   * Same timings as stateDelays, read by updateEnemy and passed to enemyAttack.
   */
  int[] enemyStateDelays = {
    0,
    0,
    0,
    0,
    0,
    0,
    100,
    150,
    1050,
    1100,
    0,
    0,
    0,
    0,
    0,
    0,
    250,
    500,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0,
    0
  };
  boolean enemyHitDone = false;
  boolean enemyAttackDone = false;
  boolean enemyCounterDone = false;
  /**
   * Health and stamina run from 0 to 1000; each change is clamped to that range.
   */
  int enemyHealth = 1000;
  int heroHealth = 1000;
  int enemyStamina = 1000;
  int heroStamina = 1000;
  /**
   * Raised by the skill panel at 10 per point. heroDamageTaken lowers the hero's attack costs and
   * the damage the enemy deals, heroPower raises the hero's damage, and heroSkill raises
   * enemyRecovery.
   */
  int heroDamageTaken = 500;
  /**
   * The enemy's values come from levelTable columns 13 to 15 and play the mirrored roles;
   * enemySkill feeds heroRecovery.
   */
  int enemyDamageTaken = 500;
  int heroPower = 500;
  int enemyPower = 500;
  int heroSkill = 500;
  int enemySkill = 500;
  /**
   * gameClock of the last stamina top-up; recovery is added for the time since then.
   */
  long heroStaminaTime = 0L;
  long enemyStaminaTime = 0L;
  int leftIcon = 28;
  int rightIcon = 40;
  /**
   * Minimum milliseconds between AI decisions, from levelTable column 2; lower values let the
   * enemy act more often.
   */
  long counterWindow = 300L;
  /**
   * gameClock of the last AI decision. setEnemyState resets it on entering state 0 or 1, or sets
   * it to 0 so the next decision may come at once.
   */
  long counterTime = 0L;
  /**
   * Percent values passed to rollChance and copied from levelTable columns 3 to 10 and 12.
   * rollChance(c) holds for c - 1 of 100 draws, so 40 succeeds 39 times in 100.
   */
  int attackChance = 40;
  int blockChance = 30;
  int moveChance = 70;
  int jumpChance = 20;
  int hitChance = 50;
  int stepChance = 50;
  int idleChance = 50;
  int counterChance = 50;
  int specialChance = 50;
  /**
   * Enemy knockdown count whose knockdown gets the final 10000 ms wait; levelTable column 19.
   */
  int maxHits = 3;
  /**
   * Percent rolls used by heroMayDodge: dodgeChance against an attacking enemy (states 6, 7, 16,
   * 17), blockOdds against states 8 and 9. They do not change with the level.
   */
  int dodgeChance = 40;
  int blockOdds = 60;
  /**
   * Opponent names, indexed by level number in drawLevelList. Only indexes below levelTable.length
   * are reached.
   */
  String[] enemyNames = {
    "\u0421\u0442\u0438\u0432", "\u0414\u0436\u043e\u043d", "\u0427\u0430\u0447\u0430", "\u0421\u0442\u0435\u043d\u043b\u0438", "\u0414\u0438\u0442\u0435\u0440", "\u0420\u0430\u0443\u043b\u044c",
    "\u0413\u0435\u043a\u0442\u043e\u0440", "\u041d\u0430\u043d\u0434\u043e", "\u0413\u043e\u0440\u0434\u0430\u043d", "\u041a\u043b\u0430\u0443\u0441", "\u041b\u0430\u0440\u0440\u0438",
    "", ""
  };

  /**
   * One row per level, 11 in all. Columns 0-1 are the HUD icon frames, 2 is counterWindow, 3-10
   * and 12 are AI chances, and 13-15 are enemy stats. Column 16 picks the enemy body file, 17 and
   * 18 its arm and body frame sets, and 19 is maxHits.
   */
  int[][] levelTable = { 
    {24, 41, 500, 40, 30, 70, 20, 50, 50, 50, 50, 50, 50, 500, 500, 500, 1, 1, 2, 2},
    {20, 40, 400, 40, 20, 75, 25, 50, 50, 50, 55, 55, 40, 600, 600, 500, 0, 2, 2, 2},
    {23, 42, 250, 40, 20, 75, 25, 50, 50, 50, 55, 55, 40, 600, 700, 500, 1, 2, 0, 3},
    {21, 43, 230, 40, 20, 80, 35, 60, 60, 50, 65, 65, 45, 600, 700, 600, 0, 1, 1, 3},
    {24, 44, 200, 30, 20, 80, 25, 60, 60, 70, 65, 65, 49, 650, 750, 620, 1, 1, 1, 3},
    {20, 42, 200, 30, 20, 80, 25, 60, 60, 70, 65, 65, 49, 650, 750, 620, 0, 2, 1, 3},
    {22, 40, 170, 40, 20, 80, 35, 60, 70, 60, 70, 75, 60, 760, 760, 660, 1, 0, 2, 4},
    {21, 41, 140, 60, 15, 80, 15, 60, 70, 60, 70, 75, 65, 800, 760, 760, 0, 1, 2, 4},
    {23, 43, 120, 40, 25, 70, 25, 70, 70, 60, 70, 75, 68, 860, 860, 760, 1, 2, 1, 4},
    {22, 44, 120, 40, 25, 70, 25, 70, 70, 60, 70, 75, 68, 860, 960, 760, 1, 0, 0, 4},
    {19, 40, 100, 20, 25, 80, 25, 70, 70, 60, 70, 75, 75, 960, 960, 860, 0, 0, 0, 5}
   };

  /**
   * Row of levelTable in play. The skill panel advances it, and it is reset to 0 when a new game
   * is confirmed.
   */
  int levelIndex = 0;
  /**
   * hpScale scales damage of states 6, 7, 16 and 17, and staminaScale damage of states 8 and 9.
   * attackCost and blockCost are the matching base stamina costs.
   */
  int hpScale = 17;
  int staminaScale = 120;
  int attackCost = 40;
  int blockCost = 80;
  /**
   * Effect pool, seven ints per slot: kind (0 = free), spawn x and y, two start times, and draw x
   * and y.
   */
  private int[] effects;
  /**
   * Number of effect slots; loadResources allocates effects from it.
   */
  private int effectCount = 15;
  /**
   * Text resources filled in by loadStrings from /ingame.txt.
   */
  private String labelNewGame;
  private String labelContinue;
  private String labelSettings;
  private String labelHeroTab;
  private String labelEnemyTab;
  private String labelStats;
  private String labelHelp;
  private String labelExit;
  private String labelReady;
  private String labelTitle;
  private String labelSubtitle;
  private String labelFooter;
  private String messageText;
  private String labelStatsTab;
  private String labelRound;
  private String labelBannerGo;
  private String labelVictory;
  private String labelDefeat;
  private String labelStatsHead1;
  private String labelStatsHead2;
  private String statLabelA;
  private String statLabelB;
  private String statLabelC;
  private String skillLabelA;
  private String skillLabelB;
  private String skillLabelC;
  private String labelPoints;
  private String labelSubtitle2;
  private String labelRestartQuestion;
  private String labelNo;
  private String labelYes;
  private String itemLabel1;
  private String itemLabel2;
  private String itemLabel3;
  private String itemLabel4;
  private String itemLabel5;
  private String itemLabel6;
  private String itemLabel7;
  private String itemLabel8;
  private String itemLabel9;
  private String labelSoundQuestion;
  private String labelSound;
  /**
   * fadeInTime is the ready bar's opening time. inputDelay is the list panel's opening time and
   * the exit-key lockout on screens 7 and 9. transitionTime is the length of the fade transition.
   */
  long fadeInTime = 400L;
  long inputDelay = 400L;
  long transitionTime = 1700L;
  /**
   * Walking speeds in pixels per 10 seconds: movement is elapsed * speed / 10000, so 640 is 64 px
   * per second. configureLayout sets the values actually used.
   */
  long heroSpeed = 1200L;
  long enemySpeed = 1000L;
  /**
   * bannerTime is the pause between rounds; roundTime is the fighting time per round, 105000 ms,
   * which shows as 01:45.
   */
  long bannerTime = 5000L;
  long roundTime = 105000L;
  /**
   * Layout defaults; configureLayout replaces them in the constructor, and loadResources replaces
   * groundY.
   */
  int lineHeight = 13;
  int textHeight = 16;
  int textBaseline = 6;
  /**
   * Top of the menu strip, two and a half lines above the bottom edge.
   */
  int bottomY = 128 - lineHeight * 5 / 2;
  int tileW = 20;
  int tileH = 20;
  int panelHeight = 85;
  /**
   * worldWidth is the scrolling fight area in pixels. attackRange is the reach slack in the hit
   * tests, meleeRange the gap the AI treats as close, and retreatRange how far a backward enemy
   * walk goes before stopping.
   */
  int worldWidth = 500;
  int groundY = 300;
  int attackRange = 27;
  int meleeRange = 85;
  int retreatRange = 40;
  /**
   * Skill panel state: unspent points and the points placed in each of its three rows.
   */
  int pointsLeft = 5;
  int hpPoints = 5;
  int staminaPoints = 5;
  int powerPoints = 5;
  int statRow = 0;
  /**
   * Sound file and play mode for each SoundManager slot. Slot 0 starts on returning to the menu,
   * slot 1 on screens 13 and 18, and slot 2 on screen 14.
   */
  static String[] trackNames = {"menu", "winner", "loser"};
  static int[] trackModes = {-1, 1, 1};
  /**
   * Seeded in loadResources; randomRange draws from it.
   */
  Random rng;
  /**
   * Enemy animation file chosen by setEnemy; enemy hit effects are drawn from it too.
   */
  String animPath = "/vrag2.anm3";
  /**
   * Paging set up by buildList: whether the list needs page controls, the panel height, the text
   * height per page, and the page shown.
   */
  boolean listScrolls = false;
  Vector listPages = null;
  int listHeight = 0;
  int listPageHeight;
  int listIndex = 0;
  /**
   * Camera offsets for nine steps across shakeDuration after a hit, shrinking toward the end.
   */
  static int[] shakeX = {6, -5, 4, -4, 3, -2, 2, -1, 0};
  static int[] shakeY = {-3, 2, -2, 1, -1, 1, 1, -1, 1};
  /**
   * Offsets added to every fight draw position; paint sets them from currentShake on screen 0.
   */
  static int cameraX;
  static int cameraY;
  /**
   * Highlighted choice, 0 or 1, on the two-choice screens 6, 11, 19 and 20.
   */
  int cursorIndex = 0;
  /**
   * Level-list rows that fit. drawLevelList computes it during paint, and handleInput reads it to
   * bound rowOffset.
   */
  int rowsVisible = 0;
  /**
   * Index of the first level-list row shown.
   */
  int rowOffset = 12;

  /**
   * Layout is configured before anything is drawn, and gameClock restarts at 0 from this moment.
   */
  GameScreen(FightWithShadow2 midlet) {
    setFullScreenMode(true);
    configureLayout();
    this.midlet = midlet;
    startClock = System.currentTimeMillis();
    gameClock = 0L;
  }

  /**
   * Registers each track in the slot matching its trackNames index, so SoundManager.play(n) refers
   * to trackNames[n].
   */
  final void loadSounds() {
    SoundManager.init(trackNames.length);
    for (int i = 0; i < trackNames.length; i++)
      SoundManager.load("/" + trackNames[i], i, trackModes[i]);
  }

  /**
   * Font and interface data are loaded before the sheets are looked up, and levelFrames must be
   * set before the last line uses it. setScreen(21, true, ...) switches to the logo at once;
   * update moves on from it after 2000 ms.
   */
  public final synchronized void loadResources() {
    loadSounds();
    rng = new Random();
    rng.setSeed(System.currentTimeMillis());
    CyrillicFontUtil.loadFontData("gfx.obj");
    CyrillicFontUtil.acquireSheet("gfx.obj", "shrift1.png");
    CyrillicFontUtil.acquireSheet("gfx.obj", "interface.png");
    CyrillicFontUtil.loadFontData("geroi.obj");
    CyrillicFontUtil.loadFontData("vrag1.obj");
    levelFrames = CyrillicFontUtil.findSheet("gfx.obj", "interface.png").frames;
    CyrillicFontUtil.currentFont = CyrillicFontUtil.findSheet("gfx.obj", "shrift1.png");
    fontFrames = CyrillicFontUtil.findSheet("gfx.obj", "shrift1.png").frames;
    gfx = CyrillicFontUtil.findSheet("gfx.obj", "interface.png");
    CyrillicFontUtil.initBaselines();
    loadStrings();
    sceneStart = -1L;
    sceneFlag = false;
    backdropImage = CyrillicFontUtil.loadImage("/fon.png");
    // Copies row levelIndex of levelTable into the AI and enemy fields, then saves progress.
    applyLevelStats();
    setScreen(21, true, false, -1);
    // Kind 0 marks a free slot, so zeroing each slot's first int empties the pool.
    effects = new int[effectCount * 7];
    for (int i = 0; i != effectCount; i++) {
      effects[i * 7] = 0;
    }
    // Puts the ground line at the top of the HUD's bottom strip, replacing configureLayout's
    // value.
    groundY = 128 - levelFrames[1].height;
  }

  /**
   * Frees what loadHero loaded. The enemy file is chosen from levelTable column 16 the same way
   * setEnemy chooses it, so levelIndex must still name the level that was loaded.
   */
  final void unloadLevel() {
    ResourceCache.clear();
    CyrillicFontUtil.releaseSheet("gfx.obj", "ydari.png");
    Animator.unload("/geroi.anm3");
    if (levelTable[levelIndex][16] == 0) {
      Animator.unload("/vrag1.anm3");
      return;
    }
    Animator.unload("/vrag2.anm3");
  }

  final void loadHero() {
    // The enemy for the current row is prepared first, then the hero file is loaded and prepared.
    setEnemy(levelTable[levelIndex][16], levelTable[levelIndex][17], levelTable[levelIndex][18]);
    Animator.load("/geroi.anm3");
    Animator.prepare("/geroi.anm3", -1L);
  }

  /**
   * Kind 0 selects ydarivrag.png with /vrag1.anm3; any other kind selects ydarivrag1.png with
   * /vrag2.anm3. The arm and body sets copy other frames of that sheet into fixed slots, so one
   * animation draws different parts. Set values other than 0 to 2 leave the slots unchanged.
   */
  final void setEnemy(int kind, int armSet, int bodySet) {
    String sheetName = "ydarivrag1.png";
    String pathName = "/vrag2.anm3";
    if (kind == 0) {
      sheetName = "ydarivrag.png";
      pathName = "/vrag1.anm3";
    }

    animPath = pathName;
    FontSheet sheet = CyrillicFontUtil.findSheet("vrag1.obj", sheetName);

    // The copies change the shared frames array in place, so each slot keeps whatever set was
    // applied last; armSet 1, for example, leaves slot 51 holding the frame from slot 49.
    if (armSet == 0) {
      sheet.frames[51] = sheet.frames[113];
      sheet.frames[53] = sheet.frames[111];
      sheet.frames[76] = sheet.frames[112];
      sheet.frames[70] = sheet.frames[115];
      sheet.frames[67] = sheet.frames[114];
    }
    if (armSet == 1) {
      sheet.frames[51] = sheet.frames[49];
      sheet.frames[53] = sheet.frames[46];
      sheet.frames[67] = sheet.frames[43];
      sheet.frames[70] = sheet.frames[75];
      sheet.frames[76] = sheet.frames[55];
    }
    if (armSet == 2) {
      sheet.frames[51] = sheet.frames[62];
      sheet.frames[53] = sheet.frames[21];
      sheet.frames[67] = sheet.frames[26];
      sheet.frames[70] = sheet.frames[56];
      sheet.frames[76] = sheet.frames[22];
    }
    if (bodySet == 0) {
      sheet.frames[52] = sheet.frames[116];
      sheet.frames[50] = sheet.frames[119];
      sheet.frames[44] = sheet.frames[120];
      sheet.frames[48] = sheet.frames[121];
      sheet.frames[37] = sheet.frames[117];
      sheet.frames[45] = sheet.frames[118];
      sheet.frames[47] = sheet.frames[122];
      sheet.frames[83] = sheet.frames[123];
    }
    if (bodySet == 1) {
      sheet.frames[50] = sheet.frames[87];
      sheet.frames[45] = sheet.frames[92];
      sheet.frames[37] = sheet.frames[91];
      sheet.frames[47] = sheet.frames[90];
      sheet.frames[48] = sheet.frames[88];
      sheet.frames[83] = sheet.frames[89];
      sheet.frames[44] = sheet.frames[86];
      sheet.frames[52] = sheet.frames[85];
    }
    if (bodySet == 2) {
      sheet.frames[50] = sheet.frames[95];
      sheet.frames[45] = sheet.frames[100];
      sheet.frames[37] = sheet.frames[99];
      sheet.frames[47] = sheet.frames[97];
      sheet.frames[48] = sheet.frames[96];
      sheet.frames[83] = sheet.frames[98];
      sheet.frames[44] = sheet.frames[94];
      sheet.frames[52] = sheet.frames[93];
    }

    // Loaded after the frame swaps, with animPath now naming this enemy's file.
    Animator.load(animPath);
    Animator.prepare(animPath, -1L);
  }

  /**
   * Only the current row is read, so levelIndex must be set before calling; the midlet's
   * saveProgress runs at the end.
   */
  final void applyLevelStats() {
    leftIcon = levelTable[levelIndex][0];
    rightIcon = levelTable[levelIndex][1];
    counterWindow = levelTable[levelIndex][2];
    attackChance = levelTable[levelIndex][3];
    blockChance = levelTable[levelIndex][4];
    moveChance = levelTable[levelIndex][5];
    jumpChance = levelTable[levelIndex][6];
    hitChance = levelTable[levelIndex][7];
    stepChance = levelTable[levelIndex][8];
    idleChance = levelTable[levelIndex][9];
    counterChance = levelTable[levelIndex][10];
    specialChance = levelTable[levelIndex][12];
    enemyDamageTaken = levelTable[levelIndex][13];
    enemyPower = levelTable[levelIndex][14];
    enemySkill = levelTable[levelIndex][15];
    maxHits = levelTable[levelIndex][19];
    FightWithShadow2.saveProgress();
  }

  /**
   * Each label is entry n of /ingame.txt, which is loaded first. The main menu later identifies
   * choices by comparing with these strings.
   */
  final void loadStrings() {
    CyrillicFontUtil.loadTextResource("/ingame.txt");
    labelNewGame = CyrillicFontUtil.getTextResource(2, false);
    labelSettings = CyrillicFontUtil.getTextResource(9, false);
    labelHeroTab = CyrillicFontUtil.getTextResource(59, false);
    labelEnemyTab = CyrillicFontUtil.getTextResource(60, false);
    labelStats = CyrillicFontUtil.getTextResource(6, false);
    labelHelp = CyrillicFontUtil.getTextResource(5, false);
    labelExit = CyrillicFontUtil.getTextResource(10, false);
    labelContinue = CyrillicFontUtil.getTextResource(11, false);
    labelReady = CyrillicFontUtil.getTextResource(12, false);
    labelTitle = CyrillicFontUtil.getTextResource(25, false);
    labelSubtitle = CyrillicFontUtil.getTextResource(7, false);
    labelFooter = CyrillicFontUtil.getTextResource(8, false);
    labelStatsTab = CyrillicFontUtil.getTextResource(60, false);
    labelRound = CyrillicFontUtil.getTextResource(32, false);
    labelBannerGo = CyrillicFontUtil.getTextResource(33, false);
    labelVictory = CyrillicFontUtil.getTextResource(34, false);
    labelDefeat = CyrillicFontUtil.getTextResource(35, false);
    labelStatsHead1 = CyrillicFontUtil.getTextResource(36, false);
    labelStatsHead2 = CyrillicFontUtil.getTextResource(37, false);
    statLabelA = CyrillicFontUtil.getTextResource(38, false);
    statLabelB = CyrillicFontUtil.getTextResource(39, false);
    statLabelC = CyrillicFontUtil.getTextResource(40, false);
    skillLabelA = CyrillicFontUtil.getTextResource(41, false);
    skillLabelB = CyrillicFontUtil.getTextResource(42, false);
    skillLabelC = CyrillicFontUtil.getTextResource(43, false);
    labelPoints = CyrillicFontUtil.getTextResource(44, false);
    messageText = CyrillicFontUtil.getTextResource(45, false);
    labelSubtitle2 = CyrillicFontUtil.getTextResource(46, false);
    labelRestartQuestion = CyrillicFontUtil.getTextResource(47, false);
    labelNo = CyrillicFontUtil.getTextResource(48, false);
    labelYes = CyrillicFontUtil.getTextResource(49, false);
    itemLabel1 = CyrillicFontUtil.getTextResource(50, false);
    itemLabel2 = CyrillicFontUtil.getTextResource(51, false);
    itemLabel3 = CyrillicFontUtil.getTextResource(52, false);
    itemLabel4 = CyrillicFontUtil.getTextResource(53, false);
    itemLabel5 = CyrillicFontUtil.getTextResource(54, false);
    itemLabel6 = CyrillicFontUtil.getTextResource(55, false);
    itemLabel7 = CyrillicFontUtil.getTextResource(56, false);
    itemLabel8 = CyrillicFontUtil.getTextResource(57, false);
    itemLabel9 = CyrillicFontUtil.getTextResource(58, false);
    labelSoundQuestion = CyrillicFontUtil.getTextResource(61, false);
    labelSound = CyrillicFontUtil.getTextResource(62, false);
  }

  /**
   * The thread is registered with the midlet and the canvas made current before the thread starts.
   */
  public final synchronized void startThread() {
    FightWithShadow2.gameThread = new Thread(this);
    Display.getDisplay(midlet).setCurrent(this);

    FightWithShadow2.gameThread.start();
  }

  /**
   * Each pass advances the clock, applies input, updates, and then blocks until paint sets
   * repaintDone, so the loop runs no faster than frames are painted. Clearing repaintDone before
   * repaint is what lets paint draw; the wait sits in a loop so it ends only once the flag is set.
   */
  public final void run() {
    while (FightWithShadow2.running) {
      updateClock();
      handleInput();
      update();
      repaintDone = false;
      repaint();
      synchronized (this) {
        try {
          while (!repaintDone)
            wait();
        }
        catch (Exception ex) { }
      }
    }

    // Reached once FightWithShadow2.running is false, for example after the menu's exit choice.
    try {
      midlet.destroyApp(false);
    }
    catch (Exception ex) { }
  }

  public final void commandAction(Command command, Displayable displayable) { }

  /**
   * Number keys (48 to 57), '#' (35), '*' (42), -6 and -7 pass through, and -11 becomes -7. Other
   * codes become game actions, with UP, LEFT, RIGHT, DOWN and FIRE turned into the codes of keys
   * 2, 4, 6, 8 and 5, so the direction pad and the number pad act alike.
   */
  final int mapKey(int key) {
    if ((key >= 48 && key <= 57) || key == 35 || key == 42 || key == -6 || key == -7) {
      return key;
    }
    try {
      if (key == -11) {
        return -7;
      }
      // A game action outside the switch is returned as its action value; if getGameAction throws,
      // the raw code is returned.
      key = getGameAction(key);
      switch (key) {
        case 1:
          key = 50;
          break;
        case 2:
          key = 52;
          break;
        case 5:
          key = 54;
          break;
        case 6:
          key = 56;
          break;
        case 8:
          key = 53;
          break;
      }
      return key;
    }
    catch (Throwable t) {
      return key;
    }
  }

  /**
   * On screen 0 the hero reacts at once on the event thread. keyDown is still stored for
   * handleInput, which only uses # and -7 there.
   */
  protected final synchronized void keyPressed(int keyCode) {
    keyDown = mapKey(keyCode);
    if (screen == 0 && keyDown != 1000)
      heroKeyPressed(keyDown);
  }

  /**
   * Release only matters in the fight, where it ends the hero's walk.
   */
  protected final synchronized void keyReleased(int keyCode) {
    keyUp = mapKey(keyCode);
    if (screen == 0 && keyUp != 1000)
      heroKeyReleased(keyUp);
  }

  /**
   * Handles at most one key per loop pass, according to screen; select means *, -6 or 5
   * throughout. Blocks that change screen usually clear keyDown and return. Those that do not fall
   * through to later blocks, which then see the new screen with the same key.
   */
  private synchronized void handleInput() {
    // Victory banner: select opens the stats panel (16), which leads to the skill panel (17).
    if (screen == 13 && (keyDown == 42 || keyDown == -6 || keyDown == 53)) {
      setScreen(16, true, false, 0);
      keyDown = 1000;
      return;
    }
    // Defeat banner: select opens the retry box (19).
    if (screen == 14 && (keyDown == 42 || keyDown == -6 || keyDown == 53)) {
      setScreen(19, true, false, 0);
      keyDown = 1000;
      return;
    }

    // Level list: 2 and 8 scroll. The bound length - rowsVisible + 1 lets the last of the length +
    // 1 rows reach the bottom, so with 11 levels and 4 visible rows rowOffset stays in 0..8.
    // Select shows the battle banner (15).
    if (screen == 22) {
      if (keyDown == 50) rowOffset--;
      if (keyDown == 56) rowOffset++;
      rowOffset = CyrillicFontUtil.clamp(rowOffset, 0, levelTable.length - rowsVisible + 1);
      if (keyDown == 42 || keyDown == -6 || keyDown == 53) {
        setScreen(15, true, false, 0);
        keyDown = 1000;
        return;
      }
    }

    // List screens: #, -7 or 5 return to the menu, but only after inputDelay ms on the screen; 4
    // and 6 turn pages of the list built on entry.
    if (screen == 7 || screen == 9) {
      long sinceMenu = gameClock - menuTime;
      if ((keyDown == 35 || keyDown == -7 || keyDown == 53) && sinceMenu > inputDelay) {
        setScreen(1, true, false, -1);
        keyDown = 1000;
        return;
      }
      if (keyDown == 52) listIndex--;
      if (keyDown == 54) listIndex++;
      listIndex = CyrillicFontUtil.clamp(listIndex, 0, listPages.size() - 1);
    }

    // Restart question: choice 0 resets levelIndex to 0 and opens the level list through the
    // transition; choice 1 returns to the menu. The key is cleared on every pass.
    if (screen == 20) {
      if (keyDown == 50) cursorIndex--;
      if (keyDown == 56) cursorIndex++;
      cursorIndex = CyrillicFontUtil.clamp(cursorIndex, 0, 1);

      if (keyDown == 42 || keyDown == -6 || keyDown == 53) {
        if (cursorIndex == 0) {
          levelIndex = 0;
          setScreen(22, false, false, -1);
        }
        else
          setScreen(1, false, false, 0);
      }
      keyDown = 1000;
      return;
    }

    // Sound question: the box lists labelNo first, so choice 0 turns sound off and choice 1 turns
    // it on; both switch to the menu at once.
    if (screen == 11) {
      if (keyDown == 50) cursorIndex--;
      if (keyDown == 56) cursorIndex++;
      cursorIndex = CyrillicFontUtil.clamp(cursorIndex, 0, 1);

      if (keyDown == 42 || keyDown == -6 || keyDown == 53) {
        if (cursorIndex == 0) {
          SoundManager.setEnabled(false);
          setScreen(1, true, false, -1);
        }
        else {
          SoundManager.setEnabled(true);
          setScreen(1, true, false, 0);
        }
      }
      keyDown = 1000;
      return;
    }

    // Retry box: choice 0 restarts the same level's fight directly; choice 1 resumes the clock and
    // returns to the menu, where onLeaveScreen unloads the level. There is no return here, but the
    // later blocks for screens 0 and 2 ignore select keys.
    if (screen == 19) {
      if (keyDown == 50) cursorIndex--;
      if (keyDown == 56) cursorIndex++;
      cursorIndex = CyrillicFontUtil.clamp(cursorIndex, 0, 1);

      if (keyDown == 42 || keyDown == -6 || keyDown == 53) {
        if (cursorIndex == 0) {
          applyLevelStats();
          startFight();
          setScreen(0, true, false, 0);
        }
        else {
          resumeGame();
          setScreen(1, false, false, 0);
        }
      }
    }
    // Stats panel: select moves on to the skill panel.
    if (screen == 16 && (keyDown == 42 || keyDown == -6 || keyDown == 53)) {
      setScreen(17, true, false, 0);
      keyDown = 1000;
      return;
    }

    // Fight: # or -7 opens the pause box (6) and stops the clock and sounds.
    if (screen == 0 && (keyDown == 35 || keyDown == -7)) {
      setScreen(6, true, false, 0);
      pauseGame();
      keyDown = 1000;
      return;
    }

    // End message after the last level: select returns to the menu.
    if (screen == 18 && (keyDown == 42 || keyDown == -6 || keyDown == 53)) {
      setScreen(1, false, false, 0);
      keyDown = 1000;
      return;
    }

    // Pause box: choice 0, # or -7 resumes the fight; choice 1 resumes the clock and goes to the
    // menu, which unloads the level. changeScreen puts the cursor on choice 0 when the box opens.
    if (screen == 6) {
      if (keyDown == 50) cursorIndex--;
      if (keyDown == 56) cursorIndex++;
      cursorIndex = CyrillicFontUtil.clamp(cursorIndex, 0, 1);

      if (keyDown == 42 || keyDown == -6 || keyDown == 53) {
        if (cursorIndex == 0) {
          resumeGame();
          setScreen(0, true, false, 0);
        }
        else {
          resumeGame();
          setScreen(1, false, false, 0);
        }
      }
      if (keyDown == 35 || keyDown == -7) {
        resumeGame();
        setScreen(0, true, false, 0);
      }
    }

    // Skill panel: 2 and 8 choose one of three rows, 6 moves a point from the pool into that row,
    // and 4 moves it back, so pool plus rows stays at the 10 given on entry.
    if (screen == 17) {
      if (keyDown == 50) statRow--;
      if (keyDown == 56) statRow++;
      statRow = CyrillicFontUtil.clamp(statRow, 0, 2);

      if (keyDown == 54) {
        if (statRow == 0 && pointsLeft > 0) {
          hpPoints++;
          pointsLeft--;
        }
        if (statRow == 1 && pointsLeft > 0) {
          staminaPoints++;
          pointsLeft--;
        }
        if (statRow == 2 && pointsLeft > 0) {
          powerPoints++;
          pointsLeft--;
        }
      }

      if (keyDown == 52) {
        if (statRow == 0 && hpPoints > 0) {
          hpPoints--;
          pointsLeft++;
        }
        if (statRow == 1 && staminaPoints > 0) {
          staminaPoints--;
          pointsLeft++;
        }
        if (statRow == 2 && powerPoints > 0) {
          powerPoints--;
          pointsLeft++;
        }
      }

       // Confirm: each point adds 10 to a stat (row 0 to heroPower, row 1 to heroDamageTaken, row
       // 2 to heroSkill), so 4 points in row 1 add 40. The level then advances and the list opens,
       // where onEnterScreen calls loadHero for the new row.
       if (keyDown == 42 || keyDown == -6 || keyDown == 53) {
         heroDamageTaken = heroDamageTaken + staminaPoints * 10;
         heroPower = heroPower + hpPoints * 10;
         heroSkill = heroSkill + powerPoints * 10;
         levelIndex++;
         if (levelIndex < levelTable.length) {
           leftIcon = levelTable[levelIndex][0];
           rightIcon = levelTable[levelIndex][1];
         }
         setScreen(22, false, false, 0);
         keyDown = 1000;
         return;
       }
    }

    // Character grid: 4 and 6 move along a page, and 2 and 8 change page. Indices are clamped only
    // after a move, against the current page's size.
    if (screen == 10) {
      if (keyDown == 54) {
        itemIndex++;
        textDirty = true;
      }

      if (keyDown == 52) {
        itemIndex--;
        textDirty = true;
      }

      if (keyDown == 56) {
        pageIndex++;
        textDirty = true;
      }

      if (keyDown == 50) {
        pageIndex--;
        textDirty = true;
      }

      if (textDirty) {
        pageIndex = CyrillicFontUtil.clamp(pageIndex, 0, pages.size() - 1);
        Vector page = (Vector)pages.elementAt(pageIndex);
        itemIndex = CyrillicFontUtil.clamp(itemIndex, 0, page.size() - 1);
      }

      // Select: the entry " < " deletes the last character, the other fixed entry tested here
      // submits the text, and any other entry is appended while the text is under 10 characters.
      if (keyDown == -6 || keyDown == 53) {
        textDirty = true;
        String entry = (String)((Vector)pages.elementAt(pageIndex)).elementAt(itemIndex);
        if (entry.equals(" < ")) {
          if (inputText.length() != 0) {
              inputText = inputText.substring(0, inputText.length() - 1);
          }
        }
        else if (entry.equals(" \u041e\u041a ")) {
          submitInput(inputText);
        }
        else if (inputText.length() < 10) {
          inputText += entry;
        }
      }

      keyDown = 1000;
      return;
    }
    // Battle banner: select reapplies the level row and starts the fight on screen 0 at once.
    if (screen == 15 && (keyDown == 42 || keyDown == -6 || keyDown == 53)) {
      applyLevelStats();
      startFight();
      setScreen(0, true, false, 0);
    }
    // Main menu: 4 and 6 move with wraparound, so 4 on the first entry selects the last.
    if (screen == 1) {
      if (keyDown == 52) menuIndex--;
      if (keyDown == 54) menuIndex++;
      if (menuIndex < 0)
      menuIndex = menuItems.length - 1;
      if (menuIndex >= menuItems.length)
        menuIndex = 0;

      if (keyDown == 42 || keyDown == -6 || keyDown == 53) {
        clearBackground = true;
        // New game: if levelIndex is not 0 after loadProgress, the restart question (20) asks
        // before discarding it; otherwise the level list opens directly.
        if (menuItems[menuIndex].equals(labelNewGame)) {
          FightWithShadow2.loadProgress();
          if (levelIndex != 0) {
             setScreen(20, true, false, -1);
          } else {
             levelIndex = 0;
            setScreen(22, false, false, -1);
          }
        }

        // Continue: the list opens at the restored level, and loadHero runs during the transition.
        if (menuItems[menuIndex].equals(labelContinue)) {
          FightWithShadow2.loadProgress();
          setScreen(22, false, false, -1);
        }

        if (menuItems[menuIndex].equals(labelStats)) {
          setScreen(7, true, false, -1);
        }

        if (menuItems[menuIndex].equals(labelStatsTab)) {
           ;
        }
        if (menuItems[menuIndex].equals(labelSettings)) {
          setScreen(9, true, false, -1);
        }
        if (menuItems[menuIndex].equals(labelHelp)) {
            ;
        }

                if (menuItems[menuIndex].equals(labelSound)) {
                setScreen(11, true, false, -1);
                }

        // Ends the loop in run, which then destroys the midlet.
        if (menuItems[menuIndex].equals(labelExit)) {
          FightWithShadow2.running = false;
        }
      }
    }

    keyDown = 1000;
  }

  /**
   * Draws only when run has asked for a frame not drawn yet; repaints that arrive after
   * repaintDone is set draw nothing. Setting repaintDone and calling notifyAll at the end releases
   * run.
   */
  public final synchronized void paint(Graphics painter) {
    if (!painting && !repaintDone) {
      painting = true;
      painter.setClip(0, 0, 128, 128);

      // Sound question over the menu art, which is drawn only if the cover is already loaded.
      if (screen == 11) {
        painter.setClip(0, 0, 128, 128);
        painter.setColor(0, 0, 0);
        painter.fillRect(0, 0, 128, 128);
        if (coverImage != null) {
            drawMenu(painter);
        }

        drawMessageBox(painter, labelSoundQuestion, labelNo, labelYes);
        drawLeftCorner(painter);
      }

      if (screen == 21) {
        painter.setClip(0, 0, 128, 128);
        painter.setColor(255, 255, 255);
        painter.fillRect(0, 0, 128, 128);
        // Logo centered on white; update ends this screen after 2000 ms.
        painter.drawImage(logoImage, (128 - logoImage.getWidth()) / 2, (128 - logoImage.getHeight()) / 2, 0);
      }

      if (screen == 10) {
        textDirty = false;
        drawLeftCorner(painter);
      }

      if (screen == 1) {
        drawMenu(painter);
        drawLeftCorner(painter);
      }

      if (screen == 7 || screen == 9) {
        drawMenu(painter);
        drawListPage(painter, listIndex, true);
        drawRightCorner(painter);
      }

      if (screen == 22) {
        drawLevelList(painter);
        drawLeftCorner(painter);
      }

      if (screen == 6) {
        drawScene(painter);
        drawHud(painter);
        drawMessageBox(painter, labelTitle, labelSubtitle, labelFooter);
        drawLeftCorner(painter);
        drawRightCorner(painter);
      }

      // Shake offsets are computed once per fight frame and then used by every fight draw call.
      if (screen == 0) {
        int[] shake = {0, 0};
        currentShake(shake);
        cameraX = shake[0];
        cameraY = shake[1];
        drawScene(painter);
        drawHud(painter);
        drawLowerRightCorner(painter);
      }

      if (screen == 19) {
        drawScene(painter);
        drawHud(painter);
        drawLeftCorner(painter);
        drawMessageBox(painter, labelTitle, labelSubtitle2, labelFooter);
      }

      if (screen == 20) {
        drawMessageBox(painter, labelRestartQuestion, labelYes, labelNo);
        drawLeftCorner(painter);
      }

      if (screen == 13 || screen == 14) {
        drawScene(painter);
        drawHud(painter);
        drawLeftCorner(painter);
        drawCountdown(painter);
      }

      if (screen == 18) {
        drawScene(painter);
        drawHud(painter);
        drawLeftCorner(painter);
        drawMessage(painter);
      }
      if (screen == 15) {
        drawScene(painter);
        drawHud(painter);
        drawBattleBanner(painter);
        drawLeftCorner(painter);
      }

      if (screen == 16) {
        drawScene(painter);
        drawHud(painter);
        drawStatsPanel(painter);
        drawLeftCorner(painter);
      }

      if (screen == 17) {
        drawScene(painter);
        drawHud(painter);
        drawSkillPanel(painter);
        drawLeftCorner(painter);
      }

      if (screen == 2) {
        drawIntro(painter);
      }

      painting = false;
      repaintDone = true;
      notifyAll();
    }
  }

  /**
   * Transition timers run first. On screen 0, checkRoundEnd runs before updateHero and
   * updateEnemy, and all three run in the same pass even if checkRoundEnd has just left screen 0.
   */
  final synchronized void update() {
    updateTimers();

    if (screen == 0) {
      checkRoundEnd();
      updateHero();
      updateEnemy();
    }

    // The logo moves on to the sound question 2000 ms after it was entered.
    if (screen == 21 && gameClock - stateTime > 2000L) {
      setScreen(11, true, false, 0);
    }

    System.out.println("for smoth");
  }

  /**
   * frameTime follows real time, while gameClock only gains the difference when not paused. After
   * 3000 ms on the pause box frameTime has moved 3000 and gameClock not at all, so fight timers
   * resume where they stopped.
   */
  private void updateClock() {
    long now = System.currentTimeMillis();
    if (frameTime != now - startClock) {
      if (!paused) {
        long delta = now - startClock - frameTime;
        gameClock += delta;
      }
      frameTime = now - startClock;
    }
  }

  /**
   * A second call while already paused does nothing, so sounds are stopped once.
   */
  public final synchronized void pauseGame() {
    if (!paused) {
      paused = true;
      SoundManager.stopAll();
    }
  }

  public final synchronized void resumeGame() {
    if (paused) {
      paused = false;
      SoundManager.resumeAll();
    }
  }

  /**
   * Losing the display during a fight opens the pause box and stops the clock; other screens are
   * left as they are.
   */
  protected final void hideNotify() {
    if (screen == 0) {
      setScreen(6, true, false, 0);
      pauseGame();
    }
  }

  protected final void showNotify() { }

  /**
   * Drives screen 2. Once transitionIn is true (drawIntro sets it when the ready label is up), the
   * leave and enter hooks run once, so their loading happens behind that label. A plain transition
   * then switches by comparing gameClock against pauseTime; a fade transition switches after
   * transitionTime.
   */
  private void updateTimers() {
    if (screen == 2 && transitionIn) {
      if (!transitionStarted) {
        transitionStarted = true;
        onLeaveScreen(fromScreen, toScreen);
        onEnterScreen(fromScreen, toScreen);
        // The clock is brought up to date after the hooks' loading, so stageTime starts only after
        // it.
        updateClock();
        stageTime = gameClock;
      }

      updateClock();

      // Plain transition: switch 2000 ms after drawIntro showed the ready label.
      if (!transitionMode && gameClock - pauseTime > 2000L) {
        stateTime = gameClock;
        changeScreen(fromScreen, toScreen);
        screen = toScreen;
      }

      if (transitionMode && gameClock - stageTime > transitionTime) {
        stateTime = gameClock;
        changeScreen(fromScreen, toScreen);
        screen = toScreen;
      }
    }

    // Automatic menu exit, half of fadeInTime (200 ms) after sceneStart. Both flags are cleared
    // first so it fires once.
    if (screen == 1 && sceneStart != -1L && gameClock - sceneStart > fadeInTime / 2L && sceneFlag) {
      sceneStart = -1L;
      sceneFlag = false;
      clearBackground = true;
      boolean withFade = true;
      if (nextScreen == 0) withFade = false;

      setScreen(nextScreen, withFade, false, 0);
    }
  }

  /**
   * With animate true and fadeMode false the switch is immediate: the hooks, timestamps and
   * changeScreen all run now. Otherwise screen becomes 2 and the switch is deferred. Without
   * animate, drawIntro first opens a ready bar; with both flags set, the bar is skipped and the
   * fade starts.
   */
  final synchronized void setScreen(int next, boolean animate, boolean fadeMode, int extra) {
    if (animate && !fadeMode) {
      onLeaveScreen(screen, next);
      onEnterScreen(screen, next);
      updateClock();
      stateTime = gameClock;
      menuTime = gameClock;
      changeScreen(screen, next);
      screen = next;
      return;
    }

    // Example: setScreen(22, false, false, -1) from the menu grows the bar for 400 ms and shows
    // the label. The next update runs onLeaveScreen(1, 22) and onEnterScreen(1, 22), which load
    // the fighters, and 2000 ms after the label changeScreen(1, 22) runs and screen becomes 22.
    fromScreen = screen;
    screen = 2;
    transitionIn = false;
    if (animate && fadeMode) transitionIn = true;
    transitionStarted = false;
    transitionMode = fadeMode;
    toScreen = next;
    stateTime = gameClock;
    menuTime = gameClock;
    fadeDone = false;
  }

  /**
   * Runs after the hooks, as the new screen takes over; it resets that screen's state and starts
   * music.
   */
  final void changeScreen(int from, int to) {
    // Entering the battle banner places the fighters 64 px apart at a third of the world, refills
    // health and stamina and settles both states, so the banner shows them in position.
    if (to == 15) {
      heroX = worldWidth / 3;
      enemyX = heroX + 64;
      scrollX = heroX - 32;
      scrollX = CyrillicFontUtil.clamp(scrollX, 0, worldWidth - 128);
      heroHealth = 1000;
      enemyHealth = 1000;
      enemyStamina = 1000;
      heroStamina = 1000;
      pendingDelay = 0;
      hitCount = 0;
      enemyHitCount = 0;
      setEnemyState(0);
      setHeroState(0);
      updateHero();
      updateEnemy();
      leftIcon = levelTable[levelIndex][0];
      rightIcon = levelTable[levelIndex][1];
    }

    // The skill panel opens with 10 free points and none assigned.
    if (to == 17) {
      pointsLeft = 10;
      hpPoints = 0;
      staminaPoints = 0;
      powerPoints = 0;
      statRow = 0;
    }

    if (to == 6) cursorIndex = 0;

    // Triples of text, alignment and line height. "0" + lineHeight * 2 is string concatenation:
    // "020" for lineHeight 10, which parses as 20, so those lines take two heights, while "0"
    // means one lineHeight.
    if (to == 7) {
      buildList(
          new String[] {
            itemLabel1, "0", "0" + lineHeight * 2,
            itemLabel2, "1", "0",
            "", "0", "0",
            itemLabel3, "0", "0" + lineHeight * 2,
            itemLabel4, "1", "0",
            itemLabel5, "1", "0",
            itemLabel6, "1", "0",
            itemLabel7, "1", "0",
            itemLabel8, "1", "0",
            itemLabel9, "1", "0",
          },
          panelHeight);
    }

    if (to == 9) {
      listIndex = 0;
      buildList(
          new String[] {
            labelHeroTab, "0", "0",
            labelEnemyTab, "0", "0"
          },
          panelHeight);
    }

    if (to == 22) {
      // Scrolls so the player's own row, which drawLevelList places at index length - levelIndex,
      // is the first one shown.
      rowOffset = levelTable.length - levelIndex;
    }

    // Menu music restarts only when coming back from these screens; coming back from screens 7 and
    // 9 it was never stopped.
    if (to == 1 && (from == 20 || from == 11 || from == 19 || from == 18 || from == 6)) {
      SoundManager.play(0);
    }

    if (to == 13 || to == 18) {
      SoundManager.play(1);
    }

    if (to == 14) {
      SoundManager.play(2);
    }
  }

  /**
   * Runs before changeScreen; in a screen-2 transition that is while the ready label is showing.
   */
  final void onEnterScreen(int from, int to) {
    if (to == 21) {
      logoImage = CyrillicFontUtil.loadImage("/logo_shamrock.png");
    }

    // The cover is loaded and the menu rebuilt unless the menu is reached from screen 7, 8, 9 or
    // 20, which keep the previous ones. Continue is listed first whenever levelIndex is not 0
    // after loading progress.
    if (to == 1 && from != 7 && from != 8 && from != 9 && from != 20) {
      coverImage = CyrillicFontUtil.loadImage("/cover.png");
      FightWithShadow2.loadProgress();
      if (levelIndex == 0) {
        menuItems = new String[] {
          labelNewGame, labelStats, labelSound, labelSettings, labelExit
        };
      }
      else {
        menuItems = new String[] {
          labelContinue, labelNewGame, labelStats, labelSound, labelSettings, labelExit
        };
      }
    }

    // Entering the level list from the menu, the restart question or the skill panel loads both
    // fighters for row levelIndex.
    if (from == 1 && to == 22) {
      loadHero();
    }

    if (from == 20 && to == 22) {
      loadHero();
    }

    if (from == 17 && to == 22) {
      loadHero();
    }
  }

  /**
   * Sound keeps playing only from 1 to 7, 9 or 11 and from 7, 9 or 6 back to 1; every other change
   * stops it.
   */
  final void onLeaveScreen(int from, int to) {
    if ((to != 9 && to != 7 && to != 11 || from != 1) && (to != 1 || from != 9) && (to != 1 || from != 7) && (to != 1 || from != 6)) {
      SoundManager.stopAll();
    }

    // Going to the menu from the pause box, the end message or the retry box frees the level's
    // resources.
    if (to == 1 && from == 6) {
      unloadLevel();
    }

    if (to == 1 && from == 18) {
      unloadLevel();
    }

    if (to == 1 && from == 19) {
      unloadLevel();
    }

    // Drops the cover image when the menu leads straight to the battle banner.
    if (to == 15 && from == 1) {
      coverImage = null;
    }

    if (from == 21) {
      logoImage = null;
    }

    // Runs on every screen change so that released images can be collected.
    System.gc();
  }

  /**
   * Triangle wave from frameTime. Phase climbs from 0 to 2 * amp - 1 over a period and is folded
   * above amp, so the result runs from -amp up to 0 and back. With amp 2 and period 600, frameTime
   * 0 gives -2, 300 gives 0 and 450 gives -1.
   */
  final int wave(int amp, int period) {
    int phase = (int)frameTime % period * (amp * 2) / period;
    if (phase > amp)
      phase = amp * 2 - phase;
    return phase - amp;
  }

  /**
   * The three corner helpers draw sprites 17, 16 and 18 on the bottom edge, each inset by a
   * quarter of its width from the left or right side.
   */
  final void drawLeftCorner(Graphics g) {
    int x = levelFrames[17].width / 4;
    int y = 128 - levelFrames[17].height;
    CyrillicFontUtil.drawSprite(g, gfx, 17, false, x, y);
  }

  final void drawRightCorner(Graphics g) {
    int x = 128 - levelFrames[16].width * 5 / 4;
    int y = 128 - levelFrames[16].height;
    CyrillicFontUtil.drawSprite(g, gfx, 16, false, x, y);
  }

  final void drawLowerRightCorner(Graphics g) {
    int x = 128 - levelFrames[18].width * 5 / 4;
    int y = 128 - levelFrames[18].height;
    CyrillicFontUtil.drawSprite(g, gfx, 18, false, x, y);
  }

  // Layout metrics for the 128x128 screen.
  final void configureLayout() {
    // Overrides the field defaults; loadResources later replaces groundY with the top of the HUD's
    // bottom strip.
    lineHeight = 10;
    textHeight = 9;
    textBaseline = 5;
    // Recomputed because the field initializer used the old lineHeight: 128 - 10 * 5 / 2 = 103.
    bottomY = 128 - lineHeight * 5 / 2;
    tileW = 20;
    tileH = 20;
    panelHeight = 85;
    worldWidth = 266;
    groundY = 160;
    attackRange = 14;
    meleeRange = 45;
    retreatRange = 21;
    heroSpeed = 640L;
    enemySpeed = 533L;
  }

  /**
   * Draws the cover, a strip of sprite 30 tiles ending in sprite 47 at the right, a centered box
   * of sprite 50 segments closed by sprite 51, arrows on both sides, and the selected label.
   */
  final void drawMenu(Graphics g) {
    g.setClip(0, 0, 128, 128);

    g.drawImage(coverImage, 0, 0, 0);

    Frame frameA = levelFrames[47];
    Frame frameB = levelFrames[30];

    CyrillicFontUtil.drawSprite(g, gfx, 47, false, 128 - frameA.width, bottomY);
    // One tile more than fits, so the strip reaches the left edge even when the widths do not
    // divide evenly.
    int count = (128 - frameA.width) / frameB.width + 1;
    for (int i = 0; i != count; i++) {
      int x = 128 - frameA.width - i * frameB.width - frameB.width;
      CyrillicFontUtil.drawSprite(g, gfx, 30, false, x, bottomY);
    }

    Frame frameC = levelFrames[51];
    Frame frameD = levelFrames[50];

    // Enough segments for the box to be at least 51 px wide: with a 5 px end piece and 10 px
    // segments that is 5 segments and 55 px.
    int segments = (51 - frameC.width) / frameD.width + 1;
    int totalWidth = segments * frameD.width + frameC.width;

    int cursorX = (128 - totalWidth) / 2;
    for (int i = 0; i != segments; i++) {
      CyrillicFontUtil.drawSprite(g, gfx, 50, false, cursorX, bottomY);
      cursorX += frameD.width;
    }

    CyrillicFontUtil.drawSprite(g, gfx, 51, false, cursorX, bottomY);

    int startX = (128 - totalWidth) / 2;

    int shift = wave(2, 600);

    // The arrows sway only on the menu itself and stay still under the lists and the sound
    // question.
    if (screen != 1) {
      shift = 0;
    }

    Frame frameE = levelFrames[48];
    Frame frameF = levelFrames[49];

    int leftX = startX - lineHeight * 2 / 3;
    int rightX = startX + totalWidth + lineHeight * 2 / 3;

    CyrillicFontUtil.drawSprite(g, gfx, 48, false, leftX - frameE.width / 2 - shift, bottomY + (frameB.height - frameE.height) / 2);
    CyrillicFontUtil.drawSprite(g, gfx, 49, false, rightX - frameF.width / 2 + shift, bottomY + (frameB.height - frameE.height) / 2);

    if (menuIndex != -1) {
      // The label's y is the strip's middle less textBaseline.
      drawCenteredText(g, menuItems[menuIndex], bottomY - textBaseline + frameB.height / 2, 0);
    }
  }

  /**
   * Returns a value in min..max inclusive from rng; equal bounds return min, and reversed bounds
   * return Integer.MIN_VALUE. randomRange(3000, 10000), for example, gives 3000 to 10000.
   */
  private int randomRange(int min, int max) {
    if (max == min) {
      return min;
    }

    if (max < min) {
      return Integer.MIN_VALUE;
    }

    return Math.abs(rng.nextInt()) % (max - min + 1) + min;
  }

  /**
   * Centers horizontally on the 128 px screen using the measured text width.
   */
  final void drawCenteredText(Graphics g, String s, int y, int align) {
    CyrillicFontUtil.drawText(g, (128 - CyrillicFontUtil.measureText(s, align)) / 2, y, s, align);
  }

  /**
   * Plain transition: the bar grows to two lines over fadeInTime, then the ready label appears.
   * Fade transition: once the hooks have run, the iris reveals fadeImage, timed from stageTime.
   */
  final void drawIntro(Graphics g) {
    if (!transitionIn) {
      if (clearBackground) {
        g.setClip(0, 0, 128, 128);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 128, 128);
      }

      long elapsed = gameClock - stateTime;

      if (elapsed < fadeInTime) {
        int barHeight = CyrillicFontUtil.moveTowards(0, lineHeight * 2, fadeInTime, elapsed);
        drawBar(g, 64 - barHeight / 2, barHeight);
      } else {
        drawBar(g, 64 - lineHeight, lineHeight * 2);
        drawCenteredText(g, labelReady, 64 - textBaseline, 0);
        // Setting these from paint hands control to updateTimers: its next pass runs the hooks,
        // and pauseTime starts the 2000 ms wait.
        transitionIn = true;
        pauseTime = gameClock;
      }
    }

    if (transitionStarted && transitionMode) {
      if (!fadeDone) fadeDone = true;

      if (fadeDone) {
        long elapsed = gameClock - stageTime;

        drawIrisTransition(fadeImage, g, elapsed, 0);
      }
    }
  }

  /**
   * Reveals image through a grid of growing rectangles. It overwrites tileW with 7 and tileH with
   * 128 / 18 = 7, so cells are 18 px and the loops cover 9 by 9 cells, a little past the screen
   * edge.
   */
  final void drawIrisTransition(Image image, Graphics g, long elapsed, int param) {
    tileW = 7;
    tileH = 128 / (128 / tileW);

    int cellW = 128 / tileW;
    int cellH = 128 / tileH;

    for (int col = 0; col != tileW + 2; col++) {
      for (int row = 0; row != tileH + 2; row++) {
        // Each cell waits in proportion to its squared distance from grid cell (3, 3). half is (49
        // + 49) / 4 = 24, so the corner cell (0, 0) waits 18 * 1700 / 24 = 1275 ms.
        int half = (tileW * tileW + tileH * tileH) / 4;

        int dx = Math.abs(col - tileW / 2);
        int dy = Math.abs(row - tileH / 2);

        int span = (int)transitionTime;
        int delayX = (dx * dx + dy * dy) * span / half;
        int delayY = (dx * dx + dy * dy) * span / half;

        // The half-size grows by twice cellW per transitionTime and is capped at cellW / 2 + 1 =
        // 10, so a cell is fully open 473 ms after its wait ends.
        int scaleX = ((int)elapsed - delayX) * cellW / (int)transitionTime * 2;
        if (elapsed - delayX < 0L) {
          scaleX = 0;
        }

        int scaleY = ((int)elapsed - delayY) * cellH / (int)transitionTime * 2;
        if (elapsed - delayY < 0L) {
          scaleY = 0;
        }

        int halfW = CyrillicFontUtil.clamp(scaleX, 0, cellW / 2 + 1);
        int halfH = CyrillicFontUtil.clamp(scaleY, 0, cellH / 2 + 1);

        // Clips to the cell's centered rectangle and draws the whole image, so only that part of
        // it shows.
        g.setClip(col * cellW + cellW / 2 - halfW, row * cellH + cellH / 2 - halfH, halfW * 2, halfH * 2);
        g.drawImage(image, 0, 0, 0);
      }
    }
  }

  /**
   * A first pass sums the wrapped text height to decide whether page controls are needed; a second
   * pass splits the wrapped lines into pages of listPageHeight. A line height of "0" means
   * lineHeight.
   */
  final void buildList(String[] s, int maxHeight) {
    listIndex = 0;

    int lines = lineHeight / 2;

    for (int entry = 0; entry != s.length / 3; entry++) {
      String text = s[entry * 3];
      int lineSize = Integer.parseInt(s[entry * 3 + 2]);
      String[] wrapped = CyrillicFontUtil.wrapText(text, 0, 128);

      for (int line = 0; line != wrapped.length; line++) {
        if (lineSize == 0)
          lines += lineHeight;
        else
          lines += lineSize;
      }
    }

    // With lineHeight 10 and maxHeight 85, a total of 95 is too tall, so pages hold 65 px of text
    // in an 85 px panel; a total of 60 fits on one page in a 65 px panel.
    int total = lines + lineHeight / 2;
    if (total > maxHeight) {
      this.listScrolls = true;
      this.listPageHeight = maxHeight - lineHeight * 4 / 2;
      this.listHeight = maxHeight;
    }
    else {
      this.listScrolls = false;
      int pageTotal = total + lineHeight / 2;
      this.listPageHeight = this.listHeight = pageTotal;
    }

    listPages = new Vector();
    Vector vector = new Vector();
    int lineSum = 0;

    for (int entry = 0; entry != s.length / 3; entry++) {
      String text = s[entry * 3];
      String align = s[entry * 3 + 1];
      String sizeText = s[entry * 3 + 2];
      int lineSize = Integer.parseInt(sizeText);
      if (lineSize == 0) {
        lineSize = this.lineHeight;
      }
      String[] wrapped = CyrillicFontUtil.wrapText(text, 0, 128);

      for (int line = 0; line != wrapped.length; line++) {
        lineSum += lineSize;
        // A line that would pass the page height starts a new page, whose running height starts at
        // lineHeight even when this line is taller.
        if (lineSum > this.listPageHeight) {
          this.listPages.addElement(vector);
          vector = new Vector();
          vector.addElement(wrapped[line]);
          vector.addElement(align);
          vector.addElement(sizeText);
          lineSum = lineHeight;
        }
        else {
          vector.addElement(wrapped[line]);
          vector.addElement(align);
          vector.addElement(sizeText);
        }
      }
    }

    // The last, partly filled page is kept; listIndex was reset to the first page at the start.
    if (vector.size() != 0) listPages.addElement(vector);
    listStart = gameClock;
  }

  /**
   * Returns false for an index outside the pages and while the panel is still opening during
   * inputDelay after buildList; otherwise it draws and returns true. With drawItems false only the
   * paging decoration is drawn.
   */
  final boolean drawListPage(Graphics g, int index, boolean drawItems) {
    if (index >= 0 && index < listPages.size()) {
      int top = (128 - listHeight) / 2;

      if (gameClock - listStart < inputDelay) {
        int sweep = (int)(gameClock - listStart);
        int barH = CyrillicFontUtil.moveTowards(0, listHeight, inputDelay, sweep);

        drawPanel(g, top + listHeight / 2 - barH / 2, barH);
        return false;
      }
      else {
        int footerY = top + listHeight - lineHeight * 3 / 4;
        if (drawItems) {
          drawPanel(g, top, listHeight);
          Vector vector = (Vector)listPages.elementAt(index);
          int y = top + lineHeight / 2;

          for (int line = 0; line != vector.size() / 3; line++) {
            String text = vector.elementAt(line * 3).toString();
            String align = vector.elementAt(line * 3 + 1).toString();
            int lineSize = Integer.parseInt(vector.elementAt(line * 3 + 2).toString());
            if (lineSize == 0) {
              lineSize = this.lineHeight;
            }
            int centered = 1;
            // Codes "1" and "3" are left-aligned half a line in; any other code is centered.
            if (align.equals("1") || align.equals("3")) {
            	centered = 0;

            }

            int width = CyrillicFontUtil.measureText(text, 0);
            int x = lineHeight / 2;
            if (centered != 0) {
              x = (128 - width) / 2;
            }

            CyrillicFontUtil.drawText(g, x, y, text, 0);
            y += lineSize;
          }

          if (listScrolls) {
            // Page indicator such as 2/3, shown for lists that buildList marked as scrolling.
            String pageText = index + 1 + "/" + listPages.size();
            CyrillicFontUtil.drawText(g, (128 - CyrillicFontUtil.measureText(pageText, 0)) / 2, footerY - textBaseline, pageText, 0);
          }
        }

        // Separator line above the footer and swaying arrows for the 4 and 6 page keys, each on a
        // dark backing rectangle.
        if (listScrolls) {
          g.setColor(251, 247, 173);
          g.setClip(0, 0, 128, 128);
          g.drawLine(0, top + listHeight - lineHeight * 3 / 2, 128, top + listHeight - lineHeight * 3 / 2);

          int shift = wave(2, 800);

          Frame frameL = fontFrames[45];
          Frame frameR = fontFrames[46];

          int leftX = lineHeight;
          int rightX = 128 - lineHeight;

          g.setClip(0, 0, 128, 128);
          g.setColor(19, 60, 121);

          g.fillRect(leftX - frameL.width, footerY - frameL.height / 2, frameL.width * 2, frameL.height);
          g.fillRect(rightX - frameR.width, footerY - frameR.height / 2, frameR.width * 2, frameR.height);

          CyrillicFontUtil.drawSprite(g, gfx, 45, false, leftX - frameL.width / 2 - shift, footerY - frameL.height / 2);
          CyrillicFontUtil.drawSprite(g, gfx, 46, false, rightX - frameR.width / 2 + shift, footerY - frameR.height / 2);
        }

        return true;
      }
    }
    return false;
  }

  /**
   * World x to screen x; y needs no conversion because the camera does not scroll vertically.
   */
  final int worldToScreenX(int x) {
    return x - scrollX;
  }

  final int toScreenY(int y) {
    return y;
  }

  /**
   * Takes the first free slot; when all 15 are busy the effect is dropped. Start times are stored
   * as int milliseconds of gameClock.
   */
  final void addEffect(int kind, int x, int y) {

    for (int slot = 0; slot != effects.length / 7; slot++) {
      int base = 7 * slot;
      if (effects[base + 0] == 0) {
        effects[base + 0] = kind;
        effects[base + 1] = x;
        effects[base + 2] = y;
        effects[base + 5] = x;
        effects[base + 6] = y;
        effects[base + 4] = (int)gameClock;
        effects[base + 3] = (int)gameClock;
        return;
      }
    }
  }

  /**
   * Kinds 1 and 2 come from the enemy's animation file, kinds 3 and 4 from the hero's. A slot is
   * freed once its age passes frameCount * 50 ms, the same per-frame length updateHero uses, and
   * it is drawn once more in the frame that frees it.
   */
  final void drawEffects(Graphics g) {
    String path = null;
    String anim = null;

    for (int slot = 0; slot != effects.length / 7; slot++) {
      int base = 7 * slot;
      int age = (int)(gameClock - effects[base + 3]);
      int kind = effects[base + 0];
      if (kind != 0) {
        int x = worldToScreenX(effects[base + 5]);
        int y = toScreenY(effects[base + 6]);
        if (kind == 1) { path = animPath; anim = "33"; }
        if (kind == 2) { path = animPath; anim = "34"; }
        if (kind == 3) { path = "/geroi.anm3"; anim = "33"; }
        if (kind == 4) { path = "/geroi.anm3"; anim = "34"; }
        Animator.draw(g, path, anim, false, x + cameraX, y + cameraY, age, 0L, false, false);
        if (age > Animator.find(path, anim).frameCount * 50) {
          effects[base + 0] = 0;
        }
      }
    }
  }

  /**
   * Inserts name and score before the first entry with a lower score and cuts the last pair, so
   * the table keeps its size. With scores 900, 500 and 100 and score 12345, the new pair goes
   * first and the 100 entry is dropped, then progress is saved and screen 8 follows. With no lower
   * score the table is unchanged and the menu follows.
   */
  private void submitInput(String s) {
    for (int i = 0; i != items.size() / 2; i++) {
      if (((Integer)items.elementAt(i * 2 + 1)).intValue() < score) {
        items.insertElementAt(s, i * 2);
        items.insertElementAt(new Integer(score), i * 2 + 1);
        items.setSize(items.size() - 2);
        clearBackground = true;
        setScreen(8, false, false, -1);
        FightWithShadow2.saveProgress();
        return;
      }
    }

    clearBackground = true;
    setScreen(1, false, false, -1);
  }

  /**
   * Light band with a two-line border; the fill reaches 2 px above y and below y + height, so the
   * visible band is height + 4 tall.
   */
  final void drawBar(Graphics g, int y, int height) {
    g.setClip(0, 0, 128, 128);
    g.setColor(139, 172, 214);
    g.fillRect(0, y - 2, 128, height + 4);
    g.setColor(251, 247, 173);
    g.drawLine(0, y - 2, 128, y - 2);
    g.drawLine(0, y + height + 2, 128, y + height + 2);
    g.setColor(116, 130, 83);
    g.drawLine(0, y - 1, 128, y - 1);
    g.drawLine(0, y + height + 1, 128, y + height + 1);
  }

  /**
   * Same border as drawBar with a dark fill, used behind lists, message boxes and the level list.
   */
  final void drawPanel(Graphics g, int y, int height) {
    g.setClip(0, 0, 128, 128);
    g.setColor(19, 60, 121);
    g.fillRect(0, y - 2, 128, height + 4);
    g.setColor(251, 247, 173);
    g.drawLine(0, y - 2, 128, y - 2);
    g.drawLine(0, y + height + 2, 128, y + height + 2);
    g.setColor(116, 130, 83);
    g.drawLine(0, y - 1, 128, y - 1);
    g.drawLine(0, y + height + 1, 128, y + height + 1);
  }

  /**
   * Outcome banner: the bar opens over 1000 ms, then the label shows. Screen 13 shows labelVictory;
   * otherwise labelDefeat.
   */
  final void drawCountdown(Graphics g) {
    int barH = lineHeight * 2;
    int top = (128 - barH) / 2;
    long sinceEnter = gameClock - stateTime;
    long duration = 1000L;

    if (sinceEnter < duration) {
      int sweep = CyrillicFontUtil.moveTowards(0, barH, duration, sinceEnter);
      drawBar(g, top + barH / 2 - sweep / 2, sweep);
    }

    if (sinceEnter >= duration) {
      drawBar(g, top, barH);
      String text = labelDefeat;
      if (screen == 13) text = labelVictory;
      drawCenteredText(g, text, top + barH / 2 - textBaseline, 0);
    }
  }

  /**
   * Keeps the hero 32 px from the left edge: heroX 88 gives scrollX 56, and with worldWidth 266
   * scrollX stops at 138. This runs during paint, and the next update's draw positions use the new
   * value. Backdrop copies sit with their bottom 6 px below groundY.
   */
  final void drawBackdrop(Graphics g) {
    scrollX = CyrillicFontUtil.clamp(heroX - 32, 0, worldWidth - 128);

    int width = backdropImage.getWidth();
    int count = worldWidth / width + 1;

    g.setClip(0, 0, 128, 128);

    for (int i = 0; i != count; i++) {
      int x = worldToScreenX(i * width);
      if (x < 128) {
        g.drawImage(backdropImage, x + cameraX, groundY - backdropImage.getHeight() + cameraY + 6, 0);
      }
    }
  }

  /**
   * Three layer passes: fighters with pose 0 are drawn in the first, effects in the second, and
   * attacking fighters (pose 2) in the third, so an attack shows over effects and the other
   * fighter. The hero comes before the enemy within a pass, and the ground below groundY is filled
   * last.
   */
  final void drawScene(Graphics g) {
    drawBackdrop(g);

    for (int i = 0; i != 3; i++) {
      if (heroPose() == i) {
        Animator.draw(g, "/geroi.anm3", heroAnimNames[heroState], false, heroDrawX + cameraX, heroDrawY + cameraY, gameClock - heroStateStart, 0L, true, false);
      }

      if (i == 1) {
        drawEffects(g);
      }

      if (enemyPose() == i) {
        Animator.draw(g, animPath, enemyAnimNames[enemyState], false, enemyDrawX + cameraX, enemyDrawY + cameraY, gameClock - enemyStateStart, 0L, true, false);
      }
    }

    g.setClip(0, 0, 128, 128);
    g.setColor(10, 59, 130);
    g.fillRect(0, groundY, 128, 128 - groundY);
  }

  public static final int pickRandom(int[] values) {
    return values[CyrillicFontUtil.clamp(CyrillicFontUtil.nextRandom(values.length), 0, values.length - 1)];
  }

  /**
   * A round lasts roundTime and is followed by a bannerTime banner. nextRound runs once at the
   * banner's midpoint (nextRoundDone guards repeats), and the round clock restarts at its end. The
   * fight is decided at the end of a round only when roundNumber is 4 or more, and the first round
   * has roundNumber 0, so at most five rounds play. More enemy hits than hero hits leads
   * to screen 14. Ties and all other cases lead to 13, or to 18 on the last level.
   */
  final void checkRoundEnd() {
    if (gameClock - roundStart > roundTime && roundNumber >= 4) {
      if (enemyHitsA + enemyHitsB + enemyHitsC > heroHitsA + heroHitsB + heroHitsC) {
        setEnemyState(18);
        setHeroState(26);
        setScreen(14, true, false, -1);
        return;
      }
      else {
        setEnemyState(26);
        setHeroState(18);
        if (levelIndex == levelTable.length - 1) {
          setScreen(18, true, false, -1);
          return;
        }
        else {
          setScreen(13, true, false, -1);
        }
        return;
      }
    }

    if (gameClock - roundStart > roundTime + bannerTime / 2L && !nextRoundDone) {
      nextRound();
      nextRoundDone = true;
    }

    // The round clock restarts after the banner, so the 2000 ms opener and the 3000 ms key lock
    // run again from here.
    if (gameClock - roundStart > roundTime + bannerTime) {
      roundStart = gameClock;
      nextRoundDone = false;
    }
  }

  /**
   * Leaving an attack state settles its stamina cost: 6, 7, 16 and 17 via heroSkillCost, 8 and 9
   * via heroSkillCost2. If that attack landed, heroAttackPower or heroBlockPower also comes off
   * enemyHealth. All hit flags reset for the new state.
   */
  final void setHeroState(int state) {
    int cost = 0;

    // Costs and damage belong to the state being left and are read before heroState changes.
    // Stamina is charged whether or not the attack landed, and damage only if attackDone. From
    // full stamina, leaving a landed state 6 costs 85, and the damage is then computed from 915: 8
    // + 9 - 2 = 15.
    if (heroState == 8 || heroState == 9) {
      cost = heroSkillCost2();
    }

    if (heroState == 6 || heroState == 16 || heroState == 7 || heroState == 17) {
      cost = heroSkillCost();
    }

    heroStamina -= cost;
    heroStamina = CyrillicFontUtil.clamp(heroStamina, 0, 1000);

    if ((heroState == 8 || heroState == 9) && attackDone) {
      int damage = heroBlockPower();
      enemyHealth -= damage;
      enemyHealth = CyrillicFontUtil.clamp(enemyHealth, 0, 1000);
    }

    if ((heroState == 6 || heroState == 16 || heroState == 7 || heroState == 17) && attackDone) {
      int damage = heroAttackPower();
      enemyHealth -= damage;
      enemyHealth = CyrillicFontUtil.clamp(enemyHealth, 0, 1000);
    }

    // An attack of state 8 or 9 whose check ran with the enemy in reach but did not land (hitDone
    // set, attackDone and counterDone clear) sends the hero to state 4 instead of the requested
    // state.
    if ((heroState == 8 || heroState == 9) && !attackDone && hitDone && !counterDone) {
      state = 4;
    }

    // While the hero is below 10 health, every request except 25 and 26 becomes state 15, and the
    // enemy is sent to 24.
    if (heroHealth < 10 && state != 25 && state != 26) {
      state = 15;
      setEnemyState(24);
    }

    // Knockdown: the wait is 3000 to 10000 ms, and at the maxHitsFor limit it is 10000, which
    // updateHero treats as the end of the fight; on level index 2 the third knockdown does this.
    if (state == 25) {
      pendingDelay = randomRange(3000, 10000);
      hitCount++;
      if (hitCount >= maxHitsFor()) {
        pendingDelay = 10000;
      }
    }

    // The new state's start time and heroStartX anchor its movement and timers, and its animation
    // is rewound to time 0.
    heroState = state;
    heroStateStart = gameClock;
    heroStartX = heroX;
    hitDone = false;
    attackDone = false;
    counterDone = false;
    Animator.rewind("/geroi.anm3", heroAnimNames[heroState], 0L);
  }

  /**
   * Mirrors setHeroState for the enemy: costs come from enemySkillCost and enemySkillCost2, and
   * damage goes to heroHealth. It also schedules the next AI decision through counterTime.
   */
  final void setEnemyState(int state) {
    int cost = 0;

    if (enemyState == 8 || enemyState == 9) {
      cost = enemySkillCost2();
    }

    if (enemyState == 6 || enemyState == 16 || enemyState == 7 || enemyState == 17) {
      cost = enemySkillCost();
    }

    enemyStamina -= cost;
    enemyStamina = CyrillicFontUtil.clamp(enemyStamina, 0, 1000);

    if ((enemyState == 8 || enemyState == 9) && enemyAttackDone) {
      int damage = enemyBlockPower();
      heroHealth -= damage;
      heroHealth = CyrillicFontUtil.clamp(heroHealth, 0, 1000);
    }

    if ((enemyState == 6 || enemyState == 16 || enemyState == 7 || enemyState == 17) && enemyAttackDone) {
      int damage = enemyAttackPower();
      heroHealth -= damage;
      heroHealth = CyrillicFontUtil.clamp(heroHealth, 0, 1000);
    }

    // Entering state 0 or 1 restarts the AI wait of counterWindow. After a hit reaction (10 to
    // 13), a successful specialChance roll sets counterTime to 0 instead, so the enemy may act on
    // the next update.
    if (state == 1 || state == 0) {
      counterTime = gameClock;

      if (rollChance(specialChance) && (enemyState == 10 || enemyState == 11 || enemyState == 12 || enemyState == 13)) {
        counterTime = 0L;
      }
    }

    if ((enemyState == 8 || enemyState == 9) && !enemyAttackDone && enemyHitDone && !enemyCounterDone) {
      state = 4;
    }

    // Below 10 health the enemy falls (15) and the hero is pushed back with state 24.
    if (enemyHealth < 10 && state != 25 && state != 26) {
      state = 15;
      setHeroState(24);
    }

    if (state == 25) {
      enemyPendingDelay = randomRange(3000, 10000);
      enemyHitCount++;
      // The enemy's limit comes from levelTable column 19, not from maxHitsFor.
      if (enemyHitCount >= maxHits) {
        enemyPendingDelay = 10000;
      }
    }

    enemyState = state;
    enemyStateStart = gameClock;
    enemyStartX = enemyX;
    enemyHitDone = false;
    enemyAttackDone = false;
    enemyCounterDone = false;
    Animator.rewind(animPath, enemyAnimNames[enemyState], 0L);
  }

  /**
   * Keys work only from 3000 ms into the round until roundTime, so not during the opener or the
   * banner.
   */
  final void heroKeyPressed(int key) {
    if (gameClock - roundStart >= 3000L && gameClock - roundStart <= roundTime) {
      // 4 and 6 start walking only from states 0 and 1, and return so that no other key test runs.
      if (key == 52) {
        if (heroState == 0) setHeroState(21);
        if (heroState == 1) setHeroState(22);
        return;
      }
      if (key == 54) {
        if (heroState == 0) setHeroState(5);
        if (heroState == 1) setHeroState(23);
        return;
      }
      // 2 and 8 change stance through the short states 2 and 3. Each pair of tests is ordered so
      // the first change cannot satisfy the second; testing state 1 first for key 2 would turn 1
      // into 0 and then 0 into 2.
      if (key == 50) {
        if (heroState == 0) setHeroState(2);
        if (heroState == 1) setHeroState(0);
      }
      if (key == 56) {
        if (heroState == 1) setHeroState(3);
        if (heroState == 0) setHeroState(1);
      }
      // 5 picks one of two attacks for the current stance; 9 and 3 start states 9 and 8 from any
      // of states 0 to 3.
      if (key == 53) {
        if (heroState == 1 || heroState == 3) setHeroState(pickRandom(heroAttacksRight));
        if (heroState == 0 || heroState == 2) setHeroState(pickRandom(heroAttacksLeft));
      }
      if (key == 57 && (heroState == 1 || heroState == 0 || heroState == 2 || heroState == 3)) {
        setHeroState(9);
      }
      if (key == 51 && (heroState == 1 || heroState == 0 || heroState == 2 || heroState == 3)) {
        setHeroState(8);
      }
    }
  }

  /**
   * Releasing any key ends a walk, returning to the stance it started from.
   */
  final void heroKeyReleased(int key) {
    if (heroState == 21 || heroState == 5) setHeroState(0);
    if (heroState == 22 || heroState == 23) setHeroState(1);
  }

  /**
   * Reach is the horizontal distance between the EFFEKT and LOCATOR markers of the attack
   * animation at time frame. A hit puts the enemy into reaction state 10, 11, 12 or 13 according
   * to the attack and spawns an effect at the enemy; states 8 and 9 also shake the camera.
   */
  final void heroAttack(int state, int frame) {
    Animator anim = Animator.find("/geroi.anm3", heroAnimNames[state]);

    int reach = Animator.markerCoord(anim, true, frame, "EFFEKT", true) - Animator.markerCoord(anim, true, frame, "LOCATOR", true);


    // Example: heroX 88, reach 30 and enemyX 152 with attackRange 14 compare 118 against 138, out
    // of reach, so counterDone is set.
    if (heroX + reach > enemyX - attackRange) {
      if ((state == 6 || state == 16) && !heroMayDodge()) {
        attackDone = true;
        setEnemyState(10);
        addEffect(1, enemyX, enemyY);
        // heroHitsA..C count the hero's hits by move type. checkRoundEnd compares them with
        // enemyHitsA..C.
        if (state == 6) {
          heroHitsB++;
        }
        if (state == 16) {
          heroHitsA++;
        }
      }

      if ((state == 7 || state == 17) && !heroMayDodge()) {
        attackDone = true;
        setEnemyState(11);
        if (state == 7) addEffect(2, enemyX, enemyY); else {
          addEffect(1, enemyX, enemyY);
        }
        if (state == 7) {
          heroHitsB++;
        }
        if (state == 17) {
          heroHitsC++;
        }
      }

      if (state == 8 && !heroMayDodge()) {
        attackDone = true;
        setEnemyState(12);
        addEffect(1, enemyX, enemyY);
        markHit();
        heroHitsA++;
      }

      if (state == 9 && !heroMayDodge()) {
        attackDone = true;
        setEnemyState(13);
        addEffect(2, enemyX, enemyY);
        markHit();
        heroHitsB++;
      }
    }
    else {
      counterDone = true;
    }
  }

  /**
   * Mirror of heroAttack. The hit lands when enemyX + impactX is left of heroX + attackRange and
   * enemyMayDodge is false; the hero takes the matching reaction state, and effects 3 and 4 mark
   * the hero.
   */
  final void enemyAttack(int state, int frame) {
    String name = enemyAnimNames[state];
    Animator anim = Animator.find(animPath, name);

    int impactX = Animator.markerCoord(anim, true, frame, "EFFEKT", true) - Animator.markerCoord(anim, true, frame, "LOCATOR", true);

    if (enemyX + impactX < heroX + attackRange) {
      if ((state == 6 || state == 16) && !enemyMayDodge()) {
        enemyAttackDone = true;
        setHeroState(10);
        addEffect(3, heroX, heroY);
        if (state == 6) enemyHitsB++;
        if (state == 16) enemyHitsA++;
      }

      if ((state == 7 || state == 17) && !enemyMayDodge()) {
        enemyAttackDone = true;
        setHeroState(11);
        addEffect(4, heroX, heroY);
        if (state == 7) enemyHitsB++;
        if (state == 17) enemyHitsC++;
      }

      if (state == 8 && !enemyMayDodge()) {
        enemyAttackDone = true;
        setHeroState(12);
        addEffect(3, heroX, heroY);
        markHit();
        enemyHitsA++;
      }

      if (state == 9 && !enemyMayDodge()) {
        enemyAttackDone = true;
        setHeroState(13);
        addEffect(4, heroX, heroY);
        markHit();
        enemyHitsB++;
      }
    }
    else {
      enemyCounterDone = true;
    }
  }

  /**
   * True makes the enemy's attack miss the hero. A state 6 or 16 attack against a hero in state 0
   * misses when randomRange(0, 100) is 60 or less, 61 of 101 values. The other pairings listed,
   * such as state 7 or 17 against a hero in state 1 or 3, always miss, and every other pairing
   * lands.
   */
  final boolean enemyMayDodge() {
    if ((enemyState == 6 || enemyState == 16) && heroState == 0) {
      if (randomRange(0, 100) > 60) {
        return false;
      }
      return true;
    }

    if ((enemyState == 6 || enemyState == 16) && heroState == 2) return true;

    if ((enemyState == 7 || enemyState == 17) && heroState == 1) return true;

    if ((enemyState == 7 || enemyState == 17) && heroState == 3) return true;

    if (enemyState == 8 && heroState == 2) return true;

    if (enemyState == 9 && heroState == 3) return true;

    return false;
  }

  /**
   * True makes the hero's attack miss. State 6 or 16 always misses an enemy in state 0, 2 or 10.
   * Against a walking enemy it lands when randomRange(0, 100) is over 50, against an attacking
   * enemy when the roll is below dodgeChance (40 of 101 values for 40), and against states 8 and 9
   * when it is below blockOdds.
   */
  final boolean heroMayDodge() {
    if ((heroState == 6 || heroState == 16) && enemyState == 0) return true;

    if ((heroState == 6 || heroState == 16) && enemyState == 2) return true;

    if ((heroState == 6 || heroState == 16) && enemyState == 10) return true;

    if ((heroState == 6 || heroState == 16) && (enemyState == 22 || enemyState == 21 || enemyState == 23 || enemyState == 5)) {
      if (randomRange(0, 100) > 50) {
        return false;
      }
      return true;
    }

    if ((heroState == 6 || heroState == 16) && (enemyState == 6 || enemyState == 16 || enemyState == 7 || enemyState == 17)) {
      if (randomRange(0, 100) < dodgeChance) {
        return false;
      }
      return true;
    }

    if ((heroState == 6 || heroState == 16) && (enemyState == 9 || enemyState == 8)) {
      if (randomRange(0, 100) < blockOdds) {
        return false;
      }
      return true;
    }

    if ((heroState == 7 || heroState == 17) && enemyState == 1) return true;

    if ((heroState == 7 || heroState == 17) && enemyState == 3) return true;

    if (heroState == 8 && enemyState == 2) return true;

    if (heroState == 9 && enemyState == 3) return true;

    return false;
  }

  /**
   * Holds when randomRange(1, 100) is below chance: 40 succeeds for 1 to 39, 39 times in 100, and
   * a chance of 1 or less never succeeds.
   */
  final boolean rollChance(int chance) {
    if (randomRange(1, 100) < chance) {
      return true;
    }
    return false;
  }

  /**
   * 0 for states 0, 2, 5, 6, 8 and 16, and 1 for every other state; the AI uses it to choose
   * attacks and idle states.
   */
  final int heroStance() {
    if (heroState != 0 && heroState != 2 && heroState != 5 && heroState != 6 && heroState != 16 && heroState != 8) {
      return 1;
    }
    return 0;
  }

  final int enemyStance() {
    if (enemyState != 0 && enemyState != 2 && enemyState != 5 && enemyState != 6 && enemyState != 16 && enemyState != 8) {
      return 1;
    }
    return 0;
  }

  /**
   * Decides at most once per counterWindow, only while the enemy is in state 0 or 1 and the round
   * is between 3000 ms in and 1000 ms before its end. Rolls are tried in order and the first
   * success returns. The final idle roll acts only if the enemy is still in state 0 or 1.
   */
  final void updateAi() {
    if (gameClock - counterTime > counterWindow && (enemyState == 0 || enemyState == 1) && gameClock - roundStart > 3000L &&
        gameClock - roundStart < roundTime - 1000L) {
      counterTime = gameClock;

      // Against a hero held in state 8 or 9 for over 800 ms, the enemy goes through state 2 or 3
      // into the stance that equals the hero's.
      if (rollChance(counterChance) && (heroState == 9 || heroState == 8) && gameClock - heroStateStart > 800L) {
        if (heroStance() == 0)
            setEnemyState(2);
        else {
          setEnemyState(3);
        }
        return;
      }

      // Far away: with meleeRange 45, a gap over 45 px starts a walk toward the hero (state 21),
      // which stops once the gap is under 40.
      if (rollChance(attackChance) && enemyX - heroX > meleeRange) {
        setEnemyState(21);
        return;
      }

      // State 5 walks away and stops after retreatRange or near the world's right edge.
      if (rollChance(blockChance)) {
        setEnemyState(5);
        return;
      }

      // Close range: a jumpChance roll picks state 8 or 9 by the hero's stance, or by the enemy's
      // own if hitChance fails. Otherwise a stepChance roll picks an attack pair by the hero's
      // stance, and failing that by the enemy's stance.
      if (rollChance(moveChance) && enemyX - heroX < meleeRange) {
        if (rollChance(jumpChance)) {
          if (rollChance(hitChance)) {
            if (heroStance() == 0) {
              setEnemyState(9);
            } else {
              setEnemyState(8);
            }
          } else if (enemyStance() == 0) {
            setEnemyState(8);
          } else {
            setEnemyState(9);
          }
        }
        else if (rollChance(stepChance)) {
          if (heroStance() == 0)
            setEnemyState(pickRandom(enemyAttacksRight));
          else
            setEnemyState(pickRandom(enemyAttacksLeft));
        }
        else if (enemyStance() == 0) {
          setEnemyState(pickRandom(enemyAttacksLeft));
        }
        else {
          setEnemyState(pickRandom(enemyAttacksRight));
        }
      }

      // Idle roll: settles into the stance that equals the hero's, which also restarts the
      // counterWindow wait through setEnemyState.
      if (rollChance(idleChance) && (enemyState == 0 || enemyState == 1)) {
        if (heroStance() == 0)
          setEnemyState(0);
        else {
          setEnemyState(1);
        }
      }
    }
  }

  /**
   * Runs each fight update in this order: position, timed ends of states, hit checks at the
   * stateDelays time, stamina recovery, exhaustion, and knockdown recovery.
   */
  final void updateHero() {
    heroY = groundY;
    heroDrawY = groundY;
    heroDrawX = worldToScreenX(heroX);
    if (heroState == 21 || heroState == 5 || heroState == 22 || heroState == 23) {
      long elapsed = gameClock - heroStateStart;
      long speed = 0L;
      switch (heroState) {
        case 5: speed = heroSpeed;
          break;
        case 21: speed = -heroSpeed;
          break;
        case 22: speed = -heroSpeed;
          break;
        case 23: speed = heroSpeed;
          break;
        default:
          break;
      }
      // Distance grows from heroStartX: with heroSpeed 640, 500 ms of walking moves 32 px. The
      // hero cannot get closer than meleeRange * 8 / 10 = 36 px to the enemy.
      int step = (int)(elapsed * speed / 10000L);
      heroX = heroStartX + step;
      heroX = CyrillicFontUtil.clamp(heroX, 0, enemyX - meleeRange * 8 / 10);
    }
    long animLength = Animator.find("/geroi.anm3", heroAnimNames[heroState]).frameCount * 50;
    long sinceStart = gameClock - heroStateStart;

    // Pushed back while the enemy is down: the hero moves left, but no further than 64 px from the
    // enemy.
    if (heroState == 24) {
      int step = (int)(sinceStart * -heroSpeed / 10000L);
      heroX = heroStartX + step;
      heroX = CyrillicFontUtil.clamp(heroX, enemyX - 64, enemyX - meleeRange * 8 / 10);
      heroX = CyrillicFontUtil.clamp(heroX, 0, enemyX - meleeRange * 8 / 10);
    }

    // Leaving exhaustion with under 50 stamina adds 2000 ms of recovery at once: 2000 * 85 / 1000
    // = 170 with the values from heroRecovery's example.
    if (heroState == 4 && sinceStart > animLength) {
    	setHeroState(0);
      if (heroStamina < 50) {
        heroStaminaTime = gameClock;
        int recover = 2000 * heroRecovery() / 1000;
        heroStamina += recover;
        heroStamina = CyrillicFontUtil.clamp(heroStamina, 0, 1000);
      }
    }

    if (heroState == 2 && sinceStart > animLength) {
    	setHeroState(0);
    }

    if (heroState == 3 && sinceStart > animLength) {
    	setHeroState(1);
    }

    // Attack states end with their animation; the single hit check runs once
    // stateDelays[heroState] ms have passed.
    if (heroState == 7 || heroState == 17) {
      if (sinceStart > animLength) {
    	  setHeroState(1);
      }

      if (!hitDone && sinceStart > stateDelays[heroState]) {
        hitDone = true;
        heroAttack(heroState, stateDelays[heroState]);
      }
    }

    if (heroState == 6 || heroState == 16) {
      if (sinceStart > animLength) {
    	  setHeroState(0);
      }

      if (!hitDone && sinceStart > stateDelays[heroState]) {
        hitDone = true;
        heroAttack(heroState, stateDelays[heroState]);
      }
    }

    if (heroState == 8) {
      if (sinceStart > animLength) {
    	  setHeroState(0);
      }

      if (!hitDone && sinceStart > stateDelays[heroState]) {
        hitDone = true;
        heroAttack(heroState, stateDelays[heroState]);
      }
    }

    if (heroState == 9) {
      if (sinceStart > animLength) {
    	  setHeroState(1);
      }

      if (!hitDone && sinceStart > stateDelays[heroState]) {
        hitDone = true;
        heroAttack(heroState, stateDelays[heroState]);
      }
    }

    if (heroState == 10 && sinceStart > animLength) {
    	setHeroState(0);
    }

    if (heroState == 11 && sinceStart > animLength) {
    	setHeroState(0);
    }

    if (heroState == 12 && sinceStart > animLength) {
    	setHeroState(0);
    }

    if (heroState == 13 && sinceStart > animLength) {
    	setHeroState(0);
    }

    // Recovery is added in steps of more than 50 ms: 100 ms at 85 per second adds 100 * 85 / 1000
    // = 8. It pauses while exhausted, and under 10 stamina the hero becomes exhausted (state 4).
    long sinceRecovery = Math.abs(gameClock - heroStaminaTime);
    if (sinceRecovery > 50L && heroState != 4) {
      heroStaminaTime = gameClock;
      int recover = (int)sinceRecovery * heroRecovery() / 1000;
      heroStamina += recover;
      heroStamina = CyrillicFontUtil.clamp(heroStamina, 0, 1000);
    }

    if (heroStamina < 10 && heroState != 4) {
    	setHeroState(4);
    }

    // A fall (15) turns into lying down (25) when its animation ends.
    if (heroState == 15 && sinceStart > animLength) {
    	setHeroState(25);
    }

    // Any delay above 9000 ms, random or forced by the hit limit, ends the fight on screen 14.
    // Otherwise the hero returns with 1000 - 230 per knockdown, at least 300: two knockdowns give
    // 540.
    if (heroState == 25 && sinceStart > pendingDelay) {
      if (sinceStart > 9000L && pendingDelay > 9000) {
        setEnemyState(18);
        setHeroState(26);
        setScreen(14, true, false, -1);
        return;
      }
      heroHealth = 1000 - 230 * hitCount;
      heroHealth = CyrillicFontUtil.clamp(heroHealth, 300, 1000);
      setEnemyState(0);
      setHeroState(0);
    }
  }

  /**
   * Same sequence as updateHero for the enemy, ending with updateAi so the decision sees the
   * states just settled.
   */
  final void updateEnemy() {
    enemyY = groundY;
    enemyDrawY = groundY;
    enemyDrawX = worldToScreenX(enemyX);

    if (enemyState == 21 || enemyState == 5 || enemyState == 22 || enemyState == 23) {
      long elapsed = gameClock - enemyStateStart;
      long speed = 0L;
      switch (enemyState) {
        case 5: speed = enemySpeed;
          break;
        case 21: speed = -enemySpeed;
          break;
        case 22: speed = -enemySpeed;
          break;
        case 23: speed = enemySpeed;
          break;
        default:
          break;
      }
      // Walking toward the hero (21, 22) stops under meleeRange * 9 / 10 = 40 px. Walking away (5,
      // 23) stops after more than retreatRange px or within 15 px of the world's end. enemySpeed
      // 533 covers 53 px per second.
      int step = (int)(elapsed * speed / 10000L);
      enemyX = enemyStartX + step;
      enemyX = CyrillicFontUtil.clamp(enemyX, 0, worldWidth);

      if ((enemyState == 21 || enemyState == 22) && enemyX - heroX < meleeRange * 9 / 10) {
        setEnemyState(0);
      }

      if ((enemyState == 5 || enemyState == 23) && (step > retreatRange || enemyX + 15 > worldWidth)) {
        setEnemyState(0);
      }
    }

    long animLength = Animator.find(animPath, enemyAnimNames[enemyState]).frameCount * 50;
    long sinceStart = gameClock - enemyStateStart;

    // Pushed back while the hero is down, no further than 64 px from the hero.
    if (enemyState == 24) {
      int step = (int)(sinceStart * enemySpeed / 10000L);
      enemyX = enemyStartX + step;
      enemyX = CyrillicFontUtil.clamp(enemyX, 0, heroX + 64);
      enemyX = CyrillicFontUtil.clamp(enemyX, 0, worldWidth);
    }

    if (enemyState == 4 && sinceStart > animLength) {
      setEnemyState(0);
      if (enemyStamina < 50) {
        enemyStaminaTime = gameClock;
        int recover = 2000 * enemyRecovery() / 1000;
        enemyStamina += recover;
        enemyStamina = CyrillicFontUtil.clamp(enemyStamina, 0, 1000);
      }
    }

    if (enemyState == 10 && sinceStart > animLength) {
      setEnemyState(0);
    }

    if (enemyState == 11 && sinceStart > animLength) {
      setEnemyState(0);
    }

    if (enemyState == 12 && sinceStart > animLength) {
      setEnemyState(0);
    }

    if (enemyState == 13 && sinceStart > animLength) {
      setEnemyState(0);
    }

    if (enemyState == 7 || enemyState == 17) {
      if (sinceStart > animLength) {
        setEnemyState(1);
      }

      if (!enemyHitDone && sinceStart > enemyStateDelays[enemyState]) {
        enemyHitDone = true;
        enemyAttack(enemyState, enemyStateDelays[enemyState]);
      }
    }

    if (enemyState == 6 || enemyState == 16) {
      if (sinceStart > animLength) {
        setEnemyState(0);
      }

      if (!enemyHitDone && sinceStart > enemyStateDelays[enemyState]) {
        enemyHitDone = true;
        enemyAttack(enemyState, enemyStateDelays[enemyState]);
      }
    }

    if (enemyState == 8) {
      if (sinceStart > animLength) {
        setEnemyState(0);
      }

      if (!enemyHitDone && sinceStart > enemyStateDelays[enemyState]) {
        enemyHitDone = true;
        enemyAttack(enemyState, enemyStateDelays[enemyState]);
      }
    }

    if (enemyState == 9) {
      if (sinceStart > animLength) {
        setEnemyState(1);
      }

      if (!enemyHitDone && sinceStart > enemyStateDelays[enemyState]) {
        enemyHitDone = true;
        enemyAttack(enemyState, enemyStateDelays[enemyState]);
      }
    }

    if (enemyState == 2 && sinceStart > animLength) {
      setEnemyState(0);
    }

    if (enemyState == 3 && sinceStart > animLength) {
      setEnemyState(1);
    }

    // Stamina recovery at enemyRecovery per second, 57 with the starting values, added in steps of
    // more than 50 ms.
    long sinceRecovery = Math.abs(gameClock - enemyStaminaTime);
    if (sinceRecovery > 50L && enemyState != 4) {
      enemyStaminaTime = gameClock;
      int recover = (int)sinceRecovery * enemyRecovery() / 1000;
      enemyStamina += recover;
      enemyStamina = CyrillicFontUtil.clamp(enemyStamina, 0, 1000);
    }

    if (enemyStamina < 10 && enemyState != 4) {
      setEnemyState(4);
    }

    if (enemyState == 15 && sinceStart > animLength) {
      setEnemyState(25);
    }

    // Once the delay passes, anything over 9000 ms ends the fight: screen 13, or 18 on the last
    // level. Otherwise the enemy returns with 1000 - 220 per knockdown, at least 400: three
    // knockdowns give 340, which is raised to 400.
    if (enemyState == 25 && sinceStart > enemyPendingDelay) {
      if (sinceStart > 9000L) {
        setEnemyState(26);
        setHeroState(18);
        if (levelIndex == levelTable.length - 1) {
          setScreen(18, true, false, -1);
        } else {
          setScreen(13, true, false, -1);
        }
      } else {
        enemyHealth = 1000 - 220 * enemyHitCount;
        enemyHealth = CyrillicFontUtil.clamp(enemyHealth, 400, 1000);
        setEnemyState(0);
        setHeroState(0);
      }
    }

    updateAi();
  }

  /**
   * Layer for drawScene: 2 for the attack states and state 19, 0 for the rest. The middle layer
   * holds only effects.
   */
  final int heroPose() {
    if (heroState != 6 && heroState != 7 && heroState != 8 && heroState != 9 && heroState != 16 && heroState != 17 && heroState != 19) {
      return 0;
    }

    return 2;
  }

  final int enemyPose() {
    if (enemyState != 6 && enemyState != 7 && enemyState != 8 && enemyState != 9 && enemyState != 16 && enemyState != 17 && enemyState != 19) {
      return 0;
    }

    return 2;
  }

  /**
   * Draws the top and bottom strips, the clock, the health and stamina bars, the knockdown
   * counter, and the round opener and between-round banner, all timed from gameClock - roundStart.
   */
  final void drawHud(Graphics g) {
    Frame frameTop = levelFrames[14];
    int count = 128 / frameTop.width + 1;

    for (int col = 0; col != count; col++) {
      CyrillicFontUtil.drawSprite(g, gfx, 14, false, col * frameTop.width, 0);
    }

    Frame frameBottom = levelFrames[1];
    int count2 = 128 / frameBottom.width + 1;

    for (int col = 0; col != count2; col++) {
      CyrillicFontUtil.drawSprite(g, gfx, 1, false, col * frameBottom.width, 128 - frameBottom.height);

    }

    CyrillicFontUtil.drawSprite(g, gfx, 13, false, 0, 0);

    Frame frame12 = levelFrames[12];
    CyrillicFontUtil.drawSprite(g, gfx, 12, false, (128 - frame12.width) / 2, 0);

    Frame frame3 = levelFrames[3];
    CyrillicFontUtil.drawSprite(g, gfx, 3, false, (128 - frame3.width) / 2, 0);

    Frame frameLeft = levelFrames[leftIcon];
    CyrillicFontUtil.drawSprite(g, gfx, leftIcon, false, 128 - frameLeft.width - 1, 0);

    Frame frameRight = levelFrames[rightIcon];
    CyrillicFontUtil.drawSprite(g, gfx,rightIcon, false, 128 - frameLeft.width - 1 - frameRight.width, 0);

    countdown = gameClock - roundStart;
    countdown = roundTime - countdown;
    countdown = CyrillicFontUtil.clamp((int)countdown, 0, (int)roundTime);
    // mm:ss of the remaining time: 65000 ms gives 1 minute and 5 seconds, written 01:05.
    long minutes = countdown / 60000L;
    long seconds = (countdown - minutes * 60000L) / 1000L;
    StringBuffer buffer = new StringBuffer();
    if (minutes < 10L) {
      buffer.append("0");
    }
    buffer.append(minutes).append(":");
    if (seconds < 10L) {
      buffer.append("0");
    }
    buffer.append(seconds);
    clockText = buffer.toString();

    int clockWidth = CyrillicFontUtil.measureText(clockText, 1);

    // In the last 5000 ms the clock shows only when countdown % 800 is over 400, which is about
    // half of every 800 ms.
    int blink = 1;
    if (countdown < 5000L) {
      blink = countdown % 800L > 400L ? 1 : 0;
    }

    if (blink != 0 && screen == 0) {
      CyrillicFontUtil.drawText(g, (128 - clockWidth) / 2, (frame12.height - frame3.height) / 2 + frame3.height - textHeight / 2, clockText, 1);
    }

    g.setClip(0, 0, 128, 128);
    // Bar widths scale the full frame width by value / 1000: a 40 px frame and 500 health give 20
    // px.
    int barMax = levelFrames[9].width;
    int enemyBarW = barMax * enemyHealth / 1000;
    int heroBarW = barMax * heroHealth / 1000;
    int enemyStaminaW = barMax * enemyStamina / 1000;
    int heroStaminaW = barMax * heroStamina / 1000;

    Frame copy4a = new Frame(levelFrames[4]);
    Frame copy4b = new Frame(levelFrames[4]);

    CyrillicFontUtil.drawSprite(g, gfx, 4, false, 0, frameTop.height);
    CyrillicFontUtil.drawSprite(g, gfx, 5, false, 0, frameTop.height + copy4a.height);
    CyrillicFontUtil.drawSprite(g, gfx, 4, false, 128 - copy4a.width, frameTop.height);
    CyrillicFontUtil.drawSprite(g, gfx, 5, false, 128 - copy4a.width, frameTop.height + copy4a.height);

    // Hero bars are drawn by narrowing the frame's width for one draw and then restoring it from
    // the copy.
    Frame copy9 = new Frame(levelFrames[9]);
    levelFrames[9].width = heroBarW;
    CyrillicFontUtil.drawSprite(g, gfx, 9, false, 0, frameTop.height);
    levelFrames[9].width = copy9.width;

    Frame copy10 = new Frame(levelFrames[10]);
    levelFrames[10].width = heroStaminaW;
    CyrillicFontUtil.drawSprite(g, gfx, 10, false, 0, frameTop.height + copy4b.height);
    levelFrames[10].width = copy10.width;

    // Enemy bars are drawn against the right screen edge with offsetX moved by the removed width;
    // both fields are restored from the copy afterwards.
    Frame copy6 = new Frame(levelFrames[6]);
    levelFrames[6].offsetX += levelFrames[6].width - enemyBarW;
    levelFrames[6].width = enemyBarW;
    CyrillicFontUtil.drawSprite(g, gfx, 6, false, 128 - levelFrames[6].width, frameTop.height);
    levelFrames[6].offsetX = copy6.offsetX;
    levelFrames[6].width = copy6.width;

    Frame copy7 = new Frame(levelFrames[7]);
    levelFrames[7].offsetX += levelFrames[7].width - enemyStaminaW;
    levelFrames[7].width = enemyStaminaW;
    CyrillicFontUtil.drawSprite(g, gfx, 7, false, 128 - levelFrames[7].width, frameTop.height + copy4b.height);
    levelFrames[7].offsetX = copy7.offsetX;
    levelFrames[7].width = copy7.width;

    // During a knockdown the box shows whole seconds since the fallen fighter's state 25 began,
    // using the hero's time when the hero is down.
    if (enemyState == 25 || heroState == 25) {
      Frame frame12b = levelFrames[12];
      int x = (128 - frame12b.width) / 2;
      int y = (128 - frame12b.height) * 2 / 5;
      CyrillicFontUtil.drawSprite(g, gfx, 12, false, x, y);
      long sec = (gameClock - enemyStateStart) / 1000L;
      if (heroState == 25) sec = (gameClock - heroStateStart) / 1000L;
      clockText = String.valueOf(sec);
      CyrillicFontUtil.drawText(g, (128 - CyrillicFontUtil.measureText(clockText, 1)) / 2, y + frame12b.height / 2 - textHeight / 2, clockText, 1);
    }

    // The round opener lasts 2000 ms: the bar opens until 500, the label with round number
    // roundNumber + 1 shows until 1500, and the bar closes after that.
    long phaseLength = 2000L;

    countdown = gameClock - roundStart;
    if (countdown < phaseLength && screen == 0) {
      int barH = lineHeight * 2;
      int barY = (128 - barH) / 2;

      if (countdown < phaseLength / 4L) {
        int size = CyrillicFontUtil.moveTowards(0, barH, phaseLength / 4L, countdown);

        drawBar(g, barY + barH / 2 - size / 2, size);
      }

      if (countdown >= phaseLength / 4L && countdown <= phaseLength * 3L / 4L) {
        drawBar(g, barY, barH);
        drawCenteredText(g, labelRound + " " + (roundNumber + 1), barY + barH / 2 - textBaseline, 0);
      }

      if (countdown > phaseLength * 3L / 4L) {
        long sinceThreeQuarters = countdown - phaseLength * 3L / 4L;

        int size = CyrillicFontUtil.moveTowards(barH, 0, phaseLength / 4L, sinceThreeQuarters);

        drawBar(g, barY + barH / 2 - size / 2, size);
      }
    }

    // Between-round banner over bannerTime, 5000 ms. Black bands close from top and bottom by 1000
    // ms and reopen from 4000 ms, and labelBannerGo shows on its bar from 833 ms to 4166 ms.
    long banner = bannerTime;
    countdown = gameClock - roundStart;

    if (countdown > roundTime && countdown < roundTime + banner && screen == 0) {
      countdown -= roundTime;
      g.setClip(0, 0, 128, 128);
      g.setColor(0, 0, 0);
      // The bands fill the space between the top strip (frame 12's height) and the bottom strip.
      int bandH = 128 - levelFrames[12].height - levelFrames[1].height;
      int bandTop = levelFrames[12].height;

      if (countdown < banner / 5L) {
        int size = CyrillicFontUtil.moveTowards(0, bandH / 2, banner / 5L, countdown);

        g.fillRect(0, bandTop, 128, size);
        g.fillRect(0, bandTop + bandH - size, 128, size);
      }

      if (countdown >= banner / 5L && countdown <= banner * 4L / 5L) {
        g.fillRect(0, bandTop, 128, bandH);
      }

      if (countdown > banner * 4L / 5L) {
        long sinceFourFifths = countdown - banner * 4L / 5L;

        int size = CyrillicFontUtil.moveTowards(bandH / 2, 0, banner / 5L, sinceFourFifths);

        g.fillRect(0, bandTop, 128, size);
        g.fillRect(0, + bandTop + bandH - size, 128, size);
      }

      int textH = lineHeight * 2;
      int textY = (128 - textH) / 2;

      if (countdown < banner / 6L) {
        int size = CyrillicFontUtil.moveTowards(0, textH, banner / 6L, countdown);

        drawBar(g, textY + textH / 2 - size / 2, size);
      }

      if (countdown >= banner / 6L && countdown <= banner * 5L / 6L) {
        drawBar(g, textY, textH);
        drawCenteredText(g, labelBannerGo, textY + textH / 2 - textBaseline, 0);
      }

      if (countdown > banner * 5L / 6L) {
        long sinceFiveSixths = countdown - banner * 5L / 6L;
        int size = CyrillicFontUtil.moveTowards(textH, 0, banner / 6L, sinceFiveSixths);
        drawBar(g, textY + textH / 2 - size / 2, size);
      }
    }
  }

  /**
   * Damage of a landed enemy attack of state 6, 7, 16 or 17; stamina raises it and heroDamageTaken
   * lowers it. With enemyPower 500, full stamina and heroDamageTaken 500: 8 + 10 - 2 = 16.
   */
  final int enemyAttackPower() {
    return enemyPower * hpScale / 1000 + enemyStamina * hpScale * 6 / 10000 - heroDamageTaken * hpScale * enemyStamina * 3 / 10000000;
  }

  /**
   * Same formula with staminaScale, for states 8 and 9: 60 + 72 - 18 = 114 with the same values.
   */
  final int enemyBlockPower() {
    return enemyPower * staminaScale / 1000 + enemyStamina * staminaScale * 6 / 10000 - heroDamageTaken * staminaScale * enemyStamina * 3 / 10000000;
  }

  /**
   * The hero's counterparts, weighed against enemyDamageTaken.
   */
  final int heroAttackPower() {
    return heroPower * hpScale / 1000 + heroStamina * hpScale * 6 / 10000 - enemyDamageTaken * hpScale * heroStamina * 3 / 10000000;
  }

  final int heroBlockPower() {
    return heroPower * staminaScale / 1000 + heroStamina * staminaScale * 6 / 10000 - enemyDamageTaken * staminaScale * heroStamina * 3 / 10000000;
  }

  /**
   * Stamina charged when a hero attack of state 6, 7, 16 or 17 ends; higher heroDamageTaken or
   * lower stamina makes it cheaper. With 500 and 1000: (56 - 6) * 17 / 10 = 85.
   */
  final int heroSkillCost() {
    return (attackCost * (1900 - heroDamageTaken) / 1000 - (1500 - heroStamina) * 3 * attackCost / 10000) * 17 / 10;
  }

  /**
   * Same for states 8 and 9 with blockCost: (112 - 12) * 17 / 10 = 170.
   */
  final int heroSkillCost2() {
    return (blockCost * (1900 - heroDamageTaken) / 1000 - (1500 - heroStamina) * 3 * blockCost / 10000) * 17 / 10;
  }

  /**
   * The enemy pays 13/10 of the base instead of 17/10, 65 with the same inputs; for states 8 and 9
   * it pays 15/10, which is 150.
   */
  final int enemySkillCost() {
    return (attackCost * (1900 - enemyDamageTaken) / 1000 - (1500 - enemyStamina) * 3 * attackCost / 10000) * 13 / 10;
  }

  final int enemySkillCost2() {
    return (blockCost * (1900 - enemyDamageTaken) / 1000 - (1500 - enemyStamina) * 3 * blockCost / 10000) * 15 / 10;
  }

  /**
   * Per-second stamina gain for the hero, computed from enemySkill and heroHealth. With 500 and
   * 1000: (65 - 8) * 15/10 = 85.
   */
  final int heroRecovery() {
    return ((enemySkill + 800) * 5 / 100 - (1400 - heroHealth) * 2 / 100) * 15 / 10;
  }

  /**
   * The enemy's gain, computed from heroSkill and enemyHealth. With 500 and 1000 it is 57.
   */
  final int enemyRecovery() {
    return (heroSkill + 800) * 5 / 100 - (1400 - enemyHealth) * 2 / 100;
  }

  /**
   * Starts the camera shake; only landed hits of states 8 and 9 call it.
   */
  final void markHit() {
    lastHitTime = gameClock;
  }

  /**
   * Leaves shake unchanged when no shake is running. Otherwise it picks one of nine steps by
   * elapsed * 9 / 600: 300 ms in gives step 4, offset (3, -1).
   */
  final void currentShake(int[] shake) {
    if (gameClock - lastHitTime < shakeDuration && lastHitTime != 0L) {
      int elapsed = (int)gameClock - (int)lastHitTime;
      int index = CyrillicFontUtil.clamp(elapsed * shakeX.length / shakeDuration, 0, shakeX.length - 1);
      shake[0] = shakeX[index];
      shake[1] = shakeY[index];
    }
  }

  /**
   * Full fight reset. nextRound increments roundNumber, so roundNumber is zeroed after it.
   * roundStart is set last so the round opener starts now.
   */
  final void startFight() {
    heroX = worldWidth / 3;
    enemyX = heroX + 64;
    scrollX = heroX - 32;
    scrollX = CyrillicFontUtil.clamp(scrollX, 0, worldWidth - 128);
    heroHealth = 1000;
    enemyHealth = 1000;
    enemyStamina = 1000;
    heroStamina = 1000;
    pendingDelay = 0;
    hitCount = 0;
    enemyPendingDelay = 0;
    enemyHitCount = 0;
    setEnemyState(0);
    setHeroState(0);
    updateHero();
    updateEnemy();
    nextRound();
    roundNumber = 0;
    enemyHitsA = 0;
    enemyHitsB = 0;
    enemyHitsC = 0;
    heroHitsA = 0;
    heroHitsB = 0;
    heroHitsC = 0;
    roundStart = gameClock;
  }

  /**
   * Refills 60% of what each fighter lacks: 400 health becomes 400 + 360 = 760. Health is then
   * kept at 150 or more; stamina is not.
   */
  final void nextRound() {
    roundNumber++;
    heroX = worldWidth / 3;
    enemyX = heroX + 64;
    enemyHealth += (1000 - enemyHealth) * 6 / 10;
    heroHealth += (1000 - heroHealth) * 6 / 10;
    enemyStamina += (1000 - enemyStamina) * 6 / 10;
    heroStamina += (1000 - heroStamina) * 6 / 10;
    enemyHealth = CyrillicFontUtil.clamp(enemyHealth, 150, 1000);
    heroHealth = CyrillicFontUtil.clamp(heroHealth, 150, 1000);
    setEnemyState(0);
    setHeroState(0);
  }

  /**
   * Hero knockdown limit: 3 up to level index 5, 4 from index 6 on.
   */
  final int maxHitsFor() {
    if (levelIndex > 5) {
      return 4;
    }
    return 3;
  }

  /**
   * Sprite 13, sprite 8 and the two level icons in a row on a bar. The row is centered on a width
   * of twice sprite 13's width plus sprite 8's width and two line gaps.
   */
  final void drawBattleBanner(Graphics g) {
    Frame frame13 = levelFrames[13];
    int height = frame13.height + textHeight;
    int top = (128 - height) / 2;
    Frame frameRightIcon = levelFrames[rightIcon];
    Frame frame8 = levelFrames[8];
    int left = (128 - (frame13.width * 2 + lineHeight * 2 + frame8.width)) / 2;

    drawBar(g, top, height);
    CyrillicFontUtil.drawSprite(g, gfx, 13, false, left, (128 - frame13.height) / 2);
    CyrillicFontUtil.drawSprite(g, gfx, 8, false, left + frame13.width + lineHeight, (128 - frame8.height) / 2);
    CyrillicFontUtil.drawSprite(g, gfx,rightIcon, false, left + frame13.width + lineHeight * 2 + frame8.width, (128 - frameRightIcon.height) / 2);
    CyrillicFontUtil.drawSprite(g, gfx, leftIcon, false, left + frame13.width + lineHeight * 2 + frame8.width + frameRightIcon.width, (128 - frameRightIcon.height) / 2);
  }

  /**
   * The upper half lists heroHitsA..C and the lower half enemyHitsA..C, under the same three
   * labels.
   */
  final void drawStatsPanel(Graphics g) {
    // With lineHeight 10 the panel is 45 + 60 = 105 px: two header bands, three rows for each side
    // and a half-line foot, with the counts centered in a right column lineHeight * 4 wide.
    int height = lineHeight * 9 / 2 + lineHeight * 6;
    int top = (128 - height) / 2;

    drawBar(g, top, height);
    g.setClip(0, 0, 128, 128);
    g.setColor(19, 60, 121);

    int row2 = top + lineHeight * 2;
    int row7 = top + lineHeight * 7;
    g.fillRect(0, top, 128, lineHeight * 2);
    g.fillRect(0, top + lineHeight * 5, 128, lineHeight * 2);
    g.fillRect(0, top + lineHeight * 10, 128, lineHeight / 2);

    g.drawLine(0, top + lineHeight * 3 - 1, 128, top + lineHeight * 3 - 1);
    g.drawLine(0, top + lineHeight * 4 - 1, 128, top + lineHeight * 4 - 1);
    g.drawLine(0, top + lineHeight * 5 - 1, 128, top + lineHeight * 5 - 1);
    g.drawLine(0, top + lineHeight * 8 - 1, 128, top + lineHeight * 8 - 1);
    g.drawLine(0, top + lineHeight * 9 - 1, 128, top + lineHeight * 9 - 1);
    g.drawLine(0, top + lineHeight * 10 - 1, 128, top + lineHeight * 10 - 1);
    g.drawLine(128 - lineHeight * 4, top + 1, 128 - lineHeight * 4, top + height - 2);
    g.drawLine(0, top + 1, 0, top + height - 2);
    g.drawLine(127, top + 1, 127, top + height - 2);
    drawCenteredText(g, labelStatsHead1, top + lineHeight - textBaseline, 0);
    drawCenteredText(g, labelStatsHead2, top + lineHeight * 6 - textBaseline, 0);
    CyrillicFontUtil.drawText(g, lineHeight, row2 + lineHeight / 2 - textBaseline, statLabelA, 0);
    CyrillicFontUtil.drawText(g, lineHeight, row2 + lineHeight / 2 + lineHeight - textBaseline, statLabelB, 0);
    CyrillicFontUtil.drawText(g, lineHeight, row2 + lineHeight / 2 + lineHeight * 2 - textBaseline, statLabelC, 0);
    CyrillicFontUtil.drawText(g, lineHeight, row7 + lineHeight / 2 - textBaseline, statLabelA, 0);
    CyrillicFontUtil.drawText(g, lineHeight, row7 + lineHeight / 2 + lineHeight - textBaseline, statLabelB, 0);
    CyrillicFontUtil.drawText(g, lineHeight, row7 + lineHeight / 2 + lineHeight * 2 - textBaseline, statLabelC, 0);

    String heroHitsAText = "" + heroHitsA;
    String heroHitsBText = "" + heroHitsB;
    String heroHitsCText = "" + heroHitsC;
    String enemyHitsAText = "" + enemyHitsA;
    String enemyHitsBText = "" + enemyHitsB;
    String enemyHitsCText = "" + enemyHitsC;
    int heroHitsAWidth = CyrillicFontUtil.measureText(heroHitsAText, 0);
    int heroHitsBWidth = CyrillicFontUtil.measureText(heroHitsBText, 0);
    int heroHitsCWidth = CyrillicFontUtil.measureText(heroHitsCText, 0);
    int enemyHitsAWidth = CyrillicFontUtil.measureText(enemyHitsAText, 0);
    int enemyHitsBWidth = CyrillicFontUtil.measureText(enemyHitsBText, 0);
    int enemyHitsCWidth = CyrillicFontUtil.measureText(enemyHitsCText, 0);
    int colW = lineHeight * 4;
    int colX = 128 - lineHeight * 4;
    CyrillicFontUtil.drawText(g, colX + (colW - heroHitsAWidth) / 2, row2 + lineHeight / 2 + lineHeight * 0 - textBaseline, heroHitsAText, 0);
    CyrillicFontUtil.drawText(g, colX + (colW - heroHitsBWidth) / 2, row2 + lineHeight / 2 + lineHeight * 1 - textBaseline, heroHitsBText, 0);
    CyrillicFontUtil.drawText(g, colX + (colW - heroHitsCWidth) / 2, row2 + lineHeight / 2 + lineHeight * 2 - textBaseline, heroHitsCText, 0);
    CyrillicFontUtil.drawText(g, colX + (colW - enemyHitsAWidth) / 2, row7 + lineHeight / 2 + lineHeight * 0 - textBaseline, enemyHitsAText, 0);
    CyrillicFontUtil.drawText(g, colX + (colW - enemyHitsBWidth) / 2, row7 + lineHeight / 2 + lineHeight * 1 - textBaseline, enemyHitsBText, 0);
    CyrillicFontUtil.drawText(g, colX + (colW - enemyHitsCWidth) / 2, row7 + lineHeight / 2 + lineHeight * 2 - textBaseline, enemyHitsCText, 0);
  }

  /**
   * The selected row is highlighted by painting the dark colour everywhere except that row,
   * leaving drawBar's light fill visible there. The middle column shows the stat / 10 plus the
   * added points, so heroPower 500 with 3 points shows 53. The right column shows the added
   * points, with swaying arrows on the selected row.
   */
  final void drawSkillPanel(Graphics g) {
    int height = lineHeight * 11 / 2;
    int top = (128 - height) / 2;
    drawBar(g, top, height);
    g.setClip(0, 0, 128, 128);
    g.setColor(19, 60, 121);
    g.fillRect(0, top, 128, lineHeight * 2 + statRow * lineHeight);
    g.fillRect(0, top + lineHeight * 2 + (statRow + 1) * lineHeight, 128, height - lineHeight * 2 - statRow * lineHeight - lineHeight);

    int colW = lineHeight * 2;
    int colX1 = 128 - lineHeight * 4;
    int colX2 = 128 - lineHeight * 2;
    g.drawLine(colX1, top, colX1, top + height - 1);
    g.drawLine(colX2, top, colX2, top + height - 1);
    g.drawLine(127, top, 127, top + height - 1);
    drawCenteredText(g, labelPoints + "  " + pointsLeft + "%", top + lineHeight - textBaseline, 0);
    int rowTop = lineHeight * 2 + top;

    CyrillicFontUtil.drawText(g, 1, rowTop + lineHeight / 2 - textBaseline + lineHeight * 0, skillLabelA, 0);
    CyrillicFontUtil.drawText(g, 1, rowTop + lineHeight / 2 - textBaseline + lineHeight * 1, skillLabelB, 0);
    CyrillicFontUtil.drawText(g, 1, rowTop + lineHeight / 2 - textBaseline + lineHeight * 2, skillLabelC, 0);

    String hpTotal = "" + (heroPower / 10 + hpPoints);
    String staminaTotal = "" + (heroDamageTaken / 10 + staminaPoints);
    String powerTotal = "" + (heroSkill / 10 + powerPoints);
    String hpAdded = "" + hpPoints;
    String staminaAdded = "" + staminaPoints;
    String powerAdded = "" + powerPoints;
    int hpTotalWidth = CyrillicFontUtil.measureText(hpTotal, 0);
    int staminaTotalWidth = CyrillicFontUtil.measureText(staminaTotal, 0);
    int powerTotalWidth = CyrillicFontUtil.measureText(powerTotal, 0);
    int hpAddedWidth = CyrillicFontUtil.measureText(hpAdded, 0);
    int staminaAddedWidth = CyrillicFontUtil.measureText(staminaAdded, 0);
    int powerAddedWidth = CyrillicFontUtil.measureText(powerAdded, 0);
    CyrillicFontUtil.drawText(g, colX1 + (colW - hpTotalWidth) / 2, rowTop + lineHeight / 2 + lineHeight * 0 - textBaseline, hpTotal, 0);
    CyrillicFontUtil.drawText(g, colX1 + (colW - staminaTotalWidth) / 2, rowTop + lineHeight / 2 + lineHeight * 1 - textBaseline, staminaTotal, 0);
    CyrillicFontUtil.drawText(g, colX1 + (colW - powerTotalWidth) / 2, rowTop + lineHeight / 2 + lineHeight * 2 - textBaseline, powerTotal, 0);
    CyrillicFontUtil.drawText(g, colX2 + (colW - hpAddedWidth) / 2, rowTop + lineHeight / 2 + lineHeight * 0 - textBaseline, hpAdded, 0);
    CyrillicFontUtil.drawText(g, colX2 + (colW - staminaAddedWidth) / 2, rowTop + lineHeight / 2 + lineHeight * 1 - textBaseline, staminaAdded, 0);
    CyrillicFontUtil.drawText(g, colX2 + (colW - powerAddedWidth) / 2, rowTop + lineHeight / 2 + lineHeight * 2 - textBaseline, powerAdded, 0);

    int shift = wave(1, 600);
    Frame frameL = levelFrames[45];
    Frame frameR = levelFrames[46];
    int centerX = colX2 + colW / 2;
    int rowY = lineHeight * 2 + statRow * lineHeight + lineHeight / 2 + top;
    int leftX = centerX - 8;
    int rightX = centerX + 6;
    CyrillicFontUtil.drawSprite(g, gfx, 45, false, leftX - frameL.width / 2 - shift, rowY - frameL.height / 2);
    CyrillicFontUtil.drawSprite(g, gfx, 46, false, rightX - frameR.width / 2 + shift, rowY - frameR.height / 2);
  }

  /**
   * Wrapped text above two choices, with the light band behind choice 0 or 1 by cursorIndex. With
   * one text line and lineHeight 10 the box is 10 + 20 + 15 + 5 = 50 px high.
   */
  final void drawMessageBox(Graphics g, String text, String first, String second) {
    String[] lines = CyrillicFontUtil.wrapText(text, 0, 118);
    int height = lines.length * lineHeight + 2 * lineHeight + lineHeight *
        3 / 2 + lineHeight / 2;
    int top = (128 - height) / 2;

    drawPanel(g, top, height);

    for (int i = 0; i != lines.length; i++) {
      drawCenteredText(g, lines[i], top + lineHeight - textBaseline + i * lineHeight, 0);
    }

    int barY = top + lines.length * lineHeight + lineHeight;
    if (cursorIndex == 1) barY = top + lines.length * lineHeight + lineHeight + lineHeight + lineHeight / 2;

    g.setClip(0, 0, 128, 128);
    g.setColor(139, 172, 214);
    g.fillRect(0, barY, 128, lineHeight);

    drawCenteredText(g, first, top - textBaseline + lines.length * lineHeight + lineHeight + lineHeight / 2, 0);
    drawCenteredText(g, second, top - textBaseline + lines.length * lineHeight + lineHeight * 2 + lineHeight / 2 + lineHeight / 2, 0);
  }

  /**
   * Panel holding only messageText, with half a line of padding around the text.
   */
  final void drawMessage(Graphics g) {
    String[] lines = CyrillicFontUtil.wrapText(messageText, 0, 118);
    int height = lines.length * lineHeight + lineHeight + lineHeight;
    int top = (128 - height) / 2;

    drawPanel(g, top, height);

    for (int i = 0; i != lines.length; i++) {
      drawCenteredText(g, lines[i], top + lineHeight - textBaseline + i * lineHeight + lineHeight / 2, 0);
    }
  }

  /**
   * Lists every level plus the player's row, highest level first. rowsVisible rows are shown from
   * rowOffset, with swaying arrows above and below.
   */
  final void drawLevelList(Graphics g) {
    Frame frameA = levelFrames[19];
    Frame frameB = levelFrames[40];

    int rowH = frameA.height + lineHeight / 2;
    // Rows that fit in 102 px less two lines: with a 14 px frame 19 and lineHeight 10, rowH is 19
    // and (102 - 20) / 19 = 4 rows.
    rowsVisible = (102 - lineHeight * 2) / rowH;

    int panelH = rowsVisible * rowH + lineHeight * 3;
    int top = (128 - panelH) / 2;

    drawPanel(g, top, panelH);
    g.setColor(251, 247, 173);
    g.setClip(0, 0, 128, 128);
    g.drawLine(0, top + lineHeight, 128, top + lineHeight);
    g.drawLine(0, top + panelH - lineHeight, 128, top + panelH - lineHeight);

    int shift = wave(2, 600);
    Frame frameC = levelFrames[68];
    Frame frameD = levelFrames[69];

    int upY = top + lineHeight / 2 + shift;
    int downY = top + panelH - lineHeight / 2 - shift;
    CyrillicFontUtil.drawSprite(g, gfx, 68, false, 64 - frameC.width / 2, upY - frameC.height / 2);
    CyrillicFontUtil.drawSprite(g, gfx, 69, false, 64 - frameD.width / 2, downY - frameD.height / 2);

    // length + 1 rows. The player's row goes at index length - levelIndex, marked with 100, which
    // is not a level index, and levels fill the other rows from the last one down. With levelIndex
    // 3, rows 0 to 7 are levels 10 to 3, row 8 is the player, and rows 9 to 11 are levels 2 to 0.
    int[][] rows = new int[(levelTable.length + 1)][3];

    int count = 0;
    for (int row = 0; row != rows.length; row++) {
      if (row == levelTable.length - levelIndex) {
        rows[row][0] = 11;
        rows[row][1] = 13;
        rows[row][2] = 100;
      }
      else {
        int src = levelTable.length - count - 1;
        rows[row][0] = levelTable[src][0];
        rows[row][1] = levelTable[src][1];
        rows[row][2] = src;
        count++;
      }
    }

    int iconX = lineHeight / 2;
    int textX = lineHeight * 2 + frameA.height + frameB.height;

    for (int rowIndex = 0; rowIndex != rows.length; rowIndex++) {
      int offset = rowIndex - rowOffset;
      if (offset >= 0 && offset < rowsVisible) {
          Frame frameE = levelFrames[rows[rowIndex][1]];
          int iconLeft = lineHeight * 2;
          int rowY = offset * rowH + top + lineHeight * 3 / 2 + rowH / 2;

          if (rows[rowIndex][2] == 100) {
          g.setColor(139, 172, 214);
          g.setClip(0, 0, 128, 128);
          g.fillRect(0, rowY - rowH / 2, 128, rowH);
          CyrillicFontUtil.drawSprite(g, gfx, rows[rowIndex][1], false, iconLeft, rowY - frameE.height / 2);
        } else {
          CyrillicFontUtil.drawSprite(g, gfx, rows[rowIndex][1], false, iconLeft, rowY - frameE.height / 2);
          CyrillicFontUtil.drawSprite(g, gfx, rows[rowIndex][0], false, iconLeft + frameE.width, rowY - frameE.height / 2);
        }

        // Rows are numbered from 1 by position, so the player's row takes a number too. Its label
        // is a fixed string, while the others come from enemyNames by level index.
        String num = "" + (rowIndex + 1) + (".");
        String label;
        if (rows[rowIndex][2] == 100) {
          label = "\u0410\u0440\u0442\u0435\u043c";
        }
        else {
          label = enemyNames[rows[rowIndex][2]];
        }

        CyrillicFontUtil.drawText(g, iconX, rowY - textBaseline, num, 0);
        CyrillicFontUtil.drawText(g, textX, rowY - textBaseline, label, 0);
      }
    }
  }
}
