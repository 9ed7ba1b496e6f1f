/*
 * Builds SOAP request envelopes as an in-memory DOM, posts them over HTTP, parses the XML reply
 * and offers tag-name lookups on it. One document, with its header and operation element, is kept
 * in fields and reused across requests. A request runs in this order: createEnvelope, setHeader,
 * setBody, appendValue or appendChild calls, then sendMessage or sendMultipartMessage. The lookup
 * helpers then read the returned Document. Send failures are logged and turn into a null reply
 * rather than an exception.
 */
package com.obvivio.ps.mybirt.idapi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HandSoapIdapi {
	/**
	 * Created once by createEnvelope and shared by every later request; only the header contents
	 * and the operation element are replaced between calls.
	 */
	protected Document _doc;
	protected Element _root;
	protected Element _header;
	/**
	 * Holds the operation element inside SOAP-ENV:Body, not the Body element itself; setBody
	 * relies on its parent being the Body.
	 */
	protected Element _body;
	
	protected String _serverurl;

	/**
	 * Sent as the Locale header element by every setHeader call; setting it to null leaves that
	 * element out.
	 */
	protected String _locale="en_GB";
	protected String _lastError;
	
	protected Logger _logger;
	
	public void setLogger(Logger logger) {
		_logger = logger;
	}
	
	public HandSoapIdapi(String serverurl, Logger logger) {
		_serverurl = serverurl;
		_logger = logger;
	}
	
	public void setLocale(String locale) {
		_locale = locale;
	}

	public String getLastErrorMsg() {
		return _lastError;
	}

	/**
	 * Requires createEnvelope first. The header is created on the first call and appended after
	 * whatever the root already holds, so it only precedes the Body if setHeader runs before the
	 * first setBody.
	 */
	protected void setHeader(String volume, String authid) {
		if (_header == null) {
			_header = _doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "SOAP-ENV:Header");
			_root.appendChild(_header);
		}
		// Clears the previous request's values so TargetVolume, Locale and AuthId do not pile up;
		// each is then re-added only when non-null, in that order.
		removeAllChildren(_header);
		
		if (volume != null) {
			Element elvolume = _doc.createElement("TargetVolume");
			elvolume.appendChild(_doc.createTextNode(volume));
			_header.appendChild(elvolume);
		}
		if (_locale != null) {
			Element ellocale = _doc.createElement("Locale");
			ellocale.appendChild(_doc.createTextNode(_locale));
			_header.appendChild(ellocale);
		}
		if (authid != null) {
			Element elauth = _doc.createElement("AuthId");
			elauth.appendChild(_doc.createTextNode(authid));
			_header.appendChild(elauth);
		}
	}
	/**
	 * Later calls keep the existing document, header and body and just return true. It returns
	 * false only when no parser can be configured, leaving _doc null.
	 */
	protected boolean createEnvelope() {
		if (_doc == null) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		        DocumentBuilder docBuilder = factory.newDocumentBuilder();
		        _doc = docBuilder.newDocument();
		        _root = _doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "SOAP-ENV:Envelope");
		        _doc.appendChild(_root);
		        return true;
			} catch (ParserConfigurationException ex) {
				return false;
			}
		} else {
			return true;
		}
	}
	/**
	 * Returns indented XML. A transform error is printed and whatever had been written, possibly
	 * an empty string, is still returned. The bytes are decoded with the platform default charset.
	 */
	protected String serialise(Document doc) {
		if (doc == null) return null;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			Source source = new DOMSource(doc);
			Result result = new StreamResult(baos);
			transformer.transform(source, result);
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		return baos.toString();
	}
	/**
	 * Depth-first: each child's own subtree is emptied before the child is detached. Recursion
	 * depth equals the subtree's depth.
	 */
	protected void removeAllChildren(Node node) {
		while (node.hasChildNodes()) {
			Node n = node.getFirstChild();
			removeAllChildren(n);
			node.removeChild(n);
		}
	}
	/**
	 * The operation element is namespaced, while children added through appendValue and
	 * appendChild are not. The first call creates SOAP-ENV:Body; later calls swap the old
	 * operation element for the new one, so the Body always holds exactly one.
	 */
	protected void setBody(String type) {
		Element el = _doc.createElementNS("http://schemas.obvivio.com/actuate11", type);
		if (_body == null) {
			Element soapbody = _doc.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "SOAP-ENV:Body");
			_root.appendChild(soapbody);
			soapbody.appendChild(el);
		} else {
			Element soapbody = (Element)_body.getParentNode();
			soapbody.removeChild(_body);
			soapbody.appendChild(el);
		}
		_body = el;
	}
	/**
	 * Appends to the current operation element, so setBody must have run.
	 */
	protected Element appendValue(String tagName, String data) {
		return appendValue(_body, tagName, data);
	}
	protected Element appendValue(Element base, String tagName, String data) {
		Element el = appendChild(base, tagName);
		el.appendChild(_doc.createTextNode(data));
		return el;
	}
	protected Element appendChild(Element base, String tagName) {
		Element el = _doc.createElement(tagName);
		base.appendChild(el);
		return el;
	}
	/**
	 * Adds one String child per field, e.g. {"Id"} gives ResultDef containing String "Id". Null
	 * fields gives an empty ResultDef.
	 */
	protected Element appendResultDef(Element base, String[] fields) {
		Element resultdef= appendChild( base, "ResultDef");
		if  (fields != null) {
		    for (int i=0; i<fields.length; i++) {
		    	appendValue(resultdef, "String", fields[i]);
		    }
		    return resultdef;
		} else {
			return  resultdef;
		}
	}
	/**
	 * Serialises the whole shared document, posts it to _serverurl and parses the reply. It
	 * returns null when anything fails.
	 */
	protected Document sendMessage(){

		String data =serialise(_doc);
		Document outdoc = null;
		
		try {
			_logger.finest("Payload:" + data);
		    URL url = new URL(_serverurl);
		    URLConnection conn = url.openConnection();
		    // Enabling output makes an HTTP URLConnection send a POST instead of a GET.
		    conn.setDoOutput(true);
		    conn.setDoInput(true);
		    conn.setRequestProperty("SoapAction", "");
		    conn.setRequestProperty("Content-Type", "text/xml");
		    conn.setRequestProperty("Connection", "Close");
		    // Uses the platform default charset; no charset is declared in Content-Type.
		    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
		    
		    wr.write(data);
		    wr.flush();
		    wr.close();
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    // The server response is never expected to carry a DTD
		    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    // A reply containing a DOCTYPE therefore fails to parse and ends in the catch below
		    // with a null result.
		    DocumentBuilder docBuilder = factory.newDocumentBuilder();
		    // For HTTP connections an error status such as 500 makes getInputStream throw, so a
		    // fault reply sent with that status also yields null.
		    try (InputStream in = conn.getInputStream()) {
		        outdoc = docBuilder.parse(in);
		    }
		    
		    // Only a level explicitly set to ALL on this logger triggers the extra serialisation;
		    // FINEST, or a level inherited from a parent (getLevel returns null), skips it.
		    if (Level.ALL.equals(_logger.getLevel())) {
				String out = serialise(outdoc);
				_logger.finest("Output:" + out);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			_logger.log(Level.SEVERE, "Failed to send SOAP message", ex);
		}
		
		return outdoc;
	}
	
	/**
	 * Sends a multipart/related body. The first part is the SOAP envelope, the second is the
	 * attachment's bytes under the caller's contentId. Returns null on any failure.
	 */
	protected Document sendMultipartMessage(byte[] attachment, String contentId) {
		String CRLF = "\r\n";
		String data =serialise(_doc);
		// The boundary is fixed, so neither the envelope nor the attachment may contain a line
		// starting with "--MIME_boundary".
		String boundary = "MIME_boundary";
		Document outdoc = null;
		
		try {
			_logger.finest("Payload:" + data);
		    URL url = new URL(_serverurl);
		    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		    // Streams the body in 1024-byte chunks, so no Content-Length is needed and the
		    // attachment is not buffered whole by the connection.
		    conn.setChunkedStreamingMode(1024);
		    conn.setDoOutput(true);
		    conn.setDoInput(true);
		    conn.setRequestProperty("SOAPAction", "");
		    // start=<request.xml> names the Content-ID of the first part, marking the envelope as
		    // the root part.
		    conn.setRequestProperty("Content-Type", "Multipart/Related;boundary=" + boundary + ";type=text/xml;start=<request.xml>");
		    conn.setRequestProperty("Connection", "Close");
		    OutputStream os = conn.getOutputStream();
		    OutputStreamWriter wr = new OutputStreamWriter(os);
		    
		    // XML soap envelope
		    wr.write(CRLF + "--" + boundary + CRLF);
		    wr.write("Content-Type: text/xml;charset=utf-8" + CRLF);
		    wr.write("Content-Transfer-Encoding:8bit" + CRLF);
		    wr.write("Content-ID:<request.xml>");
		    wr.write(CRLF);
		    wr.write(CRLF);
		    wr.write(data);
		    wr.write(CRLF);
		    wr.flush();
		    
		    // Attachment file
		    wr.write(CRLF + "--" + boundary + CRLF);
		    wr.write("Content-Transfer-Encoding:binary" + CRLF);
		    // The caller's contentId is written verbatim, with no angle brackets added, unlike the
		    // envelope's <request.xml>.
		    wr.write("Content-ID:" + contentId);
		    wr.write(CRLF);
		    wr.write(CRLF);
		    // Without this flush, the buffered part headers would reach the stream after the
		    // attachment bytes.
		    wr.flush();
		    
		    // The attachment's raw bytes go to the stream under the writer, which was flushed above.
		    os.write(attachment);
		    os.flush();
		    
		    // Finish off
		    wr.write(CRLF + "--" + boundary + "--" + CRLF);
		    wr.write(CRLF);
		    wr.flush();
		    // Closing the writer also closes the underlying stream, ending the chunked request
		    // body before the reply is read.
		    wr.close();
		    
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    // The server response is never expected to carry a DTD
		    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    DocumentBuilder docBuilder = factory.newDocumentBuilder();
		    try (InputStream in = conn.getInputStream()) {
		        outdoc = docBuilder.parse(in);
		    }
		    
		    if (Level.ALL.equals(_logger.getLevel())) {
				String out = serialise(outdoc);
				_logger.finest("Output:" + out);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			_logger.log(Level.SEVERE, "Failed to send SOAP message", ex);
		}
		
		return outdoc;
	}
	
	/**
	 * Matches names by substring, so any prefix works, e.g. "soapenv:Envelope". It expects
	 * Envelope as the document's first child and Body as Envelope's first child, and returns the
	 * Body's first child only if that child is an element. A whitespace text node in either
	 * position yields null.
	 */
	protected Element getResponseElement(Document doc) {
		
		if (doc == null) return null;
		Node n = doc.getFirstChild();
		if (n.getNodeName().indexOf("Envelope") > -1) {
			n = n.getFirstChild();
			if (n.getNodeName().indexOf("Body") > -1) {
				n = n.getFirstChild();
				return n instanceof Element ? (Element) n : null;
			}
		}
		return null;
	}
	/**
	 * Searches every descendant of the document element.
	 */
	protected String getFirstMatchingValue(Document doc, String tagName) {
		return getFirstMatchingValue((Element)doc.getFirstChild(), tagName);
	}
	/**
	 * Returns the first child node's value of the first matching descendant. It returns null when
	 * nothing matches or the element is empty.
	 */
	protected String getFirstMatchingValue(Element base, String tagName) {
		String res = null;
		Element el = getFirstMatchingElement(base, tagName);
		if (el != null && el.getFirstChild() != null) {
			res = el.getFirstChild().getNodeValue();
		}
		return res;
	}
	protected Element getFirstMatchingElement(Document doc, String tagName) {
		return getFirstMatchingElement((Element)doc.getFirstChild(), tagName);
	}
	protected Element getFirstMatchingElement(Element base, String tagName) {
		// Matches the qualified name in document order, so "JobId" will not match a prefixed
		// "ns:JobId".
		NodeList nl = base.getElementsByTagName(tagName);
		if (nl.getLength() > 0) {
			return (Element)nl.item(0);
		}
		return null;
	}

	/**
	 * Collects every match in document order, including matches nested inside other matches.
	 */
	protected ArrayList<Element> getAllMatchingElements(Element base, String tagName) {
		ArrayList<Element> list = new ArrayList<Element>();
		NodeList nl = base.getElementsByTagName(tagName);
		for (int i = 0; i < nl.getLength(); i++) {
			list.add((Element)nl.item(i));
		}
		return list;
	}
	/**
	 * Each matching element must have a child node; an empty match such as <State/> makes
	 * getFirstChild() null and throws.
	 */
	protected ArrayList<String> getAllMatchingValues(Element base, String tagName) {
		ArrayList<String> values = new ArrayList<String>();
		ArrayList<Element> list = getAllMatchingElements(base, tagName);
		for (Element el: list) {
			values.add(el.getFirstChild().getNodeValue());
		}
		return values;
	}

	protected ArrayList<String> getValuesUnderElement(Element el, String subTag) {
		return getAllMatchingValues(el, subTag);
	}
}
