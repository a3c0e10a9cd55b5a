/*
 * Checks that decrypt restores what encrypt produced and that main prints the encrypted form of
 * its argument.
 */
package com.vallaza.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class StringEncryptorTest 
{
	@Test
	public void decryptReturnsTheEncryptedText() throws Exception {
		String encrypted = StringEncryptor.encrypt("s3cret pass");
		assertNotEquals("s3cret pass", encrypted);
		assertEquals("s3cret pass", StringEncryptor.decrypt(encrypted));
	}

	@Test
	public void mainPrintsTheEncryptedPassword() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try{
			StringEncryptor.main(new String[] { "s3cret" });
		}finally{
			// System.out is restored even if main throws.
			System.setOut(stdout);
		}
		// This holds only if encrypt gives the same output for the same input on each call.
		assertEquals("Encrypted password : " + StringEncryptor.encrypt("s3cret"), out.toString().trim());
	}
}
