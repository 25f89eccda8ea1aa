package unnamed;

/** Created once when the title screen is entered; it has no members of its own. */
final class StartupTask {
}
