package com.briretia.common.filter;

import com.davisor.publishor.Publishor;
import com.davisor.transformer.TransformerInputStream;
import com.davisor.transformer.TransformerOutputStream;
import com.davisor.transformer.TransformerParameters;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Java implementation of running Publishor on a single file,
 * providing stream to stream filter functionality.
 *
 */
public class PublishorJavaFilter 
	extends AbstractJavaFilter {

	/** Default time limit for publishor operations, value is in milliseconds.
	 *  Can be overridden with the system property filter.publishorTimeoutInMillis
	 */
	public static int publishorTimeoutInMillis = 180000; // max, in milliseconds, allowed for Publishor filter thread
	
	/** Internal reference to the singleton */
	protected Publishor publishor;

	/** String representation of the input mime type */
	protected String inMime;
	/** String representation of the output mime type */
	protected String outMime;
	/** String representation of the backup output mime type */
	protected String backupOutMime;
	/** Briretia Format written into the DC.Format and Briretia.Format meta tags */
	protected String briretiaFormat;

	/** Cached TransformerParameters that publisher applies to this transformation. */
	protected TransformerParameters otherTP;

	public PublishorJavaFilter(PrintStream log, String inMimeType, String outMimeType, TransformerParameters otherTransformerParameters, String briretiaFormat) {
		this(log, inMimeType, outMimeType, otherTransformerParameters, briretiaFormat, null);
	}
	
	public PublishorJavaFilter(PrintStream log, String inMimeType, String outMimeType, TransformerParameters otherTransformerParameters, String briretiaFormat, String backupOutMimeType) {
		super(log);
		publishor = Publishor.getInstance();

		inMime = inMimeType;
		outMime = outMimeType;
	    backupOutMime = backupOutMimeType;	
		otherTP = otherTransformerParameters;
		this.briretiaFormat = briretiaFormat;
		
		// Override the timeout with a custom value, if provided
		// value is in milliseconds
		publishorTimeoutInMillis = Integer.parseInt(System.getProperty("filter.publishorTimeoutInMillis", Integer.toString(publishorTimeoutInMillis)));
		
	}
	
	@Override
	public boolean filterStream(InputStream input, OutputStream output, long optionalModifiedDate, String optionalExtraMetadata) 
			throws Exception {
		boolean ret = true;
		
		TransformerInputStream tis = new TransformerInputStream(input, inMime);
		
		// The meta tags are built before the transform starts, because the inserter stream needs
		// them.
		StringWriter sw = new StringWriter();
		sw.write("\n<meta name=\"DC.Format\" content=\""+briretiaFormat+"\"/>");
		sw.write("\n<meta name=\"Briretia.Format\" content=\""+briretiaFormat+"\"/>");
		// A value of 0 or below means no date is known. The date is formatted in the default time
		// zone, for example 2012-03-05.
		if (optionalModifiedDate > 0) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			sw.write("\n<meta name=\"DC.Date.Modified\" content=\""+sdf.format(new Date(optionalModifiedDate))+"\"/>");
		}
		if (optionalExtraMetadata != null) {
			// The extra metadata is appended verbatim.
			sw.write(optionalExtraMetadata);
		}
		
		MetaDataInserterOutputStream mdios = new MetaDataInserterOutputStream(output, sw.toString());
		
		// Publishor output goes through the inserter, so the meta tags land inside the head of the
		// generated HTML.
		TransformerOutputStream tos = new TransformerOutputStream(mdios, outMime);
		
		PublishorTransformerThread transformerThread = new PublishorTransformerThread(log, publishor, tis, otherTP, tos);
		transformerThread.start();
		// A timeout of 0 would make join wait indefinitely, and a negative timeout makes join
		// throw.
		transformerThread.join(publishorTimeoutInMillis);
		if (transformerThread.isAlive()) {
			// interrupt() only asks the thread to stop, so it may keep writing to output after the
			// exception is thrown. Marking it abandoned makes the thread log any later failure
			// itself.
			transformerThread.setAbandoned(true);
			transformerThread.interrupt();
			throw new AbandonedFilterOperationException("Publishor filter ran longer than " + publishorTimeoutInMillis + " milliseconds");
		} else if (transformerThread.getFailure() != null) {
			// join() has returned, so the failure recorded by the finished thread is visible here.
			throw transformerThread.getFailure();
		}
		
		return ret;
	}
}
