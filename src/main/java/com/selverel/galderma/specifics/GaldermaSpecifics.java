/*
 * Declares an empty class with no fields or methods.
 */
package com.selverel.galderma.specifics;

public class GaldermaSpecifics {
}
