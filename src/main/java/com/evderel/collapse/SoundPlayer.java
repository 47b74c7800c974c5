package com.evderel.collapse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays short MIDI effects through the single static player. Each effect swaps in a fresh Player
 * for its clip, then loads clip 1 back into player. A player that is swapped out is closed.
 */
public class SoundPlayer implements PlayerListener {
    public static String mimeType = "audio/midi";
    private static Random random = new Random();
    private static boolean soundEnabled = true;
    private static boolean vibrationEnabled = true;

  public void printLine(String out) {
    System.out.println(out);
   }

    public void startMusic(AppMIDlet midlet) {
        
        loadClip(1);
    }

    /**
     * Ids 1 to 5 each load one resource. Any other id leaves player untouched. Media and I/O
     * errors are swallowed, and because release sets player to null first, a failed createPlayer
     * leaves it null; the play methods then play nothing.
     */
    public void loadClip(int id) {
            switch (id) {
                case 1:
                     try {
                         InputStream stream = getClass().getResourceAsStream("/res/drop.mid");
                         release();
                         player = Manager.createPlayer(stream, mimeType);
                         // A loop count of 1 plays the clip once. prefetch acquires resources up
                         // front so a later start() begins with less delay.
                         player.setLoopCount(1);
                         player.prefetch();
                         // The stream is closed only after prefetch has returned.
                         stream.close();
                         stream = null;
                     } catch (MediaException e) {                        
                     } catch (IOException e) {                        
                     }                    
                    break;
                case 2:
                     try {
                         InputStream stream = getClass().getResourceAsStream("/res/next.mid");
                         release();
                         player = Manager.createPlayer(stream, mimeType);
                         player.setLoopCount(1);
                         player.prefetch();
                         stream.close();
                         stream = null;
                     } catch (MediaException e) {
                     } catch (IOException e) {
                     }
                    break;
                case 3:
                     try {
                         InputStream stream = getClass().getResourceAsStream("/res/bombbig.mid");
                         release();
                         player = Manager.createPlayer(stream, mimeType);
                         player.setLoopCount(1);
                         player.prefetch();
                         stream.close();
                         stream = null;
                     } catch (MediaException e) {
                     } catch (IOException e) {
                     }
                    break;
                case 4:
                     try {
                         InputStream stream = getClass().getResourceAsStream("/res/bombsmall.mid");
                         release();
                         player = Manager.createPlayer(stream, mimeType);
                         player.setLoopCount(1);
                         player.prefetch();
                         stream.close();
                         stream = null;
                     } catch (MediaException e) {
                     } catch (IOException e) {
                     }
                    break;
                case 5:
                     try {
                         InputStream stream = getClass().getResourceAsStream("/res/over.mid");
                         release();
                         player = Manager.createPlayer(stream, mimeType);
                         player.setLoopCount(1);
                         player.prefetch();
                         stream.close();
                         stream = null;
                     } catch (MediaException e) {
                     } catch (IOException e) {
                     }
                    break;
                
            }
    }

    /**
     * stop() acts on whatever player holds, normally the prefetched clip 1. After the bomb clip is
     * started, player is replaced by a new clip 1, so the next stop() does not reach the bomb
     * clip; the bomb clip closes at its end.
     */
    public void playBigBomb() {
        if (soundEnabled) {
            try {
                player.stop();
                this.loadClip(3);
                player.start();
                this.loadClip(1);
            } catch (Exception e) {
            }
        }
    }

    public void playSmallBomb() {
        if (soundEnabled) {
            try {
                player.stop();
                this.loadClip(4);
                player.start();
                this.loadClip(1);
            } catch (Exception e) {
            }
        }
    }

    /**
     * stop then start restarts the player currently held, from its current media time.
     */
    public void playDrop() {
        if (soundEnabled) {
            try {
                player.stop();
                player.start();
                
            } catch (Exception e) {
            }
        }
    }
    
    public static void reset(int id) {
    }

    public void playGameOver() {
        if (soundEnabled) {
            try {
                player.stop();
                this.loadClip(5);
                player.start();
                this.loadClip(1);
            } catch (Exception e) {
            }
        }
    }

    public void playNextLevel() {
        if (soundEnabled) {
            try {
                player.stop();
                this.loadClip(2);
                player.start();
                this.loadClip(1);
            } catch (Exception e) {
            }
        }
    }

    public static void adjustVolume(int id, int volume) {
        if (vibrationEnabled) {
        }
    }

    public static void pauseAll() {
    }

    /**
     * loadClip has no case for 6, so this restarts the player that was already loaded, clip 1
     * after any earlier effect.
     */
    public void playLevelUp() {
        if (soundEnabled) {
            try {
                player.stop();
                this.loadClip(6);
                player.start();
                this.loadClip(1);
            } catch (Exception e) {
            }
        }
    }

    public static void stopAll() {
    }

    public static void clearCache() {
    }

    /**
     * Closes the player that loadClip replaces, or, while its clip still plays, has playerUpdate
     * close it at the clip's end. player is null afterwards.
     */
    private void release() {
        if (player != null && player.getState() == Player.STARTED) {
            player.addPlayerListener(this);
        } else if (player != null) {
            player.close();
        }
        player = null;
    }

    /** Closes a player that release left playing, once its clip has ended. */
    public void playerUpdate(Player p, String event, Object eventData) {
        if (END_OF_MEDIA.equals(event)) {
            p.close();
        }
    }

    /**
     * Modify flag to enable/disable sound.
     */
    public static void setSoundEnabled(boolean flag) {
      // Static, so it applies to every SoundPlayer. All play methods check it before touching
      // player.
      soundEnabled = flag;
    }
    /**
     * Modify flag to enable/disable vibration.
     */
    public static void setVibrationEnabled(boolean flag) {
      // Within this class this flag is read only by adjustVolume.
      vibrationEnabled = flag;
    }


    private static final byte encodedBlobA[] = {
	2,74,58,-128,64,0,-13,72,34,-61,76,53,2,-84,0
    };

    private static final byte encodedBlobD[] = {
	2,74,58,64,4,0,85,28,-110,-48,49,3,80,
	57,5,17,98,78,64,-44,14,48,-44,12,64,-44,12,64,-76,
	10,-64,-92,8,-63,6,-96,-110,48,41,2,-80,45,3,16,45,
	3,16,43,2,-112,45,3,16,53,3,-112,81,24,
	36,-28,20,69,0,0
    };

    private static final byte encodedBlobC[] = {
	2,74,58,64,4,0,27,32,97,-124,24,85,-124,
	24,69,0
    };

    private static final byte encodedBlobE[] = {
	2,74,58,64,4,0,27,32,97,-124,24,85,-124,
	24,69,0
    };

    private static final byte encodedBlobB[] = {
	2,74,58,-128,64,33,51,13,-88,-110,-80,35,4,26,-127,104,-128,0
    };
    
    /**
     * Shared by all instances. It is null until the first successful loadClip.
     */
    public static Player player;
    
    public static Player bombPlayer;
    public static Player overPlayer;
    public static Player nextPlayer;
    public static Player levelPlayer;
    

}
