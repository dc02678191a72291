import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Reads the jar's texts and tables and the record store, and wraps text to a width.
 */
public final class AssetLoader {
    static GameCanvas canvas;
    private static final Random random = new Random();

    /** The bytes of the resource /name, or null when the jar has none. */
    static byte[] readResource(String name) {
        // The leading '/' makes name a path from the jar's root.
        InputStream in = AssetLoader.class.getResourceAsStream(new StringBuffer().append('/').append(name).toString());
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // read gives -1 at the end of the stream, which ends the loop.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The whole resource decoded as UTF-8; an unsupported encoding becomes a RuntimeException with
     * only its message.
     */
    static String loadText(String name) {
        try {
            return new String(readResource(name), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * A row a line, fields split by '|'. A '\r' before the line end is dropped, and so is the
     * empty line after a final '\n'; empty lines in between stay as rows of one empty field.
     */
    static String[][] loadTable(String name) {
        String text = loadText(name);
        Vector rows = new Vector();
        int start = 0;
        // The loop ends once start passes the last '\n', so a final '\n' adds no empty row and an
        // empty text gives an empty table.
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            int lineEnd = end;
            // lineEnd > start keeps an empty line from looking at the character before it.
            if (lineEnd > start && text.charAt(lineEnd - 1) == '\r') {
                lineEnd--;
            }
            Vector fields = new Vector();
            int fieldStart = start;
            // i runs up to lineEnd itself so the field after the last '|' is closed too: "a|"
            // gives {"a", ""}.
            for (int i = start; i <= lineEnd; i++) {
                if (i == lineEnd || text.charAt(i) == '|') {
                    fields.addElement(text.substring(fieldStart, i));
                    fieldStart = i + 1;
                }
            }
            String[] row = new String[fields.size()];
            fields.copyInto(row);
            rows.addElement(row);
            // Steps over the '\n'; on the last line end is text.length(), so this passes the end
            // and stops the loop.
            start = end + 1;
        }
        String[][] table = new String[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    /**
     * Breaks text into lines no wider than width: '\n' ends a line and '\r' is dropped. With
     * words a line is broken after its last space where it has one, else at the character that
     * does not fit.
     */
    static String[] wrapText(String text, Font font, int width, boolean words) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        int lastSpace = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r') {
                continue;
            }
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                lastSpace = -1;
                continue;
            }
            int charWidth = font.charWidth(c);
            // line.length() > 0 lets a character wider than width sit alone on a line, so every
            // character is placed.
            if (lineWidth + charWidth > width && line.length() > 0) {
                String full = line.toString();
                line.setLength(0);
                lineWidth = 0;
                if (words && c == ' ') {
                    // the space that does not fit ends the line
                    lines.addElement(full);
                    lastSpace = -1;
                    continue;
                }
                // lastSpace > 0: a space at the very start of the line is no break point, and the
                // line is kept whole.
                if (words && lastSpace > 0) {
                    lines.addElement(full.substring(0, lastSpace));
                    // The word after the space moves to the new line and is measured again; c is
                    // appended after it below.
                    line.append(full.substring(lastSpace + 1));
                    lineWidth = font.textWidth(line.toString());
                } else {
                    lines.addElement(full);
                }
                lastSpace = -1;
            }
            if (c == ' ') {
                // Recorded before the append, so lastSpace is the space's own index in line.
                lastSpace = line.length();
            }
            line.append(c);
            lineWidth += charWidth;
        }
        // A text ending in '\n' adds no empty last line; an empty text gives no lines.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** 0 to n - 1. */
    static int randomInt(int n) {
        // n must be positive, as Random.nextInt throws otherwise.
        return random.nextInt(n);
    }

    /** The bytes of the record store name, or null when there is none. */
    static byte[] readFile(String name) {
        try {
            // false: a missing store throws here and reads as null, like any other failure.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // The data lives in record 1 alone.
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    static void writeFile(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // A record is added only to an empty store; later writes replace record 1, which
            // readFile reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
