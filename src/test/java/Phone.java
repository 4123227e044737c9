import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * The game as MicroEmulator runs it, started the way the emulator starts a MIDlet. The emulator
 * loads the game's classes with a class loader of its own, so they are reached by reflection.
 */
final class Phone {
  static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, STAR = 42, HASH = 35;

  static {
    // A file record store lives under user.home; keep it out of the real one.
    try {
      System.setProperty("user.home", Files.createTempDirectory("phone").toString());
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  final Displayable game;

  private Phone(Displayable game) {
    this.game = game;
  }

  /** Starts the MIDlet; rms is "memory" (a new store) or "file" (kept between starts). */
  static Phone start(String rms) {
    Displayable before = MIDletBridge.getMIDletAccess() == null ? null : display().getCurrent();
    Headless.main(new String[] {"--rms", rms, "FightWithShadow2"});
    Displayable[] now = new Displayable[1];
    waitFor("the game screen", () -> {
      now[0] = display().getCurrent();
      return now[0] != before && now[0] != null && now[0].getClass().getName().equals("GameScreen");
    });
    return new Phone(now[0]);
  }

  /** Starts the MIDlet with a new record store and answers the sound question. */
  static Phone startToMenu(boolean sound) {
    return startToMenu("memory", sound);
  }

  static Phone startToMenu(String rms, boolean sound) {
    Phone phone = start(rms);
    phone.advance(2100);
    phone.waitForScreen(11);
    phone.press(sound ? DOWN : UP);
    phone.press(FIRE);
    phone.waitForScreen(1);
    return phone;
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  /** Presses and releases a key, and waits until the game's loop has handled it. */
  void press(int key) {
    set("keyUp", 1000);
    display().keyPressed(key);
    display().keyReleased(key);
    waitFor("key " + key + " released", () -> i("keyUp") == key);
    waitFor("key " + key + " handled", () -> i("keyDown") == 1000);
  }

  /** Lets ms of game time pass, in steps the loop sees one by one. */
  void advance(long ms) {
    for (long done = 0; done < ms; done += 50) {
      long step = Math.min(50, ms - done);
      long target = clock() + step;
      setStatic("GameScreen", "startClock", (Long) getStatic("GameScreen", "startClock") - step);
      waitFor("game time " + target, () -> clock() >= target);
    }
  }

  long clock() {
    return (Long) getStatic("GameScreen", "gameClock");
  }

  int screen() {
    return i("screen");
  }

  void waitForScreen(int screen) {
    waitFor("screen " + screen + ", at " + screen(), () -> screen() == screen);
  }

  /** Reaches the fight at the current level from the level list. */
  void fightFromLevelList() {
    waitForScreen(22);
    press(FIRE);
    waitForScreen(15);
    press(FIRE);
    waitForScreen(0);
  }

  /** Picks a main menu entry. */
  void choose(int entry) {
    while (i("menuIndex") != entry)
      press(RIGHT);
    press(FIRE);
  }

  /** Pauses the fight and leaves it for the menu. */
  void leaveFight() {
    press(HASH);
    waitForScreen(6);
    press(DOWN);
    press(FIRE);
    waitForScreen(1);
  }

  /** Wins the fight and goes on to point allocation. */
  void winToPoints() {
    endFight(1, 0);
    waitForScreen(13);
    press(FIRE);
    waitForScreen(16);
    press(FIRE);
    waitForScreen(17);
  }

  /** Loses the fight and goes on to the retry question. */
  void loseToRetry() {
    endFight(0, 1);
    waitForScreen(14);
    press(FIRE);
    waitForScreen(19);
  }

  /** Stops the enemy's AI; it decides by these odds. */
  void stopAi() {
    for (String odds : new String[] {"counterChance", "attackChance", "blockChance", "moveChance", "idleChance"})
      set(odds, 0);
  }

  /** Plays the fifth round out with the given hit counts. */
  void endFight(int heroHits, int enemyHits) {
    stopAi();
    set("roundNumber", 4);
    set("heroHitsA", heroHits);
    set("enemyHitsA", enemyHits);
    advance((Long) get("roundTime") + 100 - (clock() - (Long) get("roundStart")));
  }

  int i(String field) {
    return (Integer) get(field);
  }

  Object get(String field) {
    try {
      return field(game.getClass(), field).get(game);
    }
    catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Sets a field while the game's loop is held outside its frame. */
  void set(String field, Object value) {
    synchronized (game) {
      Thread loop = (Thread) getStatic("FightWithShadow2", "gameThread");
      while (loop.getState() == Thread.State.RUNNABLE)
        Thread.yield();
      try {
        field(game.getClass(), field).set(game, value);
      }
      catch (ReflectiveOperationException e) {
        throw new AssertionError(e);
      }
    }
  }

  Object getStatic(String className, String field) {
    try {
      return field(gameClass(className), field).get(null);
    }
    catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  void setStatic(String className, String field, Object value) {
    try {
      field(gameClass(className), field).set(null, value);
    }
    catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  Object call(String className, String method, Object... args) {
    try {
      for (Method m : gameClass(className).getDeclaredMethods())
        if (m.getName().equals(method) && m.getParameterCount() == args.length) {
          m.setAccessible(true);
          return m.invoke(className.equals("GameScreen") ? game : null, args);
        }
      throw new NoSuchMethodException(method);
    }
    catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  Class<?> gameClass(String name) throws ClassNotFoundException {
    return Class.forName(name, true, game.getClass().getClassLoader());
  }

  private static Field field(Class<?> type, String name) throws NoSuchFieldException {
    Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  static void waitFor(String what, Callable<Boolean> condition) {
    long end = System.currentTimeMillis() + 20000;
    try {
      while (!condition.call()) {
        if (System.currentTimeMillis() > end)
          fail("timed out waiting for " + what);
        Thread.sleep(1);
      }
    }
    catch (Exception e) {
      throw new AssertionError(e);
    }
  }
}
