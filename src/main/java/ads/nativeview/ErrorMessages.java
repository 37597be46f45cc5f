/*
 * Appends an exception's message to the builder and returns the builder's whole text.
 */
package ads.nativeview;

public abstract class ErrorMessages {

    public static String appendMessage(Exception exception, StringBuilder builder) {
        return builder.append(exception.getMessage()).toString();
    }
}
