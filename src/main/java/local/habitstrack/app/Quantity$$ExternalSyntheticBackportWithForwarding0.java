/*
 * Declares an empty public final class with no members or behavior.
 */
package local.habitstrack.app;

public final class Quantity$$ExternalSyntheticBackportWithForwarding0 {}
