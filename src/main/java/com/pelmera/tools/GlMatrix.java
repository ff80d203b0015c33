package com.pelmera.tools;

/** The view rectangle an OrthoCamera shows, in world units. */
public class GlMatrix {
	final OrthoCamera owner;
	public float left, right, bottom, top;

	GlMatrix(OrthoCamera owner) {
		this.owner = owner;
	}
}
