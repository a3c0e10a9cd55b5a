package com.vallaza.server;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * The stream that startApplication installs as both System.out and System.err. It writes to the
 * process's standard output and flushes on every line.
 */
public class StdOut extends PrintStream 
{
	public StdOut() {
		// FileDescriptor.out skips whatever System.out holds, and true flushes on every println.
		super(new FileOutputStream(FileDescriptor.out), true);
	}
}
