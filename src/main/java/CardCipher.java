// Static tile utilities: two-digit tile codes (11-19, 21-29, 31-39 suits, 41-47 honours, >50 flowers) and hand rules.
public class CardCipher {

    /** Channel/product code. */
    public static String channelCode;

    /** The first two characters as a decimal tile code; 0 for null, "" or bad input. */
    public static byte parseCard(String s) {
        // Only the first two characters are read, so "123" gives 12; a non-digit falls outside 0-9
        // after subtracting '0' and gives 0.
        if (s == null || s.length() < 2) {
            return 0;
        }
        int hi = s.charAt(0) - '0';
        int lo = s.charAt(1) - '0';
        if (hi < 0 || hi > 9 || lo < 0 || lo > 9) {
            return 0;
        }
        return (byte) (hi * 10 + lo);
    }

    /** Splits a string of two-digit pairs into tiles. */
    public static byte[] parseCards(String s) {
        if (s == null) {
            return new byte[0];
        }
        // An odd trailing character is dropped: "11123" gives {11, 12}. A pair that is not two
        // digits becomes 0 rather than stopping the parse.
        byte[] cards = new byte[s.length() / 2];
        for (int i = 0; i < cards.length; i++) {
            cards[i] = parseCard(s.substring(i * 2, i * 2 + 2));
        }
        return cards;
    }

    /** A tile as two digits. */
    public static String cardToString(byte card) {
        String s = String.valueOf(card);
        // Pads only one-digit codes: 5 gives "05". A negative byte such as -5 is already two
        // characters and stays "-5".
        return s.length() < 2 ? new StringBuffer("0").append(s).toString() : s;
    }

    /** Sorts ascending, in place. */
    public static void sort(byte[] cards) {
        if (cards == null) {
            return;
        }
        // Insertion sort on signed bytes, so negative codes sort before 0. It is stable and
        // allocates nothing.
        for (int i = 1; i < cards.length; i++) {
            byte v = cards[i];
            int j = i - 1;
            while (j >= 0 && cards[j] > v) {
                cards[j + 1] = cards[j];
                j--;
            }
            cards[j + 1] = v;
        }
    }

    /** A new array with card appended (null counts as empty). */
    public static byte[] addCard(byte[] cards, byte card) {
        int n = cards == null ? 0 : cards.length;
        byte[] result = new byte[n + 1];
        if (n > 0) {
            System.arraycopy(cards, 0, result, 0, n);
        }
        result[n] = card;
        return result;
    }

    /** A new array without the first occurrence of card (the same array if absent). */
    public static byte[] removeCard(byte[] cards, byte card) {
        int index = indexOf(cards, card);
        if (index < 0) {
            // When the card is absent the caller gets back the very array it passed in, not a
            // copy.
            return cards == null ? new byte[0] : cards;
        }
        byte[] result = new byte[cards.length - 1];
        System.arraycopy(cards, 0, result, 0, index);
        System.arraycopy(cards, index + 1, result, index, cards.length - index - 1);
        return result;
    }

    /** Drops the last element (the most recent discard was claimed). */
    public static byte[] removeLast(byte[] cards) {
        if (cards == null || cards.length == 0) {
            return new byte[0];
        }
        byte[] result = new byte[cards.length - 1];
        System.arraycopy(cards, 0, result, 0, result.length);
        return result;
    }

    /** First index of card, or -1. */
    public static int indexOf(byte[] cards, byte card) {
        if (cards != null) {
            for (int i = 0; i < cards.length; i++) {
                if (cards[i] == card) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Index of the first flower (>50) in a sorted hand, 0 when there is none. */
    public static int splitIndex(byte[] sorted) {
        if (sorted != null) {
            for (int i = 0; i < sorted.length; i++) {
                if (sorted[i] > 50) {
                    return i;
                }
            }
        }
        // The same 0 comes back when the first tile of the hand is itself a flower.
        return 0;
    }

    /** A new table with row appended (null counts as empty). */
    public static byte[][] addRow(byte[][] rows, byte[] row) {
        int n = rows == null ? 0 : rows.length;
        byte[][] result = new byte[n + 1][];
        if (n > 0) {
            System.arraycopy(rows, 0, result, 0, n);
        }
        result[n] = row;
        return result;
    }

    /** Added kong: the pong row {t,t,t} becomes {t,t,t,t}. */
    public static byte[][] extendMeld(byte[][] rows, byte card) {
        if (rows == null) {
            return new byte[0][];
        }
        // Only the outer array is copied. The extended row is a new array, so the caller's rows
        // are left as they were.
        byte[][] result = new byte[rows.length][];
        System.arraycopy(rows, 0, result, 0, rows.length);
        // Only the first matching pong is extended. With no match, the copy equals the input.
        for (int i = 0; i < result.length; i++) {
            if (isPong(result[i], card)) {
                result[i] = new byte[] {card, card, card, card};
                break;
            }
        }
        return result;
    }

    /** hand + key is sets (pungs or runs within one number suit) plus one pair. */
    public static boolean canWin(byte[] hand, byte key) {
        // Indices 11-47 are used. isPlayable runs before counts[c]++, so flowers, 0 and negative
        // codes return false instead of going out of range.
        int[] counts = new int[48];
        int total = 0;
        byte[] all = addCard(hand, key);
        for (int i = 0; i < all.length; i++) {
            int c = all[i];
            if (!isPlayable(c)) {
                return false;
            }
            counts[c]++;
            total++;
        }
        // A winning count is 3k+2: 14 tiles (14 % 3 = 2), or 11, 8, 5 and 2 when melds are already
        // exposed.
        if (total % 3 != 2) {
            return false;
        }
        // Each tile held at least twice is tried as the pair. Counts are restored after every try,
        // so the one array serves all attempts.
        for (int c = 11; c < 48; c++) {
            if (counts[c] >= 2) {
                counts[c] -= 2;
                boolean ok = allSets(counts);
                counts[c] += 2;
                if (ok) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The hand already holds three of key. */
    public static boolean canConcealedKong(byte[] hand, byte key) {
        // 0 is what parseCard returns for bad input, so it never counts as a kong tile.
        if (key == 0) {
            return false;
        }
        int n = 0;
        if (hand != null) {
            for (int i = 0; i < hand.length; i++) {
                if (hand[i] == key) {
                    n++;
                }
            }
        }
        return n >= 3;
    }

    /** A tile held four times, else 0. */
    public static byte findConcealedKong(byte[] hand) {
        if (hand == null) {
            return 0;
        }
        // 128 slots cover every positive byte. Non-positive tiles are skipped, so the index is
        // never negative.
        int[] counts = new int[128];
        for (int i = 0; i < hand.length; i++) {
            if (hand[i] > 0) {
                counts[hand[i]]++;
            }
        }
        // When several tiles are held four times, the lowest code wins.
        for (int c = 1; c < counts.length; c++) {
            if (counts[c] >= 4) {
                return (byte) c;
            }
        }
        return 0;
    }

    /** The melds hold the pong {key,key,key}. */
    public static boolean canAddedKong(byte[][] melds, byte key) {
        if (melds == null || key == 0) {
            return false;
        }
        for (int i = 0; i < melds.length; i++) {
            if (isPong(melds[i], key)) {
                return true;
            }
        }
        return false;
    }

    /** A hand tile that matches one of the pongs, else 0. */
    public static byte findAddedKong(byte[][] melds, byte[] hand) {
        if (melds == null) {
            return 0;
        }
        for (int i = 0; i < melds.length; i++) {
            byte[] m = melds[i];
            // Returns the tile of the first pong that the hand can extend. The m[0] != 0 check
            // keeps empty rows from matching a 0 in the hand.
            if (m != null && m.length == 3 && m[0] != 0 && isPong(m, m[0]) && indexOf(hand, m[0]) >= 0) {
                return m[0];
            }
        }
        return 0;
    }

    /** Chow codes that apply, in order: 10 key lowest, 11 key middle, 12 key highest. */
    public static byte[] chowOptions(byte[] hand, byte key) {
        int suit = key / 10;
        int rank = key % 10;
        // Suits 1-3 only, so honours and flowers get no chow; rank 0 (20, 30) is excluded too. A
        // negative key gives suit 0 and is rejected.
        if (suit < 1 || suit > 3 || rank < 1) {
            return new byte[0];
        }
        byte[] options = new byte[0];
        // rank <= 7 keeps key+2 in the suit. For key 17 the run is 17-18-19; for 18 it would reach
        // 20.
        if (rank <= 7 && indexOf(hand, (byte) (key + 1)) >= 0 && indexOf(hand, (byte) (key + 2)) >= 0) {
            options = addCard(options, (byte) 10);
        }
        // Example: key 15 with 14 and 16 in hand adds option 11.
        if (rank >= 2 && rank <= 8 && indexOf(hand, (byte) (key - 1)) >= 0 && indexOf(hand, (byte) (key + 1)) >= 0) {
            options = addCard(options, (byte) 11);
        }
        if (rank >= 3 && indexOf(hand, (byte) (key - 2)) >= 0 && indexOf(hand, (byte) (key - 1)) >= 0) {
            options = addCard(options, (byte) 12);
        }
        return options;
    }

    private static boolean isPong(byte[] row, byte card) {
        return row != null && row.length == 3 && row[0] == card && row[1] == card && row[2] == card;
    }

    private static boolean isPlayable(int c) {
        int rank = c % 10;
        // rank != 0 drops 20 and 30, which sit inside the 11-39 range; 40 lies between the two
        // ranges.
        return (c >= 11 && c <= 39 && rank != 0) || (c >= 41 && c <= 47);
    }

    /** The counts split into pungs and number-suit runs only. */
    private static boolean allSets(int[] counts) {
        // The lowest remaining tile must start a pung or a run, since nothing below it is left to
        // precede it in a run. That is why only this tile is tried.
        int c = 11;
        while (c < 48 && counts[c] == 0) {
            c++;
        }
        if (c >= 48) {
            return true;
        }
        if (counts[c] >= 3) {
            counts[c] -= 3;
            boolean ok = allSets(counts);
            counts[c] += 3;
            if (ok) {
                return true;
            }
        }
        // c < 40 keeps runs out of the honours. c % 10 <= 7 keeps c+2 within one suit, and the
        // highest index read is 37 + 2 = 39.
        if (c < 40 && c % 10 <= 7 && counts[c + 1] > 0 && counts[c + 2] > 0) {
            counts[c]--;
            counts[c + 1]--;
            counts[c + 2]--;
            // Counts are restored before returning, so the caller's array comes back unchanged
            // whatever the result.
            boolean ok = allSets(counts);
            counts[c]++;
            counts[c + 1]++;
            counts[c + 2]++;
            return ok;
        }
        return false;
    }
}
