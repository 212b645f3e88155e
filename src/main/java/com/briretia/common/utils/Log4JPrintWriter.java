package com.briretia.common.utils;

import java.io.PrintWriter;

import org.apache.log4j.Logger;

/**
 * Callback object that passes PrintWriter log messages onto log4j <code>Logger</code>.
 */
public class Log4JPrintWriter extends PrintWriter {

	/**
	 * Every print and println goes to the logger at FATAL level. Each call becomes one log event,
	 * with no newline handling.
	 */
	private Logger logger;

	public Log4JPrintWriter(Logger logger) {
		// System.err only satisfies the PrintWriter constructor. Methods not overridden here, such
		// as write and printf, still write to System.err.
		super(System.err);
		this.logger = logger;
	}
	
	/* (non-Javadoc)
	 * @see java.io.PrintWriter#print(boolean)
	 */
	public void print(boolean b) {
		logger.fatal(b);
	}

	/* (non-Javadoc)
	 * @see java.io.PrintWriter#print(char)
	 */
	public void print(char c) {
		logger.fatal(c);
	}

	/* (non-Javadoc)
	 * @see java.io.PrintWriter#print(char[])
	 */
	public void print(char[] s) {
		logger.fatal(new String(s));
	}

	/* (non-Javadoc)
	 * @see java.io.PrintWriter#print(double)
	 */
	public void print(double d) {
		logger.fatal(d);
	}

	/* (non-Javadoc)
	 * @see java.io.PrintWriter#print(float)
	 */
	public void print(float f) {
		logger.fatal(f);
	}

	/* (non-Javadoc)
	 * @see java.io.PrintWriter#print(int)
	 */
	public void print(int i) {
		logger.fatal(i);
	}

	/* (non-Javadoc)
	 * @see java.io.PrintWriter#print(long)
	 */
	public void print(long l) {
		logger.fatal(l);
	}

	/* (non-Javadoc)
	 * @see java.io.PrintWriter#print(java.lang.Object)
	 */
	public void print(Object obj) {
		logger.fatal(obj);
	}

	/* (non-Javadoc)
	 * @see java.io.PrintWriter#print(java.lang.String)
	 */
	public void print(String s) {
		logger.fatal(s);
	}

	/* (non-Javadoc)
	 * @see java.io.PrintWriter#println()
	 */
	public void println() {
		// An empty event stands for a bare line break.
		logger.fatal("");
	}

	/* (non-Javadoc)
	 * @see java.io.PrintWriter#println(boolean)
	 */
	public void println(boolean x) {
		logger.fatal(x);
	}

	/* (non-Javadoc)
	 * @see java.io.PrintWriter#println(char)
	 */
	public void println(char x) {
		logger.fatal(x);
	}

	/* (non-Javadoc)
	 * @see java.io.PrintWriter#println(char[])
	 */
	public void println(char[] x) {
		logger.fatal(new String(x));
	}

	/* (non-Javadoc)
	 * @see java.io.PrintWriter#println(double)
	 */
	public void println(double x) {
		logger.fatal(x);
	}

	/* (non-Javadoc)
	 * @see java.io.PrintWriter#println(float)
	 */
	public void println(float x) {
		logger.fatal(x);
	}

	/* (non-Javadoc)
	 * @see java.io.PrintWriter#println(int)
	 */
	public void println(int x) {
		logger.fatal(x);
	}

	/* (non-Javadoc)
	 * @see java.io.PrintWriter#println(long)
	 */
	public void println(long x) {
		logger.fatal(x);
	}

	/* (non-Javadoc)
	 * @see java.io.PrintWriter#println(java.lang.Object)
	 */
	public void println(Object x) {
		logger.fatal(x);
	}

	/* (non-Javadoc)
	 * @see java.io.PrintWriter#println(java.lang.String)
	 */
	public void println(String x) {
		logger.fatal(x);
	}

}
