package com.briretia.common.utils;

import au.com.bytecode.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.uncommons.maths.random.PoissonGenerator;
import org.uncommons.maths.random.XORShiftRNG;
import org.uncommons.maths.statistics.DataSet;

/** Generate a query log file from a set of file containing the queries that
 * log entries will be based on. Valid input types are .gz compressed files or
 * uncompressed files containing lines of queries.
 * QPH, IP and profile data may be specified via CSV input files.
 *
 */
public class QueryLogGenerator {

	public static final String VERSION = "8.4.s3.1";

	protected long num_queries = 0;
	protected int lines_per_file = 0;
	protected Date start_date = null;
	protected Date end_date = null;
	/**
	 * Stays null if setUp cannot open the output file, and the first record write then throws,
	 * ending the run.
	 */
	protected CompactWriter queries_file = null;

	protected PrintWriter log = null;
	protected int verbose = 0;

	// Queries per hour...
	protected double query_arrival_rates[] = new double[24];
	{
		// Without a QPH file every hour has the mean rate.
		Arrays.fill(query_arrival_rates, 1.0);
	}

	// Precomputed Poisson intervals, reused cyclically...
	private Integer poisson_intervals[] = new Integer[10000];
	/**
	 * Index of the next precomputed interval. It wraps to 0 after the last one, so the same 10,000
	 * intervals repeat in order once that many entries have been written.
	 */
	private int poisson_interval_counter = 0;

	// For converting Date-related stuff to a Calendar for simple date
	// manipulations...
	private Calendar interval_calendar = new GregorianCalendar();

	// For timestamp generation...
	private boolean generate_timestamps = true;

	// For Profile generation...
	protected double profile_counts[] = null;
	/**
	 * Sum of all profile counts, truncated to int. Draws run from 0 to one below it, so each draw
	 * matches an entry.
	 */
	protected int profiles_cumulative_frequency = 0;
	protected String profiles[] = null;
	private boolean generate_profiles = true;

	// For IP address generation...
	protected double ip_address_counts[] = null;
	/**
	 * Sum of all IP address counts; see profiles_cumulative_frequency.
	 */
	protected int ip_address_cumulative_frequency = 0;
	protected String ip_addresses[] = null;
	private boolean generate_ip_addresses = true;

	/**
	 * The double space before d puts two spaces before every day number, two-digit days included,
	 * as in the fallback literal in generateTimeStamp.
	 */
	SimpleDateFormat lf = new SimpleDateFormat("E MMM  d HH:mm:ss yyyy");
	SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss");
	DecimalFormat df = new DecimalFormat("0");

	/**
	 * Feeds only the Poisson generator; the other random choices use RandomUtils' shared static
	 * generator.
	 */
	private Random rng = new XORShiftRNG();
	protected double timestamp_interval_mean = 0;
	protected PoissonGenerator poisson_generator = null;
	protected Date log_entry_timestamp = null;

	// Used to cap/impose limitations
	protected long total_lines_generated = 0;

	// Memory usage
	Runtime runtime = Runtime.getRuntime();
	protected static final int MB = 1024*1024;
	protected static final int K = 1024;
	long total_memory = 0;
	long memory_used = 0;

	/**
	 * Single quotes are stripped from CSV entity names before they are stored.
	 */
	protected static final Pattern quote_pattern = Pattern.compile("'",Pattern.MULTILINE);
	protected String separator = System.getProperty("file.separator");

	public static void Version() {
		System.out.println("QueryLogGenerator: Version: "+VERSION);
	}

	/**
	 * Exits the JVM with status 0 and never returns, even when called for incorrect usage.
	 */
	public static void Help() {
		Version();
		System.out.println("Usage: QueryLogGenerator [Options] ... <num_queries> <lines_per_file> <start_date> <end_date> <input_dir> <output_dir>");
		System.out.println("\nHere dates are specified in dd/mm/yyyy format and CSV files should contain data in the following format: entity,count");
		System.out.println("\nOptions:");
		System.out.println("\n  -version                          Display version and exit");
		System.out.println("  -help                             Display help and exit");
		System.out.println("  -qph <queries_per_hour_csv_file>  Read queries per hour data from specified file");
		System.out.println("  -ips <ip_addresses_csv_file>      Read IP address data from specified file");
		System.out.println("  -profiles <profiles_csv_file>     Read profile data from specified file");
		System.exit(0);
	}

	/** Generate the "full_matches" value. Uses a distribution of 86%
	 * to proportionally favour zero values (i.e. also reduces possible outliers
	 * in the data)...
	 *
	 * @return Integer random number between 0 and 85
	 */
	public int generateFullMatchValue() {
		// rand(0,100) is inclusive, so there are 101 outcomes: 1..85 each have 1/101, and 0 has
		// 16/101 (its own draw plus 86..100).
		int random_freq = RandomUtils.rand(0,100);
		if(random_freq < 86) {
			return random_freq;
		} else {
			return 0;
		}
	}

	/**
	 * Each call advances log_entry_timestamp by one scaled interval, so every record moves the log
	 * clock forward. setUpPoissonGenerator must have run first, since it sets the start time and
	 * fills the interval table.
	 */
	public String generateTimeStamp() {
		String timestamp = "Thu Sep  3 04:21:29 2009";
		if(generate_timestamps) {
			// Get one of our precomputed Poisson intervals - it gets the general shape and
			// distribution but we will modify it with the actual rates further below...
			Integer next_value = poisson_intervals[poisson_interval_counter++];
			if(poisson_interval_counter == poisson_intervals.length) {
				poisson_interval_counter = 0;
			}
			interval_calendar.setTime(log_entry_timestamp);
			// The hour of the previous entry selects the rate, so a long gap can carry the clock
			// past an hour boundary at the old rate.
			int hour_of_day = interval_calendar.get(Calendar.HOUR_OF_DAY);
			// The multiplier is mean QPH divided by that hour's QPH, so busier hours get shorter
			// gaps: mean 100 and hour count 200 give 0.5, turning a 40 ms interval into 20 ms.
			// Without a QPH file every rate is 1.0, so the gaps keep their Poisson values.
			Double rate_modified_value = new Double(next_value.intValue() * query_arrival_rates[hour_of_day]);
			// intValue truncates toward zero, so fractional milliseconds are dropped at every
			// step.
			next_value = rate_modified_value.intValue();

			// Create a Date object from the updated log timestamp...
			long log_entry_ms = log_entry_timestamp.getTime();
			log_entry_ms += next_value.intValue();
			log_entry_timestamp = new Date(log_entry_ms);
			timestamp = lf.format(log_entry_timestamp);
		}
		return timestamp;
	}

	/**
	 * Picks an address in proportion to its CSV count: it takes the first running total above a
	 * draw in 0..total-1. Counts 3,5,2 give totals 3,8,10, so draws 0-2 pick the first, 3-7 the
	 * second and 8-9 the third. The default is returned only when no IP file was loaded.
	 */
	public String generateIPAddress() {
		String ip_address = "203.0.113.48";
		if(generate_ip_addresses && ip_address_counts != null) {
			int random_freq = RandomUtils.rand(0,ip_address_cumulative_frequency - 1);
			for(int i=0; i<ip_address_counts.length; i++) {
				if(random_freq < ip_address_counts[i]) {
					ip_address = ip_addresses[i];
					break;
				}
			}
		}
		return ip_address;
	}

	/** Generate the "profile" field for a log entry based on the distribution
	 * provided by the loaded profile data.
	 *
	 * @return String representing a profile.
	 */
	public String generateProfile() {
		// Same cumulative lookup as generateIPAddress; only a missing profile file leaves this
		// default.
		String profile = "bom";
		if(generate_profiles && profile_counts != null) {
			int random_freq = RandomUtils.rand(0,profiles_cumulative_frequency - 1);
			for(int i=0; i<profile_counts.length; i++) {
				if(random_freq < profile_counts[i]) {
					profile = profiles[i];
					break;
				}
			}
		}
		return profile;
	}

	/**
	 * Builds twelve comma-separated fields: timestamp, IP, query, fixed literals, full_matches as
	 * the ninth, then profile last. Each call advances the shared log clock once.
	 */
	public String generateRecord(String query) {
		StringBuilder sb = new StringBuilder(60);
		int full_matches = generateFullMatchValue();
		sb.append(generateTimeStamp());
		sb.append(',');
		sb.append(generateIPAddress());
		sb.append(',');
		sb.append(query);
		sb.append(",,,1,10,2x," + full_matches +",0,3,");
		sb.append(generateProfile());
		return sb.toString();
	}

	/** Process a CSV input file of the form entity (query/profile/IP address),count
	 * (where count is the frequency). Generate frequency information required 
	 * for weighted random generation.
	 *
	 * @param filename the name of the file to process
	 * @param type the type of data to process (queries_per_hour|ip_addresses|profiles)
	 */
	protected void processCSVFile(String filename,String type) {

		BufferedReader in = null;

		ArrayList<Double> frequency_list = new ArrayList<Double>(150);
		ArrayList<String> entity_list = new ArrayList<String>(150);

		double mean = 0;

		// If we are processing IP address stats then we will probably have
		// tens of thousands of entries as opposed to queries where we usually
		// have less than 100...
		if(type.equals("ip_addresses")) {
			frequency_list.ensureCapacity(10000);
			entity_list.ensureCapacity(10000);
		}

		try {
			in = new BufferedReader(new FileReader(filename));
			CSVReader reader = new CSVReader(in);
			String []fields = null;
			Matcher field_cleaning_matcher = null;
			// Every row needs at least two columns and a numeric second column; a header line or a
			// short row throws, and the catch below ends the process.
			while((fields=reader.readNext()) != null) {
				field_cleaning_matcher = quote_pattern.matcher(fields[0]);
				fields[0] = field_cleaning_matcher.replaceAll("");
				entity_list.add(fields[0]);
				frequency_list.add(new Double(fields[1]));
			}

			Double intermediate[] = new Double[frequency_list.size()];
			intermediate = frequency_list.toArray(intermediate);
			double counts[] = new double[intermediate.length];
			for(int i=0;i<counts.length;i++) {
				counts[i] = intermediate[i].doubleValue();
			}

			// Calculate the mean (used to approximately represent rates below)...
			DataSet data_set = new DataSet(counts);
			// The mean covers every row in the file, so QPH rows beyond the 24th still shift all
			// the rates.
			mean = data_set.getArithmeticMean();

			if(type.equals("queries_per_hour")) {

				// Calculate average query rates...
				for(int i=0; i<query_arrival_rates.length; i++) {
					// Rows 0..23 are taken as hours 0..23, and a file with fewer than 24 rows
					// throws here and exits. A zero count makes that hour's rate infinite.
					query_arrival_rates[i] = mean / counts[i];
				}

			} else if(type.equals("profiles")) {

				profiles = new String[entity_list.size()];
				profiles = entity_list.toArray(profiles);
				profile_counts = new double[counts.length];

				// Turns counts into running totals so a single draw can be located by a linear
				// scan: 3,5,2 becomes 3,8,10.
				for(int i=0; i<profile_counts.length; i++) {
					profile_counts[i] = counts[i];
					if(i > 0) {
						profile_counts[i] += profile_counts[i-1];
					}
				}
				// The last running total is the grand total; an empty file cannot get past this
				// point and the run ends via the catch.
				profiles_cumulative_frequency = (int) profile_counts[profile_counts.length -1];

			} else if(type.equals("ip_addresses")) {

				ip_addresses = new String[entity_list.size()];
				ip_addresses = entity_list.toArray(ip_addresses);
				ip_address_counts = new double[counts.length];

				for(int i=0; i<ip_address_counts.length; i++) {
					ip_address_counts[i] = counts[i];
					if(i > 0) {
						ip_address_counts[i] += ip_address_counts[i-1];
					}
				}
				ip_address_cumulative_frequency = (int) ip_address_counts[ip_address_counts.length -1];

			}
		} catch(Exception excep) {
			status(-1,"Error: processCSVFile: " + excep);
			// Any failure reading or parsing a CSV file stops the whole process with status -1.
			System.exit(-1);
		} finally {
			try {
				if(in != null) {
					in.close();
				}
			} catch(Exception except) {
			}
		}
	}

	/**
	 * Reports heap use in whole MB, with the remainder dropped by integer division. It prints only
	 * above verbosity 3, which main's level 4 meets.
	 */
	public void printProcessingStats(int verbosity) {
		long total_memory = runtime.totalMemory();
		long memory_used = total_memory - runtime.freeMemory();
		total_memory /= MB;
		memory_used /= MB;
		if(verbosity > 3) {
			status(-1,"Total Lines Generated: " + total_lines_generated+" "+
				"Total Memory (MB): "+total_memory+" "+
				"Used Memory (MB): "+memory_used);
		}
	}

	/**
	 * A .gz input is decompressed and then read from the same path without the suffix; that copy
	 * is deleted afterwards. A failed decompression ends the run.
	 */
	protected void processFile(File file) throws Exception {
		String original_filename = file.toString();
		String filename = original_filename;

		boolean decompressed_file = false;

		status(1,"Processing input file: "+file);

		if(original_filename.endsWith(".gz")) {
			if(FileUtils.decompressFile(filename,true,false)) {
				decompressed_file = true;
				// Drops the 3-character ".gz" suffix; filename still equals original_filename
				// here, so both lengths agree.
				filename = original_filename.substring(0,filename.length() -3);				
				status(-1,"Decompressed: "+original_filename+" to "+filename);
			} else {
				status(-1,"Error: Unable to decompress: "+original_filename);
				System.exit(-1);
			}
		}

		// Skip macOS folder metadata files...
		if(!file.toString().endsWith(".DS_Store")) {
			scanInputQueryFile(filename);
		}

		// If we decompressed a .gz file then remove the decompressed copy...
		if(decompressed_file) {
			File tmp_file = new File(filename);
			// A failed delete is only logged and the run continues.
			if(!tmp_file.delete()) {
				status(-1,"Error: Unable to remove tmp file: "+filename);
			}
		}
	}

	/**
	 * total_lines_generated spans all files, so once num_queries is reached later files are opened
	 * and closed without writing. Every line, blank or not, becomes one record after trimming.
	 */
	protected void scanInputQueryFile(String filename) {
		BufferedReader in = null;
		String line = "";
		String record = "";
		try {
			in = new BufferedReader(new FileReader(filename));
			while((line=in.readLine()) != null &&
				total_lines_generated < num_queries) {
				record = generateRecord(line.trim());
				queries_file.println(record);
				total_lines_generated++;
				// Progress is reported every 100,000 records.
				if(total_lines_generated > 0 && ((total_lines_generated % 100000) == 0)) {
					printProcessingStats(verbose);
				}
			}
		} catch(Exception e) {
			status(-1,"Error: scanInputQueryFile: "+e);
			System.exit(-1);
		} finally {
			try {
				if(in != null) {
					in.close();
				}
			} catch(Exception except) {
			}
		}
	}

	/**
	 * Must run before setUpPoissonGenerator, which reads the dates and num_queries stored here. It
	 * must also run before traversal, since the QPH rates loaded here scale every interval. An
	 * empty CSV filename skips that file; a null one throws.
	 */
	protected void setUp(
		long num_queries,
		int lines_per_file,
		Date start_date,
		Date end_date,
		String output_dir,
		String qph_filename,
		String ip_filename,
		String profile_filename,
		PrintWriter log,
		int verbosity) {

		this.num_queries = num_queries;
		this.lines_per_file = lines_per_file;
		this.start_date = start_date;
		this.end_date = end_date;
		this.log = log;
		this.verbose = verbosity;

		try {
			String start_file = new String(output_dir +this.separator + "queries.log");
			// If the file cannot be opened the error is only logged and queries_file stays null.
			queries_file = new CompactWriter(start_file,lines_per_file,log);
		} catch(FileNotFoundException excep) {
			status(-1,"Error: " + excep);
		}

		status(-1,"Start_Date: ["+start_date+"] "+
			"End_Date: ["+end_date+"]");

		// Process QPH CSV data...
		if(!qph_filename.equals("")) {
			processCSVFile(qph_filename,"queries_per_hour");
		}

		// Process IP address CSV data...
		if(!ip_filename.equals("")) {
			processCSVFile(ip_filename,"ip_addresses");
		}

		// Process profile CSV data...
		if(!profile_filename.equals("")) {
			processCSVFile(profile_filename,"profiles");
		}
	}

	/**
	 * The Poisson mean is the average gap in ms between entries: 86,399,000 ms over 1,000,000
	 * queries gives 86.
	 */
	protected void setUpPoissonGenerator() {
		// Time period is the time span of the log we are generated divided by the
		// number of queries requested. (Note: Time period is in milliseconds)
		long start_timestamp = start_date.getTime();
		long end_timestamp = end_date.getTime();
		long time_period = end_timestamp - start_timestamp;
		// Both operands are long, so the division truncates before the result becomes a double; a
		// range shorter than num_queries milliseconds gives a mean of 0.
		timestamp_interval_mean = time_period / num_queries;

		// Generate the PoissonGenerator...
		poisson_generator = new PoissonGenerator(timestamp_interval_mean,rng);

		// This shares the start_date object; generateTimeStamp replaces it with new Date objects
		// rather than mutating it, so start_date keeps its value.
		log_entry_timestamp = start_date;

		status(-1,"Time_Period (ms): ["+time_period+"] "+
			"Num_Queries: ["+num_queries+"] "+
			"Mean (Time_Period/Num_Queries) "+
			"["+timestamp_interval_mean+"]");

		status(-1,"Poisson Generator: One query will arrive every "+
			timestamp_interval_mean+" milliseconds on average.");

		// Precompute the poisson intervals...
		status(-1,"Pre-computing " + poisson_intervals.length+" Poisson intervals ...");

		// Drawing the intervals once up front avoids a Poisson draw per record; generateTimeStamp
		// cycles through this table.
		for(int i=0; i<poisson_intervals.length; i++) {
			poisson_intervals[i] = poisson_generator.nextValue();
		}
	}

	/** Write a message to the main log file. This method will add the name of
	 * the class generating the message as a prefix to the message and only
	 * actually write the message if the verbose level of the application
	 * is higher than the required value to write the message.
	 *
	 * @param level the level to use when comparison to the application verbose
	 *        level (-1 will always display)
	 * @param msg the message to write to the log file.
	 */
	public void status(int level,String msg) {
		// Level -1 prints whenever verbose is 0 or more. log must already be set by setUp, so
		// status cannot be used earlier. Error messages also get the wall-clock time.
		if(verbose > level) {
			if(msg.startsWith("Error")) {
				String stamp = tf.format(new Date());
				msg = msg + " ["+stamp+"]";
			}
			log.println("QueryLogGenerator: " + msg);
			log.flush();
		}
	}

	/** Traverse a directory containing a set of zero or more .gz compressed
	 * files.
	 *
	 * @param root the File object corresponding to the directory we wish to
	 *        traverse.
	 * @exception Exception if processing a file fails
	 */
	public void traverse(File root) throws Exception {
		// A plain file given as root is processed directly; list() then returns null for it, so
		// nothing more runs.
		if(!root.isDirectory()) {
			processFile(root);
		}
		// File.list guarantees no order, and with the num_queries cap the order decides which
		// input files contribute lines.
		String[] file_list = root.list();
		if(file_list != null) {
			for(int i=0; i<file_list.length; i++) {
				File file = new File(root,file_list[i]);
				if(file.isDirectory()) {
					traverse(file);
				} else {
					processFile(file);
				}
			}
		}
	}

	public static void main(String []args) {

		// Default command line argument values..
		long num_queries = 0;
		int lines_per_file = 0;
		Date start_date = null;
		Date end_date = null;
		String input_dir = "";
		String output_dir = "";
		String qph_filename = "";
		String ip_filename = "";
		String profile_filename = "";

		SimpleDateFormat date_format = new SimpleDateFormat("dd/MM/yyyy");

		long start_time = System.currentTimeMillis();

		QueryLogGenerator log_generator = new QueryLogGenerator();

		int i=0;
		String arg = "";
		// Options are read until the first argument not starting with '-'. Unknown options are
		// ignored, and an option with no following value is dropped.
		while(i < args.length && args[i].startsWith("-")) {
			arg = args[i++];
			if(arg.equals("-version")) {
				Version();
				System.exit(0);
			} else if(arg.equals("-help")) {
				Help();
			} else if(arg.equals("-qph")) {
				if(i<args.length) {
					qph_filename = args[i++];
				}
			} else if(arg.equals("-ips")) {
				if(i<args.length) {
					ip_filename = args[i++];
				}
			} else if(arg.equals("-profiles")) {
				if(i<args.length) {
					profile_filename = args[i++];
				}
			}
		}

		// args.length counts options too, so this does not ensure six positional values; missing
		// ones throw below or leave a directory empty.
		if(args.length >= 6 && i != args.length) {
			try {
				num_queries = Long.parseLong(args[i++]);
				lines_per_file = Integer.parseInt(args[i++]);
				ParsePosition pos = new ParsePosition(0);
				// Parsing with a ParsePosition returns null instead of throwing on bad input; a
				// null date then fails in the checks below and the process exits.
				start_date = date_format.parse(args[i++],pos);
				// The same position object is reused, so it must be reset before the second parse.
				pos.setIndex(0);
				// i stays on the end date; the directory arguments are read with ++i below
				end_date = date_format.parse(args[i],pos);

				if(num_queries <= 0) {
					throw new Exception("<num_queries> must be non-zero.");
				}

				if(lines_per_file <= 0) {
					throw new Exception("<lines_per_file> must be non-zero.");
				}

				if(end_date.before(start_date)) {
					throw new Exception("Specified end date is before start date.");
				} else if(end_date.equals(start_date)) {
					// Equal dates are widened to 23:59:59 of that day, so a single date yields a
					// one-day log.
					Calendar calendar = new GregorianCalendar();

					calendar.setTime(start_date);
					calendar.add(Calendar.HOUR_OF_DAY,23);
					calendar.add(Calendar.MINUTE,59);
					calendar.add(Calendar.SECOND,59);

					end_date = calendar.getTime();
				}

			} catch(Exception excep) {
					System.out.println("QueryLogGenerator: Error parsing command line arguments: "+excep);
					System.exit(-1);
			}
			if(i<(args.length -1)) {
				input_dir = args[++i];
			}
			if(i<(args.length -1)) {
				output_dir = args[++i];
			}
			if(input_dir.equals("") || output_dir.equals("")) {
				System.out.println("Incorrect Usage - see help message below\n");
				Help();
			}
		} else {
			System.out.println("Incorrect Usage - see help message below\n");
			Help();
		}

		Date date = new Date();
		System.out.println("QueryLogGenerator: Started at: " + date);
		Version();

		// Verbosity 4 lets messages of levels -1 through 3 print, plus the progress stats.
		log_generator.setUp(num_queries,
			lines_per_file,
			start_date,
			end_date,
			output_dir,
			qph_filename,
			ip_filename,
			profile_filename,
			new PrintWriter(System.out),
		        4);

		// Precompute timestamp intervals for efficiency...
		log_generator.setUpPoissonGenerator();

		try {
			log_generator.traverse(new File(input_dir));

			date = new Date();
			log_generator.status(-1,"Finished at: " + date);

			log_generator.status(-1,"Total Lines Generated: " + log_generator.total_lines_generated);

			long total_time = System.currentTimeMillis() - start_time;
			log_generator.status(-1,"Processing Time: " + total_time + " milliseconds");
		} catch(Exception excep) {
			System.out.println("QueryLogGenerator: Main: "+excep);
			System.exit(-1);
		} finally {
			if(log_generator.queries_file != null) {
				log_generator.queries_file.close();
			}
		}
	}
}
