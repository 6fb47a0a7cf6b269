/*
 * Contract that every index built by IndexFactory fulfils through DefaultIndex. An implementation
 * maps to a CQL prefix and name, harvests search terms from a response, normalizes them, and falls
 * back to default terms. It rates term confidence and significance and can serialize itself to
 * XML.
 */
package com.evrovio.ninjatest.mp.explain;

import com.evrovio.ninjatest.mp.SruTestResult;

import java.util.List;

/**
 * Interface for a searchable index of a target.
 */
public interface Index {
    public String getPrefix();

    public String getName();

    public String getTitle();

    String getCorrespondingFieldName();

    String getCQL();

    public String toString();

    public String normalizeTerm(String term);

    public List<String> normalizeTerms(List<String> terms);

    public String getFirstDefaultTerm();

    public String getSecondDefaultTerm();

    public int getTermConfidence();

    public int getSignificance();

    /**
     * Implementations may replace the stored terms or append to them, so repeated calls can have
     * different effects.
     */
    public void setTerms(SruTestResult response);

    public List<String> getTerms();

    public void streamToXmlFile();
}
