/*
 * Reads and writes whole text files in Settings.ENCODING, holding the text in memory with "\n"
 * line endings. readTextFile records the file's line ending in the shared static
 * Settings.END_OF_LINE, and writeTextFile uses that value to restore it. A file that is read and
 * then written therefore keeps its ending, while a write that follows a read of some other file
 * takes that other file's ending.
 */
package com.norvabex.killer.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class TextFileUtils implements Constants {

	public static boolean writeTextFile(String path, String text) {
		File file = new File(path);
		String eol_text = text;
		try {
			// 0 = "\n", otherwise convert to the line ending read earlier
			if (Settings.END_OF_LINE != 0)
				eol_text = eol_text.replaceAll("\n", Settings.getEndOfLine());
			// try-with-resources closes the writer, which flushes its buffer, before true is
			// returned; an error while writing or closing returns false.
			try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file), Settings.ENCODING))) {
				out.write(eol_text);
			}
			return true;
		} catch (OutOfMemoryError | IOException e) {
			return false;
		}
	}

	/**
	 * Returns null on read failure. Decodes with Settings.ENCODING, as writeTextFile encodes.
	 */
	public static String readTextFile(File file) {
		int c;
		StringBuffer text = new StringBuffer();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(
					file), Settings.ENCODING))) {
			do {
				c = in.read();
				if (c != -1)
					text.append((char) c);
			} while (c != -1);
		} catch (IOException | OutOfMemoryError e) {
			return null;
		}
		String result = text.toString();
		// The first "\r\n" found decides the ending: for "a\r\nb\rc" it is set to 1 and the result
		// is "a\nb\rc", since only "\r\n" pairs are replaced.
		int windows = result.indexOf("\r\n");
		int macos = result.indexOf("\r");
		// remember the file's line ending (1 = "\r\n", 2 = "\r", 0 = "\n") and normalize to "\n"
		if (windows != -1) {
			Settings.END_OF_LINE = 1;
			result = result.replaceAll("\r\n", "\n");
		} else if (macos != -1) {
			Settings.END_OF_LINE = 2;
			result = result.replaceAll("\r", "\n");
		} else {
			Settings.END_OF_LINE = 0;
		}
		return result;
	}
}
