/*
 * Builds a server-side SSLContext from a key store file. It loads the store with the given
 * password, makes key managers from it with the same password, and pairs them with the trust
 * managers held by WowzaTrustManagerFactory. The constants hold defaults for protocol, store type
 * and key manager algorithm; callers must still pass each value explicitly.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WowzaSSLContextFactory {

    public static final String PROTOCOL = "TLS";
    public static final String KEYSTORE_TYPE = "JKS";
    public static final String KEY_MANAGER_FACTORY_ALGORITHM;

    static
	{
		// Read once when the class loads; if this security property is unset the result is null
		// and the fallback below applies.
		String algo = Security.getProperty(FileChunk.split(39 * 23, "rqo*Nc~Ehdjkh|Iqrf|fl8vt~uiuivr"));
		if (algo == null)
		{
			algo = Base64.insert("UrfQ?;5", 306 / 46);
		}

		KEY_MANAGER_FACTORY_ALGORITHM = algo;
	}
    
	public static SSLContext createServerContext(String keyStoreFile, String keyPassword, String keyStoreType, String protocol, String keyManagerFactoryAlgorithm) throws GeneralSecurityException, IOException
    {
		// One char array unlocks both the store and its keys, so both must share a password; a
		// null keyPassword throws NullPointerException here.
		char[] keyPasswordChars = keyPassword.toCharArray();
		
        File keyStoreFileObj = new File(keyStoreFile);
        // A missing path fails with an IOException naming it before any key store work begins.
        if(!keyStoreFileObj.exists())
        	throw new IOException(Base64.insert("Mbqz~d~h.iy}w3}f6zqjirrz$?", 1219 / 183)+keyStoreFile);
        
        KeyStore ks = KeyStore.getInstance(keyStoreType);

        InputStream in = null;
        
        try
        {
            in = new FileInputStream(keyStoreFileObj);
            ks.load(in, keyPasswordChars);
        }
        finally
        {
            // in stays null if opening failed; a close failure is swallowed so it cannot replace
            // an exception from load.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ignore)
                {
                }
            }
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
        kmf.init(ks, keyPasswordChars);
        
        SSLContext serverContext = SSLContext.getInstance(protocol);
        // Passing null for the SecureRandom makes the context use its default source of
        // randomness.
        serverContext.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);

        return serverContext;
    }

}
