package unnamed;

/** The device profile that FileAccess reads from AppContext. */
public final class Profile {
}
