/*
 * Mirrors the JSON shape code plus result.otherAdverts, a list of name, display and percent.
 * Fields are filled by reflection and must match the JSON keys, so there are no setters. A missing
 * key leaves 0, 0.0 or null, so getResult and getOtherAdverts may return null.
 */
package com.jalvira.yyhouse.bean;

import java.util.List;

/**
 * The start-up config reply, read by Gson.
 */
public class SplashAdConfigData {

    private int code;
    private Result result;

    public int getCode() {
        return code;
    }

    public Result getResult() {
        return result;
    }

    public static class Result {

        private List<OtherAdverts> otherAdverts;

        public List<OtherAdverts> getOtherAdverts() {
            return otherAdverts;
        }

        public static class OtherAdverts {

            private String name;
            private int display;
            private double percent;

            public String getName() {
                return name;
            }

            public int getDisplay() {
                return display;
            }

            public double getPercent() {
                return percent;
            }
        }
    }
}
