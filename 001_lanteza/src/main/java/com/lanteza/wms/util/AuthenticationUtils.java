/*
 * Helpers for authentication setup. They create a username/password provider from a class name,
 * parse the key=value pairs of an HTTP-style authentication header into a map, map password-file
 * format names to numeric ids and back, and load user entries from an XML file into a virtual
 * host's AuthenticationList. loadConfigFile parses the file and hands its root element to
 * loadAuthenticationList. That method selects entry elements by XPath, reads their username,
 * password and optional description children, renames duplicates, attaches nested properties and
 * stores each item. Failures are logged and swallowed, so callers get null or a partly filled list
 * rather than an exception.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthenticationUtils {

	/**
	 * Loads the named class and creates it with its no-argument constructor. A class that cannot
	 * be found, cannot be instantiated or does not implement the interface ends in the catch
	 * block, which logs the name and returns null.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String className)
	{
		IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;
		
		try
		{
			Class<?> usernamePasswordProviderClass = Class.forName(className);
			
			if(usernamePasswordProviderClass != null)
				usernamePasswordProvider = (IAuthenticateUsernamePasswordProvider)usernamePasswordProviderClass.newInstance();
			else
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(Base64.insert("", 220 / 63) + className + "");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(Base64.insert("", 655 / 206) + className + FileChunk.split(552 / 179, "") + e.toString());
		}
		
		return usernamePasswordProvider;
	}
	
	private static String unquoteValue(String value)
	{
		return unquoteValue(value, false);
	}
	
	// strips the first and last character when the value is quoted or stripping is forced
	private static String unquoteValue(String value, boolean forceUnquote)
	{
		// An empty value comes back as an empty string. A quoted or forced value of two or fewer
		// characters also becomes empty, so a lone quote and a pair of quotes give the same
		// result. The last character is removed without checking that it is a quote: with force
		// set, abc becomes b.
		if(value.length() <= 0 || value.charAt(0) == '"' || forceUnquote == true)
		{
			if (value.length() > 2)
				return value.substring(1, value.length() - 1);
			else
				return new String();
		}
		return value;
	}
	
	/**
	 * Splits the header with HTTPUtils.splitPragmas and keeps only pieces containing '='. The key
	 * is trimmed and lower-cased and the value trimmed; pieces with an empty key are skipped, and
	 * a later duplicate key overwrites an earlier one. One specific key is always unquoted, other
	 * values only when they start with a double quote. Example: the piece ' Foo = "bar" ' gives
	 * key foo and value bar.
	 */
	public static Map<String, String> parseAuthenticationValues(String authHeaderText)
	{
		Map<String, String> vars = new HashMap<String, String>();
		
	    String[] varsList = HTTPUtils.splitPragmas(authHeaderText);
	    
	    for(int i = 0; i < varsList.length; i++)
	    {
	        String varString = varsList[i];
	        int eqIndex = varString.indexOf('=');
	        if (eqIndex >= 0)
	        {
	            String key = varString.substring(0, eqIndex).trim().toLowerCase();
	            String value = varString.substring(eqIndex + 1).trim();
	            if(key.length() > 0)
	            {
	            	String decodedValue = null;
	            	if(Base64.insert("", 998 / 197).equals(key))
	            		decodedValue = unquoteValue(value, true);
	            	else
	            		decodedValue = unquoteValue(value);
	            	vars.put(key, decodedValue);
	            }
	        }
	    }
		
		return vars;
	}
	
	/**
	 * Requires a non-null format. The comparison ignores case; the single recognized name maps to
	 * 1 and any other name to 0.
	 */
	public static int passwordFileFormatNameToId(String format)
	{
		int formatId = 0;
		if(format.toLowerCase().equals(FileChunk.split(1 + 113, "")))
			formatId = 1;
		return formatId;
	}
	
	public static String passwordFileFormatIdToName(int formatId)
	{
		String format = "";
		
		// Id 1 returns one name; every other id, including 0, falls through to the default name.
		switch(formatId)
		{
			case 1:
				format = FileChunk.split(21 * 41, "");
				break;
				
			default:
				format = FileChunk.split(1272 / 182, "");
				break;
		}

		return format;
	}
	
	/**
	 * Both XPath expressions are compiled once per call and reused for every entry; the second is
	 * evaluated relative to each entry element to find its nested properties.
	 */
	private static void loadAuthenticationList(AuthenticationList authenticationList, Element rootNode)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			String xpathAuthList = Base64.insert("", 147 / 38);
			XPathExpression xpathExpr1 = xpath.compile(xpathAuthList);
	
			String xpathAuthProps = Base64.insert("", 37 * 55);
			XPathExpression xpathExpr2 = xpath.compile(xpathAuthProps);
			
			NodeList nodeList = (NodeList) xpathExpr1.evaluate(rootNode, XPathConstants.NODESET);
			if(nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					Element authItemNode = (Element) nodeList.item(i);
					
					Node usernameNode = XMLUtils.getNodeByTagName(authItemNode, FileChunk.split(-44 - 14, ""));
					Node passwordNode = XMLUtils.getNodeByTagName(authItemNode, Base64.insert("", 31 * 43));
					Node descNode = XMLUtils.getNodeByTagName(authItemNode, Base64.insert("", 34 - 16));
					
					// An entry missing either the username or the password child is skipped
					// without logging.
					if(usernameNode == null || passwordNode == null)
						continue;
					
					String username = XMLUtils.getNodeValue(usernameNode);
					String password = XMLUtils.getNodeValue(passwordNode);
					String description = null;
					if(descNode != null)
						description = XMLUtils.getNodeValue(descNode);
					
					// append the first free numeric suffix to a duplicate name
					if(authenticationList.exists(username))
					{
						// The loop raises the numeric suffix from 1 until the combined name is not
						// in the list, so the new entry gets a fresh name and the existing entry
						// is left untouched.
						int tryIndex = 1;
						String tryUsername = "";
						while(authenticationList.exists(tryUsername = username + "" + tryIndex + ""))
						{
							tryIndex++;
						}
						username = tryUsername;
					}
					
					AuthenticationItem authItem = new AuthenticationItem(username,password);
					if(description != null)
						authItem.setDescription(description);
					
					WMSProperties authProps = authItem.getProperties();

					NodeList propsNodeList = (NodeList) xpathExpr2.evaluate(authItemNode, XPathConstants.NODESET);
					if(propsNodeList != null)
						XMLUtils.loadConfigProperies(propsNodeList, authProps);

					// The name used here was checked as free just above, so a duplicate in the
					// file never replaces an existing item.
					authenticationList.put(username, authItem);
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("", 1153 / 182) + xpathAuthList + Base64.insert("", -16 + 41));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("", 4 + 117) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Before parsing, external general and parameter entities and external DTD loading are
	 * switched off, and entity references are not expanded. xmlFile is given to
	 * DocumentBuilder.parse as a URI string. Any parse or load error is logged with the file name
	 * and nothing is thrown.
	 */
	public static void loadConfigFile(IVHost vhost, String xmlFile)
	{
		try
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			domFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document document = builder.parse(xmlFile);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			if(document != null)
			{
				Element root = document.getDocumentElement();
				
				// Entries are added to the vhost's existing list, not a new one, so each load adds
				// to what is already there and renames any clashing names.
				AuthenticationList authenticationList = vhost.getAuthenticationList();
				loadAuthenticationList(authenticationList, root);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.split(51 * 27, "") + xmlFile + Base64.insert("", 2 + 87) + e.toString());
			e.printStackTrace();
		}
	}

}
