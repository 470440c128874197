/*
 * Checks LogEntry, UniqueName and CombatLogFile against lines, names and file writes shaped like
 * the game's. The file test appends to a temp file while a second thread is blocked in
 * readWholeLine, so it also checks that a half-written line is held back until its newline
 * arrives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The log's lines, names and file as the game writes them.
 */
public class CombatLogTest {
	@Test
	public void readsLinesWithTheOwnerStandingForStar() {
		LogEntry e = new LogEntry("26:12:12:20:31:45.3::Bob,P[101@201 Bob@bob],,*,Alice,P[100@200 Alice@alice],Phaser Beam Array - Fire at Will II,Pn.Ab2,Phaser,Critical,1234.5,987.6");
		// The two-digit year "26" parses as 2026, and ".3" is the tenths digit, so it becomes 300
		// ms, converted in the same system zone that LogEntry uses.
		assertEquals(LocalDateTime.of(2026, 12, 12, 20, 31, 45, 300000000).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), e.time);
		assertEquals("Bob", e.dispSource);
		assertEquals("P[101@201 Bob@bob]", e.intSource);
		assertEquals("P[100@200 Alice@alice]", e.intTarget);
		assertEquals("Phaser Beam Array - Fire at Will II", e.dispEvent);
		assertEquals(1234.5, e.mag, 0);
		
		// Here the target is written as "" and "*", so it resolves to the owner Bob, while the
		// source stays the drone's own internal name.
		LogEntry self = new LogEntry("26:12:12:20:31:46.0::Bob,P[101@201 Bob@bob],Bob's Drone,C[7 Drone],,*,Science Team,Pn.St,HitPoints,,-300,-300");
		assertEquals("C[7 Drone]", self.intSource);
		assertEquals("Bob", self.dispTarget);
		assertEquals("P[101@201 Bob@bob]", self.intTarget);
		assertEquals(-300, self.mag, 0);
	}
	
	@Test
	public void namesPlayersByHandleWhateverTheCase() {
		UniqueName alice = new UniqueName("Alice", "P[100@200 Alice@alice]");
		assertTrue(alice.isPlayer());
		assertEquals("Alice@alice", alice.toString());
		UniqueName raider = new UniqueName("Gorn Raider", "C[5 Space_Gorn_Raider]");
		assertFalse(raider.isPlayer());
		assertEquals("Gorn Raider", raider.toString());
		// An empty internal name has no '@', so toString falls back to the display name alone.
		assertEquals("All players", new UniqueName("All players", "").toString());
		
		UniqueName shouted = new UniqueName("ALICE", "P[100@200 ALICE@ALICE]");
		// Equality and hashCode ignore case, because both only compare the upper-cased
		// "Name@handle" text.
		assertEquals(alice, shouted);
		assertEquals(alice.hashCode(), shouted.hashCode());
		// Same display name, different handle, so toString differs and the names are not equal.
		assertNotEquals(alice, new UniqueName("Alice", "P[100@200 Alice@other]"));
	}
	
	@Test
	public void followsOnlyNewWholeLines() throws Exception {
		File log = File.createTempFile("combat", ".log");
		log.deleteOnExit();
		append(log, "old line\n");
		CombatLogFile clf = new CombatLogFile(log);
		// Skips "old line", so the first read must return text appended after this point.
		clf.advanceToFront();
		
		// The CRLF line must come back without its '\r', and "second ha" has no newline yet, so it
		// must not be returned.
		append(log, "first\r\nsecond ha");
		assertEquals("first", clf.readWholeLine());
		CompletableFuture<String> second = CompletableFuture.supplyAsync(clf::readWholeLine);
		// After 300 ms the reader should still be polling; a finished future would mean a partial
		// line was returned.
		Thread.sleep(300);
		assertFalse(second.isDone());
		// The 'é' is two UTF-8 bytes, and decoding must happen only once the whole line's bytes
		// are joined.
		append(log, "lf, Tricobalt \u00e9\n");
		assertEquals("second half, Tricobalt \u00e9", second.get(5, TimeUnit.SECONDS));
	}
	
	private static void append(File log, String text) throws Exception {
		Files.write(log.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
	}
}
