// Stand-in for the maker's zinutils library: hex encoding.
package org.zinutils.utils;

import java.util.HexFormat;

public class StringUtil {
	public static String hex(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}

	public static String hex(long value, int digits) {
		return String.format("%0" + digits + "x", value);
	}

	public static byte[] fromHex(String hex) {
		return HexFormat.of().parseHex(hex);
	}
}
