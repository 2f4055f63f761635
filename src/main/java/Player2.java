// A player's record: the user's own account and settings, and each seat's player at the table.
public class Player2 {
    // Upper bounds of the score levels (雀屌 ... 赌神), as the help text lists them.
    private static final int[] LEVEL_BOUNDS = {99, 499, 1999, 3999, 7999, 11999, 19999, 29999, 49999, 99999,
        199999, 499999, 999999, 1999999, 4999999, 9999999};

    public String userId;
    public String password;
    public String nickname;
    public String sessionKey;
    public String sessionId;
    public String region;
    public boolean isMale;
    public boolean registered;
    public boolean ready;
    public int style;
    public int roomIndex;
    public int deskIndex;
    public int seatNumber;
    public int wind;
    public int points;
    public int level;
    public int score;
    public int wealth;
    public int state;
    public int gamesPlayed;
    public int disconnects;
    public int roundScore;
    public int totalScore;

    public int getMaxScore() {
        // Gives the upper bound of the score's level: a score of 500 gives 1999, and a negative
        // score gives 99.
        for (int i = 0; i < LEVEL_BOUNDS.length; i++) {
            if (score <= LEVEL_BOUNDS[i]) {
                return LEVEL_BOUNDS[i];
            }
        }
        // Above the last bound the score is its own maximum.
        return score;
    }
}
