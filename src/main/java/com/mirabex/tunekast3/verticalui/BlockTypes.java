package com.mirabex.tunekast3.verticalui;

/**
 * Content types of the vertical list's blocks.
 */
public class BlockTypes {
	public static final int TYPE_EMPTY = 0;
	public static final int TYPE_CURRENT_MASTER = 1;
	public static final int TYPE_AD = 2;
	public static final int TYPE_TESTING_BLOCK = 3;
}
