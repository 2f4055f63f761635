/*
 * Checks rule and format code with no MIDlet running: CardCipher's tests on hands of byte tile
 * codes, Packet parsing and encoding of comma-separated protocol lines, Dialog's reading of a
 * top-score reply, and Notice's byte round trip. b turns int literals into the byte arrays these
 * methods take.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules under the jobs: tile rules (CardCipher), protocol lines (Packet, Dialog), stored notices (Notice). */
public class RulesTest {
    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            // Each int is cast to byte; every code used here fits in one.
            r[i] = (byte) v[i];
        }
        return r;
    }

    @Test
    public void winningHands() {
        // Thirteen cards plus the drawn one must split into sets and one pair; the same hand with
        // 46 does not.
        assertTrue(CardCipher.canWin(b(11, 11, 11, 12, 13, 14, 25, 26, 27, 33, 33, 45, 45), (byte) 45));
        assertTrue("unsorted", CardCipher.canWin(b(45, 26, 11, 33, 13, 45, 11, 27, 14, 33, 25, 12, 11), (byte) 45));
        // 11,11,11,12,13,14,15 plus 16 wins only by taking the pair from the three 11s: pair
        // 11,11, then runs 11-12-13 and 14-15-16.
        assertTrue("pair out of three", CardCipher.canWin(b(11, 11, 11, 12, 13, 14, 15), (byte) 16));
        assertFalse(CardCipher.canWin(b(11, 11, 11, 12, 13, 14, 25, 26, 27, 33, 33, 45, 45), (byte) 46));
        // Seven cards plus 41 split into pair 22, run 37-38-39 and three 41s.
        assertTrue("after two melds", CardCipher.canWin(b(22, 22, 37, 38, 39, 41, 41), (byte) 41));
        assertTrue("single wait", CardCipher.canWin(b(47), (byte) 47));
        assertFalse(CardCipher.canWin(b(47), (byte) 46));
        assertFalse("no honour runs", CardCipher.canWin(b(41, 42, 33, 33), (byte) 43));
        assertFalse("no runs across suits", CardCipher.canWin(b(18, 19, 33, 33), (byte) 21));
        assertFalse("flower", CardCipher.canWin(b(51, 33, 33, 33), (byte) 51));
    }

    @Test
    public void kongs() {
        byte[] hand = b(27, 12, 27, 12, 27);
        // Three 27s and two 12s: the card given must make four, so 27 qualifies and 12 does not.
        assertTrue(CardCipher.canConcealedKong(hand, (byte) 27));
        assertFalse(CardCipher.canConcealedKong(hand, (byte) 12));
        // addCard returns the hand with a fourth 27. On the original hand, 0 is the answer for no
        // kong.
        assertEquals(27, CardCipher.findConcealedKong(CardCipher.addCard(hand, (byte) 27)));
        assertEquals(0, CardCipher.findConcealedKong(hand));
        byte[][] melds = {b(12, 13, 14), b(33, 33, 33)};
        // An added kong needs a meld of three of that card, so 33 qualifies and 12, which is only
        // in a run, does not.
        assertTrue(CardCipher.canAddedKong(melds, (byte) 33));
        assertFalse("a chow is no pong", CardCipher.canAddedKong(melds, (byte) 12));
        // findAddedKong scans the hand for a card that matches such a meld: 33 is found, while 12
        // and 41 give 0.
        assertEquals(33, CardCipher.findAddedKong(melds, b(41, 33)));
        assertEquals(0, CardCipher.findAddedKong(melds, b(12, 41)));
        // extendMeld returns a new outer array in which only the matching meld grows to four.
        byte[][] after = CardCipher.extendMeld(melds, (byte) 33);
        assertArrayEquals(b(33, 33, 33, 33), after[1]);
        assertArrayEquals(b(12, 13, 14), after[0]);
        assertArrayEquals("the old melds are kept", b(33, 33, 33), melds[1]);
    }

    @Test
    public void chowWays() {
        // One option per way the card joins a run, in ascending order; 14 with 12,13,15,16 has
        // three ways.
        assertArrayEquals(b(10, 11, 12), CardCipher.chowOptions(b(12, 13, 15, 16), (byte) 14));
        assertArrayEquals(b(10), CardCipher.chowOptions(b(22, 23), (byte) 21));
        assertArrayEquals(b(11, 12), CardCipher.chowOptions(b(31, 32, 34), (byte) 33));
        // 19 does not run on to 21, so only the run with 17 and 18 counts.
        assertArrayEquals(b(12), CardCipher.chowOptions(b(17, 18, 21, 22), (byte) 19));
        assertArrayEquals(b(10), CardCipher.chowOptions(b(19, 32, 33), (byte) 31));
        assertArrayEquals("honours", b(), CardCipher.chowOptions(b(43, 44, 46, 47), (byte) 45));
    }

    @Test
    public void flowers() {
        // parseCards reads two digits per card.
        byte[] hand = CardCipher.parseCards("5312115211");
        assertArrayEquals(b(53, 12, 11, 52, 11), hand);
        CardCipher.sort(hand);
        // Sorted to 11,11,12,52,53, the split index is 3, where 52 starts; b(11,12) gives 0, not
        // its length.
        assertEquals(3, CardCipher.splitIndex(hand));
        assertEquals(0, CardCipher.splitIndex(b(11, 12)));
        // In "11x52" the pair "x5" is not a number and gives 0, and the leftover "2" is dropped;
        // null gives an empty array.
        assertArrayEquals(b(11, 0), CardCipher.parseCards("11x52"));
        assertEquals(0, CardCipher.parseCards(null).length);
    }

    @Test
    public void parseReceivedLine() {
        // Fields are read percent-decoded as UTF-8, so %2C becomes a comma inside field 1; the tag
        // is kept as given and rawData stays undecoded.
        Packet p = Packet.parse("sending.chat", "LOBBY,CHAT,10086,%E4%BD%A0%E5%A5%BD%2Cok,+3");
        assertEquals("CHAT", p.command);
        assertEquals("sending.chat", p.tag);
        assertEquals("10086", p.getString(0));
        assertEquals("你好,ok", p.getString(1));
        assertEquals("LOBBY,CHAT,10086,%E4%BD%A0%E5%A5%BD%2Cok,+3", p.rawData);
        // An empty line gives an empty command, empty strings for missing fields and -1 from
        // getInt.
        Packet empty = Packet.parse("t", "");
        assertEquals("", empty.command);
        assertEquals("", empty.getString(0));
        assertEquals(-1, empty.getInt(0));
    }

    @Test
    public void numbersFromBadValues() {
        // getInt and getValue differ on bad input: "abc" gives -1 and 0, " 7 " reads as 7 despite
        // its spaces, an empty field gives -1 from getInt, and an index past the end gives 0 from
        // getValue.
        Packet p = Packet.parse("t", "M,C,abc, 7 ,+5,-3,");
        assertEquals(-1, p.getInt(0));
        assertEquals(0, p.getValue(0));
        assertEquals(7, p.getInt(1));
        assertEquals(5, p.getValue(2));
        assertEquals(-3, p.getValue(3));
        assertEquals(-1, p.getInt(4));
        assertEquals(0, p.getValue(9));
    }

    @Test
    public void encodeRoundTrip() {
        String text = "张三,李四 说: 100%好!";
        // encode must leave no comma or space, so the text stays one field and decodes back
        // unchanged.
        String enc = Packet.encode(text);
        assertFalse(enc.contains(",") || enc.contains(" "));
        Packet p = Packet.parse("t", "LOBBY,UPDATE," + enc + ",x");
        assertEquals(text, p.getString(0));
        assertEquals("x", p.getString(1));
        // A Packet of two parameters with only index 1 set writes an empty field 0, hence the ",,"
        // before the encoded text.
        assertTrue(new Packet("t", 2).setModule("LOBBY").setCommand("CHAT").setParam(1, enc).toLine()
            .startsWith("LOBBY,CHAT,," + enc));
    }

    @Test
    public void topScoreReply() {
        // After the leading 1 come first rank 11, count 2, own rank 15, own nickname, level and
        // score, then an id, nickname, level and score for each ranked entry.
        Packet p = Packet.parse("t", "SERVICE,TOPSCORERE,1,11,2,15,%E6%88%91,L3,+120,"
            + "a1,%E7%94%B2,L9,900,b2,%E4%B9%99,L8,-5");
        assertTrue(p instanceof Dialog);
        Dialog d = (Dialog) p;
        assertTrue(d.hasData());
        assertEquals(11, d.firstRank());
        assertEquals(2, d.count());
        assertEquals("a1", d.getUserId(11));
        assertEquals("乙", d.getNickname(12));
        assertEquals("L8", d.getLevel(12));
        assertEquals(900, d.getScore(11));
        assertEquals(-5, d.getScore(12));
        // Ranks outside 11..12 give empty strings.
        assertEquals("", d.getUserId(10));
        assertEquals("", d.getUserId(13));
        assertEquals(15, d.getOwnRank());
        assertEquals("我", d.getNickname());
        assertEquals(120, d.getOwnScore());
        // A count of 0 makes hasData false.
        assertFalse(((Dialog) Packet.parse("t", "SERVICE,TOPSCORERE,1,1,0,0")).hasData());
    }

    @Test
    public void noticeRoundTrip() {
        // toBytes and fromBytes must keep every field, read included; a Notice with only an id
        // comes back unread.
        Notice n = new Notice().setId("7").setSource("系统").setTime("2026-08-01").setTitle("维护通知").setRead(true);
        n.setContent("今晚 22:00 维护,请提前下线");
        Notice back = Notice.fromBytes(n.toBytes());
        assertEquals("7", back.id);
        assertEquals("系统", back.source);
        assertEquals("2026-08-01", back.time);
        assertEquals("维护通知", back.title);
        assertEquals("今晚 22:00 维护,请提前下线", back.content);
        assertTrue(back.read);
        assertFalse(Notice.fromBytes(new Notice().setId("8").toBytes()).read);
    }
}
