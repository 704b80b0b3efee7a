/*
 * Immutable description of one main-screen tab: its label, a drawable resource id for its icon
 * selector, the fragment class to show, and a parameter string, all fixed at construction.
 */
package com.jalvira.yyhouse.bean;

public class MainConfigData {

    private final String tabName;
    private final int tabSelector;
    private final Class<?> fg;
    private final String params;

    public MainConfigData(String tabName, int tabSelector, Class<?> fg, String params) {
        this.tabName = tabName;
        this.tabSelector = tabSelector;
        this.fg = fg;
        this.params = params;
    }

    public String getTabName() {
        return tabName;
    }

    public int getTabSelector() {
        return tabSelector;
    }

    public Class<?> getFg() {
        return fg;
    }

    public String getParams() {
        return params;
    }
}
