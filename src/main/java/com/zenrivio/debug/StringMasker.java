package com.zenrivio.debug;

/**
 * private info masker. This class provide function that the designate function
 * should use to mask the private info.
 */
public class StringMasker {
	/**
	 * Keeps the first and last characters and replaces the rest with X: "abcd" gives "aXXd", "ab"
	 * gives "aX", "a" gives "X", and null gives null.
	 */
	public static String mask(String orig) {
		String ret = null;

		if (orig != null) {
			int len = orig.length();
			String mark = "X";

			if (len == 1) {
				ret = mark;
			} else if (len == 2) {
				char[] nums = orig.toCharArray();
				nums[1] = mark.charAt(0);
				ret = new String(nums);
			} else {
				char[] nums = orig.toCharArray();

				for (int i = 1; i < (len - 1); ++i) {
					nums[i] = mark.charAt(0);
				}

				ret = new String(nums);
			}
		}

		return ret;
	}
}
