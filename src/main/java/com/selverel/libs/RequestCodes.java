package com.selverel.libs;

/**
 * Hands out activity request codes that do not collide with each other. Codes stay within the
 * lower 16 bits, as FragmentActivity requires.
 */
public class RequestCodes {

	private static final int FIRST_CODE = 0x100;
	private static final int LAST_CODE = 0xffff;

	private static int sNext = FIRST_CODE;

	/**
	 * Reserves count consecutive codes for owner and returns the first of them.
	 */
	public static synchronized int nextCode(Object owner, int count) {
		if (sNext + count - 1 > LAST_CODE) {
			sNext = FIRST_CODE;
		}
		int code = sNext;
		sNext += count;
		return code;
	}
}
