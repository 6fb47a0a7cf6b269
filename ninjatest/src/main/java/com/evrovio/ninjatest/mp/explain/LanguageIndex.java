package com.evrovio.ninjatest.mp.explain;

/**
 * Class for handling the specifics of the language index
 */
public class LanguageIndex extends DefaultIndex {

    public LanguageIndex() {
    }

    public LanguageIndex(String title, String prefix, String name) {
        super(title, prefix, name);
    }

    /**
     * Normalization has nothing to do here, of course
     */
    public String normalizeTerm(String term) {
        return term;
    }

    public String getFirstDefaultTerm() {
        return "en";
    }

    public String getSecondDefaultTerm() {
        return "es";
    }
}
