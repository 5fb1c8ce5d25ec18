/*
 * Builds the fixed JSON body that reports a successful operation.
 */
package com.melnelor.bdf.base.common.result;

public class Result {

	public static String success() {
		return "{\"success\":true}";
	}
}
