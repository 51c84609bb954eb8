/*
 * Declares a final class with no members and no state.
 */
package com.restaurant.admin;

public final class EmptyMarker {
}
