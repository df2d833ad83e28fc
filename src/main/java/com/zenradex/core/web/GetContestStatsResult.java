/*
 * Service result wrapping contest totals; the nested Stats holds win and loss counts, and stats
 * stays null when the response omits it.
 */
package com.zenradex.core.web;

public class GetContestStatsResult extends ServiceResult {
    private Stats stats;

    public Stats getStats() {
        return stats;
    }

    public static class Stats {
        private int totalWins;
        private int totalLoses;

        public int getTotalWins() {
            return totalWins;
        }

        public int getTotalLoses() {
            return totalLoses;
        }
    }
}
