package com.vallaza.xam.vim.exception;

/**
 * Unchecked, so the SAX handler can throw it from nested structure checks without declaring it;
 * startElement wraps it in a SAXException.
 */
public class MalformedXmlException extends RuntimeException {
    /** Serial version UID **/
    private static final long serialVersionUID = 101L;

    /**
     * Instantiates a new malformed xml exception.
     *
     * @param message
     *        the detail message
     */
    public MalformedXmlException(String message) {
        super(message);
    }
}
