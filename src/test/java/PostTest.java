/*
 * Checks that a partly filled draft survives dump and load field by field, and that
 * restoreLineBreaks turns each question mark into a blank line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PostTest {
    @Test
    public void draftWithAnEmptyFieldLoadsBackFieldForField() {
        Post post = new Post();
        post.subject = "only a subject";
        post.security = "public";
        post.itemId = 42;
        post.backdated = true;
        Post loaded = Post.load(post.dump());
        assertEquals("only a subject", loaded.subject);
        // content and allowMask are never set, so these checks fix what untouched fields load back
        // as. draft is also never set, yet it must load as true.
        assertEquals("", loaded.content);
        assertEquals("public", loaded.security);
        assertEquals("1", loaded.allowMask);
        assertEquals(42, loaded.itemId);
        assertEquals(post.eventTime, loaded.eventTime);
        assertTrue(loaded.backdated);
        assertTrue(loaded.draft);
    }

    @Test
    public void questionMarksBecomeParagraphsWhateverTheLetters() {
        // "?" becomes "\n\n", and é is left alone both before and after it.
        assertEquals("café\n\nnext é", Post.restoreLineBreaks("café?next é"));
    }
} // EOF
