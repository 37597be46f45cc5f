package app.ad.parsing;

public abstract class CompanionHolder {

    /**
     * One shared parser instance is created when the class loads.
     */
    public static final AdResponseParser Companion = new AdResponseParser();
}
