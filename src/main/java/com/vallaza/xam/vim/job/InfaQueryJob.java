/*
 * Runs a query job stored in an XSet. The constructor checks that the job command is a query,
 * reads and parses the query text, creates the results stream and count field, and records the
 * query level. execute() runs the parsed query through the database manager under the system's
 * read policies. It writes each matching XUID into the results stream and increments the count
 * until the rows end or a cancel is requested. The job fields are read-only while the run lasts
 * and are released in its finally block; close() releases them and closes the results stream only
 * once execution is done.
 */
package com.vallaza.xam.vim.job;

import com.vallaza.xam.vim.InfaXSet;
import com.vallaza.xam.vim.InfaXSystem;
import com.vallaza.xam.vim.InfaXUID;
import com.vallaza.xam.vim.db.DBManager;
import com.vallaza.xam.vim.query.ParsedQuery;
import com.vallaza.xam.vim.query.XamQlParser;

import java.io.StringBufferInputStream;
import java.sql.ResultSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.snia.xam.FieldDoesNotExistException;
import org.snia.xam.FieldExistsException;
import org.snia.xam.InvalidArgumentException;
import org.snia.xam.InvalidFieldNameException;
import org.snia.xam.JobCommandException;
import org.snia.xam.JobUnsupportedException;
import org.snia.xam.QueryException;
import org.snia.xam.XAMException;
import org.snia.xam.XStream;
import org.snia.xam.XUID;

public class InfaQueryJob extends InfaJob {

	/**
	 * Static, so every instance and the static setJobFieldsReadOnly share one logger; each
	 * constructor replaces it with the logger of its XSet's system.
	 */
	private static Logger logger = null;

	protected static final String XAM_JOB_ERROR_INVALID_QUERY_CMD = "xam.job.query::empty_query_command";

	public static final String JOB_LEVEL_1 = "org.snia.xam.job.query.level.1";

	public static final String JOB_LEVEL_2 = "org.snia.xam.job.query.level.2";

	/**
	 * Query-specific fields that setJobFieldsReadOnly toggles on top of the base job fields.
	 */
	protected static final String[] QUERY_JOB_XSET_FIELDS = { "xam.job.query.command",
			"xam.job.query.results", "xam.job.query.results.count",
			"xam.job.query.level" };

	/**
	 * stream containing the xuids that match the query
	 */
	protected XStream resultStream = null;

	/**
	 * The XamQl query
	 */
	protected String xamqlCommand = "";

	/**
	 * Filled by parseQuery during construction and read later by setQueryLevel and execute.
	 */
	ParsedQuery m_parsed_query = null;

	public InfaQueryJob(InfaXSet xset) throws InvalidArgumentException, XAMException {
		super(xset);

		// Assigned before the checks below because they log their failures through it.
		logger = xset.getXSystem().getLogger();

		// Order matters: the command is validated before its stream is read, and
		// createQueryJobFields parses the query before setQueryLevel reads the parsed level.
		verifyQueryJobType();
		createQueryJobFields();
	}

	@Override
	public void execute() throws XAMException {
		long startTime = System.currentTimeMillis();
		try {
			setJobFieldsReadOnly(xset, true);
			setJobStatus(InfaJobStatus.RUNNING);

			InfaXSystem xsys = (InfaXSystem) xset.getXSystem();
			DBManager dbm = xsys.getDBManager();
			Vector<String> readPolicies = xsys.getAccessManager().getReadPolicies();
			ResultSet rs = dbm.executeXamQuery(this, getID(), m_parsed_query, readPolicies);
			// Cancellation is checked before each row, so a cancel stops after the current XUID;
			// results already stored stay in the stream and count.
			while (!cancelRequested && rs.next()) {
				String xuid_str = rs.getString(1);
				XUID xuid = xsys.createXUID(xuid_str);
				storeResult(xuid);
			}
			// test delay
			if (xset.containsField("org.snia.refvim.job.delay")) {
				long delay = xset.getLong("org.snia.refvim.job.delay");
				if (delay > 60000) {
					delay = 60000; // max delay value
				}
				if (delay > 0) {
					logger.log(Level.FINEST, "Delaying end of query job for xuid, "
							+ xset.getXUIDString() + ", by "
							+ String.valueOf(delay / 1000) + " seconds.");
					Thread.sleep(delay);
				}
			}
		} catch (XAMException xe) {
			// XAMExceptions pass through unchanged; anything else, such as an SQL error or an
			// interrupted sleep, is wrapped.
			throw xe;
		} catch (Exception ex) {
			throw new XAMException(ex);
		} finally {
			// Runs on success, failure and cancel alike, so the fields are always unlocked and the
			// elapsed time, e.g. 2350 ms as 2.35, is logged.
			done = true;
			setJobFieldsReadOnly(xset, false);
			long endTime = System.currentTimeMillis();
			double deltaSeconds = (endTime - startTime) / 1000.;
			logger.log(Level.INFO, "Query ran in " + deltaSeconds + " seconds : "
					+ xamqlCommand);
		}
	}

	@Override
	public void close() throws XAMException {
		// Before execute has finished, close leaves the fields and the stream untouched.
		if (isExecuteDone()) {
			setJobFieldsReadOnly(xset, false);
			if (resultStream != null)
				resultStream.close();
		}
	}


	/**
	 * Appends one padded XUID to the results stream and keeps the count field equal to the number
	 * of XUIDs written. write may accept fewer bytes than offered, so the loop advances the offset
	 * until the whole buffer is out. resultStream must already exist, which createQueryJobFields
	 * ensures.
	 */
	protected void storeResult(XUID xuid) throws XAMException {
		byte buf[] = ((InfaXUID) xuid).toPaddedBytes();
		int ofs = 0;
		while (ofs < buf.length) {
			ofs += resultStream.write(buf, ofs, buf.length - ofs);
		}

		long count = xset.getLong("xam.job.query.results.count");
		xset.setJobProperty("xam.job.query.results.count", ++count);
	}

	/**
	 * Make sure the job being executed is a query job
	 * 
	 * @throws JobUnsupportedException
	 * @throws JobCommandException
	 * @throws InvalidFieldNameException
	 * @throws org.snia.xam.XAMException
	 */
	protected void verifyQueryJobType() throws JobUnsupportedException,
			JobCommandException, InvalidFieldNameException, XAMException {
		// Make sure the job is a query job.
		if (!xset.getString("org.snia.xam.job.command")
				.equals("xam.job.query")) {
			// The job command is not a query, so the job is marked unsupported before any field is
			// created.
			setJobError("org.snia.xam::unspecified_command");
			String msg = "The job submitted is not a query job.";
			logger.warning(msg);
			throw new JobUnsupportedException(msg);
		}

		// Make sure the job carries a query command.
		if (!xset.containsField("xam.job.query.command")) {
			setJobError("org.snia.xam::not_a_job");
			String msg = "The xam.job.query.command field is missing from the query job.";
			logger.warning(msg);
			throw new JobCommandException(msg);
		}
	}

	/**
	 * Create the 'jobResults' fields in the XSet.
	 * 
	 * @throws org.snia.xam.XAMException
	 */
	protected void createQueryJobFields() throws JobCommandException, XAMException {
		boolean error = false;
		XStream cmdStream = null;

		// Byte arrays are indexed by int, so a longer command is rejected before allocation.
		long buffer_size = xset.getFieldLength("xam.job.query.command");
		if (buffer_size > Integer.MAX_VALUE) {
			String msg = "Query is too large for XSystem: " + buffer_size;
			logger.severe(msg);
			throw new QueryException(msg);
		}
		byte buffer[] = new byte[(int) buffer_size];

		try
		{
			cmdStream = xset.openXStream("xam.job.query.command", "readonly");

			// A first read of -1 means the stream has no bytes at all, which is reported as an
			// empty query command.
			long numOfBytesRead = cmdStream.read(buffer);

			// Check for EOF.
			if (numOfBytesRead == -1) {
				setJobError(XAM_JOB_ERROR_INVALID_QUERY_CMD);
				String msg = "Query command stream is empty -- end of stream.";
				logger.warning(msg);
				throw new XAMException(msg);
			}

			// Reads until the buffer is full or end of stream; an early end leaves trailing zero
			// bytes, which trim() below removes because they are below the space character.
			while (numOfBytesRead < buffer.length) {
				long bytes_read = cmdStream.read(buffer, numOfBytesRead, buffer.length
						- numOfBytesRead);
				if (bytes_read == -1)
					break;
				numOfBytesRead += bytes_read;
			}

			// Bytes are decoded with the platform default charset.
			xamqlCommand = new String(buffer).trim();

			// Parsing happens before the results stream is created, so a malformed query fails
			// without creating it.
			parseQuery(xamqlCommand);
                        
                        try {
                        // If the results field already exists, the catch reopens it write-only
                        // instead; it is marked read-only only when newly created here.
                        resultStream = xset.createXStream("xam.job.query.results",
                            false , "application/vnd.snia.query.xuid_list");
                        xset.setReadOnlyField("xam.job.query.results", true);
                        }
                        catch (FieldExistsException fe)
                        {
                                   // results field already exists, open it for writing
                                   resultStream = xset.openXStream("xam.job.query.results", "writeonly");
                        }


			// Create the job's XSet fields:
			xset.setJobField("xam.job.query.results.count", false, false, new Long(0));

			setQueryLevel();
		} 
		catch (XAMException e) {
			// Setting the flag lets the finally block close the results stream only on failure;
			// the command stream is closed in every case.
			error = true;
			throw e;
		} finally {
			if (cmdStream != null)
				cmdStream.close();

			// if there was an exception then close the results stream
			// if created
			if (error) {
				if (resultStream != null)
					resultStream.close();
			}
		}
	}

	private void parseQuery(String xamqlCommand) throws QueryException {
		try {
			// Any exception from the parser, including grammar errors, is logged and turned into a
			// QueryException.
			XamQlParser xql = new XamQlParser(new StringBufferInputStream(xamqlCommand));
			m_parsed_query = xql.Start();
		} 
		catch (Exception pe) {
			String msg = "Parse error on submitted query";
			logger.log(Level.WARNING, msg, pe);
			throw new QueryException(msg, pe);
		}
	}

	/**
	 * Set the query level.
	 * 
	 * @throws JobCommandException
	 * @throws XAMException
	 */
	protected void setQueryLevel() throws JobCommandException, XAMException {
		// A query whose level is not 1 is rejected only when level 1 is supported and level 2 is
		// not. In every case that passes, including both levels supported or neither, the level
		// field is written as JOB_LEVEL_1.
		boolean levelOneSupported = xset.getXSystem().getBoolean(
				".xsystem.job.xam.job.query.level1.supported");
		boolean levelTwoSupported = xset.getXSystem().getBoolean(
				".xsystem.job.xam.job.query.level2.supported");
		if (levelOneSupported && !levelTwoSupported && m_parsed_query.getLevel() != 1) {
			setJobError("xam.job.query::level_not_supported");
			String msg = "Only level 1 queries are supported.";
			logger.warning(msg);
			throw new JobCommandException(msg);
		}
		xset.setJobField("xam.job.query.level", false, true, JOB_LEVEL_1);
	}

	/**
	 * Acts only on job XSets. It toggles the base job fields first, then each query field; a
	 * missing field is ignored and other errors are logged, so one failure does not stop the rest.
	 */
	public static void setJobFieldsReadOnly(InfaXSet xset, boolean readOnly) {
		if (xset.isJob()) {
			InfaJob.setJobFieldsReadOnly(xset, readOnly);
			for (String fieldName : InfaQueryJob.QUERY_JOB_XSET_FIELDS) {
				try {
					xset.setReadOnlyField(fieldName, readOnly);
				} catch (FieldDoesNotExistException fne) {
					// Don't care if field does not exist.
				} catch (XAMException ex) {
					logger.warning("Error setting job field readonly value. Field name: "
							+ fieldName + "Error: " + ex.getMessage());
				}
			}
		}
	}

	@Override
	public String getJobType() {
		return "xam.job.query";
	}

}
