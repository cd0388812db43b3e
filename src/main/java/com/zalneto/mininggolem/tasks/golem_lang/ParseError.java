package com.zalneto.mininggolem.tasks.golem_lang;

/**
 * A program line that the parser rejects. {@code line} is 1-based.
 */
public class ParseError extends Exception {

    private final int line;
    private final String bareMessage;

    public ParseError(int line, String message) {
        super("line " + line + ": " + message);
        this.line = line;
        this.bareMessage = message;
    }

    public int line() {
        return line;
    }

    public String bareMessage() {
        return bareMessage;
    }

    /** The job status shown on the dashboard. */
    public String dashboardMessage() {
        return "[Program] ERROR line " + line + ": " + bareMessage;
    }
}
