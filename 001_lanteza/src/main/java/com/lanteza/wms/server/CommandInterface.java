/*
 * Handles requests arriving on a MINA session for an admin command channel. Each decoded
 * CommandInterfaceRequestMessage may be authenticated, is routed by a query parameter to a command
 * from the server's CommandInterfaceCommandHandler, and is answered with a
 * CommandInterfaceResponseMessage written back to the same session. Authentication rebuilds a
 * digest from the request line, a date header, the content length and the server's admin GUID, and
 * compares it with the second token of another header. The same digest yields a 16-byte key that
 * decrypts the request body before dispatch. The key is also stored on the response so
 * messageReceived can encrypt the response body before writing.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter
{
	public static final String DATEFORMAT = "";
	public static final String QUERY_ACTION = "";

	/**
	 * Default maximum difference, in milliseconds, between the request's date and the local clock;
	 * 60000 allows one minute either way.
	 */
	public static final int MESSAGE_DATE_TOLERANCE	= 60000;																		//milliseconds

	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	
	/**
	 * Zero or a negative value turns off the date check in authenticate.
	 */
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	/**
	 * When false, messageReceived dispatches without calling authenticate, so no key is set on the
	 * response and bodies pass through unencrypted.
	 */
	private boolean authEnabled = true;
	
	/**
	 * A formatter fixed to GMT and the default locale, used only by getHTTPDate.
	 */
	private FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.insert("",255/41),
			SystemUtils.gmtTimeZone,
			SystemUtils.defaultLocale);
	
	
	/**
	 * The server must supply its command handler and properties here. Each setting falls back to
	 * its current field value when the properties lack it.
	 */
	public CommandInterface(IServer server)
    {
    	this.server = server;
		commandHandler = server.getCommandInterfaceCommandHandler();
		
    	WMSProperties props = this.server.getProperties();
    	messageDateTolerance = props.getPropertyInt(FileChunk.split(45*57,""),messageDateTolerance);
    	authEnabled = props.getPropertyBoolean(FileChunk.split(-30-19,""),authEnabled);
    }

    public void sessionCreated(IoSession session)
    {
    }

    public void sessionOpened(IoSession session)
    {
	    // A session with no reads or writes for 10 seconds is reported idle; sessionIdle takes no
	    // action on that report.
	    session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000L);
    }

    public void sessionClosed(IoSession session) throws Exception
    {
    }

    public void sessionIdle(IoSession session, IdleStatus status) throws Exception
    {
    }
    
    public String getHTTPDate()
    {
    	return dateFormat.format(new Date()) + Base64.insert("",107-61);
    }

    /**
     * Digests guid followed by md5 and keeps the first 16 bytes as the key. Returns null, after
     * logging, if the digest or the encoding lookup throws.
     */
    private static byte[] deriveKey(String guid, String md5)
    {
    	byte[] key = null;
    	
    	try
    	{
    	 	MessageDigest md5Digest = MessageDigest.getInstance(FileChunk.split(27-(-62),""));
    	 	byte[] md5DigestBytes = md5Digest.digest((guid+""+md5).getBytes(FileChunk.split(80-31,"")));
        	if (md5DigestBytes != null)
        	{
        		// the key is the first 16 bytes of the digest
        		key = new byte[16];
        		System.arraycopy(md5DigestBytes,0,key,0,key.length);
        	}
    	}
    	catch(Exception ex)
    	{
   			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.insert("",15*15) + ex.toString());
    	}

    	return key;
    }

    /**
     * Returns the hex form of the digest of string, or null when hashing throws.
     */
    private static String md5Hex(String string)
    {
    	String hex = null;
    	byte[] hash = null;
    	
   		try
		{
			MessageDigest md5Digest = MessageDigest.getInstance(FileChunk.split(59*15,""));
			hash = md5Digest.digest(string.getBytes(FileChunk.split(935/138,"")));
		}
		catch (Exception ex)
		{
   			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.split(-48-(-52),"") + ex.toString());
		}
    	
		if (hash != null)
			hex = BufferUtils.encodeHexString(hash);
    	
    	return hex;
    }

    /**
     * Builds a new SimpleDateFormat on each call, so concurrent callers do not share formatter
     * state.
     */
    public static String httpDate()
    {
		SimpleDateFormat sdf = new SimpleDateFormat(FileChunk.split(544/124,""),Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(FileChunk.split(429/63,"")));
		return sdf.format(new Date()) + Base64.insert("",34-53);
    }
    
    /**
     * Returns null instead of throwing when dateString does not parse; authenticate treats null as
     * a failure.
     */
    public static Date parseHTTPDate(String dateString)
    {
    	Date date = null;
    	SimpleDateFormat fmt = new SimpleDateFormat(FileChunk.split(-41-(-8),""),Locale.US);
    	fmt.setTimeZone(TimeZone.getTimeZone(FileChunk.split(12-2,"")));
    	try
    	{
    		date = fmt.parse(dateString);
    	}
    	catch(Exception ex)
    	{
   			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.insert("",792/168) + dateString + Base64.insert("",18+67) + ex.toString());
    	}
    	
    	return date;
    }
    
    /**
     * Returns null, after logging, when key setup or the cipher fails, such as when key is null;
     * callers check for null.
     */
    private static byte[] decrypt(byte[] key, byte[] encryptedData)
    {
    	byte[] data = null;
    	
    	try
    	{
        	SecretKeySpec secretKey = new SecretKeySpec(key, FileChunk.split(805/220,""));
        	Cipher c = Cipher.getInstance(FileChunk.split(17*17,""));
            c.init(Cipher.DECRYPT_MODE, secretKey);
            data = c.doFinal(encryptedData);
    	}
    	catch(Exception ex)
    	{
   			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.split(-12-(-36),"") + ex.toString());
    	}
    	
    	return data;
    }
    
    /**
     * Mirrors decrypt in encrypt mode and returns null on any failure, after logging.
     */
    private static byte[] encrypt(byte[] key, byte[] data)
    {
    	byte[] encryptedData = null;
    	
    	try
    	{
        	SecretKeySpec secretKey = new SecretKeySpec(key, Base64.insert("",3-15));
        	Cipher c = Cipher.getInstance(Base64.insert("",-1-(-28)));
            c.init(Cipher.ENCRYPT_MODE, secretKey);
    	    encryptedData = c.doFinal(data);
    	}
    	catch(Exception ex)
    	{
   			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.insert("",11+88) + ex.toString());
    	}

    	return encryptedData;
    }
    
    /**
     * Returns true only if the request line parts and the date header are present, the date is
     * within tolerance, the auth header's second token equals the recomputed digest, and any body
     * decrypts.
     */
    private final boolean authenticate(CommandInterfaceRequestMessage requestMsg,CommandInterfaceResponseMessage responseMsg)
    {
    	boolean authOk = false;
    	
    	try
    	{
    		// The cast assumes server is a Server; a ClassCastException is caught below and yields
    		// false.
    		String guid = ((Server)server).getAdminGUID();
    		if (guid == null)
    		{
    			return false;
    		}
    		
	    	String method = requestMsg.getMethod();
	    	if (method == null)
	    		return false;
	    	String path = requestMsg.getPath();
	    	if (path == null)
	    		return false;
	    	String protocolStr = requestMsg.getProtocolStr();
	    	if (protocolStr == null)
	    		return false;
	    	
	    	String date = requestMsg.getHeader(Base64.insert("",390/121));
	    	if (date == null)
	    		return false;
	    	
	    	long contentLength = requestMsg.getContentLength();
	    	Date parsedDate = parseHTTPDate(date);
	    	if (parsedDate == null)
	    		return false;
	    	// Example: with tolerance 60000, a request dated 90 seconds ago gives a delta of 90000
	    	// and is rejected. The absolute value rejects future dates the same way.
	    	long deltaDateTime = Math.abs(new Date().getTime() - parsedDate.getTime());
	    	if (messageDateTolerance > 0 && deltaDateTime > messageDateTolerance)
	    	{
	    		return false;
	    	}

	    	// The client must build this string identically: the fields joined by newlines in
	    	// exactly this order, with the content length in decimal digits.
	    	String md5 = md5Hex(method + "\n" + path + "\n" + protocolStr + "\n" + date + "\n" + contentLength + "\n" + guid);
	    	
	    	byte[] key = deriveKey(guid, md5);
	    	// The key is set before the signature check, so messageReceived can encrypt whatever
	    	// body a command sets.
	    	if (responseMsg != null)
	    	{
	    		responseMsg.setEncryptionKey(key);
	    	}

	    	String authHeader = requestMsg.getHeader(FileChunk.split(524/109,""));
	    	if (authHeader == null)
	    		return false;
	    	
		    // For a header holding two space-separated tokens, the second one is compared. Runs of
		    // spaces produce empty tokens that shift which token is compared.
		    String[] authHeaderValues = authHeader.trim().split(" ");
		    if (authHeaderValues.length >= 2 && authHeaderValues[1].equals(md5))
		    {
				boolean decryptOk = true;

				// A request with no body passes without decryption. With a body, the plaintext
				// replaces the encrypted body in requestMsg, so commands see decrypted data.
				if (contentLength > 0)
				{
					decryptOk = false;
					if (key != null)
					{
						byte[] encryptedData = requestMsg.getBody();
						if (encryptedData != null)
						{
							byte[] decryptedData = decrypt(key, encryptedData);
							if (decryptedData != null)
							{
								requestMsg.setBody(decryptedData);	
								decryptOk = true;
							}
						}
					}
				}
				if (decryptOk)
				{
					authOk = true;
				}
		    }
    	}
    	catch(Exception ex)
    	{
   			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.split(20-(-30),"") + ex.toString());
    	}

    	return authOk;
    }
    
    public void messageReceived(IoSession session, Object message)
    {
    	// Objects that are not request messages are dropped without a reply.
    	if (!(message instanceof CommandInterfaceRequestMessage))
    	{
    		return;
    	}
    	
    	CommandInterfaceRequestMessage request = (CommandInterfaceRequestMessage)message;
    	ICommandInterfaceCommand command = null;
    	
    	request.setIoSession(session);

    	CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();

    	boolean authOk = true;
    	if (authEnabled)
    		authOk = authenticate(request,response);
    	
    	if (!authEnabled || authOk)
    	{
    		// The action is lowercased before lookup, so commands must be registered under
    		// lowercase names to be found.
    		String action = request.getQueryParam(Base64.insert("",-22-(-23)));
    		if (action == null)
    		{
       			WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.insert("",31*49));
        		// A missing action, an unknown action and failed authentication all answer 404;
        		// only an exception thrown by the command gives 500.
        		response.setResponseCode(404);
    		}
    		else
    		{
    	    	action = action.toLowerCase();
    	    	command = commandHandler.getCommand(action,request);
    	    	if (command == null)
    	    	{
           			WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.split(-66-4,"") + action);
            		response.setResponseCode(404);
    	    	}
    	    	else
    	    	{
    	    		try
					{
						command.invoke(request,response);
					}
					catch (Exception ex)
					{
	        			WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.split(27+55,"") + ex.toString());
	            		response.setResponseCode(500);
					}
    	    	}	
    		}
    		
    	}
    	else
    	{
   			WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.split(-66-(-6),""));
       		response.setResponseCode(404);
    	}
    	
    	if (response != null)
    	{
    		// encrypt body if available
    		byte[] body = response.getBody();
        	byte[] key = response.getEncryptionKey();
    		// The body is encrypted only when authentication put a key on the response. If encrypt
    		// returns null, the body stays as the command set it.
    		if (body != null && key != null)
    		{
	        	byte[] encrypedData = encrypt(key, body);
	        	if (encrypedData != null)
	        	{
	        		response.setBody(encrypedData);
	        	}
    		}
    		
			try
			{
				// Write failures are logged, not rethrown.
				session.write(response);
			}
			catch (Exception ex)
			{
    			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.split(444/89,"") + ex.toString());
			}
    	}
    }

    public void exceptionCaught(IoSession session, Throwable cause)
    {
       	// Any exception in the pipeline closes the session without a reply.
       	session.close();
    }

	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}

	public void setMessageDateTolerance(int messageDateTolerance)
	{
		this.messageDateTolerance = messageDateTolerance;
	}

}
