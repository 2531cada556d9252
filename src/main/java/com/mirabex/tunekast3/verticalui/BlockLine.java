/*
 * Binds one list row to its block; the content type is read from the block on each call, and the
 * local view id stays invalid until set.
 */
package com.mirabex.tunekast3.verticalui;

/**
 * One row of the vertical list, showing one block.
 */
public class BlockLine {
	private final BlockItem block;
	private int localViewId = VerticalViewAdapter.INVALID_LOCAL_ITEM_TYPE;

	public BlockLine(BlockItem block) {
		this.block = block;
	}

	public BlockItem getBlock() {
		return block;
	}

	public int getViewContentType() {
		return block.getType();
	}

	public int getElementsInView() {
		return 1;
	}

	public int getLocalViewId() {
		return localViewId;
	}

	public void setLocalViewId(int localViewId) {
		this.localViewId = localViewId;
	}
}
