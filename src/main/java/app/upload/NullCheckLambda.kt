package app.upload

/**
 * 항상 예외로 끝나는 람다: null이면 NPE, 그 외에는 ClassCastException
 */
object NullCheckLambda : (Any?) -> Nothing {
    /**
     * Never returns normally; the Nothing return type lets callers use it in any expression.
     */
    override fun invoke(p1: Any?): Nothing {
        if (p1 == null) {
            throw NullPointerException("Parameter cannot be null")
        }
        throw ClassCastException()
    }
}
