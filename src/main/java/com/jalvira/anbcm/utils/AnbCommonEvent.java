/*
 * Immutable event that carries only an action string, read back through getAction.
 */
package com.jalvira.anbcm.utils;

public class AnbCommonEvent {

    private final String action;

    public AnbCommonEvent(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
