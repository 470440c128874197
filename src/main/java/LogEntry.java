import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * One line of the combat log: a time stamp in local time, then "::", then twelve comma-separated
 * fields. For example:
 * 26:12:12:20:31:46.0::Bob,P[101@201 Bob@bob],,*,Alice,P[100@200 Alice@alice],Phaser Beam Array - Fire at Will II,Pn.Ab2,Phaser,Critical,1234.5,987.6
 * The fields are owner, source, target and event, each as display name and internal name, then
 * type, flags, magnitude and base magnitude. A source or target written as "" and "*" is the owner.
 */
public class LogEntry {
	/**
	 * "yy" reads 26 as 2026, and ".S" is one digit of tenths, so "46.0" is 46 seconds and 0 ms.
	 */
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yy:MM:dd:HH:mm:ss.S");
	
	/**
	 * Milliseconds since the epoch, like System.currentTimeMillis().
	 */
	public final long time;
	public final String dispOwner;
	public final String intOwner;
	public final String dispSource;
	public final String intSource;
	public final String dispTarget;
	public final String intTarget;
	public final String dispEvent;
	/**
	 * Damage is positive and heals are negative.
	 */
	public final double mag;
	
	public LogEntry(String line) {
		// The limit of 2 splits only at the first "::", so a "::" among the fields stays with
		// them.
		String[] stampAndFields = line.split("::", 2);
		time = LocalDateTime.parse(stampAndFields[0], TIME_FORMAT).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		
		// The -1 limit keeps trailing empty fields, so every field keeps its index. A line with
		// fewer than eleven fields throws.
		String[] fields = stampAndFields[1].split(",", -1);
		dispOwner = fields[0];
		intOwner = fields[1];
		// The source is the owner only when both parts are "" and "*"; otherwise they are kept as
		// written.
		boolean sourceIsOwner = fields[2].isEmpty() && fields[3].equals("*");
		dispSource = sourceIsOwner ? dispOwner : fields[2];
		intSource = sourceIsOwner ? intOwner : fields[3];
		boolean targetIsOwner = fields[4].isEmpty() && fields[5].equals("*");
		dispTarget = targetIsOwner ? dispOwner : fields[4];
		intTarget = targetIsOwner ? intOwner : fields[5];
		dispEvent = fields[6];
		// Only the magnitude is kept. Base magnitude and fields 7 to 9 are parsed past.
		mag = Double.parseDouble(fields[10]);
	}
}
