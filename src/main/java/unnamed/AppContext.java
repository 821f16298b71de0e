package unnamed;

/** The running application's context as FileAccess sees it: its device profile, if any. */
public final class AppContext {
   public static Profile profile;
}
