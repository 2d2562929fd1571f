/*
 * Stand-in for the maker's utility library, which can't be had: fills a message pattern with its
 * parameters. "{}" takes the next parameter in order, as slf4j does, and "{0}" the parameter at
 * that index. A placeholder without a parameter stays as it is; arrays are shown as [a, b].
 */
package com.zalnoren.util.propertiesfile;

import java.util.Arrays;

public final class NLS {
	private NLS() {
	}

	/**
	 * Returns the pattern with its placeholders filled from params.
	 */
	public static String fmt(String pattern, Object[] params) {
		final StringBuilder out = new StringBuilder(pattern.length() + 32);
		int next = 0;
		for (int i = 0; i < pattern.length(); i++) {
			final char c = pattern.charAt(i);
			final int end = c == '{' ? pattern.indexOf('}', i) : -1;
			if (end > i) {
				final String index = pattern.substring(i + 1, end);
				int at = -1;
				if (index.length() == 0) {
					at = next++;
				} else if (index.matches("\\d{1,9}")) {
					at = Integer.parseInt(index);
				}
				if (at >= 0 && at < params.length) {
					final Object param = params[at];
					out.append(param instanceof Object[] ? Arrays.deepToString((Object[]) param) : String.valueOf(param));
					i = end;
					continue;
				}
			}
			out.append(c);
		}
		return out.toString();
	}
}
