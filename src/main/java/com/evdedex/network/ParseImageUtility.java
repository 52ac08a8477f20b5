/*
 * Declares an empty public class with no fields or methods.
 */
package com.evdedex.network;

public class ParseImageUtility {
}
