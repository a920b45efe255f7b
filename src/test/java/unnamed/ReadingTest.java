/*
 * Plays the three spreads from the mode menu and checks that cards are picked, dealt and shown
 * with the texts and pictures from the game's resources. startReading brings a fresh phone to a
 * spread's opening sub-state, and pick presses fire until one more card is chosen. checkDealt
 * compares every dealt card's name and description with name.txt and opisanie.txt read at the
 * canvas's offsets. Card numbers from 22 to 77 are named by rank and suit, and checkMajorPictures
 * checks the card numbers that checkDealt does not name by rank.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.nio.charset.Charset;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class ReadingTest
{
    /**
     * Card c from 22 up has rank (c - 22) % 14 and suit (c - 22) / 14. For example, card 36 gives
     * 14, so rank 0 of suit 1.
     */
    static final String RANKS[] = {"Туз", "Двойка", "Тройка", "Четверка", "Пятерка", "Шестерка", "Семерка",
            "Восьмерка", "Девятка", "Десятка", "Паж", "Рыцарь", "Королева", "Король"};
    static final String SUITS[] = {"Посохов", "Чаш", "Мечей", "Пентаклей"};

    Phone phone;
    GameCanvas canvas;

    @After
    public void quit()
    {
        phone.quit();
    }

    // Opens the mode menu's spread at index and waits for the fan
    void startReading(int index, int subState)
    {
        phone = Phone.atMainMenu();
        canvas = phone.canvas;
        // For index 0 no DOWN key is sent, since the done check already holds. Spread index opens
        // screen state 21 + index.
        phone.press(FIRE, () -> canvas.screenState == 2);
        phone.press(DOWN, () -> canvas.menuIndex == index);
        phone.press(FIRE, () -> canvas.screenState == 21 + index);
        phone.await(() -> canvas.subState == subState);
    }

    void pick(int count)
    {
        // Stops once the count is reached or sub-state 203 is left, because a spread's last pick
        // moves on to another sub-state.
        phone.press(FIRE, () -> canvas.chosenCount == count || canvas.subState != 203);
    }

    // The text of a Windows-1251 file from offset up to its CR LF
    static String text(String path, int offset) throws Exception
    {
        String text = new String(MenuTest.bytes(path), Charset.forName("windows-1251"));
        // offset counts characters, which equal bytes in this single-byte charset.
        return text.substring(offset, text.indexOf("\r\n", offset));
    }

    // The dealt cards' names and descriptions are the files' for their numbers, each card dealt once
    void checkDealt(int count) throws Exception
    {
        // Sub-state 205 with input enabled means the dealt spread is ready for keys.
        phone.await(() -> canvas.subState == 205 && canvas.inputEnabled);
        assertEquals(count, canvas.names.length);
        for(int index = 0; index < count; index++)
        {
            // A dealt card's number is order at its chosen position. No position may be chosen
            // twice.
            int card = canvas.order[canvas.chosenIndices[index]];
            for(int other = 0; other < index; other++)
                assertNotEquals(canvas.chosenIndices[other], canvas.chosenIndices[index]);
            if(card >= 22)
                assertEquals(RANKS[(card - 22) % 14] + " " + SUITS[(card - 22) / 14], canvas.names[index]);
            assertEquals(text("/res/name.txt", canvas.nameOffsets[card]), canvas.names[index]);
            assertEquals(text("/res/opisanie.txt", canvas.descOffsets[card]), canvas.descriptions[index]);
        }
    }

    // The major card's big and small pictures are the entries of its pak
    void checkMajorPictures(int card)
    {
        PakReader pak = new PakReader();
        // Pictures are packed six cards to a pack, two entries per card. For example, card 8 is in
        // pack 1 after skipping 8 % 6 * 2 = 4 entries.
        pak.open("/res/" + card / 6 + ".pak", (byte)26, getClass());
        pak.skip(card % 6 * 2);
        for(Image shown : new Image[]{canvas.majorImage, canvas.majorImageAlt})
        {
            byte entry[] = pak.nextEntry();
            Image expected = Image.createImage(entry, 0, entry.length);
            // The top-left pixel of the stored picture and of the shown one go side by side in
            // pixels and must match, as must the widths.
            int pixels[] = new int[2];
            expected.getRGB(pixels, 0, 1, 0, 0, 1, 1);
            shown.getRGB(pixels, 1, 1, 0, 0, 1, 1);
            assertEquals(expected.getWidth(), shown.getWidth());
            assertEquals(pixels[0], pixels[1]);
        }
        pak.close();
    }

    @Test
    public void threeCardReadingPassesOverChosenCardsAndOpensEachCard() throws Exception
    {
        startReading(0, 203);
        pick(1);
        // After the first pick the cursor stands at 1, and LEFT moves it to 55. The chosen
        // positions expected are 22 and then 77.
        assertEquals(22, canvas.chosenIndices[0]);
        phone.press(LEFT, () -> canvas.cursor != 1);
        assertEquals(55, canvas.cursor);
        pick(2);
        assertEquals(22 + 55, canvas.chosenIndices[1]);
        phone.await(() -> canvas.cursor == 1);
        pick(3);
        checkDealt(3);

        // In the dealt spread, DOWN and UP move over the three cards, and UP from 0 wraps to 2.
        // Fire opens sub-state 206, whose dialog shows only after a delay, and fire there returns
        // to 205 with the cursor back at 0.
        phone.press(DOWN, () -> canvas.cursor == 1);
        phone.press(UP, () -> canvas.cursor == 0);
        phone.press(UP, () -> canvas.cursor == 2);
        phone.press(FIRE, () -> canvas.subState == 206);
        assertFalse(canvas.dialogShown);
        phone.await(() -> canvas.dialogShown);
        phone.press(FIRE, () -> canvas.subState == 205);
        phone.await(() -> canvas.cursor == 0);
    }

    @Test
    public void fiveCardReadingDealsFourMinorCardsThenAMajorOne() throws Exception
    {
        // Four picks end at sub-state 202, where the fifth card is chosen by cursor. RIGHT to 1
        // makes order[1] that card, stored as position 1 in the fifth slot.
        startReading(1, 203);
        for(int count = 1; count <= 4; count++)
            pick(count);
        phone.await(() -> canvas.subState == 202);
        phone.press(RIGHT, () -> canvas.cursor == 1);
        phone.press(FIRE, () -> canvas.subState != 202);
        checkDealt(5);
        assertEquals(1, canvas.chosenIndices[4]);
        checkMajorPictures(canvas.order[1]);
    }

    @Test
    public void sevenCardReadingDealsAMajorCardThenSixMinorOnesAndScrollsTheDescription() throws Exception
    {
        // The seven-card spread opens at 202. LEFT from the start reaches 21, which becomes the
        // first chosen card, and six picks follow.
        startReading(2, 202);
        phone.press(LEFT, () -> canvas.cursor == 21);
        phone.press(FIRE, () -> canvas.subState == 203);
        for(int count = 2; count <= 7; count++)
            pick(count);
        checkDealt(7);
        assertEquals(21, canvas.chosenIndices[0]);
        checkMajorPictures(canvas.order[21]);

        // Scrolling is checked on the longest description. The cursor is moved to it, its dialog
        // is opened, DOWN scrolls by -2 and UP returns to 0.
        int longest = 0;
        for(int index = 1; index < 7; index++)
            if(canvas.descriptions[index].length() > canvas.descriptions[longest].length())
                longest = index;
        for(int index = 0; index < longest; index++)
        {
            int next = index + 1;
            phone.press(DOWN, () -> canvas.cursor == next);
        }
        phone.press(FIRE, () -> canvas.subState == 206);
        phone.await(() -> canvas.dialogShown);
        phone.press(DOWN, () -> canvas.scrollOffset == -2);
        phone.press(UP, () -> canvas.scrollOffset == 0);
    }

    @Test
    public void softKeyLeavesTheReadingAndTheNextStartsAfresh() throws Exception
    {
        startReading(0, 203);
        for(int count = 1; count <= 3; count++)
            pick(count);
        phone.await(() -> canvas.subState == 205 && canvas.inputEnabled);
        phone.press(FIRE, () -> canvas.subState == 206);
        phone.await(() -> canvas.dialogShown);
        phone.press(DOWN, () -> canvas.scrollOffset < 0 || canvas.descriptions[0].length() < 106);
        // SOFT2 leaves for the mode menu. Starting the same spread again must reset the count to
        // 0, the first slot to 100, and the dialog and scroll too.
        phone.press(SOFT2, () -> canvas.screenState == 2);

        phone.press(FIRE, () -> canvas.screenState == 21);
        assertEquals(0, canvas.chosenCount);
        assertEquals(100, canvas.chosenIndices[0]);
        phone.await(() -> canvas.subState == 203);
        for(int count = 1; count <= 3; count++)
            pick(count);
        phone.await(() -> canvas.subState == 205 && canvas.inputEnabled);
        phone.press(FIRE, () -> canvas.subState == 206);
        assertFalse(canvas.dialogShown);
        assertEquals(0, canvas.scrollOffset);
    }

    @Test
    public void everyCardHasItsNameAndDescriptionEndingInCrLfAtTheNextOffset() throws Exception
    {
        phone = new Phone();
        canvas = phone.canvas;
        for(String path : new String[]{"/res/name.txt", "/res/opisanie.txt"})
        {
            byte bytes[] = MenuTest.bytes(path);
            short offsets[] = path.endsWith("name.txt") ? canvas.nameOffsets : canvas.descOffsets;
            for(int card = 0; card < 78; card++)
            {
                // Each entry runs up to the next card's offset, or to the file end for card 77. It
                // must end in CR LF exactly there, with non-blank text before it.
                int end = card < 77 ? offsets[card + 1] : bytes.length;
                assertEquals(path + " card " + card, "\r\n", new String(bytes, end - 2, 2, "US-ASCII"));
                assertTrue(path + " card " + card, text(path, offsets[card]).trim().length() > 0);
                assertEquals(path + " card " + card, end - 2, offsets[card] + text(path, offsets[card]).length());
            }
        }
    }
}
