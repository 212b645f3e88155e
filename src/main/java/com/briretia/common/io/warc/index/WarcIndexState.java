package com.briretia.common.io.warc.index;

import com.briretia.common.io.warc.WarcProgressCallback;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Index processing state. Counts indexed records and triggers index
 * checkpoints and progress reports at the configured intervals.
 */
public class WarcIndexState {
	
	/**
	 * Processing in progress
	 */
	private boolean inProgress = true;
	/**
	 * How often a checkpoint is to be taken.
	 */
	private int chkPntInterval = 0;
	/**
	 * How often the progress counters are updated
	 */
	private int prgssInterval = 0;
	/**
	 * Number of records processed.
	 */
	private int recordCount = 0;
	/**
	 * When the counter moves to zero a checkpoint is taken.
	 */
	private int chkPntCount = 0;
	/**
	 * Progress report count marker.
	 */
	private int prgssCount = 0;
	/**
	 * The index object to be checkpointed.
	 */
	private WarcIndex index = null;
	/**
	 * Callback function for reporting progress.
	 */
	private WarcProgressCallback progress = null;
	
	public static final Logger log
		= Logger.getLogger("com.briretia.common.io.warc.index.WarcIndexState");
	
	/**
	 * Individual warc record file processing control and reporting setting
	 * block.
	 * 
	 * @param index The index to be checkpointed.
	 * @param chkPntInterval number of warc records processed between
	 *           index file check points.
	 * @param prgssInterval number of warc records processed between
	 *           callback progress reporting.
	 * @param progress The callback class for arbitrary progress reporting.
	 */
	public WarcIndexState( WarcIndex index,
						  int chkPntInterval,
					 	  int prgssInterval,
					 	  WarcProgressCallback progress ) {
		
		this.index = index;
		this.chkPntInterval = chkPntInterval;
		this.prgssInterval = prgssInterval;
		this.progress = progress;
	}
	
	/**
	 * Reset the counters and open the progress reporter.
	 */
	public void initialise() {
		// initialise must run before next, or both counts stay zero and no checkpoint or report
		// ever happens. With chkPntInterval 3 the count starts at 4. The first checkpoint then
		// falls on the 4th call, after 3 records, and later ones fall on every 3rd call.
		inProgress = true;
		/*
		 * For the first set CkPtCount one more
		 */		
		chkPntCount = chkPntInterval > 0 ? chkPntInterval+1 : 0;
		// With prgssInterval 0 the count is 1, so a report is made on the first call and never
		// again. With 5 the first report comes on the 6th call.
		prgssCount = prgssInterval+1;
		/*
		 * Open the progress reporter
		 */
		if ( prgssInterval > 0 && progress != null ) {
			progress.open();
		}
	}

	/**
	 * Do the checkpoint and count if processing and a checkpoint
	 * is required.
	 * 
	 * @param recordPosition the file offset of the record to be
	 *               indexed next.
	 *               
	 * @throws IOException
	 */
	public void next(long recordPosition) throws IOException {
		
		if ( inProgress ) {
			
			/*
			 * If the index is to be checkpointed do it here
			 */
			if ( chkPntCount > 0 ) {
				chkPntCount--;
				if ( chkPntCount == 0 ) {
					// The position is that of the record to be indexed next, which is where
					// processing would resume from this checkpoint.
					index.checkpoint(recordPosition);
					chkPntCount = chkPntInterval;
					log.logp(Level.INFO,"WarcIndexState","next","Index interval " +
							 "checkpoint taken at record " + recordCount);
				}
			}
			/*
			 * If the progress is to be reported do it here
			 */
			if ( prgssCount > 0 ) {
				prgssCount--;
				if ( prgssCount == 0 ) {				
					if ( progress != null ) {
						progress.update(recordPosition, recordCount, "index");
					}
					prgssCount = prgssInterval;
				}
			}
			// Only calls made while in progress are counted. At a checkpoint this equals the
			// number of records already indexed.
			recordCount++;
		}
	}
	
	/**
	 * Report the total progress and close the progress monitor if
	 * required.
	 */
	public void shutdown(long recordPosition) {
		
		// This runs once, because inProgress is cleared afterwards. If prgssCount is 0, nothing is
		// reported and inProgress stays true.
		if ( inProgress && prgssCount > 0) {
			if ( progress != null ) {
				progress.update(recordPosition, recordCount, "index in total");
				progress.close();
			}
			
			inProgress = false;
		}
	}
}
