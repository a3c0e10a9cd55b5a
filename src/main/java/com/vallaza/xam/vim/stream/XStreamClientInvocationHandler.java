package com.vallaza.xam.vim.stream;

import com.vallaza.xam.vim.InfaXSet;
import com.vallaza.xam.vim.InfaXSystem;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Logger;

import org.snia.xam.XAMException;
import org.snia.xam.XSetAbandonException;
import org.snia.xam.XSetException;
import org.snia.xam.XStream;
import org.snia.xam.XStreamAbandonException;
import org.snia.xam.XStreamCorruptException;
import org.snia.xam.XStreamException;

/**
 * The {@code XStreamClientInvocationHandler} class provides the logic for the dynamic
 * proxy implementation of {@link XStream} instances.
 * <p>
 * The {@code XStreamClientInvocationHandler} does the following prior
 * to execution of a callee's method:
 *         <ol>
 *             <li><p>Checks to see if the XStream is corrupt.</p></li>         
 *             <li><p>Checks to see if the XStream's parent XSystem instance is accessible.</p></li>
 *             <li><p>Checks to see if the XStream's parent XSet instance is closed or abandoned.</p></li>
 *             <li><p>Checks to see if the XStream is closed or abandoned.</p></li>
 *             <li><p>Checks the method access of the XStream.</p></li>
 *         </ol>
 */
public class XStreamClientInvocationHandler implements InvocationHandler {
	
	// The InfaXSystem value for the refXStream
	private InfaXSystem refXSystem = null; 
	

	// The InfaXSet value for the refXStream
	private InfaXSet refXSet = null; 
	
	
	// Logger instance for refXStream instance.
	private Logger logger = null;
	

	/** The reference XStream instance that this class represents */
	private InfaXStreamBase refXStream = null; 
	
	
	/**
	 * Creates an <code>XStreamClientInvocationHandler</code> instance to encapsulate
	 * the specified {@link InfaXStreamBase} instance.
	 * @param xstream The reference instance.
	 * @throws XAMException If any problems occur.
	 */
	public XStreamClientInvocationHandler(XStream xstream) throws XAMException {

		// Only InfaXStreamBase instances are supported, since the handler needs its parent XSet;
		// that XSet must not be null or getXSystem fails.
		if (xstream instanceof InfaXStreamBase) {
			refXStream = (InfaXStreamBase)xstream;
			refXSet = refXStream.getParentXSet();
			refXSystem = refXSet.getXSystem();
			logger = refXSystem.getLogger();
			
			
		} else {
			
			String msg = "XStream class type not supported: "+xstream.getClass().getName();
			// The instance logger is not available for an unsupported stream
			Logger.getLogger(XStreamClientInvocationHandler.class.getName()).severe(msg);
			
			throw(new XSetException(msg));
		}
		
		
	}
	

	/**
	 * Invokes the specified method on the reference object.
	 * The reference object must implement the {@code XStream} 
	 * interface.
	 * <p>
	 * The following actions are preformed prior to invoking 
	 * the specified method on the reference object:</p>
     *         <ol>
     *             <li>Checks the XSystem is accessible;</li>
     *             <li>Checks the XSet is not closed or abandoned;</li>
	 *             <li>Checks the XStream is not closed except for
     *             the openXStream method.</li>
     *             
     *         </ol>
	 * <p>
	 * If the method is {@code "abandon"} or {@code "close"} and the parent
	 * XSet and the XStream are not closed, then the method on the
	 * reference object is invoked without the other checks.
	 * </p>
	 */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {

		String methodName = method.getName();
		try {

			/**
			 * If the XStream is corrupt, nothing can be done except
			 * abandon it; otherwise throw a XStreamCorruptException.
			 */
			if (refXStream.isCorrupt() && !methodName.equals("abandon")) {
				String msg = "XStream is corrupt and must be abandoned.";
				logger.warning(msg);
				throw(new XStreamCorruptException(msg));
			}


			/**
			 * Call abandon() or close() if instances are not closed and it is requested.
			 * This is placed here because the XStream could be corrupt.
			 */

			if (methodName.equals("abandon") || methodName.equals("close")) {

				if (refXSet.isClosed()) {
					String msg = "XSet is closed and is not accessible.";
					logger.warning(msg);
					throw(new XSetException(msg));
				}

				if (refXStream.isClosed()) {
					String msg = "XStream is closed and is not accessible.";
					logger.warning(msg);
					throw(new XStreamException(msg));
				}

				return method.invoke(refXStream, args);
			}
			
			/* Check that the InfaXSystem and InfaXSet instances are accessible */

			// Check to see if refXSystem is valid and not closed
			refXSystem.checkAccessAllowed();

			// Check to see if refXSet close or abandoned		
			if (refXSet.isClosed()) {
				String msg = "XSet is closed and is not accessible.";
				logger.warning(msg);
				throw(new XSetException(msg));
			}
			
			
			if (refXSet.isAbandoned()) {
				
				String msg = "XSet is abandoned and must be closed.";
				logger.warning(msg);
			     throw(new XSetAbandonException(msg));
			}	
			
			
			if (refXStream.isClosed()) {
				
				// Check if the XStream requested opening
				if (!methodName.equals("openXStream")) {
					String msg = "XStream is closed and is not accessible";
					logger.warning(msg);
					throw(new XStreamException(msg));
				}
			}

			// At this point, the referenced XSystem and XSet are valid

			if (refXStream.isAbandoned()) {

				// Permitted to close
				if (!methodName.equals("close")) {

					String msg = "XStream has been abandoned and must be closed.";
					logger.warning(msg);
					throw(new XStreamAbandonException(msg));
				}
			}
			
			// The subclass's own access rule runs last, only after every state check has passed.
			refXStream.checkMethodAccess(methodName);
			
			return method.invoke(refXStream, args);
			
		} catch (InvocationTargetException ex) {
			// Throw the cause exception
			Throwable th = ex.getCause();
			// Unwraps reflection failures so callers see the exception itself, a XAM exception or
			// an unchecked one; only a missing cause is rethrown still wrapped.
			if (th != null) {
				throw(th);
			} else {
				throw(ex);
			}	
		}
	}

}
