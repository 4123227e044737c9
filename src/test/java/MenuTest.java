/*
 * Covers what happens outside a fight: start-up timing, the main menu and how it wraps, the paged
 * info list, scrolling in the level list, starting over, and continuing from saved progress.
 * reachLevelOne is the shared setup that leaves saved progress at level 1. The continue test
 * starts a second MIDlet on a file record store to read that progress back.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Start, menu, lists, progress and exit: jobs 1 to 7, 13 and 14. */
public class MenuTest {

  @Test
  public void startShowsTheLogoThenTheSoundQuestionThenTheMenu() {
    Phone phone = Phone.start("memory");
    // The logo (screen 21) must still show at 1000 ms and must give way to the sound question (11)
    // by 2100 ms.
    assertEquals(21, phone.screen());
    phone.advance(1000);
    assertEquals(21, phone.screen());
    phone.advance(1100);
    phone.waitForScreen(11);
    phone.press(Phone.FIRE);
    phone.waitForScreen(1);
    // No progress yet: new game, list 7, sound question, list 9, exit.
    assertEquals(5, ((String[]) phone.get("menuItems")).length);
  }

  @Test
  public void exitEntryEndsTheLoopAndTheMidlet() throws InterruptedException {
    Phone phone = Phone.startToMenu(false);
    Object midlet = phone.get("midlet");
    // LEFT from entry 0 wraps to the last entry, exit; the game thread must then end within five
    // seconds, and the emulator must stop holding this MIDlet.
    phone.press(Phone.LEFT);
    phone.press(Phone.FIRE);
    Thread loop = (Thread) phone.getStatic("FightWithShadow2", "gameThread");
    loop.join(5000);
    assertFalse(loop.isAlive());
    Phone.waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
  }

  @Test
  public void menuWrapsAndEachEntryOpensItsScreen() {
    Phone phone = Phone.startToMenu(false);
    phone.press(Phone.LEFT);
    assertEquals(4, phone.i("menuIndex"));
    phone.press(Phone.RIGHT);
    assertEquals(0, phone.i("menuIndex"));
    // Entries 1 to 3 open screens 7, 11 and 9; each is left after 500 ms, the sound question with
    // FIRE and the lists with HASH, and the menu must come back on the entry that was chosen.
    int[] screens = {7, 11, 9};
    for (int entry = 1; entry <= 3; entry++) {
      phone.press(Phone.RIGHT);
      phone.press(Phone.FIRE);
      phone.waitForScreen(screens[entry - 1]);
      phone.advance(500);
      phone.press(entry == 2 ? Phone.FIRE : Phone.HASH);
      phone.waitForScreen(1);
      assertEquals(entry, phone.i("menuIndex"));
    }
    // Two more presses go from entry 3 through the exit entry and wrap to 0, which opens the level
    // list at level 0.
    phone.press(Phone.RIGHT);
    phone.press(Phone.RIGHT);
    phone.press(Phone.FIRE);
    phone.waitForScreen(22);
    assertEquals(0, phone.i("levelIndex"));
  }

  @Test
  public void infoListPagesAndGoesBackAfterItOpened() {
    Phone phone = Phone.startToMenu(false);
    phone.press(Phone.RIGHT);
    phone.press(Phone.FIRE);
    phone.waitForScreen(7);
    // The key that opened the list does not close it at once.
    phone.press(Phone.HASH);
    assertEquals(7, phone.screen());
    int pages = ((java.util.Vector<?>) phone.get("listPages")).size();
    assertTrue(pages > 1);
    for (int i = 0; i < pages; i++)
      phone.press(Phone.RIGHT);
    assertEquals(pages - 1, phone.i("listIndex"));
    phone.press(Phone.LEFT);
    assertEquals(pages - 2, phone.i("listIndex"));
    // Once 400 ms have passed, HASH does close the list.
    phone.advance(400);
    phone.press(Phone.HASH);
    phone.waitForScreen(1);
    // A text of more than 127 characters measures as its halves together.
    String half = String.format("%0100d", 0);
    assertEquals(2 * (Integer) phone.call("CyrillicFontUtil", "measureText", half, 0),
        phone.call("CyrillicFontUtil", "measureText", half + half, 0));
  }

  @Test
  public void levelListScrollsWithinItsRowsAndLeadsToTheBanner() {
    Phone phone = Phone.startToMenu(false);
    phone.press(Phone.FIRE);
    phone.waitForScreen(22);
    int levels = ((int[][]) phone.get("levelTable")).length;
    // Pressing two more times than there are levels overshoots both ends: rowOffset must stop at 0
    // at the top and at levels + 1 - rowsVisible at the bottom.
    for (int i = 0; i < levels + 2; i++)
      phone.press(Phone.UP);
    assertEquals(0, phone.i("rowOffset"));
    for (int i = 0; i < levels + 2; i++)
      phone.press(Phone.DOWN);
    assertEquals(levels + 1 - phone.i("rowsVisible"), phone.i("rowOffset"));
    phone.press(Phone.FIRE);
    phone.waitForScreen(15);
    phone.press(Phone.FIRE);
    phone.waitForScreen(0);
  }

  /** Wins the first fight and starts the second, which saves level 1; then leaves for the menu. */
  static void reachLevelOne(Phone phone) {
    phone.choose(0);
    phone.fightFromLevelList();
    phone.winToPoints();
    // One point goes to the first row before FIRE, and the continue test then expects heroPower to
    // be 510.
    phone.press(Phone.RIGHT);
    phone.press(Phone.FIRE);
    phone.fightFromLevelList();
    phone.leaveFight();
  }

  @Test
  public void newGameOverSavedProgressAsksFirst() {
    Phone phone = Phone.startToMenu(false);
    reachLevelOne(phone);
    String[] items = (String[]) phone.get("menuItems");
    // Saved progress adds a menu entry, six against the five of a new store; entry 1 asks on
    // screen 20, where DOWN goes back to the menu and UP starts over at level 0.
    assertEquals(6, items.length);
    phone.press(Phone.RIGHT);
    phone.press(Phone.FIRE);
    phone.waitForScreen(20);
    phone.press(Phone.DOWN);
    phone.press(Phone.FIRE);
    phone.waitForScreen(1);
    phone.press(Phone.FIRE);
    phone.waitForScreen(20);
    phone.press(Phone.UP);
    phone.press(Phone.FIRE);
    phone.waitForScreen(22);
    assertEquals(0, phone.i("levelIndex"));
  }

  @Test
  public void continueAfterARestartOpensTheSavedLevelWithTheSavedStats() {
    // Both starts use the file store, which is kept between starts, so the second MIDlet, with its
    // own game object, must read level 1 and the same heroPower from it.
    Phone phone = Phone.startToMenu("file", false);
    reachLevelOne(phone);
    int power = phone.i("heroPower");
    assertEquals(510, power);

    Phone again = Phone.startToMenu("file", false);
    assertNotEquals(phone.game, again.game);
    String[] items = (String[]) again.get("menuItems");
    assertEquals(6, items.length);
    again.press(Phone.FIRE);
    again.waitForScreen(22);
    assertEquals(1, again.i("levelIndex"));
    assertEquals(power, again.i("heroPower"));
  }
}
