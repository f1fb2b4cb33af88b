package com.rallalin.ireappro.model;

/**
 * Progress of a background job: step done out of max, with the text to show.
 */
public class ProgressMessage {
    private int max;
    private int progress;
    private String message;

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
