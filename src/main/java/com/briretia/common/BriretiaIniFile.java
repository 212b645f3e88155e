package com.briretia.common;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents and provides access to key-value pairs in sections in an INI
 * file. Keys may be accessed with a section, using {@link #get(String, String)}
 * or within the overall global section using {@link #get(String)}.
 * <p/> 
 * Example file contents.
 * 
 * <pre>
 * firstName=Bob
 * age=23
 * [address]
 * streetName=Main St
 * streetNumber=39
 * state=OH
 * </pre>
 * 
 * 
 */
public class BriretiaIniFile {

	/**
	 * The null key holds the global section, i.e. keys before any [header].
	 */
	private Map<String, BriretiaIniSection> sections;
	
	/**
	 * Builds the configuration from the specified Reader.
	 * 
	 * @param reader
	 *            Reader containing the configuration file, e.g. a FileReader.
	 */
	public BriretiaIniFile(Reader reader) {
		sections = new HashMap<String, BriretiaIniSection>();
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(reader);
			String currentSection = null;
			
			String line = bufferedReader.readLine();
			while (line != null) {
				// Only lines starting with "#" in the first column are comments; leading
				// whitespace makes the line ordinary.
				if (line.startsWith("#")) {
					line = bufferedReader.readLine();
					continue;
				}
				
				if (line.startsWith("[") && line.endsWith("]")) {
					// The section name is the text between the brackets, untrimmed. Following
					// lines belong to it until the next header.
					currentSection = line.substring(1, line.length() - 1);
				}
				// Only lines with exactly one "=" are stored. "a=b=c" splits into three parts and
				// "key=" into one, so both are skipped. A later duplicate key overwrites an
				// earlier one. "streetName = Main St" stores "streetName" -> "Main St".
				String[] data = line.split("\\s*=\\s*");
				if (data.length == 2) {
					getSection(currentSection).put(data[0], data[1]);
				}

				line = bufferedReader.readLine();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				// The reader is closed here even when the caller supplied it.
				com.briretia.common.File.safeClose(bufferedReader);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Builds the configuration from the specified File .
	 * 
	 * @param filePath
	 *            Absolute path to the file containing the data.
	 */
	public BriretiaIniFile(String filePath) throws FileNotFoundException {
		this(new FileReader(filePath));
	}

	/**
	 * Builds the configuration from the specified File .
	 * 
	 * @param file
	 *            File containing the data.
	 */
	public BriretiaIniFile(java.io.File file) throws FileNotFoundException {
		this(new FileReader(file));
	}

	/**
	 * Creates an empty section on lookup. After get() on an unknown section, hasSection() returns
	 * true for it.
	 */
	private BriretiaIniSection getSection(String name) {
		if (!sections.containsKey(name)) {
			sections.put(name, new BriretiaIniSection());
		}
		return sections.get(name);
	}

	public boolean hasSection(String name) {
		return sections.containsKey(name);
	}
	
	/**
	 * Access an item within the global section. To access values within another
	 * section refer to {@link #get(String, String)}.
	 * 
	 * @param key
	 *            Key to lookup.
	 * @return Value at the given key, null if none exists.
	 */
	public String get(String key) {
		// null names the global section.
		return getSection(null).get(key);
	}

	/**
	 * Access an item within a given section. To access values within the global
	 * section refer to {@link #get(String)}.
	 * 
	 * @param section
	 *            Section in which to lookup key.
	 * @param key
	 *            Key to lookup.
	 * @return Value at the given key within the given section, null if none
	 *         exists.
	 */
	public String get(String section, String key) {
		return  getSection(section).get(key);
	}

	class BriretiaIniSection {
		private Map<String, String> data;
		
		BriretiaIniSection() {
			data = new HashMap<String, String>();
		}
		
		private String get(String key) {
			return data.get(key);
		}
		
		private String put(String key, String value) {
			return data.put(key, value);
		}
	}
}
