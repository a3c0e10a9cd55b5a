package com.vallaza.server.util;

import java.security.Provider;
import java.security.Security;
import java.security.spec.KeySpec;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Encrypts and decrypts strings with a password based cipher.
 *
 */
public class StringEncryptor {

    private static String algorithm = "PBEWithMD5AndDES";

    private static String CHARACTER_SET_UTF8 = "UTF8";

    private static int ENCRYPTING_ITERATION_COUNT = 10;

    private static String pbeKey = "KEY_PLACEHOLDER";


    /**
     * returns the fixed salt used for encrypting
     *
     * @return the salt
     * @throws Exception the exception while encoding the salt
     */
    private static byte[] getSalt() throws Exception {
        // PBEWithMD5AndDES needs an 8 byte salt
        return "SALT_XXX".getBytes(CHARACTER_SET_UTF8);
    }

    /**
     * encrypt a string register a security provider and encrypts the string based the below
     * algorithm. algorithm = PBEWithMD5AndDES
     *
     * @param dataString the string data to be encrypted
     * @return String the encrypted string in base64 format
     * @throws Exception
     */
    public static String encrypt(final String dataString) throws Exception {
        // Only checked when assertions are enabled; otherwise a null input fails later.
        assert dataString != null;

        // Register the provider that supports the algorithm.
        Provider jceProvider = getProvider();
        Security.addProvider(jceProvider);

        // Parameters.
        PBEParameterSpec params = new PBEParameterSpec(getSalt(), ENCRYPTING_ITERATION_COUNT);
        // The spec holds only the password; the salt and iteration count reach the cipher through
        // params at init.
        KeySpec keySpec = new PBEKeySpec(pbeKey.toCharArray());

        // SecretKey.
        SecretKey key = SecretKeyFactory.getInstance(algorithm, jceProvider.getName())
                .generateSecret(keySpec);

        // Encrypter (Cipher).
        Cipher encryptCipher = Cipher.getInstance(algorithm, jceProvider.getName());
        // Salt, iteration count and password must be identical in decrypt, or its output cannot be
        // recovered. DES works on 8 byte blocks with padding, so a 5 byte UTF-8 input gives 8
        // encrypted bytes (12 Base64 characters), and an 8 byte input gives 16 (24 characters).
        encryptCipher.init(Cipher.ENCRYPT_MODE, key, params);

        // Convert the data string into bytes.
        byte[] dataStringBytes = dataString.getBytes(CHARACTER_SET_UTF8);
        byte[] encryptedDataStringBytes = encryptCipher.doFinal(dataStringBytes);

        return Base64.encodeBase64String(encryptedDataStringBytes);
    }


    /**
     * Decrypt a string
     *
     * @param encodedEncryptedDataString base64 encoded string which needs to be decrypted
     * @return String the decrypted string
     * @throws Exception
     */
    public static String decrypt(final String encodedEncryptedDataString) throws Exception {
        assert encodedEncryptedDataString != null;

        // Register the provider that supports the algorithm.
        Provider jceProvider = getProvider();
        Security.addProvider(jceProvider);

        // Parameters.
        PBEParameterSpec params = new PBEParameterSpec(getSalt(), ENCRYPTING_ITERATION_COUNT);
        KeySpec keySpec = new PBEKeySpec(pbeKey.toCharArray());

        // SecretKey.
        SecretKey key = SecretKeyFactory.getInstance(algorithm, jceProvider.getName())
                .generateSecret(keySpec);

        // Decrypter (Cipher).
        Cipher decryptCipher = Cipher.getInstance(algorithm, jceProvider.getName());
        decryptCipher.init(Cipher.DECRYPT_MODE, key, params);

        byte[] encryptedDataStringBytes = Base64.decodeBase64(encodedEncryptedDataString);
        // The decoded bytes must be a whole number of 8 byte blocks, or doFinal throws.
        byte[] dataStringBytes = decryptCipher.doFinal(encryptedDataStringBytes);

        // Recover the data string.
        return new String(dataStringBytes, CHARACTER_SET_UTF8);
    }

    /**
     * gets a security provider
     *
     * @return which security provider, or null if none supports the algorithm
     * @throws Exception on error while getting a security provider
     */
    private static Provider getProvider() throws Exception {
        Provider provider = null;

        // Search for a provider that supports the desired algorithm.
        Provider[] jceProviders = Security.getProviders();

        if (jceProviders != null && jceProviders.length > 0) {
            providerSearch:
            for (Provider jceProvider : jceProviders) {
                Set<Provider.Service> services = jceProvider.getServices();
                for (Provider.Service service : services) {
                    // The match is on the algorithm name alone, ignoring case and service type, so
                    // the first provider in preference order that offers any service under this
                    // name is picked.
                    if (algorithm.equalsIgnoreCase(service.getAlgorithm())) {
                        provider = jceProvider;
                        break providerSearch;
                    }
                }
            }
        }

        // Stays null when no installed provider matches; callers then fail at
        // jceProvider.getName().
        return provider;
    }

    /**
     * Main method to test the encryptor
     *
     * @param args the string to be encrypted
     */
    public static void main(final String[] args) {
        try {
            // Only the first argument is encrypted; with no arguments nothing is printed.
            if (args != null && args.length > 0) {
                System.out.println("Encrypted password : " + encrypt(args[0]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
