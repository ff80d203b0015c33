/*
 * The horizontal alignment choices are left, centre and right.
 */
package com.pelmera.tools;

public enum HAlign {
	Left, Center, Right
}
