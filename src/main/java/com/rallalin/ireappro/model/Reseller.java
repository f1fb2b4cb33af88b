package com.rallalin.ireappro.model;

import com.google.gson.annotations.Expose;

/**
 * A reseller found by its code on the server; its email goes with a company registration.
 */
public class Reseller {
    @Expose
    private String email;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
