// The ranking reply (TOPSCORERE): p0 type, p1 first rank, p2 n, p3 own rank, p4-p6 own nickname/level/score, then 4 params per entry.
public class Dialog extends Packet {

    public Dialog(String tag, int paramCount) {
        super(tag, paramCount);
    }

    /** Selects the ranking block to show; a reply holds one block. */
    public Dialog rankingAt(int index) {
        return this;
    }

    public boolean hasData() {
        return count() > 0;
    }

    /** Rank number of the first entry. */
    public int firstRank() {
        int first = getInt(1);
        // A missing or non-positive first rank is read as 1.
        return first < 1 ? 1 : first;
    }

    /** Number of entries (at most 10). */
    public int count() {
        // Clamped to 0-10, so getters never read past ten entries even if the reply claims more.
        int n = getInt(2);
        if (n > 10) {
            n = 10;
        }
        return n < 0 ? 0 : n;
    }

    public String getUserId(int rank) {
        return entryString(rank, 7);
    }

    public String getNickname(int rank) {
        return entryString(rank, 8);
    }

    public String getLevel(int rank) {
        return entryString(rank, 9);
    }

    public int getScore(int rank) {
        // Entries are four params from p7: userId, nickname, level, score. Example: first rank 11
        // and rank 13 give j = 2, so the score is p18.
        int j = rank - firstRank();
        if (j < 0 || j >= count()) {
            return 0;
        }
        return getValue(10 + 4 * j);
    }

    public boolean hasOwnEntry() {
        // An own rank of 0 or less means the user is not in the list.
        return getInt(3) > 0;
    }

    public int getOwnRank() {
        return getInt(3);
    }

    public int getOwnScore() {
        return getValue(6);
    }

    public String getNickname() {
        return getString(4);
    }

    public String getLevel() {
        return getString(5);
    }

    private String entryString(int rank, int base) {
        int j = rank - firstRank();
        if (j < 0 || j >= count()) {
            return "";
        }
        return getString(base + 4 * j);
    }
}
