package com.rallalin.ireappro.model;

import com.google.gson.annotations.Expose;

/**
 * A yes/no answer of the server, e.g. whether the company uses multiple prices.
 */
public class BooleanWrapper {
    @Expose
    private boolean result;

    public boolean isResult() {
        return result;
    }
}
