/*
 * Carries only the file's name, for example "1000-1999" for the window from 1000 ms to 1999 ms.
 */
package com.tordatia.pms.pojo;

/**
 * A stored ECG file, named by its window as "start-end" in epoch milliseconds, the form that
 * DataClient.importCsv reads.
 */
public class ImportFile {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
