package unnamed;

import java.util.Vector;

/**
 * Parses a server answer into records. One record is written as
 * <pre>  &lt;tag name="value" name="value"/&gt;</pre>
 * where the tag is letters (the names of Widget.tagNames), for example
 * <pre>  &lt;cache name="_uid" value="10001"/&gt;&lt;return id="3" code="0" msg="ok"/&gt;</pre>
 * A value holds no '"', '&lt;' or '&gt;': they are written &amp;quot; &amp;lt; &amp;gt;, and '&amp;' is
 * &amp;amp;. Text between records is ignored. A record that breaks these rules is skipped; parsing
 * never throws.
 */
final class RecordParser {
    private Vector records = new Vector();

    public final void parse(String text) {
        // Each parse drops the records of the one before.
        records.removeAllElements();
        int pos = 0;
        // A '<' with no '>' after it ends parsing, and the text from there on is dropped.
        while ((pos = text.indexOf('<', pos)) >= 0) {
            int end = text.indexOf('>', pos);
            if (end < 0) {
                return;
            }
            // The first '>' ends the record, so a raw '>' inside a value would cut the record
            // short.
            Record record = parseRecord(text.substring(pos + 1, end));
            if (record != null) {
                records.addElement(record);
            }
            pos = end + 1;
        }
    }

    public final int getRecordCount() {
        return records.size();
    }

    public final Record getRecord(int i) {
        return (Record) records.elementAt(i);
    }

    // body is the text between '<' and '>'; returns null when it is not a record
    private static Record parseRecord(String body) {
        int length = body.length();
        // A trailing '/' is cut off first, so every attribute must close before it.
        if (length > 0 && body.charAt(length - 1) == '/') {
            length--;
        }
        int pos = 0;
        while (pos < length && isLetter(body.charAt(pos))) {
            pos++;
        }
        // The tag must be one or more letters followed by whitespace or the end; "a1" or "!x"
        // gives null.
        if (pos == 0 || pos < length && body.charAt(pos) > ' ') {
            return null;
        }
        Record record = new Record();
        record.type = body.substring(0, pos);
        while (true) {
            while (pos < length && body.charAt(pos) <= ' ') {
                pos++;
            }
            if (pos == length) {
                return record;
            }
            int eq = body.indexOf('=', pos);
            // The quote must follow '=' at once: a="1" parses, but a= "1" gives null. A space
            // before '=' is trimmed from the name.
            if (eq < 0 || eq + 1 >= length || body.charAt(eq + 1) != '"') {
                return null;
            }
            // A value with no closing quote makes the whole record null.
            int close = body.indexOf('"', eq + 2);
            if (close < 0 || close >= length) {
                return null;
            }
            String name = body.substring(pos, eq).trim();
            if (name.length() == 0) {
                return null;
            }
            StringPair field = new StringPair(name);
            field.setValue(unescape(body.substring(eq + 2, close)));
            record.fields.addElement(field);
            // Attributes need no space between them, so a="1"b="2" gives two fields.
            pos = close + 1;
        }
    }

    private static boolean isLetter(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }

    private static String unescape(String value) {
        // Text with no '&' is returned unchanged.
        if (value.indexOf('&') < 0) {
            return value;
        }
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < value.length()) {
            // This is a single pass, so "&amp;lt;" becomes "&lt;", and an unknown entity such as
            // "&x;" is copied unchanged.
            if (value.startsWith("&amp;", i)) {
                out.append('&');
                i += 5;
            } else if (value.startsWith("&lt;", i)) {
                out.append('<');
                i += 4;
            } else if (value.startsWith("&gt;", i)) {
                out.append('>');
                i += 4;
            } else if (value.startsWith("&quot;", i)) {
                out.append('"');
                i += 6;
            } else {
                out.append(value.charAt(i++));
            }
        }
        return out.toString();
    }
}
