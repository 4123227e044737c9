/*
 * Checks the music through the states of SoundManager's players: a track that is loaded but not
 * playing stays PREFETCHED, and a playing one is STARTED. Track 0 plays in the menu only after a
 * yes to the sound question, and tracks 1 and 2 follow a won and a lost fight.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Music: the sound question, the menu track, the outcome tracks. */
public class SoundTest {

  static int state(Phone phone, int track) {
    return ((Player[]) phone.getStatic("SoundManager", "players"))[track].getState();
  }

  @Test
  public void noOnTheSoundQuestionKeepsTheMenuSilent() {
    Phone phone = Phone.startToMenu(false);
    assertEquals(Player.PREFETCHED, state(phone, 0));
  }

  @Test
  public void yesLoopsTheMenuTrackUntilTheLevelList() {
    Phone phone = Phone.startToMenu(true);
    assertEquals(Player.STARTED, state(phone, 0));
    phone.press(Phone.FIRE);
    phone.waitForScreen(22);
    // Opening the level list stops the menu track.
    assertEquals(Player.PREFETCHED, state(phone, 0));
  }

  @Test
  public void winAndLossPlayTheirTracks() {
    Phone phone = Phone.startToMenu(true);
    phone.press(Phone.FIRE);
    phone.fightFromLevelList();
    phone.endFight(1, 0);
    phone.waitForScreen(13);
    assertEquals(Player.STARTED, state(phone, 1));
    assertEquals(Player.PREFETCHED, state(phone, 2));
    phone = Phone.startToMenu(true);
    phone.press(Phone.FIRE);
    phone.fightFromLevelList();
    phone.endFight(0, 1);
    phone.waitForScreen(14);
    assertEquals(Player.STARTED, state(phone, 2));
  }
}
