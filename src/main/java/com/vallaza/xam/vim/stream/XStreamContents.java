/*
 * Manages the on-disk data behind one XStream: a source file holding persisted content and, once
 * the stream is opened for writing or appending, a temporary working copy that receives the
 * writes. open and getWorkingFilename choose the mode. Write modes create the working copy, append
 * mode first copies the source into it, and both set the modified flag that later calls branch on.
 * commit moves or copies the data into the target directory as an Infa_*.data file, hands it to
 * the adapter chosen by the XRI's device parameter and records the returned mapping id on the
 * XSet. All reader, writer, stream and channel handles are shared fields, so close runs before
 * reading, before committing and after each copy.
 */
package com.vallaza.xam.vim.stream;

import com.vallaza.xam.istore.DocumentumAdapter;
import com.vallaza.xam.istore.FSAdapter;
import com.vallaza.xam.istore.IDocumentumAdapter;
import com.vallaza.xam.istore.IFSAdapter;
import com.vallaza.xam.vim.InfaXSet;
import com.vallaza.xam.vim.db.InfaVIMPersistenceMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.snia.xam.InvalidArgumentException;
import org.snia.xam.XAMException;
import org.snia.xam.XIterator;
import org.snia.xam.XStreamException;
import org.snia.xam.base.XRI;
import org.snia.xam.util.XAMIOException;

public class XStreamContents 
{
    /**
     * Prefix for every temp and persisted file name created here; it is not final, so a change
     * affects only files created after it.
     */
    public static String XSTREAM_FILE_PREFIX = "Infa_";
    public static final String XSTREAM_FILE_SUFFIX = ".data";
    
    // static file block buffer size
    private static final int BUFFER_SIZE = 1000;


    /**
     * Location of the source or persisted data; readonly mode reads from here, and openTrunc
     * points it at the working file when it is empty, as for a brand-new stream.
     */
    protected  String srcFileName = "";
    /**
     * Path of the working temp copy; empty until a write or append open, and set to null by commit
     * once the copy has been moved into place.
     */
    protected  String fileName = "";
    protected  String fieldName = "";
    protected  String openMode = "";

    /**
     * Set once a working copy exists; while set, open and getWorkingFilename do not reopen, and
     * commit persists the working copy instead of the source.
     */
    protected  boolean modified = false;
    protected  boolean deleted = false;
    protected  boolean corrupt = false;
    protected  boolean abandoned = false;

    private long length = 0;
    private Logger logger = null;

    /**
     * Starts true; cloneContents refuses to run unless it is true, and readonly getWorkingFilename
     * opens a reader only while it is.
     */
    private boolean closed = true;
    
    /**
     * Temp file created by openTrunc in the default temp directory; commit clears it.
     */
    File workingFile;
    File srcFile;
    
    /**
     * Handles into the source (reader side) or the working file (writer side); close releases and
     * nulls all five.
     */
    private FileWriter fw;
    private FileReader fr;
    private FileOutputStream fos;
    private FileInputStream fis;
    private FileChannel fc;
    
 
    /**
     * Records the source location, field and expected length without touching the disk; the stream
     * stays closed until open or getWorkingFilename is called.
     */
    protected XStreamContents(String fileName, String fieldName, 
                                            long length, Logger externLogger) 
        throws InvalidArgumentException, XAMException 
    {
        this.srcFileName = fileName;
        this.fieldName = fieldName;
        this.length = length;
        this.logger = externLogger;
    }
    
    /**
     * Records the same values as the protected constructor, then opens at once in openMode when
     * one is given.
     */
    private XStreamContents(String fileName, String fieldName, 
			    String openMode, long length) 
	throws InvalidArgumentException, XAMException 
    {
	this.srcFileName = fileName;
	this.fieldName = fieldName;
	this.length = length;
        if (openMode != null)
        	this.open(openMode); 
    }
    
   
    /**
     * Opens the stream as needed and returns the path callers should use for I/O: the source path
     * for "readonly" and the working copy for "appendonly" or "writeonly". Once modified is set,
     * nothing is reopened and the existing working path is returned, so a second call in a write
     * mode reuses the same temp file instead of truncating again. An unknown mode throws
     * InvalidArgumentException.
     */
    protected String getWorkingFilename(String openMode) 
      throws InvalidArgumentException, XAMException 
    {
        String fileName = "";
        
        // Default result, and the value returned when modified is already set.
        if (this.workingFile != null)
        {
            fileName = this.workingFile.getAbsolutePath();
        }
        
        if (!this.modified)
        {
            if (openMode.equals("readonly") )
            {
            	// Skipped while handles are open, so repeated readonly calls keep the existing
            	// reader.
            	if (closed)
            	{
                    this.openRead();
            	}
        		fileName = this.srcFileName;
            }
            else if (openMode.equals("appendonly") )
            {
            	this.openAppend();
                fileName = this.workingFile.getAbsolutePath();
            }
            else if (openMode.equals("writeonly") )
            {
            	this.openTrunc();
                fileName = this.workingFile.getAbsolutePath(); 
            }
            else
            {
                String msg = "Invalid open mode: " + openMode;
                this.logger.warning(msg);
                throw new InvalidArgumentException(msg);
            }
            // Recorded only when an open actually took place.
            this.openMode = openMode;
        }
        return fileName;
    }
 
  
    /**
     * Same mode dispatch as getWorkingFilename without returning a path; it does nothing once
     * modified is set.
     */
    private void open(String openMode) 
      throws InvalidArgumentException, XAMException 
    {
        if (!this.modified)
        {
            if (openMode.equals("readonly") )
            {
                this.openRead();
            }
            else if (openMode.equals("appendonly") )
            {
                this.openAppend();
            }
            else if (openMode.equals("writeonly") )
            {
            	this.openTrunc();
            }
            else
            {
                String msg = "Invalid open mode: " + openMode;
                this.logger.warning(msg);
                throw new InvalidArgumentException(msg);
            }
            this.openMode = openMode;
        }
    }
    
    
    /**
     * Opens a reader, a byte stream and a channel on the source file. A missing or unreadable
     * source marks the stream corrupt and surfaces as XStreamException.
     */
    private void openRead()
            throws XAMException
    {
        if (this.deleted)
        {
            String msg = "XStream has been deleted.";
            this.logger.warning(msg);
            throw new XAMException(msg);
        }
        try 
        {
            // Releases handles from any earlier mode before the source is reopened.
            close();
            srcFile = new File(this.srcFileName);
            fr = new FileReader(srcFile);
            fis  = new FileInputStream(srcFile);
            fc = fis.getChannel();
        } 
        catch (IOException ex)
        {
            this.corrupt = true;
            String msg = "Could not open the XStream: " + this.srcFileName;
            this.logger.log(Level.SEVERE, msg, ex);
            throw new XStreamException(msg, ex);
        }
        this.closed = false;
    }
    
    
    /**
     * Marks the stream deleted and removes an uncommitted working copy. The source file is left in
     * place here; commit removes it when it lies inside the target directory. A second call
     * throws. Failures other than XAMException mark the stream corrupt.
     */
    protected void delete()	
        throws XAMException, XAMIOException
    {
        if (this.deleted)
        {
        	String msg = "XStream is open or has already been deleted.";
            this.logger.warning(msg);
            throw new XAMException(msg);
        }
        if (this.modified) 
        {
            try 
            {
                if (this.fileName != null && this.fileName.length() > 0)
                {
                    this.close(); 
                    deleteFile(fileName);
                }
                this.modified = true;
            } 
            catch (XAMException ex) 
            {
                // Passed through unchanged so the general catch below does not wrap it.
                throw ex;
            } 
            catch (Exception iox) 
            {
                this.corrupt = true;
                throw new XAMException("Error deleting temp XStream file", iox);
            }
        }
        this.deleted = true;
    }
    
    
    /**
     * A file that is already gone counts as deleted; only a file that still exists after delete
     * fails is an error, which marks the stream corrupt.
     */
    private synchronized void deleteFile(String fname)
            throws XAMException
    {
        File tmpFile = new File(fname);
        if (tmpFile.delete() == false)
        {
            if (tmpFile.exists())
            {
                this.corrupt = true;
                String msg = "Unable to delete temp file for XStream: " + fname;
                this.logger.severe(msg);
                throw new XAMException(msg);
            }
        }
    }
    
    
    /**
     * Persists the stream into dirname and then to the device named by the XRI, returning the
     * final length. The fields of xSet are gathered first, outside the lock, as metadata for the
     * device. The on-disk move runs under the instance lock. It picks a case from deleted,
     * modified and whether the source already lies inside dirname, and leaves srcFileName pointing
     * at the persisted file with modified cleared.
     */
    protected long commit(String dirname, InfaXSet xSet, XRI _xri, String orgFileName)
            throws XAMException 
    {
    	this.logger.info(" XStream Contents : "+dirname+", Org File Name : "+orgFileName);
        
    	Map<String,String> props = new HashMap<String,String>();
    	XIterator propItr = xSet.getFieldIterator();
        
        while (propItr.hasNext()) 
        {
        	String prop = (String) propItr.next();
        	String value = null;
        	
        	// Only string-typed fields carry a value; every other field still goes into the map,
        	// with a null value.
        	if (xSet.getFieldType(prop).equalsIgnoreCase("application/vnd.snia.xam.string"))
            {
        		value = xSet.getString(prop);
            }
            
        	System.out.println("Property : "+prop+", Value : "+value);
        	props.put(prop, value);
        }
        long length;
        synchronized (this)
        {
            // Handles must be released before files are copied, deleted or measured; cloneContents
            // also refuses to run while they are open.
            close();                
            // The trailing separator makes the indexOf checks below match only paths inside this
            // directory, e.g. /data/x/ does not match /data/xy/file the way /data/x would.
            if (!dirname.endsWith(File.separator))
            {
                dirname = dirname + File.separator;
            }

            // Deleted stream: the source is removed only if it lies inside dirname and is not the
            // working copy, which delete already handled.
            if (this.deleted)
            {
                if (srcFileName != null && srcFileName.length() > 0)
                {
                    if (!srcFileName.equals(fileName)  && srcFileName.indexOf(dirname) != -1)
                    {
                        deleteFile(this.srcFileName);  
                    }
                }
            } 
            else
            {
                // pos != -1 means the source is already stored under dirname, so it is overwritten
                // in place instead of copied to a new name.
                int pos = srcFileName.indexOf(dirname);
                boolean isTmpFile = InfaVIMPersistenceMgr.isTmpFile( this.srcFileName );
                boolean srcFileExists = false;
                
                File file = null;
                // Existence is checked only when the source is a separate file from the working
                // copy; for a new stream both names are the same.
                if (this.srcFileName != null && this.srcFileName.length() > 0 && !this.srcFileName.equals(this.fileName))
                {
                	file = new File(this.srcFileName);
                    srcFileExists = file.exists();
                }

                if (pos != -1)
                {
                    if (this.modified) 
                    {                        
                        // The old persisted file is removed before the working copy is copied to
                        // its path; failing to remove it aborts the commit.
                        if (srcFileExists)
                        {
                            if (!file.delete())
                            {
                                String msg = "Failed to delete file. XSet is corrupt.";
                                this.logger.warning(msg);
                                throw new XAMException(msg);
                            }
                        } 
                        File tmpFile = new File(this.fileName);
                        String persistedFileName = file.getAbsolutePath();
                   
                        cloneContents(this.fileName, persistedFileName);
                        if (!tmpFile.delete())
                        {
                            this.logger.log(Level.WARNING,
                                    "Failed to delete temp file: " + tmpFile.getAbsolutePath());
                        }
                    } 
                } 
                else
                {                       
                    // Unchanged source from outside dirname: it is copied into a new uniquely
                    // named Infa_*.data file there.
                    if (!this.modified)
                    {
                        File outDir = new File(dirname);
                        File newFile = null;                            
                        try 
                        {
                            newFile = File.createTempFile(
                                            XSTREAM_FILE_PREFIX,
                                            XSTREAM_FILE_SUFFIX,
                                            outDir);
                        } 
                        catch (IOException iox)
                        {
                            String msg = "Could not persist XStream.";
                            this.logger.log(Level.SEVERE, msg, iox);
                            throw new XAMException(msg, iox);
                        }
                        String newName = newFile.getAbsolutePath();
            
                        cloneContents(this.srcFileName, newName);
            
                        // A temporary source is removed after copying unless
                        // InfaImportXStream.debug is set; a failed removal is only logged.
                        if (isTmpFile)
                        {
                            // the temporary source file is no longer needed
                            File tmpFile = new File(this.srcFileName);
                            
                            if(!InfaImportXStream.debug){
                	            if (!tmpFile.delete())
                	            {
                	                this.logger.log(Level.WARNING, 
                	                        "Failed to delete file: " + tmpFile.getAbsolutePath());
                	            }
                            }
                        }
                        this.srcFileName = newName;
                        this.fileName = null;
                    } 
                    else // this.modified == true
                    {
                        // Modified copy from outside dirname: the persisted name reuses the temp
                        // name with .tmp replaced by .data, e.g. Infa_4821.tmp becomes dirname +
                        // Infa_4821.data.
                        file = new File(this.fileName);
                        String newName = file.getName();             
                        pos = newName.indexOf(".tmp");
                        newName = dirname + newName.substring(0, pos)
                                                        + XSTREAM_FILE_SUFFIX;
                        cloneContents(this.fileName, newName);
                        if (!file.delete())
                        {
                            this.logger.log(Level.WARNING,
                                    "Failed to delete file: " + file.getAbsolutePath());
                        }
                        this.srcFileName = newName;
                        this.fileName = null;
                    }
                }
            }          
            // From here the committed file is the only copy, and a later write or append starts a
            // new working copy.
            this.workingFile = null;
            this.modified = false;

            File tmpFile = new File(this.srcFileName);
            // Length is read from the persisted file before the device adapters run, since the
            // file-system branch deletes that file.
            this.length = tmpFile.length();
            String mappingId = "";
            
            String deviceType = _xri.getParameterValue("device");
            this.logger.info("Device Type : "+deviceType);
            
            // Documentum upload: credentials come from dfc.properties on the context class path,
            // the metadata map gathered above goes with the file, and the returned id becomes the
            // mapping id. Any adapter failure is wrapped in XAMException.
            if (!this.deleted && deviceType.equalsIgnoreCase("documentum"))
            {
                File orgFile = new File(orgFileName);
                String tgtFileName = orgFile.getName();
                
                String deviceRepo = _xri.getParameterValue("repo");
                String deviceFolder = _xri.getParameterValue("folder");
                this.logger.info(deviceRepo+","+deviceFolder);
                
                URL url = Thread.currentThread().getContextClassLoader().getResource("dfc.properties");
                Properties p = new Properties();
				try {
					FileInputStream dfcInput = new FileInputStream(new File(url.getFile()));
					try {
						p.load(dfcInput);
					} finally {
						dfcInput.close();
					}
				} catch (FileNotFoundException e1) {
					throw new XAMException("Could not find dfc.properties.", e1);
				} catch (IOException e1) {
					throw new XAMException("Could not read dfc.properties.", e1);
				}
                String userName = p.getProperty("dfc.bof.registry.username");
                String password = p.getProperty("dfc.bof.registry.password");
                this.logger.info("user : "+userName);
                
                IDocumentumAdapter documentum = new DocumentumAdapter(tmpFile, deviceType, deviceRepo, deviceFolder, userName, password);
                
    			try {
    				mappingId = documentum.storeToDevice(tgtFileName, props);
    				this.logger.info("Id : "+mappingId);
    			} catch (Exception e) {
    				String msg = "Could not store the XStream to the device.";
    				this.logger.log(Level.SEVERE, msg, e);
    				throw new XAMException(msg, e);
    			}
                
            }
            // File-system store: the file is stored under the original file's name in the XRI
            // folder, then the local file and its directory are removed; File.delete removes a
            // directory only when it is empty.
            if (!this.deleted && deviceType.equalsIgnoreCase("filesystem"))
            {
            	this.logger.info("File System Adapter .. ");
            	String destFolder = _xri.getParameterValue("folder");
            	this.logger.info("Destination Folder = "+destFolder+", orgFileName : "+orgFileName+",tmpfile : "+tmpFile.getName());
            	
            	File orgFile = new File(orgFileName);
                String tgtFileName = orgFile.getName();
        		
        		
            	String dirPath = tmpFile.getParent();
            	File dir = new File(dirPath);
            	this.logger.info(dirPath);
            	IFSAdapter fs = new FSAdapter();
				try 
				{
	                fs.storeObject(tmpFile.getPath(), destFolder, tgtFileName);
					mappingId = tgtFileName;
					tmpFile.delete();
					dir.delete();
				} 
				catch (Exception e)
				{
					String msg = "Could not store the XStream to the folder: " + destFolder;
					this.logger.log(Level.SEVERE, msg, e);
					throw new XAMException(msg, e);
				} 
            }
            
            // mappingId stays empty for deleted streams and for device types other than the two
            // handled above.
            xSet.setMappingId(mappingId);
            length = this.length;
        }
        return length;
    }

    
    /**
     * Releases handles and, for a modified stream, removes the working copy, which discards
     * pending writes. A failed removal is only logged, and the modified flag is left as it is.
     */
    public void cleanupUncommitedChanges() 
    {
        close();
        if (this.modified)
        {
            File file = new File(this.workingFile.getAbsolutePath());

            if (!file.delete())
            {
                this.logger.log(Level.WARNING,
                        "Failed to cleanup temp file: "
                                + this.workingFile.getAbsolutePath());
            }
        }
    }
    
    
    /**
     * Opens the working copy for appending. When none exists yet, openTrunc creates an empty one
     * and the source is copied into it block by block, so appended data lands after the existing
     * content. The copy handles are then closed and the working file is reopened in append mode.
     * Any I/O failure marks the stream corrupt and closes whatever was opened.
     */
    private void openAppend()
            throws XAMException
    {
        FileChannel fic = null;
        
        if (this.deleted)
        {
            String msg = "XStream is already open or has been deleted.";
            this.logger.warning(msg);
            throw new XAMException(msg);
        }

        try 
        {
            // An empty or null fileName means this stream has no working copy yet.
            if (this.fileName == null || this.fileName.length() == 0)
            {
            	this.openTrunc();
            	
            	this.fr = new FileReader(this.srcFileName);
            	this.fis = new FileInputStream(this.srcFileName);
            	fic = this.fis.getChannel();
            	
            	byte [] b = new byte[BUFFER_SIZE];
            	ByteBuffer  bb = ByteBuffer.wrap(b);
            	int numRead;
            	
            	numRead = fic.read(bb);           	
            	while (numRead > 0)
            	{
            	    // Only the bytes actually read are written, so the last block of a 2500-byte
            	    // source writes 500 bytes, not 1000; the loop ends when read returns -1 at end
            	    // of file.
            	    ByteBuffer bbOut = ByteBuffer.wrap(b,0,numRead);
            	    fc.write(bbOut);
                    // clear resets position and limit so the next read can fill the whole array
                    // again.
                    bb.clear();
            	    numRead = fic.read(bb);
            	}
            	// The truncating handles from openTrunc are closed here and replaced below by
            	// append-mode ones.
            	fc.close();
            	this.fw.close();
            	this.fos.close();
            	
            	this.fr.close();
            	fic.close();
            	fis.close();
            }
            this.logger.info("openAppend : "+this.workingFile);
	    this.fw = new FileWriter(this.workingFile, true);
            this.fos = new FileOutputStream (this.workingFile, true);
            this.fc = this.fos.getChannel();
        } 
        catch (IOException ex)
        {
            this.corrupt = true;
            try
            {
                if (fic != null)
                {
                    fic.close();
                    fic = null;
                }
                if (this.fis != null)
                {
                    this.fis.close();   
                    this.fis = null;
                }
                if (this.fr != null)
                {
                    this.fr.close();
                    this.fr = null;
                }
                if (this.fw != null)
                {
                    this.fw.close();
                    this.fw = null;
                }
                if (this.fos != null)
                {
                    this.fos.close();
                    this.fos = null;
                }
                if (this.fc != null)
                {
                    this.fc.close();
                    this.fc = null;
                }
            } 
            catch (Exception exc)
            {
                this.logger.log(Level.WARNING, "Failed to close all io streams for file: " + this.workingFile);
            }
            
            String msg = "Could not open the XStream.";
            this.logger.log(Level.SEVERE, msg, ex);
            throw new XStreamException(msg, ex);
        }
        this.closed = false;
        this.modified = true;
    }
    
    
    /**
     * Starts a fresh, empty working copy named Infa_*.tmp in the default temp directory and opens
     * a writer, a stream and a channel on it. A stream with no source adopts the working file as
     * its source. Length is reset to zero, and any failure marks the stream corrupt and throws
     * XStreamException.
     */
    private void openTrunc()
            throws XAMException
    {
        if (this.deleted )
        {
            String msg = "XStream is already open or deleted.";
            this.logger.warning(msg);
            throw new XAMException(msg);
        }
        
        try 
        {
            this.workingFile = File.createTempFile(
                    XSTREAM_FILE_PREFIX,
                    ".tmp");
            this.fileName = this.workingFile.getAbsolutePath();
            if (this.srcFileName == null || this.srcFileName.length() == 0)
            {
                this.srcFileName = this.fileName;                    
            }
            this.logger.info("TMP file : "+this.workingFile);
            this.fw = new FileWriter(this.workingFile);
            this.fos = new FileOutputStream (this.workingFile, false);
            this.fc = this.fos.getChannel();
            this.fc.truncate(0);
            this.length = 0;
        } 
        catch (Exception ex)
        {
            this.corrupt = true;
            throw new XStreamException("Could not create XStream. Error opening file.", ex);
        }
        this.closed = false;
        this.modified = true;
    }


    /**
     * Copies src over dest byte for byte, creating dest if needed; each branch of commit that
     * stores data uses it. It requires the stream to be closed and not deleted, and it ends by
     * closing both its own handles and the instance ones.
     */
    private void cloneContents(String src, String dest)
            throws XAMException
    {
        if (!this.closed || this.deleted)
        {
            String msg = "XStream is already open or has been deleted.";
            this.logger.warning(msg);
            throw new XAMException(msg);
        }
        
        File srcFile = null;
        File destFile = null;
        
        FileReader srcfr = null;
        FileInputStream srcfis = null;

        FileOutputStream destfos = null;
        FileChannel fic = null;
        FileChannel foc = null;
        
        try
        {
        	srcFile = new File(src);
            destFile = new File(dest);
            destFile.createNewFile();
            
              this.logger.info("XSTREAM : "+dest);
              // Opened in append mode and then truncated, so any earlier contents of dest are
              // discarded before copying.
              destfos = new FileOutputStream(dest,true);
              foc = destfos.getChannel();
              foc.truncate(0);
   
              srcfr = new FileReader(srcFile);
              srcfis  = new FileInputStream(srcFile);
              fic = srcfis.getChannel();

              byte [] b = new byte[BUFFER_SIZE];
              ByteBuffer  bb = ByteBuffer.wrap(b);
              int numRead;
              numRead = fic.read(bb);
            	
              while (numRead > 0)
              {
            	  ByteBuffer bbOut = ByteBuffer.wrap(b,0,numRead);
            	  foc.write(bbOut);
            	  destfos.flush();
            	  bb.clear();
                  numRead = fic.read(bb);
              }
        } 
        catch (IOException ex)
        {
            String msg = "Could not copy the XStream data.";
            this.logger.log(Level.SEVERE, msg, ex);
            throw new XStreamException(msg, ex);
        } 
        finally 
        {
            // The names follow the order in which the switch closes the resources, so names[i - 1]
            // identifies the one that failed.
            String[] names = new String[]{"input file channel", "source input stream",
                                            "destination output stream", "output file channel",
                                            "source file reader"};
            // i is advanced before each close so a failure resumes with the next resource
            int i = 0;
            while (i < names.length)
            {
                try 
                {
                    // Cases 0 to 3 fall through and then break; the source reader is closed after
                    // i is bumped to 5, which ends the loop after one full pass.
                    switch (i)
                    {
                        case 0:
                            i++;
                            if (fic != null)
                            {
                                fic.close();
                            }
                        case 1:
                            i++;
                            if (srcfis != null)
                            {
                                srcfis.close();
                            }
                        case 2:
                            i++;
                            if (destfos != null)
                            {
                                destfos.close();
                            }
                        case 3:
                            i++;
                            if (foc != null)
                            {
                                foc.close();
                            }
                            break;
                        case 4:
                            break;
                    }
                    i++;
                    if (srcfr != null)
                    {
                        srcfr.close();
                    }
                } 
                catch (Exception exc)
                {
                    this.logger.log(Level.WARNING, "Unable to close " + names[i - 1], exc);
                }
            }
            
            fic = null;
            srcfis = null;
            foc = null;
            destfos = null;
            srcfr = null;
            // Instance handles are released too, leaving the stream in the closed state.
            close(); 
        }
    }
    
    
    /**
     * Sets closed first and never throws; each failed close is logged and the remaining resources
     * are still closed.
     */
    private void close()
    {
        this.closed = true;
            
        String[] names = new String[]{"input stream", "file channel", "file writer",
                                        "output stream", "file reader"};
        
        // i is advanced before each close so a failure resumes with the next resource
        int i = 0;
        while (i < names.length)
        {
            try 
            {
                // Trace: if fc.close throws, i is 2, so names[1] is logged and the next pass
                // resumes at case 2 with the writer.
                switch (i)
                {
                    case 0:
                        i++;
                        if (fis != null)
                        {
                            fis.close();
                        }
                    case 1:
                        i++;
                        if (fc != null)
                        {
                            fc.close();
                        }
                    case 2:
                        i++;
                        if (fw != null)
                        {
                            fw.close();
                        }
                    case 3:
                        i++;
                        if (fos != null)
                        {
                            fos.close();
                        }
                        break;
                    case 4:
                        break;
                }
                i++;
                if (fr != null)
                {
                    fr.close();
                }
            } 
            catch (Exception exc)
            {
                this.logger.log(Level.WARNING, "Unable to close " + names[i - 1], exc);
            }
        }
        // Nulling the fields lets later null checks treat the stream as having no open handles.
        fc = null;
        fr = null;
        fw = null;
        fis = null;
        fos = null;
    }
    
    
    protected boolean isModified()
    {
        return this.modified;
    }
    protected boolean isClosed()
    {
        return this.closed;
    }
    protected boolean isAbandoned()
    {
        return this.abandoned;
    }
    protected boolean isCorrupt()
    {
        return this.corrupt;
    }
    /**
     * Size given at construction, zero after openTrunc, and the persisted file's size after
     * commit.
     */
    protected long getLength()
    {
        return this.length;
    }
    protected String getAbsoluteLocation()
    {
        return this.srcFileName;
    }
    /**
     * Only the file-name part of the source path, or an empty string when there is no source.
     */
    protected String getLocationName()
    {
        String name = "";
        if (this.srcFileName != null)
        {
            File file = new File(this.srcFileName);
            name = file.getName();
        }
        return name;
    }
}
