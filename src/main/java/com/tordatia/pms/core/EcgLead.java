/*
 * Names the twelve ECG leads and turns lead lists into the comma-joined header text and back; join
 * and split both keep the order and any duplicates of what they are given.
 */
package com.tordatia.pms.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The ECG leads. A list of leads travels in the X-MLNX-ECG-Lead header as their names joined
 * with commas, for example "I,II,III".
 */
public enum EcgLead {
	I, II, III, aVR, aVL, aVF, V1, V2, V3, V4, V5, V6;

	public static int count() {
		return values().length;
	}

	public static String join(List<EcgLead> leads) {
		StringBuilder joined = new StringBuilder();
		for (EcgLead lead : leads) {
			if (joined.length() > 0) {
				joined.append(',');
			}
			joined.append(lead.name());
		}
		return joined.toString();
	}

	/**
	 * Reads back a value made by join. An unknown name throws IllegalArgumentException.
	 */
	public static List<EcgLead> split(String commaSeparatedLeads) {
		List<EcgLead> leads = new ArrayList<EcgLead>(count());
		for (String name : commaSeparatedLeads.split(",")) {
			// Blank pieces are skipped, so "" gives an empty list and "I,,II" gives [I, II]; names
			// are matched exactly after trimming, so "i" is unknown.
			if (!name.trim().isEmpty()) {
				leads.add(valueOf(name.trim()));
			}
		}
		return leads;
	}
}
