/*
 * Holds a bouquet's name and ref, both left null unless a constructor sets them.
 */
package com.cyratia.dream;

public class BouquetInfo {

	String name;
	String ref;

	public BouquetInfo() {
	}

	public BouquetInfo(String name) {
		this.name = name;
	}

	public BouquetInfo(String name, String ref) {
		this.name = name;
		this.ref = ref;
	}
}
