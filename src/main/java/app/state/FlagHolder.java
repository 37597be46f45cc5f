package app.state;

public abstract class FlagHolder {

    /**
     * volatile so that a write on one thread is visible to reads on other threads.
     */
    public static volatile boolean initialized = false;
}
