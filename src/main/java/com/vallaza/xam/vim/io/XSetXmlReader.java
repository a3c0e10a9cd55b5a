/*
 * SAX handler that rebuilds an XSet's properties, retention policy references and stream fields
 * from XSet XML. Start tags set nesting flags, check that the tag sits inside the right parents
 * and capture attributes, while characters collects each element's text into a per-element buffer.
 * At each end tag the text is converted by processCharacters into value_object and
 * value_mime_type, which completeValue then hands to a policy, to a property inside a policy, or
 * to the XSet or the system field map. Stream fields take their file path from the persistence
 * manager, using the XUID read earlier from the ".xset.xuid" property, or, when importing, from
 * the temporary files in xstreamsImportData matched by field name.
 */
package com.vallaza.xam.vim.io;

import com.vallaza.xam.vim.InfaXSet;
import com.vallaza.xam.vim.InfaXUID;
import com.vallaza.xam.vim.exception.MalformedXmlException;
import com.vallaza.xam.vim.retention.InfaRetentionPolicyReference;
import com.vallaza.xam.vim.stream.InfaStreamField;
import com.vallaza.xam.vim.stream.XStreamXopData;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParserFactory;

import org.snia.xam.XAMException;
import org.snia.xam.XSet;
import org.snia.xam.XUID;
import org.snia.xam.base.Field;
import org.snia.xam.base.Property;
import org.snia.xam.util.ISO8601Date;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XSetXmlReader extends DefaultHandler {
	/**
	 * One factory is shared by every reader; its features are set once when the class loads, and a
	 * parser that rejects a feature keeps its defaults.
	 */
	public static final SAXParserFactory factory = SAXParserFactory.newInstance();

	static {
		// Do not resolve external entities in parsed XSet XML
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			// feature not supported by this parser implementation
		}
	}

	/**
	 * Nesting flags: each is set by its start tag and cleared by the matching end tag, and the
	 * require helpers and processCharacters decide by them.
	 */
	boolean inPolicies = false;
	boolean inPolicy = false;
	boolean inXSets = false;
	boolean inXSet = false;
	boolean inXStreams = false;
	boolean inXStream = false;
	boolean inProperties = false;
	boolean inProperty = false;
	boolean inString = false;
	boolean inDatetime = false;
	boolean inBoolean = false;
	boolean inInteger = false;
	boolean inDouble = false;
	boolean inXUID = false;
	boolean inXStreamData = false;
	boolean inCharacters = false;
	boolean inXStreamXOPInclude = false;
	/**
	 * name, propType, binding and readOnly are written by both property and xstream start tags;
	 * the xstream values are read later, when the stream data or XOP include text is converted.
	 */
	String name = null;
	String propType = null;
	boolean binding = false;
	boolean readOnly = false;
	InfaRetentionPolicyReference policy_reference;
	HashMap<String, InfaRetentionPolicyReference> policy_reference_map = null;
	Property current_property;
	/**
	 * Handed from processCharacters to completeValue within the same endElement call.
	 */
	Object value_object;
	String value_mime_type;
	String xopHrefCID = "";
	/**
	 * Taken from the xstream length attribute; Long.parseLong fails when it is missing, and
	 * startElement wraps that failure.
	 */
	long length = 0;

	boolean debug = false;
	/**
	 * Properties whose names start with "." are collected here instead of being added to the XSet.
	 */
	Map<String, Field> systemFields = new HashMap<String, Field>();

	/**
	 * Text buffers keyed by element name, created at the start tag and removed at the end tag.
	 */
	HashMap<String, StringBuffer> elementValues = new HashMap<String, StringBuffer>();

	String currentElement = null;

	InfaXSet xset = null;
	/**
	 * Stays null unless the constructor taking import data is used.
	 */
	XStreamXopData[] xstreamsImportData = null;
	boolean importingXSet = false;
	/**
	 * Captured from the ".xset.xuid" property and used to resolve stream file paths, so that
	 * property has to be read before the stream data it serves.
	 */
	XUID xuid = null;

	private Logger logger = null;

	@SuppressWarnings("unused")
	private XSetXmlReader() {
		xset = new InfaXSet();
	}

	public XSetXmlReader(InfaXSet curXSet) throws XAMException {
		xset = curXSet;
		// The XSet must already belong to an XSystem, because the logger comes from it.
		this.logger = curXSet.getXSystem().getLogger();
	}

	public XSetXmlReader(InfaXSet curXSet, boolean importing) throws XAMException {
		this(curXSet);
		importingXSet = importing;
	}

	public XSetXmlReader(InfaXSet curXSet, XStreamXopData[] xstreamsImportData) throws XAMException {
		// Supplying import data always switches the reader into import mode.
		this(curXSet, true);
		this.xstreamsImportData = xstreamsImportData;
	}

	public XSet getXSet() {
		return xset;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map getSystemFields() {
		return systemFields;
	}

	public void setImportingXSet(boolean importing) {
		importingXSet = importing;
	}

	private void addSystemField(Field field) {
		systemFields.put(field.getName(), field);
	}

	/**
	 * Each require helper checks the outer levels first, so the message names the nearest missing
	 * parent; for example an xstreams tag inside xsets but outside any xset gives "xstreams tag
	 * detected outside of xset".
	 */
	private void requireXSets(String tag) {
		if (!inXSets) {
			throw new MalformedXmlException(tag + " tag detected outside of " + "xsets");
		}
	}

	private void requireXSet(String tag) {
		requireXSets(tag);
		if (!inXSet) {
			throw new MalformedXmlException(tag + " tag detected outside of " + "xset");
		}
	}

	private void requireXStreams(String tag) {
		requireXSet(tag);
		if (!inXStreams) {
			throw new MalformedXmlException(tag + " tag detected outside of " + "xstreams");
		}
	}

	private void requireXStream(String tag) {
		requireXStreams(tag);
		if (!inXStream) {
			throw new MalformedXmlException(tag + " tag detected outside of " + "xstream");
		}
	}

	private void requireProperties(String tag) {
		requireXSet(tag);
		if (!inProperties) {
			throw new MalformedXmlException(tag + " tag detected outside of " + "properties");
		}
	}

	/**
	 * Value tags are accepted inside either a property or a policy.
	 */
	private void requirePropertyOrPolicies(String tag) {
		if (!inProperty && !inPolicy) {
			throw new MalformedXmlException(tag + " tag detected outside of " + "policy" + " or " + "property");
		}
	}

	private void requirePropertiesOrPolicies(String tag) {
		if (!inProperties && !inPolicy) {
			throw new MalformedXmlException(tag + " tag detected outside of " + "policy" + " or " + "properties");
		}
	}

	/**
	 * Start element.
	 *
	 * @param uri the uri
	 * @param localName the local name
	 * @param qName the q name
	 * @param attributes the attributes
	 * @throws SAXException the sAX exception
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		try {
			if (debug) {
				logger.info("starting: " + qName);
			}

			currentElement = qName;
			// A fresh buffer is opened for each start tag and replaces any buffer still held under
			// the same name.
			elementValues.put(currentElement, new StringBuffer());

			if ("xsets".equals(qName)) {
				if (inXSets) {
					throw new MalformedXmlException("Nested xsets tag detected");
				}
				inXSets = true;
			} else if ("policies".equals(qName)) {
				inPolicies = true;
				// Each policies element starts a new map, which is handed to the XSet at its end
				// tag.
				policy_reference_map = new HashMap<String, InfaRetentionPolicyReference>();
			} else if ("policy".equals(qName)) {
				inPolicy = true;
				// Boolean.valueOf returns false for a missing attribute; the value stays empty
				// until a value element inside the policy sets it.
				policy_reference = new InfaRetentionPolicyReference(attributes.getValue("name"), attributes.getValue("type"), "",
						Boolean.valueOf(attributes.getValue("binding")), Boolean.valueOf(attributes.getValue("readOnly")));
			} else if ("string".equals(qName)) {
				requirePropertyOrPolicies(qName);
				if (debug)
					logger.info("String value: " + qName);
				inString = true;
			} else if ("boolean".equals(qName)) {
				requirePropertyOrPolicies(qName);
				inBoolean = true;
				if (debug)
					logger.info("Boolean value: " + qName);
			} else if ("date".equals(qName)) {
				requirePropertyOrPolicies(qName);
				if (debug)
					logger.info("Datetime value: " + qName);
				inDatetime = true;
			} else if ("integer".equals(qName)) {
				requirePropertyOrPolicies(qName);
				inInteger = true;
				if (debug)
					logger.info("Integer value: " + qName);
			} else if ("double".equals(qName)) {
				requirePropertyOrPolicies(qName);
				inDouble = true;
				if (debug)
					logger.info("Double value: " + qName);
			} else if ("xuid".equals(qName)) {
				requirePropertyOrPolicies(qName);
				inXUID = true;
				if (debug)
					logger.info("XUID value: " + qName);
			} else if ("property".equals(qName)) {
				requirePropertiesOrPolicies(qName);
				inProperty = true;

				binding = Boolean.parseBoolean(attributes.getValue("binding"));
				name = attributes.getValue("name");
				propType = attributes.getValue("type");
				readOnly = Boolean.parseBoolean(attributes.getValue("readOnly"));
				// Created with string type and an empty value; completeValue later sets the real
				// value and mime type.
				current_property = new Property(attributes.getValue("name"), "application/vnd.snia.xam.string", "", Boolean.valueOf(attributes.getValue("binding")),
						Boolean.valueOf(attributes.getValue("readOnly")));

				if (debug)
					logger.info("Property name: " + name);
			}

			// Inside policies the XSet structure tags are not tracked; only the value and property
			// branches above apply there.
			if (!inPolicies) {
				if ("xset".equals(qName)) {
					requireXSets(qName);
					if (inXSet) {
						throw new MalformedXmlException("Nested xset tag detected");
					}
					inXSet = true;
				} else if ("xstreams".equals(qName)) {
					requireXSet(qName);
					inXStreams = true;
				} else if ("xstream".equals(qName)) {
					requireXStreams(qName);
					inXStream = true;

					binding = Boolean.parseBoolean(attributes.getValue("binding"));
					name = attributes.getValue("name");
					propType = attributes.getValue("type");
					readOnly = Boolean.parseBoolean(attributes.getValue("readOnly"));
					length = Long.parseLong(attributes.getValue("length"));

					if (debug)
						logger.info("Stream Field name: " + name);
				} else if ("properties".equals(qName)) {
					requireXSet(qName);
					inProperties = true;
				} else if ("org.snia.refvim.xstream_data".equals(qName)) {
					requireXStream(qName);
					inXStreamData = true;
				} else if ("xop:Include".equals(qName)) {
					requireXStream(qName);
					inXStreamXOPInclude = true;
					xopHrefCID = attributes.getValue("href");
				}
			}
		} catch (Exception e) {
			// Wraps every failure, including MalformedXmlException, so the parser stops with the
			// tag name in the message.
			throw new SAXException("Unexpected exception while processing start tag: " + qName, e);
		}
	}

	public void characters(char[] ch, int start, int length) {
		inCharacters = true;
		if (debug) {
			logger.info("\"" + new String(ch, start, length) + "\"");
		}
		String value = new String(ch, start, length);

		// Chunks that are only whitespace, such as indentation between tags, are skipped; other
		// chunks are appended untrimmed to the buffer of the most recently opened element.
		if (!value.trim().equals("")) {
			elementValues.get(currentElement).append(value);
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (debug) {
			logger.info("leaving element:" + qName);
		}

		try {
			String value = elementValues.get(qName).toString();
			elementValues.remove(qName);

			// Every element is converted, also an empty one such as <string></string> or
			// <xop:Include/>, so no value is left over from the previous element.
			processCharacters(qName, value);
			inCharacters = false;

			if ("xsets".equals(qName)) {
				requireXSets(qName);
				inXSets = false;
			} else if ("xset".equals(qName)) {
				requireXSet(qName);
				inXSet = false;
			} else if ("policies".equals(qName)) {
				inPolicies = false;
				// The XSet receives the map of every policy read in this policies element.
				xset.setRetentionPolicyReferences(policy_reference_map);
				policy_reference = null;
			} else if ("policy".equals(qName)) {
				inPolicy = false;
				// Keyed by policy name, so a later policy with the same name replaces the earlier
				// one.
				policy_reference_map.put(policy_reference.getName(), policy_reference);
			} else if ("xstreams".equals(qName)) {
				inXStreams = false;
			} else if ("xstream".equals(qName)) {
				name = null;
				inXStream = false;
			} else if ("properties".equals(qName)) {
				inProperties = false;
			} else if ("property".equals(qName)) {
				name = null;
				inProperty = false;
			} else if ("boolean".equals(qName)) {
				// The value flags are cleared only after processCharacters has used them;
				// completeValue depends only on inPolicy and inProperty.
				inBoolean = false;
				completeValue();
			} else if ("string".equals(qName)) {
				inString = false;
				completeValue();
			} else if ("date".equals(qName)) {
				inDatetime = false;
				completeValue();
			} else if ("double".equals(qName)) {
				inDouble = false;
				completeValue();
			} else if ("integer".equals(qName)) {
				inInteger = false;
				completeValue();
			} else if ("xuid".equals(qName)) {
				inXUID = false;
				completeValue();
			} else if ("org.snia.refvim.xstream_data".equals(qName)) {
				inXStreamData = false;
			} else if ("xop:Include".equals(qName)) {
				inXStreamXOPInclude = false;
			}

		} catch (Exception e) {
			throw new SAXException("Error closing element " + qName, e);
		}
	}

	/**
	 * Routes the converted value: a value directly inside a policy becomes the policy value, a
	 * property inside a policy is finished and attached to that policy, and any other property is
	 * stored. For example <policy><property><integer>5</integer></property></policy> sets Long 5
	 * with int mime type on the property and adds it to the policy reference.
	 */
	private void completeValue() throws XAMException {
		if (inPolicy && !inProperty) {
			policy_reference.setValue(value_object, value_mime_type);
		} else if (inPolicy && inProperty) {
			current_property.setValue(value_object, value_mime_type);
			policy_reference.addReference(current_property);

			// Cleared so that a second value element in the same property does not reuse this
			// property.
			current_property = null;
		} else if (inProperty) {
			addProperty(value_object, value_mime_type);
		}
	}

	private void addProperty(Object value, String mime_type) throws XAMException {
		current_property.setValue(value, mime_type);
		// A leading dot marks a system field, which goes to systemFields instead of the XSet.
		boolean systemField = current_property.getName().startsWith(".");

		if (systemField) {
			addSystemField(current_property);
		} else {
			xset.addField(current_property);
		}

		if (current_property.getName().equals(".xset.xuid")) {
			// Remembered for building stream file paths in non-import mode.
			xuid = (XUID)current_property.getValue();
		}

		current_property = null;
	}

	/**
	 * Process characters.
	 *
	 * @param qName the q name
	 * @param value the collected text of the element
	 */
	protected void processCharacters(String qName, String value) {
		try {
			// The first set flag decides the conversion; at the end tags of structure elements
			// these flags are normally all clear, so nothing is converted.
			if (inBoolean) {
				value_object = Boolean.valueOf(value);
				value_mime_type = "application/vnd.snia.xam.boolean";
			} else if (inDatetime) {
				// A date that cannot be parsed raises ParseException, wrapped below.
				value_object = ISO8601Date.toCalendar(value);
				value_mime_type = "application/vnd.snia.xam.datetime";
			} else if (inString) {
				value_object = value;
				value_mime_type = "application/vnd.snia.xam.string";

				if (inPolicy && !inProperty) {
					if (debug)
						logger.info("Setting policy reference: " + value);

					// A string directly inside a policy also sets the policy value, using the
					// policy type as mime type; completeValue then sets it again with the string
					// mime type. A string of a property inside the policy leaves it alone.
					policy_reference.setValue(value, policy_reference.getType());
				}
			} else if (inInteger) {
				// Integers become Long; text such as "abc" raises NumberFormatException, wrapped
				// below and again as SAXException by endElement.
				value_object = Long.valueOf(value);
				value_mime_type = "application/vnd.snia.xam.int";
			} else if (inDouble) {
				value_object = Double.valueOf(value);
				value_mime_type = "application/vnd.snia.xam.double";
			} else if (inXUID) {
				logger.info("XSetXMLReader : "+value);
				value_object = InfaXUID.getInstance(value);
				value_mime_type = "application/vnd.snia.xam.xuid";
			} else if (inXStreamData && !importingXSet) {
					
				// Outside import mode the element text names the stored stream, and the
				// persistence manager turns it and the XSet's XUID into an absolute path.
				String fileLocation = xset.getXSystem().getPersistenceMgr().getStreamFieldAbsolutePath(xuid, value);
				if (debug)
					logger.info("Stream Name: " + fileLocation);

				// Name, type, length and flags come from the attributes of the enclosing xstream
				// start tag.
				InfaStreamField rField = new InfaStreamField(name, propType, length, binding, readOnly, fileLocation, logger);
				xset.addField(rField);
				
			} else if (inXStreamXOPInclude && importingXSet) {

				// In import mode the location is found by field name in the import data; the href
				// attribute is not used for it.
				String dataLocation = getXStreamDataLocation(name);
				InfaStreamField rField = new InfaStreamField(name, propType, length, binding, readOnly, dataLocation, logger);
				xset.addField(rField);
			}
		} catch (NumberFormatException ex) {
			// Rethrown unchecked because processCharacters declares no checked exceptions;
			// endElement wraps them as SAXException.
			throw new RuntimeException("Failed to set value " + value + " for " + name + ": " + ex, ex);
		} catch (XAMException xe) {
			throw new RuntimeException("Failed to set value " + value + " for " + name + ": " + xe, xe);
		} catch (ParseException pe) {
			throw new RuntimeException("Failed to parse date " + value + " for " + name + ": " + pe, pe);
		}
	}
	
	private String getXStreamDataLocation(String fieldName) throws XAMException {
		String xstreamLocation = "";
		
		if (importingXSet) {
			// findFieldEntry returns -1 when no entry matches the field name, which is reported as
			// missing data.
			int index = XStreamXopData.findFieldEntry(fieldName, xstreamsImportData);
			
			if (index == -1)
				throw new XAMException("Error parsing XSet XML. Missing data for XStream field: "+fieldName);
			xstreamLocation = xstreamsImportData[index].tmpFilename;
		}
		
		// Empty when not importing; processCharacters calls this only in import mode.
		return xstreamLocation;
	}

}
