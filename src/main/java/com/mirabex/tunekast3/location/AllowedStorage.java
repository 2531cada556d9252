package com.mirabex.tunekast3.location;

/**
 * Where the user's choice to allow location use is kept.
 */
public interface AllowedStorage {

	void setAllowed(Boolean allowed);

	Boolean getAllowed();
}
