/*
 * Walks a directory tree and collects a dotted name for each file ending in ".class", with the
 * suffix removed. The constructor records how deep the root is, and visitFile builds each name
 * from the path segments below that root using analysis.
 */
package com.fenvelin.rpcpacking.util;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

public class FileVisitor extends SimpleFileVisitor<Path> {
	
	private List classNames;
	
	private int baseDeep;
	
	public FileVisitor(Path visit) {
		classNames = new ArrayList();
		// Names start at the first segment below the root: for root a/b (count 2), file
		// a/b/x/Y.class becomes "x.Y".
		baseDeep = visit.getNameCount();
	}

	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
		if (file.toString().endsWith(".class")) {
			StringBuilder sb = new StringBuilder();
			analysis(baseDeep, sb, file);
			// strip the ".class" suffix
			classNames.add(sb.toString().substring(0, sb.toString().length() - 6));
		}
		// Files that are not class files are skipped without ending the walk.
		return FileVisitResult.CONTINUE;
	}
	
	// joins the path segments below the base directory with dots
	private void analysis(int deep, StringBuilder sb, Path file) {
		if (deep == file.getNameCount()) {
			return;
		}
		// Only the last segment, the file name, gets no trailing dot.
		if (deep == file.getNameCount() - 1) {
			sb.append(file.getName(deep));
		} else {
			sb.append(file.getName(deep) + ".");
		}
		deep++;
		analysis(deep, sb, file);
	}
	
	public List getClassNames() {
		return classNames;
	}
	
}
