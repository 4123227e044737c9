/*
 * Drives fights through Phone, and every test starts a fresh MIDlet on a new memory store. fight()
 * opens a fight at level 0 with the enemy's odds zeroed and 3000 ms of game time gone by. Each
 * test then presses keys, moves game time with advance and writes game fields by reflection to
 * force an outcome. It reads results back from hit counts, health, states, the screen number and
 * CyrillicFontUtil's sheet reference counts.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Fights and what follows them: jobs 8 to 12. */
public class FightTest {

  /**
   * stopAi runs before the 3000 ms pass, so the enemy makes no move of its own while the test sets
   * up.
   */
  static Phone fight() {
    Phone phone = Phone.startToMenu(false);
    phone.press(Phone.FIRE);
    phone.fightFromLevelList();
    phone.stopAi();
    phone.advance(3000);
    return phone;
  }

  /**
   * Sums all three hero hit counters, so a hit is counted whichever one records it.
   */
  static int heroHits(Phone phone) {
    return phone.i("heroHitsA") + phone.i("heroHitsB") + phone.i("heroHitsC");
  }

  /**
   * Reads effects as slots of seven ints and answers true as soon as one slot's first int is
   * nonzero; an empty or all-zero array gives false.
   */
  static boolean sparkShown(Phone phone) {
    int[] effects = (int[]) phone.get("effects");
    for (int slot = 0; slot < effects.length; slot += 7)
      if (effects[slot] != 0)
        return true;
    return false;
  }

  /** Stance 1, then a strike (7 or 17), played to its end. */
  static void strike(Phone phone) {
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    int state = phone.i("heroState");
    // The FIRE must change the state at once, before any game time passes; the 800 ms that follow
    // let the strike run out before the caller reads the hits.
    assertTrue(state == 7 || state == 17);
    phone.advance(800);
  }

  @Test
  public void strikeMissesFromTheStartAndLandsFromClose() {
    Phone phone = fight();
    // The fighters start 64 apart, and from there the strike must leave every hit count at zero
    // and the enemy's health at 1000.
    assertEquals(64, phone.i("enemyX") - phone.i("heroX"));
    strike(phone);
    assertEquals(0, heroHits(phone));
    assertEquals(1000, phone.i("enemyHealth"));

    // The key is held through the display rather than with press, which would release it at once;
    // a second of walking (state 23) brings the gap from 64 down to 36.
    Phone.display().keyPressed(Phone.RIGHT);
    Phone.waitFor("walking", () -> phone.i("heroState") == 23);
    phone.advance(1000);
    Phone.display().keyReleased(Phone.RIGHT);
    Phone.waitFor("standing", () -> phone.i("heroState") == 1);
    assertEquals(36, phone.i("enemyX") - phone.i("heroX"));
    // From 36 apart a plain FIRE lands; waitFor polls in real time until one hit is counted, and
    // then the enemy must be in state 11 with a spark slot filled.
    phone.press(Phone.FIRE);
    Phone.waitFor("the strike landing", () -> heroHits(phone) == 1);
    assertEquals(11, phone.i("enemyState"));
    assertTrue(sparkShown(phone));
    phone.advance(800);
    // The enemy's health falls when the landed strike ends.
    assertTrue(phone.i("enemyHealth") < 1000);
  }

  @Test
  public void enemyStrikesAndKnocksTheHeroDownWithTheCountShown() {
    Phone phone = fight();
    // These odds make the enemy come in and strike with no key pressed, with jumping turned off.
    phone.set("attackChance", 101);
    phone.set("moveChance", 101);
    phone.set("jumpChance", 0);
    phone.set("stepChance", 101);
    // One more hit puts the hero's health under 10.
    phone.set("heroHealth", 20);
    phone.set("hitCount", 2);
    Phone.waitFor("the enemy's hit", () -> phone.i("enemyHitsB") + phone.i("enemyHitsC") > 0);
    assertTrue(sparkShown(phone));
    // Each poll pushes game time on by 50 ms before it reads heroState, so the knockdown (state
    // 25) does not wait on real time alone.
    Phone.waitFor("the knockdown", () -> {
      phone.advance(50);
      return phone.i("heroState") == 25;
    });
    phone.advance(1100);
    // clockText is a string field, so the count shown 1100 ms after the knockdown is compared as
    // text.
    assertEquals("1", phone.get("clockText"));
    // That was the third knockdown: the fight is lost.
    phone.advance(10000);
    phone.waitForScreen(14);
  }

  @Test
  public void fifthRoundEndsOnHitCounts() {
    Phone phone = fight();
    // Round five with two hits each must end on screen 13, the screen a win reaches; with two
    // against three it must end on 14, the screen a loss reaches.
    phone.endFight(2, 2);
    phone.waitForScreen(13);
    phone = fight();
    phone.endFight(2, 3);
    phone.waitForScreen(14);
  }

  @Test
  public void winLeadsThroughStatisticsAndPointsToTheNextLevel() {
    Phone phone = fight();
    phone.winToPoints();
    assertEquals(10, phone.i("pointsLeft"));
    // LEFT on the first row cannot take hpPoints below zero.
    phone.press(Phone.LEFT);
    assertEquals(0, phone.i("hpPoints"));
    // Two points go to the first row and one to the second, so the twelve presses on the last row
    // can place only the seven left; presses after pointsLeft reaches 0 change nothing.
    phone.press(Phone.RIGHT);
    phone.press(Phone.RIGHT);
    phone.press(Phone.DOWN);
    phone.press(Phone.RIGHT);
    phone.press(Phone.DOWN);
    phone.press(Phone.DOWN);
    for (int i = 0; i < 12; i++)
      phone.press(Phone.RIGHT);
    assertEquals(0, phone.i("pointsLeft"));
    assertEquals(7, phone.i("powerPoints"));
    phone.press(Phone.LEFT);
    assertEquals(1, phone.i("pointsLeft"));
    phone.press(Phone.FIRE);
    phone.waitForScreen(22);
    // The expected stats fit 500 plus ten a point: two on the first row give 520, one on the
    // second 510, and the six left on the last row 560.
    assertEquals(1, phone.i("levelIndex"));
    assertEquals(520, phone.i("heroPower"));
    assertEquals(510, phone.i("heroDamageTaken"));
    assertEquals(560, phone.i("heroSkill"));
  }

  @Test
  public void lossOffersReplayOrTheMenu() {
    Phone phone = fight();
    // On the retry question, UP then FIRE replays the fight with the hit counts reset, and DOWN
    // then FIRE goes to the menu.
    phone.loseToRetry();
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    phone.waitForScreen(0);
    assertEquals(0, phone.i("enemyHitsA"));
    phone.loseToRetry();
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    phone.waitForScreen(1);
  }

  @Test
  public void lastLevelEndsOnTheClosingMessage() {
    Phone phone = Phone.startToMenu(false);
    phone.press(Phone.FIRE);
    phone.waitForScreen(22);
    // Setting levelIndex to the last row of levelTable makes this win the last one, so screen 18
    // must follow, and FIRE then goes back to the menu.
    phone.set("levelIndex", ((int[][]) phone.get("levelTable")).length - 1);
    phone.fightFromLevelList();
    phone.endFight(1, 0);
    phone.waitForScreen(18);
    phone.press(Phone.FIRE);
    phone.waitForScreen(1);
  }

  @Test
  public void pauseFreezesTheFightUntilResumedOrLeft() {
    Phone phone = fight();
    phone.press(Phone.HASH);
    phone.waitForScreen(6);
    long frozen = phone.clock();
    // frameTime keeps moving while the game is paused, so seeing it pass its old value by 100 ms
    // proves frames ran while gameClock stood still.
    long wall = (Long) phone.getStatic("GameScreen", "frameTime");
    Phone.waitFor("a few frames", () -> (Long) phone.getStatic("GameScreen", "frameTime") > wall + 100);
    assertEquals(frozen, phone.clock());
    phone.press(Phone.FIRE);
    phone.waitForScreen(0);
    phone.advance(100);
    // Hiding the canvas pauses too.
    Phone.display().setCurrent(new Form("other"));
    phone.waitForScreen(6);
    Phone.display().setCurrent(phone.game);
    assertEquals(6, phone.screen());
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    phone.waitForScreen(1);
  }

  /** Every sheet image count after leaving a level: nothing held, nothing released twice. */
  static void assertLevelReleased(Phone phone) {
    // After a level is left, only shrift1.png and interface.png may keep one reference, and every
    // other image must be at 0, so a count pushed below zero by a second release fails too.
    Hashtable<?, ?> counts = (Hashtable<?, ?>) phone.getStatic("CyrillicFontUtil", "refCounts");
    for (Enumeration<?> e = counts.keys(); e.hasMoreElements();) {
      Object image = e.nextElement();
      boolean kept = image.equals("shrift1.png") || image.equals("interface.png");
      assertEquals(image.toString(), kept ? 1 : 0, counts.get(image));
    }
  }

  static void assertFightersDrawn(Phone phone) {
    // Which enemy hit sheet to check depends on the animation file the level loaded; all three
    // sheets must have an image, which FontSheet keeps null while no one holds it.
    Object enemy = phone.call("CyrillicFontUtil", "findSheet", "vrag1.obj",
        phone.get("animPath").equals("/vrag1.anm3") ? "ydarivrag.png" : "ydarivrag1.png");
    for (Object sheet : new Object[] {enemy, phone.call("CyrillicFontUtil", "findSheet", "geroi.obj", "geroi.png"),
        phone.call("CyrillicFontUtil", "findSheet", "gfx.obj", "ydari.png")}) {
      try {
        java.lang.reflect.Field image = sheet.getClass().getDeclaredField("image");
        image.setAccessible(true);
        assertNotNull(image.get(sheet));
      }
      catch (ReflectiveOperationException ex) {
        throw new AssertionError(ex);
      }
    }
  }

  @Test
  public void levelsAreReleasedAndLoadedAgainWithBothEnemyKinds() {
    Phone phone = Phone.startToMenu(false);
    // Level 0's enemy is of kind 1, level 1's of kind 0; this visit loads both.
    MenuTest.reachLevelOne(phone);
    assertLevelReleased(phone);
    // Entry 0 resumes the saved level; entry 1 first asks on screen 20, where UP then FIRE starts
    // over at level 0, so the two fights load different enemy files.
    phone.choose(0);
    phone.fightFromLevelList();
    assertEquals("/vrag1.anm3", phone.get("animPath"));
    assertFightersDrawn(phone);
    phone.leaveFight();
    assertLevelReleased(phone);
    phone.choose(1);
    phone.waitForScreen(20);
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    phone.fightFromLevelList();
    assertEquals("/vrag2.anm3", phone.get("animPath"));
    assertFightersDrawn(phone);
    phone.leaveFight();
    assertLevelReleased(phone);
    MenuTest.reachLevelOne(phone);
    assertLevelReleased(phone);
  }
}
