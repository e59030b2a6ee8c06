package unnamed;

/**
 * Spots a likely typo in the domain of an e-mail address, such as "gmial.com" or "hotmail.con",
 * by comparing it with a short list of common mail domains.
 */
public class EmailSuggester {

    private static final String[] DOMAINS = {
            "gmail.com", "googlemail.com", "yahoo.com", "yahoo.es", "yahoo.co.uk", "hotmail.com",
            "hotmail.es", "hotmail.co.uk", "outlook.com", "outlook.es", "live.com", "msn.com",
            "aol.com", "icloud.com", "me.com", "mac.com", "mail.com", "gmx.com", "telefonica.net"
    };

    /** The address with the corrected domain, or null when the domain looks right or unknown. */
    public String suggest(String email) {
        if (email == null) {
            return null;
        }
        int at = email.lastIndexOf('@');
        if (at <= 0 || at == email.length() - 1) {
            return null;
        }
        String domain = email.substring(at + 1).trim().toLowerCase();
        String best = null;
        int bestDistance = 3;
        for (String known : DOMAINS) {
            int distance = distance(domain, known);
            if (distance == 0) {
                return null;
            }
            if (distance < bestDistance) {
                bestDistance = distance;
                best = known;
            }
        }
        return best == null ? null : email.substring(0, at + 1) + best;
    }

    // Edit distance counting insertions, deletions, substitutions and swaps of neighbours.
    private static int distance(String a, String b) {
        int[][] d = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) {
            d[i][0] = i;
        }
        for (int j = 0; j <= b.length(); j++) {
            d[0][j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
                    d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
                }
            }
        }
        return d[a.length()][b.length()];
    }
}
