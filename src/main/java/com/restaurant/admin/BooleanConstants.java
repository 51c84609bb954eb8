/*
 * Holds shared boxed Boolean constants for false and true.
 */
package com.restaurant.admin;

public abstract class BooleanConstants {
    public static final Boolean FALSE_VALUE = false;
    public static final Boolean TRUE_VALUE = true;
}
