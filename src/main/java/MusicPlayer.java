import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer {
   /**
    * The flag only gates starting playback; stop works regardless. Without a player (no tune or
    * no MIDI support) both do nothing.
    */
   private static boolean enabled = true;
   private static Player player;

   protected MusicPlayer(short id) {
      initPlayer();
   }

   public static final boolean isEnabled() {
      return enabled;
   }

   public static final void setEnabled(boolean flag) {
      enabled = flag;
   }

   public static void initPlayer() {
      InputStream in = (new Object()).getClass().getResourceAsStream("/rich.mid");

      try {
         try {
            player = Manager.createPlayer(in, "audio/midi");
         } catch (MediaException e) {
         } catch (IOException e) {
         } catch (IllegalArgumentException e) {
            // no /rich.mid: the stream is null
         }

         if (player != null) {
            player.realize();
            player.prefetch();
         }
      } catch (MediaException e) {
      }

   }

   public static void play() {
      // start is not issued while the player is already playing.
      if (enabled && player != null && player.getState() != Player.STARTED) {
         try {
            player.start();
         } catch (MediaException e) {
         }

      }
   }

   public static void stop() {
      // Stops only while playing. Stopping a player that is not started is skipped.
      if (player != null && player.getState() == Player.STARTED) {
         try {
            player.stop();
         } catch (MediaException e) {
         }

      }
   }
}
