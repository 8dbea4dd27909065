/*
 * Checks how setText breaks text into lines of at most the given length.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * The wrapping that every text screen rests on.
 */
public class TextRendererTest {

    @Test
    public void breaksAtSpacesIntoLinesOfAtMostTheGivenLength() {
        TextRenderer renderer = new TextRenderer(128, 160);
        renderer.setText(" the same. Who knows, one  day you could be a Kung Fu star too....", 25);
        // The first line stops at 24 characters because adding " day" would make 28; the leading
        // space and the double space add no empty words.
        assertArrayEquals(new String[]{"the same. Who knows, one", "day you could be a Kung", "Fu star too...."}, renderer.lines);
        // a word longer than a line is cut
        renderer.setText(" @www.examplesoft.example. What r u waiting for? Get Hooked!", 20);
        assertArrayEquals(new String[]{"@www.examplesoft.exa", "mple. What r u", "waiting for? Get", "Hooked!"}, renderer.lines);
        renderer.setText("", 20);
        assertArrayEquals(new String[0], renderer.lines);
    }
}
