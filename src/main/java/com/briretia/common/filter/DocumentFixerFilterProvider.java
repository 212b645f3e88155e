package com.briretia.common.filter;

import com.briretia.common.Encoding;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DocumentFixerFilterProvider extends AbstractFilterProvider {
	protected boolean debug = false;

	static Pattern completeHeadPattern = Pattern.compile("<head[^>]*>(.*?)</head>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static Pattern titlePattern = Pattern.compile("(<title[^>]*>(.*?)</title>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static Pattern metaPattern = Pattern.compile("<meta([^>]*)>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * The closing quote must be the same character as the opening one.
	 */
	static Pattern dcTitleNamePattern = Pattern.compile(".*name=(['\"])dc.title\\1.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static Pattern dcTitleValuePattern = Pattern.compile(".*content=(['\"])(.*?)\\1.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static Pattern titleNamePattern = Pattern.compile(".*name=(['\"])title\\1.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static Pattern titleValuePattern = Pattern.compile(".*content=(['\"])(.*?)\\1.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	// Patterns used for body text extraction when no proper title found
	static Pattern scriptPattern = Pattern.compile("(<script[^>]*>(.*?)</script>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static Pattern noScriptPattern = Pattern.compile("(<noscript[^>]*>(.*?)</noscript>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static Pattern commentPattern = Pattern.compile("(<!--(.*?)-->)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static Pattern stylePattern = Pattern.compile("(<style[^>]*>(.*?)</style>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	// Matches a <DOCHDR> block, which is not part of the document's text content
	static Pattern dochdrPattern = Pattern.compile("(<DOCHDR>(.*?)</DOCHDR>)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	static String replacementStartString = "<!--Replaced by briretia";
	static String replacementEndString = "-->\n";

	static String extensionRegexList = "(pdf|rtf|doc|docx|xls|xlsx|ppt|pptx)";

	static Pattern h1Pattern = Pattern.compile("<h1[^>]*>(.*?)</h1>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static Pattern h2Pattern = Pattern.compile("<h2[^>]*>(.*?)</h2>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);


	static Pattern headPattern = Pattern.compile("<head[^>]*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static Pattern htmlPattern = Pattern.compile("<html[^>]*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static Pattern dochdrEndPattern = Pattern.compile("</DOCHDR[^>]*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static Pattern tagPattern = Pattern.compile("<.*?>", Pattern.DOTALL);

	/**
	 * MULTILINE anchors each match to one line, so a whole line is removed but its line break
	 * stays.
	 */
	static Pattern pdfToTextPattern = Pattern.compile("^.*pdftotext.*-enc UTF-8 -q.*$", Pattern.MULTILINE);


	public DocumentFixerFilterProvider(PrintStream log, String collectionName) {
		super(log, collectionName);
	}

	/**
	 * Any failure while filtering is logged and reported as false rather than thrown. Both streams
	 * are closed either way, and the output file is already created or truncated by then.
	 */
	public boolean filterFile(File input, File output, String documentType) throws Exception {
		// Open the input file stream.
		FileInputStream fis = new FileInputStream(input);

		// Open the output file stream.
		FileOutputStream fos = new FileOutputStream(output);

		log.println("DocumentFixer: Processing: " + output);
		
		boolean ret = false;

		try {
			// The input file name is passed on so that .xml and .rss files can be excluded from
			// title fixing.
			ret = filterStream_internal(fis, fos, input.getName());
		} catch (Exception e) {
			log.println("Unable to filter " + input.getAbsolutePath() + ", reason is: " + e);
		} finally {
			fis.close();
			fos.close();
		}

		return ret;
	}

	@Override
	public boolean filterStream(InputStream is, OutputStream os, String documentType) throws Exception {
		// We don't have file name in this case so the filename is set to null
		return filterStream_internal(is, os, null);
	}

	/**
	 * filename is null when called without a file, and then only the content decides whether
	 * titles are fixed.
	 */
	public boolean filterStream_internal(InputStream is, OutputStream os, String filename) throws Exception {
		BufferedInputStream bis = new BufferedInputStream(is);
		// Mark with the largest limit so that reset() can rewind past everything the encoding
		// detection read, however far it looks into the stream.
		bis.mark(Integer.MAX_VALUE);
		String encoding = Encoding.findEncodingFromHtml(bis);
		bis.reset();

		// Charset.forName throws for an unknown, illegal or null name, and that fallback makes
		// both the decoding and the writer below use UTF-8.
		try {
			Charset.forName(encoding);
		} catch (Exception e) {
			log.println("Stream has an unknown encoding '" + encoding + "'. Default UTF-8 will be used.");
			encoding = "UTF-8";
		}

		String content = readAllFromStream(bis, encoding);

		// Extraction error lines are removed before title fixing so they cannot be picked up as
		// body text for a new title.
		content = removeExtractionErrorMessages(content);
		content = fixBadTitle(filename, content);

		// Output is written in the same encoding it was read with. The writer is flushed but not
		// closed, so the caller keeps ownership of os.
		OutputStreamWriter ow = new OutputStreamWriter(os, encoding);
		ow.write(content);
		ow.flush();

		return true;
	}

	/**
	 * This method does nothing with the URL except pass it to the other form with less
	 * parameters.
	 */
	public boolean filterFile(File input, File output, String documentType, String url)
			throws Exception {
		return filterFile(input, output, documentType);
	}
	/**
	 * This method does nothing with the URL except pass it to the other form with less
	 * parameters.
	 */
	@Override
	public boolean filterStream(InputStream is, OutputStream os, String documentType, String url) throws Exception {
		return filterStream(is, os, documentType);
	}
	
    /**
     * Only these exact, case-sensitive extensions with a leading dot keep their type; any other
     * type gives null.
     */
    public String getOutputDocumentTypeForInputDocumentType(String documentType) {

        if (".html".equals(documentType) || ".htm".equals(documentType) ||
            ".xhtml".equals(documentType)) {
            return documentType;
        }
        return null;
    }

	/**
	 * Only insert the title element into the content if:
	 * 1. document type is html like
	 * 2. content is not too short
	 * 3. content is not xml like
	 */
	static Pattern certainlyHtmlPattern = Pattern.compile(".*<html[^>]*>.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * The HTML test runs first, so an XHTML page that starts with an XML declaration still counts
	 * as HTML.
	 */
	static Pattern certainlyXmlPattern = Pattern.compile(".*<((\\?xml)|(rss))[^>]*>.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * The (?!\w) lookahead keeps tags such as <header> or <divider> from counting as <head> or
	 * <div>.
	 */
	static Pattern probablyHtmlPattern = Pattern.compile(".*<((head)|(body)|(h1)|(script)|(div))(?!\\w)[^>]*>.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	static Pattern containsTagsPattern = Pattern.compile(".*<\\w+[^>]*>.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Content shorter than this is returned unchanged.
	 */
	private static final int MIN_CONTENT_LENGTH = 16;

	private boolean isDocumentTypeValidForTitleFixing(String filename, String content) {

		// XML or RSS file name. Not valid.
        if (filename != null && (filename.endsWith(".xml") || filename.endsWith(".rss"))) {
			return false;
		}

		// Poor content. Not valid.
		if (content.length() < MIN_CONTENT_LENGTH) {
			return false;
		}

		// Only the first 2048 characters are examined to classify the document.
		String contentPrefix = content.substring(0, Math.min(2048, content.length()));

		// If the content contains an HTML tag, then it is valid
		if (certainlyHtmlPattern.matcher(contentPrefix).find()) {
			return true;
		}

		// If the content doesn't contain an HTML tag but has an XML or RSS tag, then it isn't valid
		if (certainlyXmlPattern.matcher(contentPrefix).find()) {
			return false;
		}

		// If the content contains the HEAD, BODY, H1, SCRIPT or DIV tags,
		// we can assume it's HTML like.
		if (probablyHtmlPattern.matcher(contentPrefix).find()) {
			return true;
		}

		// Content without any tags is treated as plain text and is valid;
		// content with other, non HTML tags is not.
        return !containsTagsPattern.matcher(contentPrefix).find();
    }

	/**
	 * Four stages run in order: the <title> inside a complete head, a dc.title meta tag, a title
	 * meta tag, then insertion of a new title. foundTitle becomes true as soon as a source is
	 * found, even if it stays bad, so later stages then never run.
	 */
	String fixBadTitle(String filename, String content) {
		boolean foundTitle = false;

		if (!isDocumentTypeValidForTitleFixing(filename, content)) {
			return content;
		}

		if (!foundTitle) {
			Matcher completeHeadMatcher = completeHeadPattern.matcher(content);

			if (completeHeadMatcher.find()) {
				String head_content = completeHeadMatcher.group(1);
				Matcher titleMatcher = titlePattern.matcher(head_content);

				if (titleMatcher.find()) {
					foundTitle = true;

					// The title matcher ran on the head group only. Its offsets are shifted by the
					// head group's start, so a title at 5 inside a head group starting at 100
					// begins at 105 in content.
					String fullTitle = titleMatcher.group(1);
					String check = titleMatcher.group(2);

					if (isTitleBad(check)) {
						// The existing title is cleaned first; only if that still fails is the
						// body searched.
						String newTitle = getGoodTitle(check, filename, content);

						if (!isTitleBad(newTitle)) {
							// Splitting of content is done so that the original
							//  content isn't processed for substitutes, because this causes
							//  problems with regex special characters
							content = content.substring(0, completeHeadMatcher.start(1) + titleMatcher.start(1)) + replacementStartString + fullTitle + replacementEndString + "<title>" + newTitle + "</title>" + content.substring(completeHeadMatcher.start(1) + titleMatcher.end(1));
							
							if (debug) {
								log.println("fixBadTitle: Replaced: " + fullTitle + " with: " + newTitle);
							}
						}
					}
				}
			}
		}

		if (!foundTitle) {
			Matcher metaMatcher = metaPattern.matcher(content);

			// Only a dc.title meta tag that also has a quoted content attribute ends the search.
			// After a replacement the loop stops at once, so the matcher never scans the changed
			// string.
			while (!foundTitle && metaMatcher.find()) {
				String fullMetaTag = metaMatcher.group();
				Matcher dcTitleMatcher = dcTitleNamePattern.matcher(fullMetaTag);

				if (dcTitleMatcher.find()) { // Found a DC Title tag

					Matcher dcTitleValueMatcher = dcTitleValuePattern.matcher(fullMetaTag);

					if (dcTitleValueMatcher.find()) {
						String check = dcTitleValueMatcher.group(2);
						foundTitle = true;

						if (isTitleBad(check)) {
							String newTitle = getGoodTitle(check, filename, content);

							if (!isTitleBad(newTitle)) {
								// Perform other substitutes on new title for things like quotes
								newTitle = newTitle.replaceAll("\"", "&quot;");

								// Splitting of content is done so that the original
								//  content isn't processed for substitutes, because this causes
								//  problems with regex special characters
								content = content.substring(0, metaMatcher.start()) + replacementStartString + fullMetaTag + replacementEndString + "<meta name=\"dc.title\" content=\"" + newTitle + "\">" + content.substring(metaMatcher.end());

								if (debug) {
									log.println("fixBadTitle: DC.Title: Replaced: " + fullMetaTag+ " with: " + newTitle);
								}
							}
						}
					}
				}
			}
		}

		if (!foundTitle) {
			Matcher metaMatcher = metaPattern.matcher(content);

			while (!foundTitle && metaMatcher.find()) {
				String fullMetaTag = metaMatcher.group();

				if (!foundTitle) {
					Matcher titleMatcher = titleNamePattern.matcher(fullMetaTag);

					if (titleMatcher.find()) { // Found a Title tag
						Matcher titleValueMatcher = titleValuePattern.matcher(fullMetaTag);

						if (titleValueMatcher.find()) {
							String check = titleValueMatcher.group(2);
							foundTitle = true;

							if (isTitleBad(check)) {
								String newTitle = getGoodTitle(check, filename, content);

								if (!isTitleBad(newTitle)) {
									// Perform other substitutes on new title for things like quotes
									newTitle = newTitle.replaceAll("\"", "&quot;");

									// Splitting of content is done so that the original
									//  content isn't processed for substitutes, because this causes
									//  problems with regex special characters
									content = content.substring(0, metaMatcher.start()) + replacementStartString + fullMetaTag + replacementEndString + "<meta name=\"title\" content=\"" + newTitle + "\">" + content.substring(metaMatcher.end());

									if (debug) {
										log.println("fixBadTitle: Meta Tag: Replaced: " + fullMetaTag + " with: " + newTitle);
									}

								}
							}
						}
					}
				}
			}
		}

		// getGoodTitle with a null title goes straight to searching the body. The new title goes
		// after <head>, else after <html> in a new head, else after </DOCHDR>, else at the very
		// start.
		if (!foundTitle) {
			String newTitle = getGoodTitle(null, filename, content);

			if (!isTitleBad(newTitle)) {
				Matcher headMatcher = headPattern.matcher(content);
				Matcher htmlMatcher = htmlPattern.matcher(content);
				Matcher dochdrEndMatcher = dochdrEndPattern.matcher(content);

				if (headMatcher.find()) {
					// Splitting of content is done so that the original
					//  content isn't processed for substitutes, because this causes
					//  problems with regex special characters
					content = content.substring(0, headMatcher.end()) + "<!--Inserted by briretia-->" + "<title>" + newTitle + "</title>" + content.substring(headMatcher.end());

					if (debug) {
						log.println("fixBadTitle: Inserting after HEAD element: " + newTitle);
					}
				}
				else if (htmlMatcher.find()) {
					// Splitting of content is done so that the original
					//  content isn't processed for substitutes, because this causes
					//  problems with regex special characters
					content = content.substring(0, htmlMatcher.end()) + "<!--Inserted by briretia-->" + "<head><title>" + newTitle + "</title></head>" + content.substring(htmlMatcher.end());

					if (debug) {
						log.println("fixBadTitle: Inserting after HTML element: " + newTitle);
					}
				}
				else if (dochdrEndMatcher.find()) {
					// Splitting of content is done so that the original
					//  content isn't processed for substitutes, because this causes
					//  problems with regex special characters
					content = content.substring(0, dochdrEndMatcher.end()) + "\n<!--Inserted by briretia-->" + "<head><title>" + newTitle + "</title>" + content.substring(dochdrEndMatcher.end());

					if (debug) {
						log.println("fixBadTitle: Inserting after DOCHDR element: " + newTitle);
					}
				}
				else {
					// Splitting of content is done so that the original
					//  content isn't processed for substitutes, because this causes
					//  problems with regex special characters
					content = "<!--Inserted by briretia-->" + "<title>" + newTitle + "</title>\n" + content;

					if (debug) {
						log.println("fixBadTitle: Inserting after HTML element: " + newTitle);
					}
				}

			}
		}

		return content;
	}

	/**
	 * Returns null when neither the given title nor the body yields an acceptable title.
	 */
	String getGoodTitle(String title, String filename, String content) {
		String strippedTitle = stripBadPartsFromTitle(title);

		if (!isTitleBad(strippedTitle)) {
			return strippedTitle;
		}

		String newTitle = findTitle(filename, content);

		strippedTitle = stripBadPartsFromTitle(newTitle);

		if (!isTitleBad(strippedTitle)) {
			return strippedTitle;
		}

		return null;

	}

	/**
	 * Example: "Microsoft Word - report.doc" becomes "Microsoft Word - report" and then "report".
	 * The extension removal is case-sensitive, so ".PDF" stays.
	 */
	private String stripBadPartsFromTitle(String title) {
		if (title == null)
			return null;

		String original = title;
		String ret = title.trim();

		// Strip out extension from end
		ret = ret.replaceFirst("\\." + extensionRegexList + "$", "");

		// Some titles with Microsoft Word are of the form "Microsoft Word - blah.doc"
		ret = ret.replaceAll("(?is)\\W*microsoft word -", "");

		// Strip out 3 (or more) underscores
		ret = ret.replaceAll("_{3,10000}", "");

		ret = ret.trim();

		if (debug) {
			log.println("stripBadPartsFromTitle: Original: " + original + " Modified: " + ret);
		}

		return ret;
	}

	/**
	 * Candidates are tried in order: first h1, first h2, a short leading text fragment, then the
	 * first nine words.
	 */
	String findTitle(String filename, String content) {
		String ret = null;

		// Strip everything up to and including the <body> tag, if present
		String newContent = content.replaceFirst("(?is)^.*<body.*?>", "");

		Matcher h1Matcher = h1Pattern.matcher(newContent);

		if (h1Matcher.find()) {
			ret = h1Matcher.group(1);

			Matcher tag_matcher = tagPattern.matcher(ret);
			// Markup nested inside the heading is dropped, keeping only its text.
			ret =  tag_matcher.replaceAll("").trim();
			ret = stripBadPartsFromTitle(ret);

			if (isTitleBad(ret)) {
				ret = null;
			}
		}

		if (ret == null) {
			Matcher h2Matcher = h2Pattern.matcher(newContent);

			if (h2Matcher.find()) {
				ret = h2Matcher.group(1);

				Matcher tag_matcher = tagPattern.matcher(ret);
				ret =  tag_matcher.replaceAll("").trim();
				ret = stripBadPartsFromTitle(ret);

				if (isTitleBad(ret)) {
					ret = null;
				}
			}
		}

		if (ret == null) {
			// Remove <script> & <noscript>
			String nonContentStripped = scriptPattern.matcher(newContent).replaceAll("");
			nonContentStripped = noScriptPattern.matcher(nonContentStripped).replaceAll("");

			// Remove comments, style
			nonContentStripped = commentPattern.matcher(nonContentStripped).replaceAll("");
			nonContentStripped = stylePattern.matcher(nonContentStripped).replaceAll("");

			// Remove <DOCHDR> blocks
			nonContentStripped = dochdrPattern.matcher(nonContentStripped).replaceAll("");

			Matcher tag_matcher = tagPattern.matcher(nonContentStripped);
			String noTagsText = tag_matcher.replaceAll("").trim();

			// First try to split based on it starting with non word, space or hyphen symbols
			String strippedText = noTagsText.replaceFirst("^[^\\w\\s\\-]", "");

			// Now try matching with general punctuation with some exceptions
			strippedText = strippedText.replaceFirst("(?s)[^\\p{L}\\s\\-\\p{M}'].*", "");

			// If text split (eg non word has been found) is of suitable length, then we can use it
			String[] parts = strippedText.split("\\s+", 6);
			// With a limit of 6, fewer than 6 pieces means the fragment has at most five
			// whitespace-separated pieces.
			if (parts.length < 6) {
				ret = stripBadPartsFromTitle(strippedText);

				if (isTitleBad(ret)) {
					ret = null;
				}
			}

			if (ret == null) {
				// Nothing so far so use some brute force techniques

				// Try max of 9 words
				parts = noTagsText.split("\\s+", 10);

				// The limit of 10 puts any remaining text in the tenth element, so more than 9
				// pieces means at least ten words. The first nine are kept and "..." is appended.
				if (parts.length > 9) {
					StringBuilder sb = new StringBuilder();

					for (int i = 0; i < 9; i++) {
						sb.append(parts[i]);
						sb.append(" ");
					}

					sb.append("...");

					ret = stripBadPartsFromTitle(sb.toString());
				}
				else {
					// There weren't 9 words found so we'll take the whole thing
					ret = stripBadPartsFromTitle(noTagsText);
				}

				if (isTitleBad(ret)) {
					ret = null;
				}
			}
		}

		if (debug) {
			log.println("findTitle: Returning: " + ret);
		}

		return ret;
	}

	/**
	 * matches() must cover the whole string, so "^swp0000" rejects only exactly "swp0000". The
	 * extension test is case-sensitive.
	 */
	boolean isTitleBad(String check) {
		if (check == null) { return true; }

		// If the title consists of a filename, then it is bad
		if (check.matches("^.*\\." + extensionRegexList + "$")) { return true; }

		// If title is just a Microsoft Word application name, then it is bad
	    if (check.matches("(?is)^.*\\W*microsoft word -.*$")) { return true; }

	    // If title is just whitespace, then it is bad
		if (check.matches("(?is)^\\s*$")) { return true; }

		// If title is just a "untitled" string, then it is bad
		if (check.matches("(?is)^.*\\buntitled\\b.*$")) { return true; }

		// If title is just a auto generated open office file, then it is bad
		if (check.matches("^swp0000")) { return true; }

		String parts[] = check.split("\\s+");

		// If the title consists of 3 words or less and the word "title" is in it, then it is bad.
		if (parts.length < 4 && check.matches("(?is)^.*\\btitle\\b.*$")) { return true; }

		return false;
	}

	/**
	 * Removes pdftotext error message lines from the content.
	 */
	String removeExtractionErrorMessages(String input) {

		Matcher pdfToText_matcher = pdfToTextPattern.matcher(input);
		String output = pdfToText_matcher.replaceAll("");

		return output;
	}
}
