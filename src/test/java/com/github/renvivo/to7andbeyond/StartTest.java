/*
 * Runs Start.main with "inputDir=" and "outputDir=" arguments over a temporary folder tree,
 * capturing System.out and System.err in byte buffers so the printed messages can be checked.
 * setUp swaps in the buffers before each test and tearDown puts the saved streams back. The
 * helpers write sources under the input folder, run the transformation and read results from the
 * output folder. Rewriting tests also compile the output with the system compiler at release 7.
 */
package com.github.renvivo.to7andbeyond;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each job of Start through its main method on folders made for the test
 */
public class StartTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PrintStream oldOut;
	private PrintStream oldErr;
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	private ByteArrayOutputStream err = new ByteArrayOutputStream();
	private File in;
	private File outDir;

	@Before
	public void setUp() throws IOException {
		oldOut = System.out;
		oldErr = System.err;
		// Autoflush pushes each println into the buffer at once, so assertions see all text
		// printed so far.
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		in = tmp.newFolder("in");
		// Only a path is made here, not a folder, so checksArguments can assert that a rejected
		// run never creates it.
		outDir = new File(tmp.getRoot(), "out");
	}

	@After
	public void tearDown() {
		System.setOut(oldOut);
		System.setErr(oldErr);
	}

	@Test
	public void transformsTreeWritingOnlyJavaFiles() throws IOException {
		// The CRLF input is expected back with LF endings, and the upper-case ".JAVA" file is
		// copied while "notes.txt" is not.
		write("sub/deeper/A.java", "class A {\r\n}\r\n");
		write("sub/B.JAVA", "class B {}\n");
		write("sub/notes.txt", "text\n");
		start();

		assertTrue(out.toString().startsWith("Starting transformation"));
		assertEquals("class A {\n}\n", read("sub/deeper/A.java"));
		assertTrue(new File(outDir, "sub/B.JAVA").isFile());
		assertFalse(new File(outDir, "sub/notes.txt").exists());
	}

	@Test
	public void rewritesActionListenerForJava7() throws IOException {
		String text = rewriteAndCompile("javax.swing.JButton", "b.addActionListener(e -> run());");
		assertTrue(text.contains("new java.awt.event.ActionListener() {"));
	}

	@Test
	public void rewritesListSelectionListenerForJava7() throws IOException {
		String text = rewriteAndCompile("javax.swing.JList<String>", "b.addListSelectionListener(e -> run());");
		assertTrue(text.contains("new javax.swing.event.ListSelectionListener() {"));
	}

	@Test
	public void reportsChangedFilesAndUnchangedLambdas() throws IOException {
		String unchanged = "\tRunnable r = () -> {";
		write("R.java", "class R {\n" + unchanged + "\n\t};\n\tRunnable s = () -> run();\n\tRunnable t = () -> run();\n}\n");
		start();

		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of occurrences: exactly one "Changing" line for three lambdas.
		assertEquals(1, out.toString().split("Changing R.java", -1).length - 1);
		// Only the block lambda is reported, and "#1" matches its index in the zero-based split on
		// the next line.
		assertEquals("R.java#1 contains Lambda which is not changed", err.toString().trim());
		assertEquals(unchanged, read("R.java").split("\n")[1]);
	}

	@Test
	public void checksArguments() throws IOException {
		write("A.java", "class A {}\n");
		// The first call lacks outputDir and the second names a folder that does not exist; each
		// must print one message and write nothing.
		Start.main(new String[] { "inputDir=" + in });
		File missing = new File(tmp.getRoot(), "missing");
		Start.main(new String[] { "inputDir=" + missing, "outputDir=" + outDir });

		// Platform line separators become "\n" so the expected text holds on any system.
		assertEquals("Missing argument: outputDir\n" + missing + " not a directory\n",
				out.toString().replace(System.lineSeparator(), "\n"));
		assertFalse(outDir.exists());
	}

	@Test
	public void fetchPiecesSplitsAroundArrow() {
		// The arrow splits the line into three pieces, and the closing ");" is dropped.
		assertArrayEquals(new String[] { "b.addActionListener(", "e ", " run()" },
				Start.fetchPieces("b.addActionListener(e -> run());"));
	}

	/**
	 * Transforms a class holding the listener line and compiles the result as Java 7
	 */
	private String rewriteAndCompile(String type, String line) throws IOException {
		// The listener line sits inside init, whose parameter b has the given type, so the
		// rewritten call compiles against a real receiver.
		write("W.java", "class W {\n\tvoid run() {\n\t}\n\n\tvoid init(" + type + " b) {\n\t\t" + line + "\n\t}\n}\n");
		start();
		assertTrue(out.toString().contains("Changing W.java"));

		File compiled = tmp.newFolder("classes");
		int result = ToolProvider.getSystemJavaCompiler().run(null, null, err, "--release", "7", "-d",
				compiled.getPath(), new File(outDir, "W.java").getPath());
		// Compiler diagnostics go to err, which is used as the failure message.
		assertEquals(err.toString(), 0, result);
		return read("W.java");
	}

	private void start() {
		Start.main(new String[] { "inputDir=" + in, "outputDir=" + outDir });
	}

	private void write(String name, String text) throws IOException {
		File f = new File(in, name);
		// Creates nested folders such as "sub/deeper" before writing.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(outDir, name).toPath()), StandardCharsets.UTF_8);
	}
}
