package com.lorlador.stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the Lorlador cloud-drive server (see StubServer): the JSON its requests
 * and answers are written in, read into Map, List, String, Long, Double, Boolean and null, and
 * written from the same types and other Numbers.
 */
final class StubJson {

    private StubJson() {
    }

    /**
     * Builds an ordered JSON object from names and values given in turn.
     */
    static Map<String, Object> object(Object... namesAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }

    /**
     * @throws IllegalArgumentException when text is not one JSON value
     */
    static Object parse(String text) {
        Reader reader = new Reader(text);
        Object value = reader.value();
        reader.skipSpace();
        if (reader.mPos != text.length()) {
            throw new IllegalArgumentException("Text after the JSON value");
        }
        return value;
    }

    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(value, sb);
        return sb.toString();
    }

    private static void write(Object value, StringBuilder sb) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof String) {
            writeString((String) value, sb);
        } else if (value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeString(String.valueOf(entry.getKey()), sb);
                sb.append(':');
                write(entry.getValue(), sb);
            }
            sb.append('}');
        } else if (value instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object item : (Collection<?>) value) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                write(item, sb);
            }
            sb.append(']');
        } else {
            throw new IllegalArgumentException("Not a JSON type: " + value.getClass());
        }
    }

    private static void writeString(String s, StringBuilder sb) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }

    private static final class Reader {
        private final String mText;

        private int mPos;

        Reader(String text) {
            mText = text;
        }

        Object value() {
            skipSpace();
            if (mPos >= mText.length()) {
                throw new IllegalArgumentException("Missing JSON value");
            }
            char c = mText.charAt(mPos);
            if (c == '{') {
                return object();
            } else if (c == '[') {
                return array();
            } else if (c == '"') {
                return string();
            } else if (mText.startsWith("true", mPos)) {
                mPos += 4;
                return Boolean.TRUE;
            } else if (mText.startsWith("false", mPos)) {
                mPos += 5;
                return Boolean.FALSE;
            } else if (mText.startsWith("null", mPos)) {
                mPos += 4;
                return null;
            }
            return number();
        }

        private Map<String, Object> object() {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            mPos++;
            skipSpace();
            if (peek() == '}') {
                mPos++;
                return map;
            }
            while (true) {
                skipSpace();
                if (peek() != '"') {
                    throw new IllegalArgumentException("Expected a name at " + mPos);
                }
                String name = string();
                skipSpace();
                expect(':');
                map.put(name, value());
                skipSpace();
                if (peek() == ',') {
                    mPos++;
                } else {
                    expect('}');
                    return map;
                }
            }
        }

        private List<Object> array() {
            List<Object> list = new ArrayList<Object>();
            mPos++;
            skipSpace();
            if (peek() == ']') {
                mPos++;
                return list;
            }
            while (true) {
                list.add(value());
                skipSpace();
                if (peek() == ',') {
                    mPos++;
                } else {
                    expect(']');
                    return list;
                }
            }
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            mPos++;
            while (true) {
                char c = next();
                if (c == '"') {
                    return sb.toString();
                } else if (c == '\\') {
                    char e = next();
                    switch (e) {
                    case 'b':
                        sb.append('\b');
                        break;
                    case 'f':
                        sb.append('\f');
                        break;
                    case 'n':
                        sb.append('\n');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    case 'u':
                        if (mPos + 4 > mText.length()) {
                            throw new IllegalArgumentException("Short \\u escape");
                        }
                        sb.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
                        mPos += 4;
                        break;
                    default:
                        // Any other escaped character stands for itself: \/ gives / as JSON
                        // defines, but escapes JSON does not define, such as \q, are also taken as
                        // the plain letter instead of being rejected.
                        sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
        }

        private Object number() {
            int start = mPos;
            // Takes any run of sign, digit, point and exponent characters, so forms standard JSON
            // rejects, such as +1 or 007, are read too; a run Java cannot parse, such as 1.2.3,
            // throws NumberFormatException, which is an IllegalArgumentException as parse
            // promises.
            while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) {
                mPos++;
            }
            String number = mText.substring(start, mPos);
            if (number.isEmpty()) {
                throw new IllegalArgumentException("Unexpected character at " + start);
            }
            if (number.indexOf('.') >= 0 || number.indexOf('e') >= 0 || number.indexOf('E') >= 0) {
                return Double.valueOf(number);
            }
            return Long.valueOf(number);
        }

        void skipSpace() {
            while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
                mPos++;
            }
        }

        private char peek() {
            if (mPos >= mText.length()) {
                throw new IllegalArgumentException("Unexpected end of JSON");
            }
            return mText.charAt(mPos);
        }

        private char next() {
            char c = peek();
            mPos++;
            return c;
        }

        private void expect(char c) {
            if (next() != c) {
                throw new IllegalArgumentException("Expected '" + c + "' at " + (mPos - 1));
            }
        }
    }
}
