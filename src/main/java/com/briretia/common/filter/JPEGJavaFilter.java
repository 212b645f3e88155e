/*
 * Builds an XML metadata record for a JPEG by running the external jhead tool, and writes a PNG
 * thumbnail next to the output. The constructor finds jhead's path in executables.cfg under
 * SEARCH_HOME. filterFile merges side files left beside the input (.fun.xmd, .fun.txt), writes
 * each "name: value" line of jhead output as a meta element, adds a size category and a FreeText
 * copy of all lines, then deletes the side files. The four-argument stream method returns false
 * without reading.
 */
package com.briretia.common.filter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.imageio.ImageIO;

public class JPEGJavaFilter extends AbstractJavaFilter {

	String searchHome = null;
	/**
	 * Stays null until a line starting with "jhead=" is found in executables.cfg; filterFile hands
	 * it unchanged to ProcessBuilder as the program to run.
	 */
	String jheadPath = null;
	
	public JPEGJavaFilter(PrintStream log) {
		super(log);
		searchHome = System.getenv("SEARCH_HOME");
		String confDir = searchHome + File.separator + "conf";
		String executables = confDir + File.separator + "executables.cfg";
		getJheadPathFrom(executables);
		if ("true".equalsIgnoreCase(System.getProperty("debug"))) {
			log.println("Using jhead: " + jheadPath);
		}
	}

	@Override
	public boolean filterFile(File input, File output) throws Exception {
		log.print(" Filtering: " + input.getAbsolutePath() + " with " + this.getClass().toString() + " ... ");
		FileOutputStream fos = new FileOutputStream(output);
		// Metadata/text provided by a previous filter
		String extraMetadata = "";
		File funxmd = new File(input.getAbsolutePath() + ".fun.xmd");
		if (funxmd.exists()) {
			extraMetadata = writeFileToString(funxmd);
		}
		File funtxt = new File(input.getAbsolutePath() + ".fun.txt");
		if (funtxt.exists()) {
			// Its text is copied to the output first, ahead of the XML header written below.
			writeFileToStream(funtxt, fos);
		}
		// Run jhead
		String[] cmdArgs = { jheadPath, input.getAbsolutePath() };
		ProcessBuilder pb = new ProcessBuilder(cmdArgs);
		pb.redirectErrorStream(true);
		Process p = pb.start();
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		StringBuffer freeText = new StringBuffer();
		freeText.append("<FreeText>\n");
		fos.write("<?xml version=\"1.0\"?>\n<BriretiaJPEG>\n".getBytes());
		fos.write("\t<meta name=\"DC.Format\" content=\"jpg\"/>\n".getBytes());
		fos.write("\t<meta name=\"Briretia.Format\" content=\"jpg\"/>\n".getBytes());
		fos.write(extraMetadata.getBytes());
		for (line = br.readLine(); line != null; line = br.readLine()) {
			// Lines are XML-encoded before splitting, so meta names, values and the FreeText copy
			// all hold encoded text; the split limit of 2 keeps later colons in the value, such as
			// a time "12:30:00".
			String encLine = Encodings.XMLEncode(line);
			freeText.append(encLine + "\n");
			String[] parts = encLine.split(":", 2);
			if (parts.length == 2) {
				String toWrite = "\t<meta name=\"" + parts[0].trim() + "\" content=\"" + parts[1].trim() + "\"/>\n";
				fos.write(toWrite.getBytes());
				
				// Determine the size category
				try {
					if (parts[0].trim().equals("Resolution")) {
						// Example: " 640 x 480" splits into 640 and 480, giving 307200 pixels, so
						// Large; 90x90 is 8100, Small; 200x200 is 40000, Medium. A parse failure
						// is only logged.
						String[] dims = parts[1].split("x");
						if (dims.length == 2) {
							int w = Integer.parseInt(dims[0].trim()), h = Integer.parseInt(dims[1].trim());
							int size = w * h;
							String sizeString = "Large";
							if (size < 10000) sizeString = "Small";
							else if (size < 90000) sizeString = "Medium";
							toWrite = "\t<meta name=\"Briretia.ImageSize\" content=\"" + sizeString + "\"/>\n";
							fos.write(toWrite.getBytes());
						}
					}
				} catch (Exception ex) {
					log.println("Couldn't determine size info: " + ex);
				}
			}
		}
		freeText.append("</FreeText>\n");
		fos.write(freeText.toString().getBytes());
		fos.write("</BriretiaJPEG>\n".getBytes());
		br.close();
		// The thumbnail goes to a separate file, the output path plus ".thumbnail.png", not into
		// the XML stream.
		generateThumbnail(input, output);
		log.println("Success");
		fos.close();
		if (funtxt.exists() && !funtxt.delete()) {
			log.println("WARNING: Unable to delete " + funtxt.getAbsolutePath());
		}
		if (funxmd.exists() && !funxmd.delete()) {
			log.println("WARNING: Unable to delete " + funxmd.getAbsolutePath());
		}
		return true;
	}

	@Override
	public boolean filterStream(InputStream input, OutputStream output, long optionalModifiedDate, String optionalExtraMetadata) throws IOException {
		// Not implemented
		return false;
	}
	
    private void generateThumbnail(File input, File output) throws IOException {
    	int maxDimension = 100;
    	int width, height;
        BufferedImage img = ImageIO.read(input);
        // The longer side becomes 100 and the other scales with integer division: 400x300 gives
        // 100x75, 300x400 gives 75x100; a square image takes the else branch and becomes 100x100.
        if (img.getWidth() > img.getHeight()) {
        	width = maxDimension;
        	height = maxDimension * img.getHeight() / img.getWidth();
        } else {
        	height = maxDimension;
        	width = maxDimension * img.getWidth() / img.getHeight();
        }
        BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = thumbnail.createGraphics();
        g.drawImage(img, 0, 0, width, height, null);
        ImageIO.write(thumbnail, "png", new File(output.getAbsolutePath() + ".thumbnail.png"));
        g.dispose();
	}

	private void getJheadPathFrom(String executables) {
		try {
			BufferedReader fr = new BufferedReader(new FileReader(executables));
			log.println("Executables from " + executables);
			String line = fr.readLine();
			// Reading stops at the first jhead= line, so later entries are ignored.
			while (line != null && jheadPath == null) {
				if (line.matches("^jhead=.*")) {
					// Unix format
					int index;
					// Each 12-character $SEARCH_HOME token is replaced, and the next search starts
					// after the inserted text, so "jhead=$SEARCH_HOME/bin/jhead" with home
					// "/opt/s" becomes "jhead=/opt/s/bin/jhead".
					for (index = line.indexOf("$SEARCH_HOME"); index >= 0; index += searchHome.length(), index = line.indexOf("$SEARCH_HOME", index)) {
						line = line.substring(0, index) + searchHome + line.substring(index + 12);
					}
					// Windows format
					for (index = line.indexOf("%SEARCH_HOME%"); index >= 0; index += searchHome.length(), index = line.indexOf("%SEARCH_HOME%", index)) {
						line = line.substring(0, index) + searchHome + line.substring(index + 13);
					}
					// A split limit of 2 keeps any further '=' inside the path.
					String[] parts = line.split("=", 2);
					if (parts.length > 1) {
						jheadPath = parts[1];
					}
				}
				line = fr.readLine();
			}
			fr.close();
		} catch (IOException ex) {
			// On a read failure jheadPath stays null; the error is only logged.
			log.println("getJheadPathFrom: " + ex);
		}
	}

}
