/*
 * Holds sign-in session data, with plain getters and setters: a token, a user name, an email, and
 * created and expiry times stored as longs.
 */
package com.jaldarix.ludo.util;

public class Session {
    private String token;
    private String userName;
    private String email;
    /**
     * This class fixes no unit for the two times; it only stores what callers set.
     */
    private long createdAt;
    private long expiresAt;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }
}
