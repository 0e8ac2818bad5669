/*
 * Round-trips one string through Codec: its encoded form must match exactly, contain no form
 * separator, and decode back to the same text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CodecTest {
    @Test
    public void encodeHidesSeparatorsAndDecodeUndoesIt() {
        String text = "a b&c=d\nré";
        String encoded = Codec.encode(text);
        // é is the two UTF-8 bytes C3 A9, so it becomes %C3%A9, while the space becomes + and the
        // newline %0A.
        assertEquals("a+b%26c%3Dd%0Ar%C3%A9", encoded);
        assertFalse(encoded.contains("&") || encoded.contains("=") || encoded.contains("\n"));
        assertEquals(text, Codec.decode(encoded));
    }
} // EOF
