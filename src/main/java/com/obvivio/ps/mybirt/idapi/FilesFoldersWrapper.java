/*
 * Lists, uploads and downloads files on the connected volume through SelectFiles, UploadFile and
 * DownloadFile requests, each built on the stored volume and auth id after assertConnected. File
 * content travels as Base64 text produced and read by the inner Base64 class. Uploads whose
 * encoded text reaches 500000 characters are sent instead as a multipart attachment of the raw
 * bytes. Failures to read or write local files set _lastError and return null or false.
 */
package com.obvivio.ps.mybirt.idapi;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FilesFoldersWrapper extends AuthIdapiWrapper {

	public FilesFoldersWrapper(String serverurl, Logger logger) {
		super(serverurl,logger);
	}

	public ArrayList<String> getFilesAndFolders(
			String folder, 
			boolean recursive, 
			String filetype, 
			boolean latestonly)
	{
		assertConnected();
		createEnvelope();		
		setHeader(_volume, _authid);
		setBody("SelectFiles");
		
		appendValue("WorkingFolderName", folder);
		appendValue("Recursive", String.valueOf(recursive));
		appendValue("LatestVersionOnly", String.valueOf(latestonly));
		
		// Only Name and Version are read from the reply below.
		String[] rd = new String[]{"Id", "Name", "FileType", "Version"};
		appendResultDef(_body, rd);
		
		Element search = appendChild(_body,"Search");
		Element condition = appendChild(search,"Condition");
		appendValue(condition, "Field", "FileType");
		appendValue(condition, "Match", filetype);
		appendValue(search,"FetchSize", "500");
		appendValue(search,"CountLimit", "530");

		Document out = sendMessage();
		
		Element el = getFirstMatchingElement(out, "ItemList");
		
		// Names and versions are paired by position, e.g. name a.rptdesign with version 3 becomes
		// "a.rptdesign;3".
		ArrayList<String> names = getValuesUnderElement(el, "Name");
		ArrayList<String> versions = getValuesUnderElement(el, "Version");
		
		int i = 0;
		
		// Each entry becomes "name;version"
		for(String name:names)
		{
			name += ";" + versions.get(i);
			names.set(i, name);
			i++;
		}
		
		return names;
	}
	
	public String uploadFile(String localpath, String remotepath, boolean replacelatest)
	{
		assertConnected();
		String encodeddata = null;
		byte[] rawdata = null;
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(localpath);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int bytesRead;
			// The whole file is buffered in memory, 1024 bytes per read.
			while ((bytesRead = fis.read(b)) != -1)
			{
			    baos.write(b, 0, bytesRead);
			}

			// Both forms are kept: the encoded text for an embedded upload and the raw bytes for
			// an attachment.
			Base64 encoder = new Base64();
			encodeddata = encoder.encode(baos.toByteArray());
			rawdata = baos.toByteArray();
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			_lastError = "Failed to read file:" + localpath;
			return null;
		}
		finally
		{
			if(fis != null)
			{
				try { fis.close(); } catch(IOException noop) {}
			}
		}
		
		createEnvelope();		
		setHeader(_volume, _authid);
		setBody("UploadFile");
		
		Element newfile = appendChild(_body,"NewFile");
		appendValue(newfile, "Name", remotepath);
		if(replacelatest)
			appendValue(newfile, "Versioning", "ReplaceLatestDropDependency");
		else
			appendValue(newfile, "Versioning", "CreateNewVersion");
		
		Element content = appendChild(_body, "Content");
		// The same content id is passed to sendMultipartMessage in the large-file path.
		String contentId = "attachment.txt";
		appendValue(content, "ContentId", contentId);
		
		// Example: a 360000-byte file encodes to 480000 characters plus 5000 line feeds, 485000 in
		// all, so it is embedded; the test counts encoded characters, not file bytes.
		Document out = null;
		// Small payloads are embedded in the message, larger ones go as a multipart attachment
		if(encodeddata.length() < 500000)
		{
			appendValue(content, "ContentLength", "4");
			appendValue(content, "ContentEncoding", "");
			appendValue(content, "ContentType", "application/octet-stream");
			appendValue(content, "ContentData", encodeddata);
			appendValue(content, "Locale", _locale);
			out = sendMessage();
		}
		else
		{
			_logger.fine("Large payload - sending as attachment");
			appendValue(content, "ContentType", "application/octet-stream");
			appendValue(content, "Locale", _locale);
			out = sendMultipartMessage(rawdata, contentId);
		}

		Element el = getFirstMatchingElement(out, "ACTU:UploadFileResponse");
		String fileid = getFirstMatchingValue(el, "FileId");
		
		return fileid;
	}
	
	public boolean downloadFile(String localpath, String remotepath)
	{
		assertConnected();
		createEnvelope();		
		setHeader(_volume, _authid);
		setBody("DownloadFile");
		
		appendValue("FileName", remotepath);
		appendValue("DownloadEmbedded", "true");
		
		Document out = sendMessage();
		// Surrounding whitespace is trimmed because decode stops at the first character outside
		// its alphabet.
		String content = getFirstMatchingValue(out, "ContentData");
		if(content == null)
		{
			_lastError = "Failed to downlaod file:" + remotepath;
			return false;
		}
		content = content.trim();

		Base64 decoder = new Base64();
		byte[] data = decoder.decode(content);
		// try-with-resources closes the stream, and an existing local file is overwritten.
		try (FileOutputStream fos = new FileOutputStream(localpath))
		{
			fos.write(data);
			return true;
		} 
		catch (IOException ex) 
		{
			ex.printStackTrace();
			_lastError = "Failed to save file:" + localpath;
			return false;
		}
	}
		
	/**
	 * Hand-written Base64 codec over the standard alphabet; the constructor fills encodeData with
	 * the alphabet's bytes so encode can index it by 6-bit value.
	 */
	public class Base64 {

		private byte[] encodeData;
		private String charSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		private Base64(){
			encodeData = new byte[64];
			for(int i=0;i<64;i++){
				byte c = (byte) charSet.charAt(i) ;
				encodeData[i] = c;
			}
		}

		public String encode(String s){
			return encode(s.getBytes());
		}
		public String encode(byte[] src){
			return encode (src, 0, src.length);
		}

		// Inserts a line feed after every 72 source bytes
		public String encode(byte[] src, int start, int length){
			// Output size is 4 characters per started group of 3 bytes plus one line feed per full
			// 72 bytes: 100 bytes give 34*4 + 1 = 137.
			byte[] dst = new byte[(length+2)/3*4 + length/72];

			int x=0, dstIndex=0, state = 0, old=0, len=0;
			int max =length+start;
			for(int srcIndex=start; srcIndex < max; ++srcIndex){
				x = src[srcIndex];
				// state counts bytes within a 3-byte group, and old keeps the previous byte, whose
				// low bits start the next character. The masks keep each index in 0..63 even for
				// negative bytes.
				switch(++state){
				case 1 :dst[dstIndex++] = encodeData[(x>>2) & 0x3f];
				break;
				case 2 :dst[dstIndex++] = encodeData[((old<<4)&0x30)| ((x>>4) & 0xf)];
				break;
				case 3 :dst[dstIndex++] = encodeData[((old<<2)&0x3c) | ((x>>6) & 0x3)];
				dst[dstIndex++] = encodeData[x & 0x3f];
				state=0;
				break;
				}
				old=x;
				if(++len >= 72) {
					dst[dstIndex++] = (byte) 0x0a;
					len = 0;
				}
			}

			// Leftover bytes are padded: one byte gives two characters and "==", two bytes give
			// three characters and "=".
			switch(state){
			case 1: dst[dstIndex++] = encodeData[(old<<4) & 0x30];
			dst[dstIndex++] = (byte) '=';
			dst[dstIndex++] = (byte) '=';
			break;
			case 2: dst[dstIndex++] = encodeData[(old<<2) & 0x3c];
			dst[dstIndex++] = (byte) '=';
			break;
			}
			return new String(dst);
		}

		// Stops at the first character outside the alphabet
		public byte[] decode(String s){
			byte[] result;
			int end = 0;

			// end counts the trailing '=' characters, so the result drops one byte per pad.
			if(s.endsWith("="))
				end++;
			if(s.endsWith("=="))
				end++;
			// Example: 8 characters ending in "==" give (11/4)*3 - 2 = 4 bytes.
			result = new byte[(s.length() + 3)/4 * 3 - end];

			try{
				int src = 0;
				int dst = 0;
				for(src=0; src < s.length(); src++)
				{
					int code = charSet.indexOf(s.charAt(src));
					if(code == -1)
						return result;
					// Position 0 in a 4-character group only starts a byte, positions 1 and 2
					// finish one byte and start the next, and position 3 only finishes one.
					switch(src % 4)
					{
					case 0: result[dst] = (byte) (code << 2);
					break;
					case 1: result[dst++] |= (byte) ((code>>4)&3);
					result[dst] = (byte) (code<<4);
					break;
					case 2: result[dst++] |= (byte) ((code>>2)&0xf);
					result[dst] = (byte) (code<<6);
					break;
					case 3: result[dst++] |= (byte) (code&0x3f);
					break;
					}
				}
			}catch(ArrayIndexOutOfBoundsException e)
			{
				return result;
			}
			return result;
		}
	}
}
