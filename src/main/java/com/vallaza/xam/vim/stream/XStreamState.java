/*
 * Defines a fixed set of XStream states as shared constants, each registering itself in a static
 * list when created. Predicates group them into reader, writer, import, export, open and corrupt
 * families, and getCorruptState maps a healthy open state to its corrupt counterpart.
 */
package com.vallaza.xam.vim.stream;

import com.vallaza.xam.vim.OperationalState;

import java.util.Vector;

public class XStreamState extends OperationalState
{
    /**
     * Declared before the constants so it already exists when each constructor adds itself during
     * class initialization.
     */
    protected static Vector<XStreamState> states = new Vector<XStreamState>();
    
    public static final XStreamState ABANDONED = new XStreamState("ABANDONED");
    public static final XStreamState CLOSED = new XStreamState("CLOSED");
    public static final XStreamState READER = new XStreamState("READER");
    public static final XStreamState READ_CORRUPT = new XStreamState("READ_CORRUPT");
    public static final XStreamState EXPORT_READER = new XStreamState("EXPORT_READER");
    public static final XStreamState EXPORT_READ_CORRUPT = new XStreamState("EXPORT_READ_CORRUPT");    
    public static final XStreamState WRITER = new XStreamState("WRITER");
    public static final XStreamState WRITE_CORRUPT = new XStreamState("WRITE_CORRUPT");
    public static final XStreamState IMPORT_WRITER = new XStreamState("IMPORT_WRITER");
    public static final XStreamState IMPORT_WRITE_CORRUPT = new XStreamState("IMPORT_WRITE_CORRUPT");
    
    private XStreamState(String state)
    {
        super(state);
        addState(this);
    }

    private void addState(XStreamState newState)
    {
        states.add(newState);
    }
    
    
    /**
     * Returns a copy so callers cannot alter the registry.
     */
    protected static Vector<XStreamState> getValidStates()
    {
        return (Vector<XStreamState>)states.clone();
    }
    
    public boolean isAbandoned()
    {
        return this.equals(ABANDONED);
    }
    
    public boolean isClosed()
    {
        return this.equals(CLOSED);
    }

    public boolean isExport()
    {
        return (this.equals(EXPORT_READER) || this.equals(EXPORT_READ_CORRUPT));
    }
    
    public boolean isExportReader()
    {
        return this.equals(EXPORT_READER);
    }

    public boolean isReader()
    {
        return this.equals(READER);
    }
    
    /**
     * True for READER, READ_CORRUPT, EXPORT_READER and EXPORT_READ_CORRUPT.
     */
    public boolean isOpenReadMode()
    {
        boolean openRead = false;
        
        if (this.isExport() || this.isReader() || this.equals(READ_CORRUPT))
        {
            openRead = true;
        }
        return openRead;
    }

    public boolean isImportWriter()
    {
        return this.equals(IMPORT_WRITER);
    }
    
    public boolean isImport()
    {
        return (this.equals(IMPORT_WRITER) || this.equals(IMPORT_WRITE_CORRUPT));
    }
    
    public boolean isWriter()
    {
        return this.equals(WRITER);
    }
    
    /**
     * True for WRITER, WRITE_CORRUPT, IMPORT_WRITER and IMPORT_WRITE_CORRUPT.
     */
    public boolean isOpenWriteMode()
    {
        boolean openWrite = false;
        
        if (this.isImport() || this.isWriter() || this.equals(WRITE_CORRUPT))
        {
            openWrite = true;
        }
        return openWrite;
    }
    
    /**
     * True for every state except CLOSED, including ABANDONED and the corrupt states.
     */
    public boolean isOpen()
    {
        return !this.equals(CLOSED);
    }
    
    public boolean isCorrupt()
    {
        return (this.equals(READ_CORRUPT) || this.equals(WRITE_CORRUPT)
                || this.equals(EXPORT_READ_CORRUPT)
                || this.equals(IMPORT_WRITE_CORRUPT));
    }

    /**
     * Maps READER, WRITER, IMPORT_WRITER and EXPORT_READER to their corrupt counterparts; any
     * other state, such as CLOSED or one that is already corrupt, is returned unchanged.
     */
    public XStreamState getCorruptState()
    {
        XStreamState corruptState = this;
        
        if (this.isReader())
        {
            corruptState = READ_CORRUPT;
        }
        else if (this.isWriter())
        {
            corruptState = WRITE_CORRUPT;
        }
        else if (this.isImportWriter())
        {
            corruptState = IMPORT_WRITE_CORRUPT;
        }
        else if (this.isExportReader())
        {
            corruptState = EXPORT_READ_CORRUPT;
        }
        return corruptState;
    }
}
