package com.gs.vd.eclipse.core.preferences;

/** Replacement for the core plug-in's preference keys (the core plug-in is not here). */
public interface JenerateITCorePreferencesConstantsI {

	String NUMBER_OF_MAX_JENERATEIT_JOBS = "number.of.max.jenerateit.jobs";
}
