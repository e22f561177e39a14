package com.github.renvivo.to7andbeyond;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes a directory and looks for all .java files
 * 
 * changes those java files and saves these to the specified output directory.
 * 
 * Replaces all lambda functions of valuechanged and actionperformed
 */
public class Start {

	static File INPUTDIRECTORY;
	static File OUTPUTDIRECTORY;

	public static void main(String[] args) {
		String[] arguments = { "inputDir", "outputDir" };

		Map<String, String> map = new HashMap<String, String>();

		for (String arg : args) {
			// Arguments have the form key=value; an argument with no "=" or more than one is
			// ignored.
			String[] vs = arg.split("=");
			if (vs.length == 2) {
				map.put(vs[0], vs[1]);
			}
		}

		for (String arg : arguments) {
			if (!map.containsKey(arg)) {
				System.out.println("Missing argument: " + arg);
				return;
			}
		}

		// Both directories are kept in statics because transformFile needs them to build output
		// paths.
		INPUTDIRECTORY = new File(map.get("inputDir"));
		OUTPUTDIRECTORY = new File(map.get("outputDir"));

		if (INPUTDIRECTORY.isDirectory()) {
			System.out.println("Starting transformation");
			walkDirectory(INPUTDIRECTORY);
		} else {
			System.out.println(INPUTDIRECTORY + " not a directory");
		}
	}

	/**
	 * Goes through the folder and subfolder recursively Only .java files will be
	 * transferred
	 */
	public static void walkDirectory(File folder) {
		// Recurses into subfolders; only readable files ending in ".java", case ignored, are
		// transformed. A folder that cannot be listed is skipped.
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				walkDirectory(f);
			} else {
				if (f.canRead() && f.getName().toLowerCase().endsWith(".java")) {
					transformFile(f);
				}
			}
		}
	}

	public static void transformFile(File f) {
		String path = f.getAbsolutePath();
		// Maps the file into the output tree by replacing the input root's absolute path, where it
		// first appears, with the output root's.
		path = path.replaceFirst(Pattern.quote(INPUTDIRECTORY.getAbsolutePath()),
				Matcher.quoteReplacement(OUTPUTDIRECTORY.getAbsolutePath()));

		File outputFile = new File(path);
		// The output subfolder may not exist yet, so it is created before the writer opens the
		// file.
		outputFile.getParentFile().mkdirs();

		try (BufferedReader rd = new BufferedReader(new FileReader(f));
				BufferedWriter wr = new BufferedWriter(new FileWriter(outputFile))) {
			String line = null;
			boolean wasPrinted = false;

			// Starts at -1 so the first line read is numbered 0 in the messages.
			int lineNumber = -1;
			while ((line = rd.readLine()) != null) {
				lineNumber++;

				// do something with the current line
				// here we simply replace some lambda functions

				if (line.contains("->")) {
					// Only single-line lambdas ending in a semicolon are rewritten; multi-line
					// lambdas are reported below and copied unchanged.
					if (line.endsWith(";")) {

						if (line.contains("addActionListener(")) {
							line = replaceLambdaActionListener(line);
						} else if (line.contains("addListSelectionListener")) {
							line = replaceLambdaListSelectionListener(line);
						}

						// output that this is changing, once
						if (!wasPrinted) {
							System.out.println("Changing " + f.getName());
							wasPrinted = true;
						}
					} else {
						// could not change, these seem to arise from
						// other callbacks. Will require manual changes
						System.err.println(f.getName() + "#" + lineNumber + " contains Lambda which is not changed");
					}
				}
				// write the line into the new file, with newline
				wr.write(line);
				// Every line is written with "\n", whatever line ending the source file used.
				wr.write("\n");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the old line with a new Implementation of the ListSelectionListener
	 */
	public static String replaceLambdaListSelectionListener(String line) {
		String classname = "javax.swing.event.ListSelectionListener";
		String methodname = "public void valueChanged(javax.swing.event.ListSelectionEvent";
		return prepareNewLine(line, classname, methodname);
	}

	/**
	 * Replaces the old line with a new Implementation of the ActionListener
	 */
	public static String replaceLambdaActionListener(String line) {
		String classname = "java.awt.event.ActionListener";
		String methodname = "public void actionPerformed(java.awt.event.ActionEvent";

		return prepareNewLine(line, classname, methodname);
	}

	public static String prepareNewLine(String line, String classname, String methodname) {
		// oldline
		// addSelectionListener(
		// e -> function )
		// ;

		String[] pieces = fetchPieces(line);

		// The parameter name is reused as is, so a parenthesized lambda parameter like "(e)"
		// yields a malformed signature.
		return String.format("%snew %s() {\n %s %s) {\n %s;\n }\n});", pieces[0], classname, methodname, pieces[1],
				pieces[2]);
	}

	/**
	 * Splits the line into 3 parts,<br>
	 * First its the complete line until the last bracket before the arrow<br>
	 * Second, it is all the text between the last Bracket and the arrow<br>
	 * Third it is everything that comes after the arrow, up to the last closing
	 * bracket<br>
	 */
	public static String[] fetchPieces(String line) {
		// Only the first arrow on the line is used; a second lambda on the same line stays
		// untouched inside the body piece.
		int indexOfArrow = line.indexOf("->");
		// Searches backwards from the arrow, so for "b.addActionListener(e -> run());" the split
		// is "b.addActionListener(", "e " and " run()".
		int indexOfLastBracketOpen = line.lastIndexOf("(", indexOfArrow);
		String functionLine = line.substring(0, indexOfLastBracketOpen + 1);
		// exclude the last bracket that follows, so run until indexOfArrow
		String lambdaName = line.substring(indexOfLastBracketOpen + 1, indexOfArrow);
		// sometimes there is a bracket after the function, so exclude that with
		// lastIndex of

		String functionAfterArrow = line.substring(indexOfArrow + 2, line.lastIndexOf(")", line.length() - 1));

		return new String[] { functionLine, lambdaName, functionAfterArrow };
	}

}
