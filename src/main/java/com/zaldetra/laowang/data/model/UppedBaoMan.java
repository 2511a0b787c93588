/*
 * Holds an array of article ids parsed into one field.
 */
package com.zaldetra.laowang.data.model;

public class UppedBaoMan {

	/**
	 * up过的id。
	 */
	public long[] articles;
}
