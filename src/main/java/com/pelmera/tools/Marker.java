/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.pelmera.tools;

public class Marker {};
