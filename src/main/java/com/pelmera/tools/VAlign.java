/*
 * The vertical alignment choices are top, centre and bottom.
 */
package com.pelmera.tools;

public enum VAlign {
	Top, Center, Bottom
}
