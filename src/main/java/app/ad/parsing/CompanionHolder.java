package app.ad.parsing;

public abstract class CompanionHolder {

    /**
     * The one shared parser instance (AdResponseParser is a Kotlin object).
     */
    public static final AdResponseParser Companion = AdResponseParser.INSTANCE;
}
