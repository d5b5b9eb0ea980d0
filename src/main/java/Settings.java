/**
 * Holds program-wide mutable settings as public static fields with initial defaults, which any
 * code can read or change without creating an instance.
 */
public final class Settings {
   public static int level = 0;
   public static int stage = 0;
   public static boolean musicEnabled = true;
   public static boolean paused = false;
   public static boolean soundEnabled = true;
   public static boolean vibrationEnabled = true;
   public static int frameDelay = 25;
   public static boolean debugMode = false;

}
