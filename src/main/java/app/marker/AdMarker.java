/*
 * Declares an empty final class with no members at all.
 */
package app.marker;

public final class AdMarker {
}
