/*
 * Chooses the DefaultIndex subclass for an explain index by its prefix and name, defaulting to
 * DefaultIndex.
 */
package com.evrovio.ninjatest.mp.explain;

/**
 * Simple static factory class that makes getting hold of a targetIndex simple.
 */
public class IndexFactory {

	/**
	 * Matches the joined "prefix.name" exactly and case-sensitively. For example, "dc" and
	 * "creator" give an AuthorIndex, while "DC" and "creator" fall through to a plain
	 * DefaultIndex, as does any unlisted pair.
	 */
	public static DefaultIndex getIndex(String title, String prefix, String indexName) {
		String prefixedName = prefix + "." + indexName;
		if ((prefixedName.equals("id.fullText") || prefixedName.equals("id.peerReviewed"))) {
			return new LimiterIndex(title, prefix, indexName);
		} else if (prefixedName.equals("dc.creator")) {
			return new AuthorIndex(title, prefix, indexName);
		} else if (prefixedName.equals("dc.date")) {
			return new DateIndex(title, prefix, indexName);
		}  else if (prefixedName.equals("dc.title")) {
			return new TitleIndex(title, prefix, indexName);
		}  else if (prefixedName.equals("dc.subject")) {
			return new SubjectIndex(title, prefix, indexName);
		}  else if (prefixedName.equals("bath.issn") || prefixedName.equals("bath.isbn")) {
			return new IdentifierIndex(title, prefix, indexName);
		}  else if (prefixedName.equals("dc.language")) {
			return new LanguageIndex(title, prefix, indexName);
		}  else if (prefixedName.equals("dc.source")) {
			return new SourceIndex(title, prefix, indexName);
		}  else if (prefixedName.equals("cql.anywhere")) {
			return new AnywhereIndex(title, prefix, indexName);
		} else {
			return new DefaultIndex(title, prefix, indexName);
		}
	}
}
