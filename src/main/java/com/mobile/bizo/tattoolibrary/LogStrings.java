package com.mobile.bizo.tattoolibrary;

/**
 * Builds log texts, event names and cache keys from a start text and what is appended to it.
 */
public class LogStrings {

    public static final TextBuilder textBuilder = new TextBuilder();

    public static class TextBuilder {

        public StringBuilder newBuilder(String start) {
            return new StringBuilder(start);
        }

        public static StringBuilder builder(String start) {
            return new StringBuilder(start);
        }

        public static StringBuilder create(String start) {
            return new StringBuilder(start);
        }
    }
}
