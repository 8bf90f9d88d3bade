/*
 * Exposes a file's lines for for-each loops. Each iterator() call rereads the whole file through
 * Files.readAllLines, and read errors are rethrown as UncheckedIOException.
 */
package edu.melvatix.dasu.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

/**
 * The lines of a text file.
 */
public class TextFile implements Iterable<String> {
	private final String path;

	public TextFile(String path) {
		this.path = path;
	}

	@Override
	public Iterator<String> iterator() {
		try {
			return Files.readAllLines(Paths.get(path)).iterator();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
