package com.xway.web;

/** The object that a web screen's pages reach from JavaScript, under NAME. */
public class WebBridge {
    /**
     * Renaming this changes the JavaScript name that pages must call.
     */
    public static final String NAME = "xway";
}
