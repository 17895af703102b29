package com.qualerel.android.handlers;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads local files: whole files as bytes, and text files (playlists) line by line.
 */
public class FileHandler {
	/**
	 * Reads the whole file into memory at once.
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
		return FileUtils.readFileToByteArray(file);
	}

	/**
	 * Returns the lines of a text file; an unreadable file gives an empty list.
	 */
	public static ArrayList<String> readFile(File file) {
		try {
			// Every file is decoded as UTF-8, whatever its encoding, and each line is returned
			// without its line terminator.
			return new ArrayList<String>(FileUtils.readLines(file, "UTF-8"));
		} catch (IOException e) {
			return new ArrayList<String>();
		}
	}
}
