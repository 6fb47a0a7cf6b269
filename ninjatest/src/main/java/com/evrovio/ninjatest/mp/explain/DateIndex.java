package com.evrovio.ninjatest.mp.explain;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for handling the specifics of the date index. The point of it is that
 * we check up on whether the date we search for actually returns hits.
 */
public class DateIndex extends DefaultIndex {

    /**
     * With find(), this takes the first run of four digits anywhere in the term. "c1998." gives
     * "1998", and "12345" gives "1234".
     */
    private static Pattern yearPattern = Pattern.compile("\\W*([0-9]{4}).*");

    public DateIndex() {
    }

    public DateIndex(String title, String prefix, String name) {
        super(title, prefix, name);
    }

    /**
     * Returns fair confidence if no date terms were pulled in from the front page response, and best otherwise.
     */
    public int getTermConfidence() {
        if (termsFromResponse.size() == 0) {
            return CONFIDENCE_FAIR;
        } else {
            return CONFIDENCE_BEST;
        }
    }

    /**
     * Extract probable search years
     * @param term
     */
    public String normalizeTerm(String term, String delimiter, int maxDates) {
        // The inherited normalizeTerm(String) dispatches here, so response terms are reduced to a
        // year. The delimiter and maxDates arguments are ignored.
        String normalizedTerm = "";
        Matcher matcher  = yearPattern.matcher(term);
        if (matcher.find()) {
            normalizedTerm = matcher.group(1);
            // String comparison on four digits works as numeric order here. Years after 2100 give
            // "" and are dropped by normalizeTerms.
            if (normalizedTerm == null || normalizedTerm.compareTo("2100") > 0) {
                normalizedTerm = "";
            }
        }
        return normalizedTerm;
    }

    public String getFirstDefaultTerm() {
        return "2011";
    }

    public String getSecondDefaultTerm() {
        return "2012";
    }

    /**
     * Finds the highest year among the terms and returns the year after it, or "2012" if there is none.
     */
    public String getLatestDateTerm() {
        String latestYear = "0";
        for (String year : getTerms()) {
            if (year.compareTo(latestYear) > 0) {
                latestYear = year;
            }
        }
        // Terms compare as strings. For example "1999" and "2005" give "2006"; with no response
        // terms, the defaults give "2013".
        latestYear = Integer.toString(Integer.parseInt(latestYear) + 1);
        return (latestYear.equals("1")) ? "2012" : latestYear;
    }

    public String getEarliestDateTerm() {
        String latestYear = getLatestDateTerm();
        // Ten years back from the latest term; for example "2006" gives "1996".
        int earliestYear =  Integer.parseInt(latestYear) -10;
        return Integer.toString(earliestYear);
    }
}
