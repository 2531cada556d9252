package com.mirabex.tunekast3.location;

/**
 * The screen's part of starting location: asking the user.
 */
public interface AllowLocationDelegate {

	/** Offers to open the location settings when no provider is enabled. */
	void showEnableGPSDialog(Runnable ok, Runnable cancel);

	/** Asks whether location may be used. */
	void showDialog(Runnable allowed, Runnable notAllowed);

	/** Tells that the location settings could not be opened. */
	void cantOpenEnableGPSDialog();
}
