import java.io.IOException;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It makes the one GameScreen, whose loop runs while running is
 * set, and keeps the player's progress in the record store.
 */
public final class FightWithShadow2 extends MIDlet {
  static boolean running;
  static Thread gameThread;
  static GameScreen game;
  /**
   * Record 1 of this store holds levelIndex, heroDamageTaken, heroPower and heroSkill.
   */
  static final String PROGRESS_STORE = "progress";

  /**
   * Progress is loaded before loadResources, whose applyLevelStats saves it.
   */
  public final void startApp() {
    if (game != null)
      return;
    running = true;
    game = new GameScreen(this);
    loadProgress();
    game.loadResources();
    game.startThread();
  }

  public final void pauseApp() { }

  public final void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }

  static final void saveProgress() {
    try {
      CyrillicFontUtil.beginRecordWrite();
      CyrillicFontUtil.writeRecordInt(game.levelIndex);
      CyrillicFontUtil.writeRecordInt(game.heroDamageTaken);
      CyrillicFontUtil.writeRecordInt(game.heroPower);
      CyrillicFontUtil.writeRecordInt(game.heroSkill);
      CyrillicFontUtil.saveRecord(PROGRESS_STORE, 1);
    }
    catch (IOException e) { }
  }

  /**
   * With no record yet, the fields keep their values.
   */
  static final void loadProgress() {
    if (!CyrillicFontUtil.loadRecord(PROGRESS_STORE, 1))
      return;
    try {
      game.levelIndex = CyrillicFontUtil.readRecordInt();
      game.heroDamageTaken = CyrillicFontUtil.readRecordInt();
      game.heroPower = CyrillicFontUtil.readRecordInt();
      game.heroSkill = CyrillicFontUtil.readRecordInt();
    }
    catch (IOException e) { }
    CyrillicFontUtil.closeRecordReader();
  }
}
