package com.pelmera.tools;

/** Font styles a FontAtlas can be made with. */
public enum FontSettings {
	Plain
}
