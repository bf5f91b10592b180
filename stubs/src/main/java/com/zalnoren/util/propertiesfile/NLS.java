/*
 * Replacement for the maker's unpublished NLS base class (stubs/): message classes extend it, and
 * fmt fills "{}" placeholders in order and "{n}" placeholders by index.
 */
package com.zalnoren.util.propertiesfile;

public class NLS {

    protected NLS() {
    }

    public static String fmt(String pattern, Object... args) {
        if (pattern == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(pattern.length() + 16);
        int next = 0;
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int close = c == '{' ? pattern.indexOf('}', i) : -1;
            if (close > i) {
                String inner = pattern.substring(i + 1, close);
                int index = -1;
                if (inner.isEmpty()) {
                    index = next++;
                } else if (inner.chars().allMatch(Character::isDigit)) {
                    index = Integer.parseInt(inner);
                }
                if (index >= 0 && args != null && index < args.length) {
                    sb.append(args[index]);
                    i = close + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
