package netdb.softwarestudio.rest;

/**
 * Undoes the percent escaping the service applies to string contents, by JavaScript's unescape()
 * rules: %uXXXX and %XX become that char, a % followed by anything else stays as it is.
 */
public class Escape {
	
	private Escape() {
		
	}
	
	public static String unescape(String src) {
		StringBuilder out = new StringBuilder(src.length());
		
		for (int i = 0 ; i < src.length() ; i++) {
			char c = src.charAt(i);
			int code;
			
			if (c == '%' && i + 1 < src.length() && src.charAt(i + 1) == 'u' && (code = hex(src, i + 2, 4)) >= 0) {
				out.append((char) code);
				i += 5;
			}
			else if (c == '%' && (code = hex(src, i + 1, 2)) >= 0) {
				out.append((char) code);
				i += 2;
			}
			else
				out.append(c);
		}
		return out.toString();
	}
	
	/**
	 * The value of count ASCII hex digits from start, or -1 if there are not that many.
	 */
	private static int hex(String src, int start, int count) {
		if (start + count > src.length())
			return -1;
		
		int value = 0;
		for (int i = start ; i < start + count ; i++) {
			char c = src.charAt(i);
			int digit = c < 128 ? Character.digit(c, 16) : -1;
			if (digit < 0)
				return -1;
			value = value * 16 + digit;
		}
		return value;
	}
}
