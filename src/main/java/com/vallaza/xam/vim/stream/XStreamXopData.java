/*
 * Describes one stream entry by its XUID, field name, content id, offset, type strings and
 * temporary file, with static helpers that find an entry by content id or field name and remove
 * the temp files of a set of entries.
 */
package com.vallaza.xam.vim.stream;

import java.io.File;

import org.snia.xam.XUID;

public class XStreamXopData
{
    public XUID xuid;
    public String xuidString;
    public String fieldName;
    public String cid;
    /**
     * Stays -1 until an offset is assigned.
     */
    public long offset = -1;
    public String primaryType = "";
    public String subType = "";
    public String encodingType = "";
    public String tmpFilename = "";
    
    /**
     * Returns the index of the first entry whose cid or fieldName equals the argument after angle
     * brackets are stripped, e.g. "<part1>" becomes "part1". Returns -1 when nothing matches or
     * streams is null.
     */
    public static int findFieldEntry(String cidOrFieldName, XStreamXopData[] streams)
    {
        int index = -1;
        
        if (streams != null)
        {
            int pos = cidOrFieldName.indexOf("<");
            
            if (pos != -1)
            {
                cidOrFieldName = cidOrFieldName.substring(pos+1);
            }
            
            pos = cidOrFieldName.indexOf(">");
            
            if (pos != -1)
            {
                cidOrFieldName = cidOrFieldName.substring(0, pos);
            }

            for (int i=0; i < streams.length; i++)
            {
                if (streams[i].cid.equals(cidOrFieldName) || streams[i].fieldName.equals(cidOrFieldName))
                {
                    index = i;
                    break;
                }
            }
        }
            
        return index;
    }
    
    
    /**
     * Deletes each entry's temp file unless InfaImportXStream.debug is set. Null entries are
     * skipped, a file that is already gone counts as removed, and false means at least one file
     * remains.
     */
    protected static boolean cleanup(XStreamXopData[] streams)
    {
        boolean success = true;
        
        if (streams != null)
        {
            for (int i=0; i < streams.length; i++)
            {
                if (streams[i] != null && streams[i].tmpFilename != null)
                {
                    File file = new File(streams[i].tmpFilename);
                    if(!InfaImportXStream.debug){
                        if (!file.delete() && file.exists())
                        {
                            success = false;
                        }
                    }
                }
            }
        }
        return success;
    }
}
