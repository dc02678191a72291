/*
 * Checks the two text rules the menu rests on: how loadTable splits resources into rows and
 * fields, and where wrapText breaks lines.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules the menu's texts rest on: the tables' rows and fields, and the wrapping of text. */
public class LoaderTest extends PhoneTest {

    @Test
    public void tablesKeepEmptyRowsAndFieldsButNotLineEnds() {
        // The menu text table keeps its empty first row and a field's trailing space.
        String[][] texts = AssetLoader.loadTable("menu_s");
        assertEquals(18, texts.length);
        assertArrayEquals(new String[] {""}, texts[0]);
        assertArrayEquals(new String[] {"Sound: off", "Sound: on"}, texts[13]);
        assertEquals("Coins ", texts[14][3]);
        // A row ending in '|' gets an empty last field, and an empty line in between stays as a
        // row.
        String[][] table = AssetLoader.loadTable("crlf");
        assertEquals(3, table.length);
        assertArrayEquals(new String[] {"a", "b"}, table[0]);
        assertArrayEquals(new String[] {""}, table[1]);
        assertArrayEquals(new String[] {"c", ""}, table[2]);
    }

    @Test
    public void wrapBreaksAfterTheLastSpaceThatFitsOrInsideALongWord() {
        Font font = LevelMenu.fontSmall;
        // One pixel over "one two", so the space after it does not fit: the line ends there and
        // the space is dropped.
        int width = font.textWidth("one two") + 1;
        assertArrayEquals(new String[] {"one two", "three", "", "four"}, AssetLoader.wrapText("one two three\r\n\r\nfour", font, width, true));
        assertArrayEquals(new String[] {"abcdefg", "hij"}, AssetLoader.wrapText("abcdefghij", font, font.textWidth("abcdefg") + 1, true));
        // Without words the line breaks at the character that does not fit, so the next line
        // starts with the space.
        assertArrayEquals(new String[] {"one two", " three"}, AssetLoader.wrapText("one two three", font, width, false));
    }
}
