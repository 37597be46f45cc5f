/*
 * Declares an empty final class that has no fields or methods.
 */
package app.tag;

public final class AdTag {
}
