package com.vallaza.xam.vim.stream;

import com.vallaza.xam.vim.InfaXSet;
import com.vallaza.xam.vim.InfaXSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.snia.xam.AuthenticationExpiredException;
import org.snia.xam.FieldContainer;
import org.snia.xam.InvalidArgumentException;
import org.snia.xam.XAMException;
import org.snia.xam.XAsync;
import org.snia.xam.XAsyncListener;
import org.snia.xam.XSetUnderHoldException;
import org.snia.xam.XStream;
import org.snia.xam.XStreamAbandonException;
import org.snia.xam.XStreamCorruptException;
import org.snia.xam.XStreamException;

/**
 * This class provides the base XStream implementation. Concrete implementations
 * of streams must extend this class.
 */
public abstract class InfaXStreamBase implements XStream {
	
	// The InfaXSystem value for this XStream
	protected InfaXSystem xsystem = null; 
	
	// Logger instance for XStream instance.
	protected Logger logger = null;
	
	// Logger class name.
	protected String s_logClass = InfaXStreamBase.class.getName();	
	
	// XStream state.
	protected XStreamState state = null;
	
	// XStream opened mode, Read or Write.
	protected String openMode = null;
	
	// The temp file copy. 
	protected File tmpCopy = null;
	
	// The parent XSet instance, null when the container is the XSystem
	protected InfaXSet parentXSet = null;
	
	// The containing field container of the XStream
	protected FieldContainer fieldContainer = null;
	
	// The stream position;
	protected long position = 0;
	
	// The file channel to read and write.
	FileChannel channel = null;

	// The file input stream
	FileInputStream input = null;
	
	// The file output stream
	FileOutputStream output = null;

	// The file object used to open the file
	File file = null;
	
	// The file name onto which to read/write XStream data.
	public String filename = ""; 
	
	// Tracking the current length of the file
	protected long streamLength = 0;

	
	
	/**
	 * Sets xsystem from the container: an InfaXSet supplies its own XSystem, while an InfaXSystem
	 * container leaves parentXSet null. Any other container type is rejected before xsystem or
	 * logger is set.
	 */
	protected InfaXStreamBase(FieldContainer fieldContainer) throws XAMException {
		this.fieldContainer = fieldContainer;
		if (fieldContainer instanceof InfaXSet) {
			parentXSet = (InfaXSet)fieldContainer;
			xsystem = parentXSet.getXSystem();		
		} else if (fieldContainer instanceof InfaXSystem) {
			xsystem = (InfaXSystem)fieldContainer;
		} else {
			String msg ="Invalid type of XSet class. "+fieldContainer.getClass().getName() + "ReferenceXSet instance required.";
			// The instance logger is not yet available here
			Logger.getLogger(s_logClass).severe(msg);
			throw new XAMException(msg);
		}
		logger = xsystem.getLogger();	
	
	}
	
	/**
	 * Records only the open mode; fieldContainer, xsystem, parentXSet and logger all stay null, so
	 * every method that logs or checks xsystem.m_enterExit fails with a NullPointerException
	 * unless a subclass sets them.
	 */
	protected InfaXStreamBase(FieldContainer fieldContainer, String openMode) throws XAMException {
		this.openMode = openMode;
		
	}	
	
	
	public long tell() throws AuthenticationExpiredException,
			XStreamAbandonException, XStreamCorruptException, XAMException {

		String method = "tell";
		if (xsystem.m_enterExit) {
			logger.entering(s_logClass, method);
		}

		try {
			return channel.position();

		} catch (IOException iox) {
			String msg = "Could not get current stream position";
			logger.log(Level.SEVERE, msg, iox);
			throw(new XAMException (msg, iox));			
		} finally {
			if (xsystem.m_enterExit) {
				logger.exiting(s_logClass, method);
			}
		}
		
	}

	
	
	
	/**
	 * This method sets the file pointer. The offset may be positive for a position later in the file,
	 * or negative for a position earlier in the file. The 'whence' parameter may have the
	 * following values:
	 * 0: Set the position relative to the start of the file.
	 * 1: Set the position relative to the current file pointer.
	 * 2: Set the position relative to the end of the file, negative offset.
	 */
	public void seek(long offset, long whence)
			throws AuthenticationExpiredException, InvalidArgumentException,
			XStreamAbandonException, XStreamCorruptException,
			XStreamException, XAMException {
		
		String method = "seek";
		
		if (xsystem.m_enterExit) {
			logger.entering(s_logClass, method);
		}
		
		// A local that shadows the position field; whence 0, or any value other than 1 and 2,
		// keeps the base at zero so the offset is taken from the start.
		long position = 0l;
		try {
			
			if (whence == 1) {
				position = channel.position();
				
			} else if (whence == 2) {

				position = channel.size();
			}
			
			// Both bounds are checked, and the upper limit is inclusive, so seeking to exactly
			// the end is allowed. With size 100, whence 2 and offset -10 the target is 90; whence
			// 0 and offset 101 or -1 throws.
			if ((position + offset) > channel.size() || (position + offset) < 0) {

				String msg = "Seek position is outside the boundaries of the XStream.";
				logger.warning(msg);
				throw(new XStreamException(msg));
				
			} else {
				position += offset;
				channel.position(position);
			}
			
		} catch (IOException iox) {

			String msg = "Could not get current stream position";
			logger.severe(msg);
			throw(new XAMException(msg, iox));
		
		} finally {
			if (xsystem.m_enterExit) {
				logger.exiting(s_logClass, method);
			}
		}
	}

	public long write(byte[] buffer)
			throws AuthenticationExpiredException, InvalidArgumentException,
			XStreamAbandonException, XStreamCorruptException, XStreamException,
			XSetUnderHoldException, XAMException {
		
			return write(buffer, 0, buffer.length);

	}
	
	@Override
	public long write(byte[] buffer, long bytesToWrite)
			throws AuthenticationExpiredException, InvalidArgumentException,
			XStreamAbandonException, XStreamCorruptException, XStreamException,
			XSetUnderHoldException, XAMException {

		return write(buffer, 0, bytesToWrite);
		
	}
	
	@Override
	public long write(byte[] buffer, long offset, long bytesToWrite)
			throws AuthenticationExpiredException, InvalidArgumentException,
			XStreamAbandonException, XStreamCorruptException, XStreamException,
			XSetUnderHoldException, XAMException {
		
		long numBytes = -1;
		int writeOffset = 0;
		int writeSize = 0;
		
		// ByteBuffer.wrap takes int offset and length, so longs above Integer.MAX_VALUE are
		// refused before the narrowing casts. Negative values are not rejected here.
		if ((offset > Integer.MAX_VALUE) || (bytesToWrite > Integer.MAX_VALUE)) {

			String msg = "Specify smaller buffer to write";
			logger.warning(msg);
			throw(new InvalidArgumentException(msg));
		}
		
		writeOffset = (int)offset;
		writeSize = (int)bytesToWrite;
		
		try {
			
			// wrap throws IndexOutOfBoundsException when offset plus size runs past the array;
			// that is not an IOException and passes through uncaught.
			ByteBuffer bb = ByteBuffer.wrap(buffer, writeOffset, writeSize);
			// A single channel write may return fewer bytes than requested, and the count returned
			// is that partial count.
			numBytes = channel.write(bb);
			// The length and position are refreshed after each write, so getLength reflects file
			// growth even when the write was in the middle of the file.
			streamLength = channel.size();
			position = channel.position();
		
		} catch (IOException ex) {
		
			state = XStreamState.WRITE_CORRUPT;
			// A failed write marks the parent XSet corrupt as well as the stream; parentXSet is
			// null when the container is an XSystem.
			if (parentXSet != null) {
				parentXSet.setCorrupt();
			}
			throw(new XAMException("Error writing to stream",ex));
		}
			
				
			return numBytes;
	}
	
	
	@Override
	public long read(byte[] buffer, long offset, long bytesToRead)
			throws AuthenticationExpiredException, InvalidArgumentException,
			XStreamAbandonException, XStreamCorruptException, XAMException {
		
		long numBytes = -1;
		int readOffset = 0;
		int readSize = 0;
		
		// Same int limit as write, because ByteBuffer.wrap takes int arguments.
		if ((offset > Integer.MAX_VALUE) || (bytesToRead > Integer.MAX_VALUE)) {

			String msg = "Specify smaller buffer to read";
			logger.warning(msg);
			throw(new InvalidArgumentException(msg));
		}
		
		readOffset = (int)offset;
		readSize = (int)bytesToRead;
		
		try {
			
			ByteBuffer bb = ByteBuffer.wrap(buffer, readOffset, readSize);
			// Returns -1 at end of file, which is passed straight to the caller.
			numBytes = channel.read(bb);
			position = channel.position();
		
		} catch (IOException ex) {
		
			// A failed read marks only this stream corrupt, not the parent XSet.
			state = XStreamState.READ_CORRUPT;
			throw(new XAMException("Error writing to stream",ex));
		}
			
				
			return numBytes;
	}	
	
	
	@Override
	public long read(byte[] buffer, long bytesToRead)
			throws AuthenticationExpiredException, InvalidArgumentException,
			XStreamAbandonException, XStreamCorruptException, XAMException {
		
		return read(buffer, 0, bytesToRead);

	}	
	
	
	@Override
	public long read(byte[] buffer) throws AuthenticationExpiredException,
			InvalidArgumentException, XStreamAbandonException,
			XStreamCorruptException, XStreamException, XAMException {
		return read(buffer, 0, buffer.length);

	}	

	/** The {@link XStream} instances tracks the opened file.
	 * This method releases the file and removes the XStream
	 * instance from the list of XStream instances of the XSet.
	 */
	@Override
	public void close() throws AuthenticationExpiredException,
			XSetUnderHoldException, XStreamCorruptException, XStreamException,
			XAMException {

		String method = "close";
		
		if (xsystem.m_enterExit) {
			logger.entering(s_logClass, method);
		}		
		
		// Close channel and/or streams.
		
		try {
			
			// Channel and streams are released before the state becomes CLOSED; closeStream then
			// runs with the state already CLOSED.
			closeChannelAndStreams();
			
			state = XStreamState.CLOSED;
			
			closeStream();
			
		} catch (XAMException ex) {
			
			// An XAMException from closeStream is only logged, so close still carries on to remove
			// the stream from its XSet.
			logger.log(Level.WARNING, "Errors encountered when closing XStream instance.",ex);		
		}
		
		// Remove the stream from the list of streams for the XSet, if it has one
		if (parentXSet != null && !parentXSet.removeStream(this)) {
			
			logger.log(Level.WARNING, "Could not remove the XStream instance from the list of streams. "
					+ "This is an expected result for import/export streams." +filename);
		}
		
		if (xsystem.m_enterExit) {
			logger.exiting(s_logClass, method);
		}			
	}
	
	protected abstract void closeStream() throws AuthenticationExpiredException,
	XSetUnderHoldException, XStreamCorruptException, XStreamException,
	XAMException;	
	
	
	
	public void abandon() throws AuthenticationExpiredException, XAMException {
		state = XStreamState.ABANDONED;

	}

	public XAsync asyncRead(byte[] buffer, long bufferLength, long xopid,
			XAsyncListener listener) throws AuthenticationExpiredException,
			InvalidArgumentException, XStreamAbandonException,
			XStreamCorruptException, XStreamException, XAMException {
		
		String method = "asyncRead";
		if (xsystem.m_enterExit) {
			logger.entering(s_logClass, method);
		}
		
		// The xsystem field is set for both an XSet and an XSystem container.
		XAsync async = xsystem.getXAsyncManager().readStream(this, buffer, bufferLength, xopid, listener, logger);
		
		if (xsystem.m_enterExit) {
			logger.exiting(s_logClass, method);
		}
		
		return async;

	}

	public XAsync asyncWrite(byte[] buffer, long bufferLength, long xopid,
			XAsyncListener listener) throws AuthenticationExpiredException,
			InvalidArgumentException, XStreamAbandonException,
			XStreamCorruptException, XStreamException, XAMException {

		String method = "asyncWrite";
		if (xsystem.m_enterExit) {
			logger.entering(s_logClass, method);
		}

		XAsync async = xsystem.getXAsyncManager().writeStream(
				this, buffer, bufferLength, xopid, listener, logger);

		if (xsystem.m_enterExit) {
			logger.exiting(s_logClass, method);
		}

		return async;
		
	}

	public XAsync asyncClose(long xopid, XAsyncListener listener)
			throws AuthenticationExpiredException, InvalidArgumentException,
			XStreamCorruptException, XStreamException, XAMException {

		String method = "asyncClose";
		if (xsystem.m_enterExit) {
			logger.entering(s_logClass, method);
		}

		XAsync async = xsystem.getXAsyncManager()
				.closeStream(this, xopid, listener, logger);

		if (xsystem.m_enterExit) {
			logger.exiting(s_logClass, method);
		}

		return async;
		
	}
	
	
	public boolean isClosed() {
		
		return state == XStreamState.CLOSED;
		
	}

	protected abstract void setStateCorrupt();

	public boolean isAbandoned() {
		
		return state == XStreamState.ABANDONED;
		
		
	}
	

	protected void setStateAbandoned() {
		
		state =  XStreamState.ABANDONED;
		
		
	}
	
	public boolean isCorrupt() {
		
		// A null state, the value before any subclass assigns one, makes this and isExport and
		// isImport throw NullPointerException.
		return state.isCorrupt();
	}	
	
	public boolean isExport() {

		return state.isExport();
	}

	public boolean isImport() {

		return state.isImport();
	}

	/**
	 * @return The open mode of the XStream.
	 */
	public String getOpenMode() {

		return this.openMode;
	}	

	public abstract void checkMethodAccess(String methodName) throws XStreamException ;

	
	/**
	 * @return The parent {@link InfaXSet} instance.
	 */
	protected InfaXSet getParentXSet() {
		
		return parentXSet;
	}	
	
	
	protected XStreamState getState() {
		
		
		return this.state;
	}
	
	protected long getLength() {
		
		return this.streamLength;
	}
	
	/**
	 * Each resource is closed on its own and set to null, so one failure does not stop the others
	 * and a second call does nothing.
	 */
	protected void closeChannelAndStreams() {
		
		if (channel != null) {
			
			try {
				channel.close();
			} catch (IOException iox) {
				logger.log(Level.WARNING, "Errors encountered when closing file channel for XStream.",iox);
			}
			channel = null;
		}
		
		if (input != null) {
			try {
				input.close();
			} catch (IOException iox) {
				logger.log(Level.WARNING, "Errors encountered when closing file input stream for XStream.",iox);
			}
			input = null;
		}	
		
		if (output != null) {
			try {
				output.close();
			} catch (IOException iox) {
				logger.log(Level.WARNING, "Errors encountered when closing file ouput stream for XStream.",iox);
			}
			output = null;
		}	
	}
}
