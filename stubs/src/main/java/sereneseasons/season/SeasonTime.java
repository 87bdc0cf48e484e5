// Stand-in for Serene Seasons' SeasonTime: a point in the season cycle and the cycle's durations.
package sereneseasons.season;

public record SeasonTime(int time) {
    public static final SeasonTime ZERO = new SeasonTime(0);
    /** Default sub-season length: 8 days of 24000 ticks. */
    public int getSubSeasonDuration() { return 8 * 24000; }
}
