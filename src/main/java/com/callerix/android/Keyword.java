package com.callerix.android;

/**
 * A trending keyword. Only its type is used.
 */
public class Keyword {
}
