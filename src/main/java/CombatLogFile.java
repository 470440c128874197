import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.swing.JFileChooser;

/**
 * Follows the combat log while the game writes it.
 */
public class CombatLogFile {
	/**
	 * How long readWholeLine sleeps when it has read all that the game has written so far.
	 */
	private static final long POLL_INTERVAL = 50;
	
	private final RandomAccessFile file;
	/**
	 * Bytes from bufferPos up to bufferEnd were read but not yet used; they carry over to the next
	 * readWholeLine call, so the text after one newline begins the next line.
	 */
	private final byte[] buffer = new byte[8192];
	private int bufferPos = 0;
	private int bufferEnd = 0;
	
	public CombatLogFile(File file) throws IOException {
		// Opened read-only, so following the log never writes to it.
		this.file = new RandomAccessFile(file, "r");
	}
	
	/**
	 * Asks the user for the combat log. Returns null when the user cancels.
	 */
	public static CombatLogFile getCombatLogFile() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Choose the combat log");
		if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
			return null;
		try {
			return new CombatLogFile(chooser.getSelectedFile());
		} catch (IOException e) {
			// A chosen file that cannot be opened ends the call with an unchecked exception
			// instead of returning null.
			throw new UncheckedIOException(e);
		}
	}
	
	/**
	 * Skips all that the file holds now, so only lines written from now on are read.
	 */
	public void advanceToFront() {
		try {
			file.seek(file.length());
			// Bytes still buffered came from before the seek and would replay old text.
			bufferPos = bufferEnd = 0;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	/**
	 * Waits until a whole line, ended by a newline, has been written, and returns it without its
	 * line end. The file is UTF-8.
	 */
	public String readWholeLine() {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		try {
			while (true) {
				if (bufferPos == bufferEnd) {
					bufferPos = 0;
					// At the end of the file, read returns -1. It is treated as an empty read, so
					// the loop sleeps and reads again once the file grows.
					bufferEnd = Math.max(file.read(buffer), 0);
					if (bufferEnd == 0) {
						Thread.sleep(POLL_INTERVAL);
						continue;
					}
				}
				
				// Bytes are collected rather than chars, so a UTF-8 character split across two
				// reads is decoded whole.
				byte b = buffer[bufferPos++];
				// Dropping a trailing "\r" lets lines ended by "\r\n" read the same as those ended
				// by "\n".
				if (b == '\n')
					return new String(line.toByteArray(), StandardCharsets.UTF_8).replaceFirst("\r\\z", "");
				line.write(b);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
