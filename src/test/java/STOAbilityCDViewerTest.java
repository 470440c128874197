/*
 * Drives the whole viewer through its window: it starts main once on a daemon thread, answers the
 * file chooser with a temp log, then each test appends stamped lines and polls the Swing
 * components until they show the expected names, rows and countdowns. DISPLAY is shared by all
 * tests, so startAfresh resets it before each one. Reads of the panel lock nameBox, and a
 * container listener records whether any player panel was added off the Swing thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The window's jobs, through main started once with a log file picked in its chooser. Each test
 * writes lines stamped relative to now and waits for the window to show what they mean; a time to
 * ready is given in whole seconds as the window shows it at now.
 */
public class STOAbilityCDViewerTest {
	/**
	 * This is a single shared instance, so state from one test carries into the next unless it is
	 * reset.
	 */
	private static final STOAbilityCDViewer.CDDisplay DISPLAY = STOAbilityCDViewer.CDDisplay.DISPLAY;
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yy:MM:dd:HH:mm:ss.S");
	private static final List<List<String>> SIDES = Arrays.asList(Arrays.asList("Alice@alice", "Bob@bob"), Arrays.asList("Carol@carol", "Dave@dave"));
	private static File log;
	private static long now;
	/**
	 * Written by the listener on whatever thread adds components and read on the test thread,
	 * hence volatile.
	 */
	private static volatile boolean drawnOnTheSwingThreadOnly = true;
	
	@BeforeClass
	public static void startWithAPickedLog() throws Exception {
		log = File.createTempFile("combat", ".log");
		log.deleteOnExit();
		// A daemon thread lets the JVM exit after the tests even while the program keeps following
		// the log.
		Thread program = new Thread(() -> STOAbilityCDViewer.main(new String[0]));
		program.setDaemon(true);
		program.start();
		JFileChooser chooser = awaitChooser();
		// Selecting and approving on the event thread makes getCombatLogFile return a
		// CombatLogFile for the temp log.
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(log);
			chooser.approveSelection();
		});
		await(() -> SwingUtilities.getWindowAncestor(DISPLAY.nameBox).isShowing(), () -> "no window");
		mainPanel().addContainerListener(new ContainerAdapter() {
			@Override
			public void componentAdded(ContainerEvent e) {
				// With &=, a single add made off the event thread keeps the flag false for the
				// rest of the run.
				drawnOnTheSwingThreadOnly &= SwingUtilities.isEventDispatchThread();
			}
		});
	}
	
	@Before
	public void startAfresh() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// Reset, "All players" and all three boxes ticked give every test the same starting
			// view.
			button("Reset").doClick();
			DISPLAY.nameBoxModel.setSelectedItem("All players");
			for (String box : new String[] { "Sort by team", "Show min time to ready", "Show max time to ready" })
				button(box).setSelected(true);
		});
		// Waiting for the empty panel keeps lines written by this test from mixing with the old
		// display.
		await(() -> rows().isEmpty(), () -> "not reset: " + rows());
		// Stamps carry only tenths of a second, so now is cut to a multiple of 100 ms, e.g.
		// 1234567 → 1234500, and a line written at offset 0 is stamped exactly now.
		now = System.currentTimeMillis() / 100 * 100;
	}
	
	@Test
	public void cancellingTheChooserPicksNoLog() throws Exception {
		// The dialog blocks its caller, so it is opened on another thread, leaving this one free
		// to cancel it.
		CompletableFuture<CombatLogFile> picked = CompletableFuture.supplyAsync(CombatLogFile::getCombatLogFile);
		JFileChooser chooser = awaitChooser();
		SwingUtilities.invokeAndWait(chooser::cancelSelection);
		assertNull(picked.get(10, TimeUnit.SECONDS));
	}
	
	@Test
	public void showsEachPlayersAbilitiesCountingDown() throws Exception {
		write(-60000, "Alice,P[100@200 Alice@alice],,*,Gorn Raider,C[5 Space_Gorn_Raider],Science Team,Pn.St,HitPoints,,-300,-300");
		write(0, "Alice,P[100@200 Alice@alice],,*,Gorn Raider,C[5 Space_Gorn_Raider],Tractor Beam III,Pn.Ab1,Physical,,0,0");
		write(0, "Bob,P[101@201 Bob@bob],,*,Alice,P[100@200 Alice@alice],Phaser Beam Array - Fire at Will II,Pn.Ab2,Phaser,Critical,1234.5,987.6");
		// After the name, each ability label is followed by its min then its max time to ready;
		// Science Team used 60 s ago is expected to be ready on both.
		awaitShown("Alice@alice", "ST", "Ready!", "Ready!", "TB 3", 28, 48);
		// Bob's beam hit Alice, so the use is counted for the owner Bob.
		awaitShown("Bob@bob", "BFAW 2", 10, 30);
		assertTrue("drawn off the Swing thread", drawnOnTheSwingThreadOnly);
	}
	
	@Test
	public void maintainedAbilityWaitsForItsDurationAndCooldownUnlessStunned() throws Exception {
		write(0, "Carol", "Extend Shields I", "Dave", 0);
		awaitShown("Carol@carol", "ExtS 1", 15, 46);
		write(0, "Dave", "Tractor Beam III", "Alice", 100);
		write(0, "Alice", "Tricobalt Torpedo", "Dave", 2500);
		// The test expects the Tricobalt hit on Dave to leave Tractor Beam's min at "Ready!" with
		// a max of 20 s.
		awaitShown("Dave@dave", "TB 3", "Ready!", 20);
	}
	
	@Test
	public void laterLinesNarrowTheWindow() throws Exception {
		// An effect within the duration continues the use and proves it began later.
		write(-5000, "Alice", "Phaser Beam Array - Fire at Will II", "Bob", 100);
		write(0, "Alice", "Phaser Beam Array - Fire at Will II", "Bob", 100);
		// The test expects two uses 5 s apart to narrow the range to 20–25 s.
		awaitShown("Alice@alice", "BFAW 2", 20, 25);
		// A use of the same system proves the earlier use ended a system cooldown before it.
		write(-10000, "Carol", "Phaser Dual Beam Banks - Overload II", "Bob", 100);
		write(0, "Carol", "Phaser Beam Array - Fire at Will II", "Bob", 100);
		// Carol's Overload 10 s earlier is expected to be ready at once at best, and in 15 s at
		// worst.
		awaitShown("Carol@carol", "BFAW 2", 10, 30, "BO 2", "Ready!", 15);
	}
	
	@Test
	public void sortByTeamSplitsHealersFromTheirFoes() throws Exception {
		fight();
		await(() -> rows().equals(SIDES), () -> "rows " + rows());
		SwingUtilities.invokeAndWait(() -> button("Sort by team").doClick());
		// Unticking "Sort by team" is expected to merge both sides into one row.
		await(() -> rows().equals(Arrays.asList(Arrays.asList("Alice@alice", "Bob@bob", "Carol@carol", "Dave@dave"))), () -> "rows " + rows());
	}
	
	@Test
	public void damageOlderThanTheTeamInfoDurationNoLongerCounts() throws Exception {
		// Older than TEAM_INFO_DURATION by a minute, this damage must not split Alice and Bob into
		// opposing rows.
		write(-STOAbilityCDViewer.TEAM_INFO_DURATION - 60000, "Alice", "Quantum Torpedo", "Bob", 5000);
		await(() -> rows().equals(Arrays.asList(Arrays.asList("Alice@alice", "Bob@bob"))), () -> "rows " + rows());
	}
	
	@Test
	public void choosingAPlayerShowsItsSideFirst() throws Exception {
		fight();
		await(() -> rows().equals(SIDES), () -> "rows " + rows());
		for (String name : new String[] { "All players", "Alice@alice", "Bob@bob", "Carol@carol", "Dave@dave" })
			assertTrue(name, DISPLAY.nameBoxModel.getIndexOf(name) >= 0);
		SwingUtilities.invokeAndWait(() -> DISPLAY.nameBox.setSelectedItem("Dave@dave"));
		// Choosing Dave moves his side's row to the top.
		await(() -> rows().equals(Arrays.asList(SIDES.get(1), SIDES.get(0))), () -> "rows " + rows());
	}
	
	@Test
	public void minAndMaxBoxesHideTheirColumns() throws Exception {
		write(0, "Alice", "Tractor Beam III", "Bob", 100);
		awaitShown("Alice@alice", "TB 3", 28, 48);
		SwingUtilities.invokeAndWait(() -> button("Show min time to ready").doClick());
		awaitShown("Alice@alice", "TB 3", 48);
		SwingUtilities.invokeAndWait(() -> {
			button("Show min time to ready").doClick();
			button("Show max time to ready").doClick();
		});
		awaitShown("Alice@alice", "TB 3", 28);
	}
	
	@Test
	public void resetForgetsEveryone() throws Exception {
		write(-5000, "Alice", "Tractor Beam III", "Bob", 100);
		awaitShown("Alice@alice", "TB 3", 23, 43);
		SwingUtilities.invokeAndWait(() -> button("Reset").doClick());
		await(() -> rows().isEmpty(), () -> "rows " + rows());
		write(0, "Alice", "Tractor Beam III", "Bob", 100);
		awaitShown("Alice@alice", "TB 3", 28, 48);
	}
	
	/**
	 * Alice and Bob heal each other, as do Carol and Dave; the two pairs fire on each other.
	 */
	private static void fight() throws Exception {
		write(0, "Alice", "Science Team", "Bob", -300);
		write(0, "Carol", "Hazard Emitters II", "Dave", -400);
		write(0, "Alice", "Tractor Beam III", "Carol", 150);
		write(0, "Dave", "Dual Heavy Cannons - Rapid Fire III", "Bob", 900);
	}
	
	private static void write(long offset, String owner, String event, String target, double mag) throws Exception {
		// The owner is also the source ("" and "*"), and the same magnitude fills both the
		// magnitude and base magnitude fields.
		write(offset, owner + "," + player(owner) + ",,*," + target + "," + player(target) + "," + event + ",Pn.X,Physical,," + mag + "," + mag);
	}
	
	private static String player(String name) {
		// For example "Alice" → "P[1@1 Alice@alice]", which UniqueName shows as "Alice@alice".
		return "P[1@1 " + name + "@" + name.toLowerCase() + "]";
	}
	
	private static void write(long offset, String fields) throws Exception {
		// Uses the same pattern and system zone as LogEntry, so the parsed time equals now +
		// offset.
		String stamp = STAMP.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(now + offset), ZoneId.systemDefault()));
		// APPEND without CREATE needs the file created in startWithAPickedLog, and the trailing
		// "\n" lets readWholeLine return the line.
		Files.writeString(log.toPath(), stamp + "::" + fields + "\n", StandardOpenOption.APPEND);
	}
	
	/**
	 * Waits until the player's labels are the expected texts, where a number stands for the
	 * seconds to ready as shown at now.
	 */
	private static void awaitShown(String player, Object... expected) throws Exception {
		await(() -> {
			List<String> shown = labels(player);
			if (shown.size() != expected.length)
				return false;
			for (int i = 0; i < expected.length; i++) {
				if (expected[i] instanceof Integer) {
					// A decimal comma from the locale is turned into a point, e.g. "26,4 s" →
					// 26.4.
					String s = shown.get(i).replace(',', '.');
					// Text without " s", such as "Ready!", becomes -1, which fails any expected
					// number above 2.
					double seconds = s.endsWith(" s") ? Double.parseDouble(s.substring(0, s.length() - 2)) : -1;
					// Expected n accepts shown seconds from n−3 to n, covering the time elapsed
					// since now; e.g. 28 accepts "26.4 s" but not "28.5 s".
					if (seconds > (Integer) expected[i] || seconds < (Integer) expected[i] - 3)
						return false;
				} else if (!expected[i].equals(shown.get(i)))
					return false;
			}
			return true;
		}, () -> player + " shows " + labels(player));
	}
	
	private static void await(BooleanSupplier condition, Supplier<String> failure) throws Exception {
		// The condition is checked before each 50 ms sleep, and once 10 s have passed the failure
		// text is built and the assertion fails.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50))
			assertTrue(failure.get(), System.currentTimeMillis() < end);
	}
	
	private static JFileChooser awaitChooser() throws Exception {
		List<JFileChooser> choosers = new ArrayList<>();
		await(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing())
					choosers.addAll(find(w, JFileChooser.class));
			return !choosers.isEmpty();
		}, () -> "no chooser");
		return choosers.get(0);
	}
	
	private static AbstractButton button(String text) {
		for (AbstractButton b : find(SwingUtilities.getWindowAncestor(DISPLAY.nameBox), AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		// An AssertionError fails the test when no button in the frame has this exact text.
		throw new AssertionError("no button " + text);
	}
	
	/**
	 * The players' names by row, as the window shows them. updateDisplay draws while it
	 * holds nameBox, so nothing is read mid-frame.
	 */
	private static List<List<String>> rows() {
		synchronized (DISPLAY.nameBox) {
			JPanel main = mainPanel();
			List<List<String>> rows = new ArrayList<>();
			for (Component player : main.getComponents()) {
				// The gridy of each player panel picks its row, and the loop below adds empty rows
				// so row indexes past the end exist.
				int row = ((GridBagLayout) main.getLayout()).getConstraints(player).gridy;
				while (rows.size() <= row)
					rows.add(new ArrayList<>());
				// The first label found depth-first in a player panel is the player's name.
				rows.get(row).add(find((Container) player, JLabel.class).get(0).getText());
			}
			return rows;
		}
	}
	
	/**
	 * The texts under the player's name.
	 */
	private static List<String> labels(String player) {
		synchronized (DISPLAY.nameBox) {
			List<String> texts = new ArrayList<>();
			for (Component panel : mainPanel().getComponents()) {
				List<JLabel> labels = find((Container) panel, JLabel.class);
				// Labels after the matching name are its abilities and times, in panel order.
				if (labels.get(0).getText().equals(player))
					for (JLabel l : labels.subList(1, labels.size()))
						texts.add(l.getText());
			}
			return texts;
		}
	}
	
	private static JPanel mainPanel() {
		Container content = ((JFrame) SwingUtilities.getWindowAncestor(DISPLAY.nameBox)).getContentPane();
		// The frame's centre component holds the main panel as its first child.
		Container format = (Container) ((BorderLayout) content.getLayout()).getLayoutComponent(BorderLayout.CENTER);
		return (JPanel) format.getComponent(0);
	}
	
	/**
	 * Depth-first search that lists a parent before its own children, which is why the name label
	 * comes first.
	 */
	private static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}
}
