package com.briretia.common;

import com.briretia.common.config.Config;

/**
 * Abstract super class for defining an Execution controller within <code>Executor</code>
 * @see Executor */
public abstract class Controller {
	/**
	 * Set once at construction and available to subclasses in execute() and finish().
	 */
	protected Config config;
	
	public Controller(Config config){
		this.config = config;
	}
	
	/**
	 * The method that actually contains the execution code.
	 * 
	 * @throws ControllerExecutionException Detailed execution error.
	 */
	public abstract void execute() throws ControllerExecutionException;

	/**
	 * Hook to run after execution; does nothing by default.
	 */
	public void finish() {}
}
