/*
 * Base searchable index that every factory-built index extends. setTerms pulls the content of the
 * index's corresponding field from a response, passes each value through normalizeTerm to keep one
 * usable word, and stores the distinct results. getTerms falls back to two default terms when none
 * were harvested, and getTermConfidence and getSignificance rate the index. Subclasses change
 * behaviour by overriding normalizeTerm, the default terms and the confidence rating.
 * streamToXmlFile and addProperty form an XML round trip for the prefix, name, title and harvested
 * terms.
 */
package com.evrovio.ninjatest.mp.explain;

import com.evrovio.ninjatest.Exportable;
import com.evrovio.ninjatest.mp.SruTestResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Implementation of the simplest kind of index.
 */
public class DefaultIndex extends Exportable implements Index {
    public static final String objectName = "index";
    protected String prefix = "";
    protected String name = "";
    protected String title = "";
    protected List<String> termsFromResponse = new ArrayList<String>();
    /**
     * Confidence levels form an ordered scale from 0 (none) to 4 (best), where higher means the
     * terms are more likely to produce hits.
     */
    public static int CONFIDENCE_NONE = 0;
    public static int CONFIDENCE_POOR = 1;
    public static int CONFIDENCE_FAIR = 2;
    public static int CONFIDENCE_GOOD = 3;
    public static int CONFIDENCE_BEST = 4;
    public static int SIGNIFICANCE_UNCHECKED = 0;
    public static int SIGNIFICANCE_IMPORTANT = 5;
    /**
     * Entries are lowercase because tokens are lowercased before the stop-word check.
     */
    public static List<String> stopWords = new ArrayList<String>(Arrays.asList("and",
                                                                               "the",
                                                                               "not",
                                                                               "near",
                                                                               "like",
                                                                               "for",
                                                                               "all",
                                                                               "from",
                                                                               "culturegrams"));
    /**
     * Matches any token containing a hyphen, period, comma, semicolon, colon, parenthesis, double
     * or single quote, square bracket or slash. Such tokens are skipped, even when the delimiter
     * set does not split on that character.
     */
    public static String excludedCharacters = ".*[-.,;:()\"'\\]\\[/]+.*";

    public DefaultIndex() {
    }

    public DefaultIndex(String title, String prefix, String name) {
        this.prefix = prefix;
        this.name = name;
        this.title = title;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    /**
     * For example, prefix "dc" and name "title" give "dc.title". An index built with the
     * no-argument constructor gives ".".
     */
    public String getCQL() {
        return prefix + "." + name;
    }

    /**
     * Replaces any earlier terms, whereas AnywhereIndex appends one query per call. normalizeTerms
     * and getCorrespondingFieldName are resolved on the runtime subclass.
     */
    public void setTerms(SruTestResult response) {
        termsFromResponse = normalizeTerms(response.getContent(getCorrespondingFieldName()));
    }

    /**
     * DefaultIndex does not know but sub-classes might; uses the lower-cased title.
     */
    public String getCorrespondingFieldName() {
        return title.toLowerCase();
    }

    public List<String> getTerms() {
        // The set removes a duplicate default. IdentifierIndex with a name other than issn or isbn
        // returns "undefined" twice, so the result has one element. The fallback list is new on
        // each call, but harvested terms are returned as the live field.
        if (termsFromResponse.size() == 0) {
            Set<String> defaultList = new LinkedHashSet<String>();
            defaultList.add(getFirstDefaultTerm());
            defaultList.add(getSecondDefaultTerm());
            return new ArrayList<String>(defaultList);
        } else {
            return termsFromResponse;
        }
    }

    public int getTermConfidence() {
        // An index mapped to net.path always rates NONE, whether or not it has terms.
        if (getCQL().equals("net.path")) {
            return CONFIDENCE_NONE;
        } else if (termsFromResponse.size() == 0) {
            return CONFIDENCE_FAIR;
        } else {
            return CONFIDENCE_GOOD;
        }
    }

    public int getSignificance() {
        if (getCQL().equals("net.path")) {
            return SIGNIFICANCE_UNCHECKED;
        } else {
            return SIGNIFICANCE_IMPORTANT;
        }
    }

    public String toString() {
        return title + ": " + getCQL();
    }

     /**
       * Simplest possible solution. Splits the term between delimiter characters and returns
     * the first word not in the exclusion list defined in defaultIndex.
     *
     * @param term
     * @param delimiter String containing all delimiter characters
     * @param maxWords Currently unused
     * @param customStopWords List of extra stopwords for a specific index
     */
    public String normalizeTerm(String term, String delimiter, int maxWords, List<String> customStopWords) {
        // Returns only the first token that passes every test, or "" when none does. For example,
        // "The History of Rome" with delimiters ",:. " gives "the" (a stop word) and then
        // "history", which is returned. The default stop words are appended to the caller's list,
        // so that list grows with each call.
        StringBuilder normalizedTerm = new StringBuilder("");
        StringTokenizer tokenizer = new StringTokenizer(term, delimiter);
        customStopWords.addAll(stopWords);
        String token = "";
        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken().toLowerCase();
            // A token must contain no excluded character, be longer than two characters, not
            // consist only of digits, commas and semicolons, and not be a stop word.
            if (!token.matches(excludedCharacters) && token.length() > 2 && !token.matches("^[0-9,;]+$") &&
                    !customStopWords.contains(token)) {
                normalizedTerm.append(token);
                break;
            }
        }
        return normalizedTerm.toString().trim();
    }

    public String normalizeTerm(String term, String delimiter, int maxWords) {
        return normalizeTerm(term, delimiter, maxWords, new ArrayList<String>());
    }

    /**
     * Simplest possible solution. Splits the term between commas, colons, periods and spaces and returns
     * the first word not in the exclusion list defined in defaultIndex.
     *
     * @param term
     */
    public String normalizeTerm(String term) {
        // Calls the three-argument overload through dynamic dispatch, so DateIndex's override of
        // that overload does year extraction on this path.
        return normalizeTerm(term, ",:. ", 1);
    }

    /**
     * Somewhat arbitrary settings, simplest possible solution.
     *
     * @param terms
     */
    public List<String> normalizeTerms(List<String> terms) {
        // Empty results are dropped and duplicates collapse, while first-seen order is kept. For
        // example, ["Rome, history", "rome"] gives ["rome"].
        Set<String> normalizedTerms = new LinkedHashSet<String>();
        for (String term : terms) {
            String normalizedTerm = normalizeTerm(term);
            if (normalizedTerm.length() > 0) {
                normalizedTerms.add(normalizedTerm);
            }
        }
        return new ArrayList<String>(normalizedTerms);
    }

    /**
     * Form-encodes in UTF-8, so a space becomes "+". Returns null if UTF-8 is unsupported.
     */
    protected String encode(String string) {
        try {
            return URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getFirstDefaultTerm() { return "man"; }

    public String getSecondDefaultTerm() { return "year"; }

    public void streamToXmlFile() {
        try {
            fieldBegin(objectName, ElementType.obj);
            xmlField("prefix", getPrefix());
            xmlField("name", getName());
            xmlField("title", getTitle());
            // Only harvested terms are written, not defaults. An index read back without terms
            // therefore falls back to its defaults again.
            for (String term : termsFromResponse) {
                xmlField("termFromResponse", term);
            }
            fieldEnd(objectName);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public void addObject(Object object) {
        throw new UnsupportedOperationException("Cannot add objects to an Index");
    }

    /**
     * Property names not listed here are ignored. Each termFromResponse appends, so the terms keep
     * the order in which they were read.
     */
    public void addProperty(String name, String content) {
        if (name.equals("prefix")) {
            prefix = content;
        } else if (name.equals("name")) {
            this.name = content;
        } else if (name.equals("title")) {
            title = content;
        } else if (name.equals("termFromResponse")) {
            termsFromResponse.add(content);
        }
    }

    public static DefaultIndex getInstance() {
        return new DefaultIndex();
    }
}
