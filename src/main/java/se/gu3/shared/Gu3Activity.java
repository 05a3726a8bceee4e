package se.gu3.shared;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity. Gu3Bootstrap and both kinds of notification start it; the extras they put
 * in its intent are read by the game.
 */
public class Gu3Activity extends UnityPlayerActivity {
}
