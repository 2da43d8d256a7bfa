/*
 * Enum constants used as keys for stored settings; each constant's name is the key.
 */
package org.lanridex.app.storage;

public enum Prefkey {
	articleTextSizeMult,
	articleLineSpacingMult,
	
	installation_id,
	
	first_time_open,
	all_issue_grid_display,
	
	main_activity_open_count,
	rate_never_ask,
}
