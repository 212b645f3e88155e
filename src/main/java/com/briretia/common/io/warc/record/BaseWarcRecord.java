/*
 * Holds one archive record as a map of named header fields plus an optional content block, kept in
 * a WarcRecordDataFields. Setting content is the main write path: it records the byte count in
 * Content-Length, stamps WARC-Date when missing and, if a MessageDigest was supplied first through
 * setMessageDigest, writes WARC-Block-Digest. A cached length and a cached content handler sit
 * beside the data; setContent resets both, and getContentHandler picks a handler by record type
 * and target URI scheme. Equality, hashing and ordering work on type, version, record ID and
 * target URI.
 */
package com.briretia.common.io.warc.record;

import com.briretia.common.io.warc.WarcConstants;
import com.briretia.common.io.warc.WarcEntry;
import com.briretia.common.io.warc.content.FieldWarcContentHandler;
import com.briretia.common.io.warc.content.GenericWarcContentHandler;
import com.briretia.common.io.warc.content.HttpWarcContentHandler;
import com.briretia.common.io.warc.content.WarcContentConstants;
import com.briretia.common.io.warc.content.WarcContentHandler;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BaseWarcRecord implements WarcEntry, Serializable {
	private static final long serialVersionUID = -3918768233167628194L;
	protected WarcConstants.RecordType type; 
	protected boolean amDirectory = false;
	/**
	 * Byte count of the content, or -1 while unknown; getContentLength fills it lazily from the
	 * Content-Length field.
	 */
	protected int length = -1;
	/**
	 * Fixed version string, written into toString and compared in equals.
	 */
	private static final String version = "0.18";
	
	protected WarcRecordData data = new WarcRecordDataFields();

	private WarcContentHandler handler = null;
	
	private static final Logger log = Logger.getLogger("com.briretia.common.io.warc.record.BaseWarcRecord");
	
	public BaseWarcRecord() throws URISyntaxException {
		this(null,null, (String) null);
	}
	
	/**
	 * Copies the given map and keeps the type only in the object: no WARC-Type field is added, and
	 * Content-Length is parsed later by getContentLength.
	 */
	public BaseWarcRecord(WarcConstants.RecordType type, HashMap<String, String> fields) throws URISyntaxException {
		this.type=type;
		this.data.setFields(fields);		
	}

	protected BaseWarcRecord(WarcConstants.RecordType type, String content_type) throws URISyntaxException {
		this(type, content_type, (String) null);
		
	}

	/**
	 * Type, content type and ID are each written as a field only when non-null; the ID passes
	 * through encodeUri first.
	 */
	protected BaseWarcRecord(WarcConstants.RecordType type, String content_type, String uri) throws URISyntaxException {
		
		this.type=type;
		if (type!=null) this.data.setField("WARC-Type", type.toString());
		if (uri!=null) {
			this.data.setField("WARC-Record-ID", encodeUri(uri));}
		if (content_type != null) {
			this.data.setField("Content-Type", content_type);
		}
	}

	public static String encodeUri(String uri) throws URISyntaxException {
		// Splits at the first colon into scheme and the rest, then lets URI quote characters a URI
		// does not allow, e.g. "urn:x y" becomes "urn:x%20y"; with no colon the string is returned
		// as is. A split the URI constructor rejects throws URISyntaxException.
		String[] splitString = uri.split(":", 2);
		String newUri;
		if (splitString.length == 2) { 
			newUri = new URI(splitString[0], splitString[1], null).toString();
		} else { //Could not find uri scheme.
		 log.info("No uri scheme found, using original string: " + uri);
		 newUri= uri;	
		};
		return newUri;
	}
	
	protected BaseWarcRecord (final BaseWarcRecord that) {
		this.type = that.type;
		
		// The copy gets its own field map and content array but shares the MessageDigest object
		// with the source; the content handler is not copied and is rebuilt on first use.
		this.data.setFields((HashMap<String, String>) that.data.getFields().clone());
		byte[] content = that.getContent();
		if (content != null) {
			this.data.setContent(Arrays.copyOf(content, content.length));
		}
		this.length = that.getContentLength();
		this.amDirectory = that.amDirectory;
		this.data.setMd(that.data.getMd());
	}

	public boolean equals (final Object obj) {
		boolean result = false;
		if (obj instanceof WarcEntry) {
			WarcEntry that = (WarcEntry) obj;
			
			// Equality uses type, version, record ID and target URI only, either of which may be
			// absent. Content and other fields are ignored.
			result = (this.type.equals(that.getType())
					&& BaseWarcRecord.version.equals(that.getVersion()) 
					&& Objects.equals(this.data.getField("WARC-Record-ID"), that.getField("WARC-Record-ID"))
					&& Objects.equals(this.data.getField ("WARC-Target-URI"), that.getField("WARC-Target-URI")));
		}
		return result;
	}

	public int hashCode () {

		int hash = 5;
		// Mixes the type with the record ID and target URI, the values equals compares, so equal
		// records hash alike; the version is constant and adds nothing.
		hash = 53 * hash + this.type.hashCode();
		hash = 53 * hash + Objects.hashCode(this.data.getField ("WARC-Record-ID")) + 
				Objects.hashCode(this.data.getField("WARC-Target-URI"));
		return hash;
	}

	public int compareTo (final Object obj) {

		int result = 1;
		if (obj instanceof WarcEntry) {
			// Compares toString text; any object that is not a WarcEntry gives 1.
			result = this.toString().compareTo(obj.toString());
		}
		return result;
	}

	public Object clone () throws CloneNotSupportedException {
		// The clone gets its own data object, but the cached handler stays shared with this record
		// until either side sets content.
		BaseWarcRecord created = (BaseWarcRecord) super.clone();		
		created.data = (WarcRecordData) this.data.clone();
		return created;
	}

	public String toString() {
		String record_id=getField("WARC-Record-ID");
		String content_type=getField("Content-Type");
		String uri=getField("WARC-Target-URI");
		// Missing fields become empty parts, e.g. a response with ID "urn:a", no target and type
		// "application/http" gives "WARC/0.18:response:urn:a::application/http".
		return "WARC/" + BaseWarcRecord.version
			+ ":" + this.type.toString() 
			+ ":" + ((record_id!=null) ? record_id : "") 
			+ ":" + ((uri!=null) ? uri : "") 
			+ ":" + ((content_type!=null) ? content_type : "") ;
	}

	public WarcConstants.RecordType getType() {
		return type;
	}

	@Deprecated
	public void setHeader(String header) {
		this.data.setHeader(header);
	}

	@Deprecated
	public String getHeader() {
		return this.data.getHeader();
	}

	@Override
	public void setField(String name, String value) {
		// Name and value are both trimmed before storing; a Content-Length value also updates the
		// cached length, and a non-numeric one throws NumberFormatException after the field is
		// already stored.
		this.data.setField(name.trim(), value.trim());
		if (name.equalsIgnoreCase("Content-Length")) {
			this.length = Integer.parseInt(value.trim());
		}
	}
	
	@Override
	public void setRecordId(URI id) {
		this.data.setField("WARC-Record-ID", id.toString());
	}
	
	public void setRecordId(String uri) throws URISyntaxException {
		this.data.setField("WARC-Record-ID", encodeUri(uri));
	}
	
	@Override
	public String getRecordId() {
		return this.data.getField("WARC-Record-ID");
	}

	@Override
	public String getField(String name) {
		return this.data.getField(name);
	}
	
	@Override
	public Collection<String> keys() {
		return this.data.getFields().keySet();
	}

	public void setContent(byte[] content, String contentType) {
		this.setContent(content);
		// The lower-cased contentType must name a SchemeName constant, or valueOf throws
		// IllegalArgumentException; the handler is then rebuilt for the new content with that
		// scheme.
		WarcContentConstants.SchemeName scheme = WarcContentConstants.SchemeName.valueOf(contentType.toLowerCase());
		this.handler = getContentHandler (content, scheme);
	}

	@Override
	public void setContent(byte[] content) {
		this.data.setContent(content);
		// A handler built for earlier content is built again on first use.
		this.handler = null;
		if (content == null) {
			this.length = -1;
		} else {
			this.length = content.length;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			TimeZone utc = TimeZone.getTimeZone("GMT");
			sdf.setTimeZone(utc);
			// A record without a date is stamped with the current time in UTC, e.g.
			// "2024-01-02T03:04:05Z"; a record read back keeps its stored date. Each non-null
			// content sets its byte count.
			if (this.getField("WARC-Date") == null) {
				this.setField("WARC-Date", sdf.format(new Date()));
			}
			this.setField("Content-Length", Integer.toString(this.length));
			// The digest given to setMessageDigest is fed the whole block, and digest() then
			// resets it, so each setContent hashes only its own bytes.
			if (this.data.getMd() != null) {
				MessageDigest md = this.data.getMd();
				md.update(content);
				this.data.setMd(md);
				byte[] messageDigest = md.digest();
				StringBuffer hexString = new StringBuffer();
				for (int i = 0; i < messageDigest.length; ++i){
					// Each byte becomes two lowercase hex digits through the 0xFF mask, e.g. -1
					// gives "ff", so an MD5 digest yields "MD5:" followed by 32 digits.
					hexString.append (String.format ("%02x", 0xFF & messageDigest[i]));
				}
				String result = String.format ("%1$" + messageDigest.length 
									+ "s", hexString.toString());
				this.setField("WARC-Block-Digest", md.getAlgorithm() + ":" + result);
			}
		}
	}

	@Override
	public void setTruncatedContent(byte[] content, String reason) {
		this.setField("WARC-Truncated", reason);
		this.setContent(content);		
	}

	@Override
	public byte[] getContent() {
		return this.data.getContent();
	}

	public int getContentLength() {
		// Falls back to the Content-Length field only while no length is cached; with neither, -1
		// is returned.
		if (this.length < 0) {
			String lengthString = this.data.getField("Content-Length");
			if (lengthString != null) {
				this.length = Integer.parseInt(lengthString);
			}
		}
		return this.length;
	}
	
	public int getUnCompressedLength() {
		int unCompressedLength = -1;
		WarcConstants.CompressionType cType = this.getRecordCompression();
		// contentonly records read Uncompressed-Content-Length and every other mode reads
		// Content-Length; a missing field gives -1, and a non-numeric one throws
		// NumberFormatException.
		if (cType.equals(WarcConstants.CompressionType.contentonly)) {
			String lengthString = this.data.getField("Uncompressed-Content-Length");
			if (lengthString != null) {
				unCompressedLength = Integer.parseInt(lengthString);
			}
		} else {
			String lengthString = this.data.getField("Content-Length");
			if (lengthString != null) {
				unCompressedLength = Integer.parseInt(lengthString);
			}
		}
		return unCompressedLength;
	}

	@Override
	public boolean isDirectory() {
		return this.amDirectory;
	}
	@Override
	public WarcConstants.CompressionType getRecordCompression () {
		String mode = this.data.getField ("Compression-Mode");
		WarcConstants.CompressionType compressionType = WarcConstants.CompressionType.none;
		if (mode != null) {
			// The mode is lower-cased before lookup, so "NONE" maps to none; a value naming no
			// constant throws IllegalArgumentException, and a missing field means none.
			compressionType = WarcConstants.CompressionType.valueOf (mode.toLowerCase());
		}
		return compressionType;
	}

	@Override
	public String getVersion() {
		return BaseWarcRecord.version;
	}
	
	@Override
	public String getPayloadType () {
		String payload = this.data.getField ("WARC-Identified-Payload-Type");
		// A missing payload type is reported as an empty string, never null.
		return (payload!=null) ? payload : "";
	}

	@Override
	public boolean setMessageDigest (final MessageDigest digest)  {

		boolean ok = true;
			// Always accepts; the digest takes effect on the next non-null setContent, not on
			// content already stored.
			this.data.setMd(digest);
			return ok;
		
	}

	@Override
	public WarcContentHandler getContentHandler () {		
		String target = this.data.getField ("WARC-Target-URI");
		// The scheme comes from the target URI, e.g. a target starting "HTTPS:" maps to https; a
		// missing target, an unparsable one, or a scheme with no matching constant falls back to
		// unknown with a logged message.
		WarcContentConstants.SchemeName scheme = WarcContentConstants.SchemeName.unknown;
		if (target == null) {
			log.logp (Level.WARNING, "BaseWarcRecord","getContentHandler", "No Target_URI, defaulting to unknown");
		} else {
			try {
				URI recordUri = new URI (target);
				String name = recordUri.getScheme();
				// The URI scheme, lower-cased, names a SchemeName constant; a relative URI has none.
				if (name != null) {
					scheme = WarcContentConstants.SchemeName.valueOf(name.toLowerCase());
				}
			} catch (URISyntaxException use) {
				log.logp (Level.SEVERE, "BaseWarcRecord", "getContentHandler", "invalid uri format in target-uri");
			} catch (IllegalArgumentException iae) {
				log.logp (Level.WARNING, "BaseWarcRecord", "getContentHandler", "Unknown scheme in target-uri, defaulting to unknown");
			}
		}
		return this.getContentHandler(this.data.getContent(), scheme);
	}

	public WarcContentHandler getContentHandler (byte[] content, WarcContentConstants.SchemeName scheme) {
		if (content == null || 0 == content.length) {
			log.logp (Level.WARNING, "BaseWarcRecord", "getContentHandler" , "no content found");
		}
		// The handler is created once and then cached until the content is set again. Later calls
		// return it whatever scheme they pass. It is built from the stored content; the argument
		// only drives the warning.
		if (this.handler == null) {
			// The record type decides first: warcinfo content gets a field handler and resource
			// content a generic one; other types go by scheme, and only http and https get the
			// HTTP handler.
			switch (this.type) {
			case warcinfo:
				this.handler = new FieldWarcContentHandler (this.data.getContent(), scheme.name());	
				break;
			case resource:
				this.handler = new GenericWarcContentHandler (this.data.getContent(), scheme.name());	
				break;
			default:
				switch (scheme) {
				case file:
					this.handler = new GenericWarcContentHandler (this.data.getContent(), scheme.name());	
					break;
				case http:case https:
					this.handler = new HttpWarcContentHandler (this.data.getContent(), scheme.name());
					break;
				case ftp:
					this.handler =  new GenericWarcContentHandler (this.data.getContent(), scheme.name());	
					break;
				default:
					this.handler =  new GenericWarcContentHandler (this.data.getContent(), scheme.name());	
					break;
				}
				break;
			}
		}
		return this.handler;
	}
}
