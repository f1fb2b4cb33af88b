package com.rallalin.ireappro.model;

import com.google.gson.annotations.Expose;

/**
 * An OTP request during sign-up: the phone or e-mail the code goes to, this device's id, and the
 * request key the server hands back for submitting it.
 */
public class RegistrationVerification {
    @Expose
    private String phone;
    @Expose
    private String email;
    @Expose
    private String mobileId;
    @Expose
    private String requestKey;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMobileId(String mobileId) {
        this.mobileId = mobileId;
    }

    public String getRequestKey() {
        return requestKey;
    }
}
