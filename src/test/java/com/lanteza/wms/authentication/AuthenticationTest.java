/*
 * Tests the password file reader and the basic and digest HTTP authentication built on it, without
 * a running server. setUp writes a temporary password file and registers both methods in an
 * AuthenticationList whose items point at that file. Reflection proxies stand for the virtual
 * host, the request and the response: the vhost proxy returns that list, and the response proxy
 * records what the authenticator sets into a map the test then checks.
 */
package com.lanteza.wms.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.Base64;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AuthenticationTest
{
	private File passwordFile;
	private AuthenticationList authenticationList;
	private IVHost vhost;

	/**
	 * Builds a dynamic proxy of the interface. A method named in answers returns its value, or,
	 * when the value is a Function, the result of applying it to the call's arguments. Any other
	 * method returns 0 for int, false for boolean, 0L for long and null for everything else, void
	 * included.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, final Map<String, Object> answers)
	{
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
			if (answers.containsKey(method.getName()))
			{
				Object answer = answers.get(method.getName());
				// A Function lets an answer depend on the call's arguments or record them, as the
				// request and response helpers do.
				if (answer instanceof java.util.function.Function)
					return ((java.util.function.Function<Object[], Object>)answer).apply(args);
				return answer;
			}
			Class<?> rt = method.getReturnType();
			if (rt == int.class)
				return 0;
			if (rt == boolean.class)
				return false;
			if (rt == long.class)
				return 0L;
			return null;
		});
	}

	@Before
	public void setUp() throws Exception
	{
		passwordFile = File.createTempFile("passwords", ".txt");
		// The file holds a comment line, alice with a password, a blank line, bob with no
		// password, and carol with two spaces before a password that itself contains a space.
		Files.write(passwordFile.toPath(), "# users of the test\nalice secret\n\nbob\ncarol  two words\n".getBytes(StandardCharsets.UTF_8));

		authenticationList = new AuthenticationList();
		AuthenticationItem basic = new AuthenticationItem("basic", AuthenticateBasic.class.getName());
		basic.getProperties().setProperty("", passwordFile.getAbsolutePath());
		authenticationList.put("basic", basic);
		AuthenticationItem digest = new AuthenticationItem("digest", AuthenticateDigest.class.getName());
		digest.getProperties().setProperty("", passwordFile.getAbsolutePath());
		authenticationList.put("digest", digest);

		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("getAuthenticationList", authenticationList);
		// getName and getHomePath are answered; every other vhost method falls back to the proxy
		// defaults.
		answers.put("getName", "_defaultVHost_");
		answers.put("getHomePath", passwordFile.getParent());
		vhost = proxy(IVHost.class, answers);
	}

	@After
	public void tearDown()
	{
		passwordFile.delete();
	}

	private static IHTTPRequest request(final String authorization)
	{
		Map<String, Object> answers = new HashMap<String, Object>();
		// The header name is ignored: any header asked for gets the given authorization value,
		// null included.
		answers.put("getHeader", (java.util.function.Function<Object[], Object>)args -> authorization);
		return proxy(IHTTPRequest.class, answers);
	}

	private static IHTTPResponse response(final Map<String, Object> result)
	{
		Map<String, Object> answers = new HashMap<String, Object>();
		// Stores the response code under "code", and setHeader's second argument, the header
		// value, under "header". A later call replaces the earlier value.
		answers.put("setResponseCode", (java.util.function.Function<Object[], Object>)args -> result.put("code", args[0]));
		answers.put("setHeader", (java.util.function.Function<Object[], Object>)args -> result.put("header", args[1]));
		return proxy(IHTTPResponse.class, answers);
	}

	@Test
	public void passwordFileIsReadAndReadAgainWhenItChanges() throws Exception
	{
		AuthenticationPasswordFile file = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
		assertEquals("secret", file.getPassword("alice"));
		assertTrue(file.userExists("bob"));
		assertNull("a user without a password has none", file.getPassword("bob"));
		assertEquals("two words", file.getPassword("carol"));
		assertFalse("comments are no users", file.userExists("#"));
		assertFalse(file.userExists("dave"));

		// The same file object must return the new contents without being fetched again, so it has
		// to detect that the file changed on disk.
		Files.write(passwordFile.toPath(), "alice changed-password\ndave pw\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("changed-password", file.getPassword("alice"));
		assertTrue(file.userExists("dave"));
		assertFalse(file.userExists("bob"));
	}

	@Test
	public void basicRefusesWrongPasswordWithChallenge()
	{
		// The factory looks up "basic" in the vhost's list and returns an instance of the class
		// named by that item.
		IAuthenticate authenticate = AuthenticationFactory.createInstance(vhost, "basic");
		assertTrue(authenticate instanceof AuthenticateBasic);

		Map<String, Object> result = new HashMap<String, Object>();
		String authorization = "Basic " + Base64.encodeBytes("alice:wrong".getBytes(StandardCharsets.UTF_8));
		assertFalse(((IAuthenticateHTTPProvider)authenticate).authenticateHTTPProvider(vhost, request(authorization), response(result)));
		assertEquals(401, result.get("code"));
		assertNotNull(result.get("header"));

		result.clear();
		// A request with no Authorization header is also refused with 401.
		assertFalse(((IAuthenticateHTTPProvider)authenticate).authenticateHTTPProvider(vhost, request(null), response(result)));
		assertEquals(401, result.get("code"));
	}

	@Test
	public void digestChallengesAndRefusesAnAnswerToNoChallenge()
	{
		IAuthenticate authenticate = AuthenticationFactory.createInstance(vhost, "digest");
		assertTrue(authenticate instanceof AuthenticateDigest);
		IAuthenticateHTTPProvider provider = (IAuthenticateHTTPProvider)authenticate;

		Map<String, Object> result = new HashMap<String, Object>();
		assertFalse(provider.authenticateHTTPProvider(vhost, request(null), response(result)));
		assertEquals(401, result.get("code"));
		assertNotNull(result.get("header"));

		result.clear();
		// The nonce was never issued by this provider, so even a well-formed answer is refused
		// with 401.
		String authorization = "Digest username=\"alice\", realm=\"r\", nonce=\"0123\", uri=\"/\", qop=auth, nc=00000001, cnonce=\"ab\", response=\"00\"";
		assertFalse(provider.authenticateHTTPProvider(vhost, request(authorization), response(result)));
		assertEquals(401, result.get("code"));
	}

	@Test
	public void unknownMethodHasNoHandler()
	{
		// "none" is not in the vhost's list, so the factory returns no handler.
		assertNull(AuthenticationFactory.createInstance(vhost, "none"));
	}
}
