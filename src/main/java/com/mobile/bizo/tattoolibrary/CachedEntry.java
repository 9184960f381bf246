/*
 * Mutable record that pairs an enabled flag, a success flag and a message with an optional payload
 * of any type. The payload starts null and is set separately through setData, so callers must cast
 * what getData returns.
 */
package com.mobile.bizo.tattoolibrary;

public class CachedEntry {

    private Object data;
    private boolean enabled;
    private boolean successful;
    private String message;

    public CachedEntry(boolean enabled, boolean successful, String message) {
        this.enabled = enabled;
        this.successful = successful;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }
}
