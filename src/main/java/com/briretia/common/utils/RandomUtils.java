package com.briretia.common.utils;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.uncommons.maths.random.ExponentialGenerator;
import org.uncommons.maths.random.JavaRNG;
import org.uncommons.maths.random.MersenneTwisterRNG;
import org.uncommons.maths.random.PoissonGenerator;
import org.uncommons.maths.random.XORShiftRNG;

/**
 * Command-line tool that writes num_values draws from an Exponential or Poisson distribution, one
 * per line. It also supplies the static rand helpers used by QueryLogGenerator.
 */
public class RandomUtils {

	public static final String VERSION = "8.4.s3.0";

	protected double mean = 250.0;
	protected long num_values = 100;
	protected CompactWriter numbers_file = null;
	protected String rng_type = "";
	protected String distribution_type = "";
	protected PrintWriter log;
	protected int verbose = 0;
	protected Random rng = null;

	SimpleDateFormat tf = new SimpleDateFormat ("HH:mm:ss");
	/**
	 * A single static generator shared by every rand and randomstring call.
	 */
	private static Random xors_rng = new XORShiftRNG();

	public static void Version() {
		System.out.println("RandomUtils: Version: "+VERSION);
	}

	public static void Help() {
		Version();
		System.out.println("Usage: RandomUtils [Options] ... <mean|rate> <num_values> <out_file>");
		System.out.println("\nOptions:");
		System.out.println("\n  -version                   Display version and exit");
		System.out.println("  -help                      Display help and exit");
		System.out.println("  -rng <type>                Use specified generator. Allowed values: XORShiftRNG, MersenneTwisterRNG, JavaRNG");
		System.out.println("  -distribution <type>       Use specified probability distribution. Allowed values: Exponential, Poisson");
		System.exit(0);
	}

	/**
	 * distribution_type must be exactly "Exponential" or "Poisson", or nothing is written. For
	 * Exponential, the mean field is passed as the rate.
	 */
	public void generate() {
		if(distribution_type.equals("Exponential")) {
			ExponentialGenerator exponential_generator = new ExponentialGenerator(mean,rng);
			status(-1,"Distribution: [Exponential] "+
				"RNG: ["+rng_type+"] "+
				"Rate: ["+mean+"] "+
				"Num_Values: ["+num_values+"]");
			for(long i=0; i<num_values; i++) {
				numbers_file.println(exponential_generator.nextValue().toString());
			}
		} else if(distribution_type.equals("Poisson")) {
			PoissonGenerator poisson_generator = new PoissonGenerator(mean,rng);
			status(-1,"Distribution: [Poisson] "+
				"RNG: ["+rng_type+"] "+
				"Mean: ["+mean+"] "+
				"Num_Values: ["+num_values+"]");
			for(long i=0; i<num_values; i++) {
				numbers_file.println(poisson_generator.nextValue().toString());
			}
		}
	}

	/** Generates a random number in the range from lo...hi.
	 * 
	 * @param lo the lowest value of the range of values (inclusive)
	 * @param hi the highest value of the range of values (inclusive)
	 * @return the random number
	 */
	public static int rand(int lo,int hi){
		// Both ends count, so n = hi-lo+1 and rand(0,100) has 101 outcomes. hi must not be below
		// lo; hi == lo-1 makes n zero and the modulo throws.
		int n = hi - lo + 1;
		int i = xors_rng.nextInt() % n;
		// The remainder keeps the sign of nextInt(), so it lies in -(n-1)..(n-1); flipping
		// negatives maps it onto 0..n-1.
		if (i < 0) {
			i = -i;
		}
		return lo + i;
	}

	/** Create a random string of characters of length between lo and hi
	 * (inclusive).
	 *
	 * @param lo the min string length
	 * @param hi the max string length
	 * @return the random string
	 */
	public static String randomstring(int lo,int hi){
		int n = rand(lo,hi);
		byte b[] = new byte[n];
		for (int i=0;i < n;i++) {
			b[i] = (byte)rand('a','z');
		}
		// The high-byte-0 constructor turns each byte into the char of the same value, 'a'..'z'.
		return new String(b,0);
	}

	private void startupMessages() {
		Date date = new Date();
		status(-1,"Started at: " + date);
		Version();
	}

	protected void setUp(
		double mean,
		long num_values,
		String output_filename,
		String rng_type,
		String distribution_type,
		PrintWriter log,
		int verbosity) {

		this.mean = mean;
		this.num_values = num_values;
		this.rng_type = rng_type;
		this.distribution_type = distribution_type;
		this.log = log;
		this.verbose = verbosity;

		try {
			numbers_file = new CompactWriter(output_filename,5000000,log);
		} catch(FileNotFoundException excep) {
			status(-1,"Error: " + excep);
		}

		// Names are matched exactly; an unlisted name leaves rng null.
		if(rng_type.equals("XORShiftRNG")) {
			rng = new XORShiftRNG();
		} else if(rng_type.equals("MersenneTwisterRNG")) {
			rng = new MersenneTwisterRNG();
		} else if(rng_type.equals("JavaRNG")) {
			rng = new JavaRNG();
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
		if(verbose > level) {
			if(msg.startsWith("Error")) {
				String stamp = tf.format(new Date());
				msg = msg + " ["+stamp+"]";
			}
			log.println("RandomUtils: " + msg);
			log.flush();
		}
	}

	public static void main(String []args)
	{
		// Default command line argument values..
		String rng_type = "XORShiftRNG";
		String distribution_type = "Poisson";
		String output_filename = "";
		double mean = 0.0;
		long num_values = 0;

		RandomUtils random_utils = new RandomUtils();
		int i=0;
		String arg = "";
		while(i < args.length && args[i].startsWith("-")) {
			arg = args[i++];
			if(arg.equals("-version")) {
				Version();
				System.exit(0);
			} else if(arg.equals("-help")) {
				Help();
			} else if(arg.equals("-rng")) {
				if(i<args.length) {
					rng_type = args[i++];
				}
			} else if(arg.equals("-distribution")) {
				if(i<args.length) {
					distribution_type = args[i++];
				}
			}
		}

		// args.length includes options, so three arguments are not guaranteed to be positional.
		if(args.length >= 3 && i != args.length) {
			try {
				mean = Double.parseDouble(args[i++]);
				num_values = Long.parseLong(args[i]);
			} catch(NumberFormatException excep) {
				// The log writer is not set up yet at this point
				System.out.println("RandomUtils: Error: "+excep);
				System.exit(-1);
			}
			output_filename = args[++i];
		} else {
			System.out.println("Incorrect Usage - see help message below\n");
			Help();
		}

		random_utils.setUp(
			mean,
			num_values,
			output_filename,
			rng_type,
			distribution_type,
			new PrintWriter(System.out),
		        3);

		long start_time = System.currentTimeMillis();

		random_utils.startupMessages();

		try {
			random_utils.generate();

			Date date = new Date();
			random_utils.status(-1,"Finished at: " + date);

			long total_time = System.currentTimeMillis() - start_time;
			// Integer division: 1,999 ms reports as 1 second.
			random_utils.status(-1,"Processing Time: " + (total_time / 1000) + " seconds");
		} catch(Exception excep) {
			System.out.println("RandomUtils: Main: "+excep);
		} finally {
			if(random_utils.numbers_file != null) {
				random_utils.numbers_file.close();
			}
		}
	}

}
