/*
 * Builds a KeyStore of the platform's default type from a certificate resource on the class path,
 * and reports every failure through Output.fail.
 */
package com.lanbeto.platform.management;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

/**
 * Builds the key stores used by the TLS connections to nodes.
 */
class KeyManager
{
    /**
     * Load a certificate from the deploy tool's resources into a new key store.
     *
     * @param output          Where failures are reported
     * @param certificateName Resource name of the X.509 certificate
     * @param trusted         True to store it as a trusted certificate entry
     * @param password        Password of the key store, may be null
     * @return the key store
     */
    static KeyStore loadKeyStore(Output output, String certificateName, boolean trusted,
        char[] password)
    {
        KeyStore keyStore = null;
        // Try-with-resources closes the stream; a missing resource yields null, which
        // try-with-resources accepts.
        try (InputStream in = KeyManager.class.getClassLoader().getResourceAsStream(certificateName))
        {
            if (in == null)
            {
                output.fail("Failed to load certificate " + certificateName + ".");
            }
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading from null creates an empty store. A KeyStore must be loaded before any entry
            // is set, or it throws KeyStoreException.
            keyStore.load(null, password);
            // When trusted is false, the returned store has no entries.
            if (trusted)
            {
                // The resource name doubles as the alias of the entry.
                keyStore.setCertificateEntry(certificateName,
                    CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
        }
        catch (IOException | GeneralSecurityException ex)
        {
            output.fail("Failed to load certificate " + certificateName, ex);
        }
        return keyStore;
    }
}
