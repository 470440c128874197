/*
 * Reads combat log entries one by one and, for every player seen, keeps estimated cooldown windows
 * for a fixed table of abilities plus a rolling tally of magnitudes exchanged with each other
 * name, then shows each player's earliest and latest possible ready times in an always-on-top
 * Swing window. The main thread parses each entry, strips a trailing roman rank, maps variant
 * ability names onto table names, and feeds PlayerCD (activations and stuns) and PlayerDamage
 * (magnitude sums). A second thread ages the tallies and redraws through CDDisplay.updateDisplay
 * on the Swing thread about every 100 ms. Each activation is stored as a range of possible press
 * times, which later entries narrow. Every thread that touches the two shared maps locks nameCDMap
 * before nameDamageMap, so the fixed order keeps them from deadlocking.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class STOAbilityCDViewer {
	/**
	 * Length in ms of the window PlayerDamage keeps: entries older than this, 300000 ms or five
	 * minutes, are dropped from the tallies that team grouping is built on.
	 */
	public static final long TEAM_INFO_DURATION = 300000;
	
	/**
	 * Static table of tracked abilities, with all times in ms: sCD is the lockout this ability
	 * puts on every tracked copy of the same ability, CD is its own cooldown, and sys names the
	 * group that shares AbilitySystem.sysCD. delay and durations are indexed by rank 0 to 3, where
	 * 0 means the log name had no roman suffix.
	 */
	private static enum AbilityCDRecord {
		AUXILIARY_TO_STRUCTURAL("Auxiliary Power to the Structural Integrity Field", "AtSIF", AbilitySystem.AUXILIARY, 10000, 15000),
		EMERGENCY_POWER_TO_SHIELDS("Emergency Power to Shields", "EPtS", AbilitySystem.EMERGENCY_POWER, 30000, 45000),
		SCIENCE_TEAM("Science Team", "ST", AbilitySystem.TEAM, 15000, 30000),
		ENGINEERING_TEAM("Engineering Team", "ET", AbilitySystem.TEAM, 15000, 30000),
		/**
		 * The nine-argument form sets durations for ranks 1 to 3 only, so rank 0 of this
		 * maintained ability gets duration 0.
		 */
		EXTEND_SHIELDS("Extend Shields", "ExtS", AbilitySystem.SHIELDS, 30000, 15000, true, 31000, 31000, 31000),
		REVERSE_SHIELD_POLARITY("Reverse Shield Polarity", "RSP", AbilitySystem.SHIELDS, 60000, 120000, false, 3000, 30000, 30000),
		TRANFER_SHIELD_STRENGTH("Transfer Shield Strength", "TSS", AbilitySystem.DEFLECTOR_FIELD, 30000, 45000, false, 15000, 15000, 15000),
		FEEDBACK_PULSE("Feedback Pulse", "FBP", AbilitySystem.DEFLECTOR_FIELD, 30000, 45000, false, 15000, 15000, 15000),
		HAZARD_EMITTERS("Hazard Emitters", "HE", AbilitySystem.HAZARD, 30000, 45000, false, 15000, 15000, 15000),
		TRACTOR_BEAM("Tractor Beam", "TB", AbilitySystem.TRACTOR, 20000, 30000, true, 11000, 15000, 18000),
		TRACTOR_BEAM_REPULSOR("Tractor Beam Repulsor", "TBR", AbilitySystem.TRACTOR, 20000, 40000, true, 11000, 11000, 11000),
		DIRECTED_ENERGY_MODULATION("Directed Energy Modulation", "DEM", AbilitySystem.WEAPONS_MODIFICATION, 45000, 90000, false, 30000, 30000, 30000),
		ACETON_BEAM("Aceton Beam", "AB", AbilitySystem.WEAPONS_MODIFICATION, 45000, 90000, false, 30000, 30000, 30000),
		PHOTONIC_SHOCK_WAVE("Photonic Shockwave", "PSW", AbilitySystem.PSW, 15000, 45000),
		CANNON_RAPID_FIRE("Cannon: Rapid Fire", "CRF", AbilitySystem.CANNONS, 15000, 30000, false, 10000, 10000, 10000),
		CANNON_SCATTER_VOLLEY("Cannon: Scatter Volley", "CSV", AbilitySystem.CANNONS, 15000, 30000, false, 10000, 10000, 10000),
		BEAM_FIRE_AT_WILL("Beam: Fire at Will", "BFAW", AbilitySystem.BEAMS, 20000, 30000, false, 10000, 10000, 10000),
		/**
		 * The full form gives per-rank delays, then per-rank durations, then strictDuration; true
		 * here means handle never widens the effect window out to sCD.
		 */
		BEAM_OVERLOAD("Beam: Overload", "BO", AbilitySystem.BEAMS, 15000, 30000, false, 0, 30000, 30000, 30000, 0, 0, 0, 0, true),
		BEAM_TARGET_WEAPONS("Beam: Target Weapons", "BTW", AbilitySystem.BEAMS, 30000, 45000, false, 0, 30000, 30000, 30000, 0, 5000, 5000, 5000, true),
		BEAM_TARGET_SHIELDS("Beam: Target Shields", "BTS", AbilitySystem.BEAMS, 30000, 45000, false, 0, 30000, 30000, 30000, 0, 5000, 5000, 5000, true),
		BEAM_TARGET_ENGINES("Beam: Target Engines", "BTE", AbilitySystem.BEAMS, 30000, 45000, false, 0, 30000, 30000, 30000, 0, 5000, 5000, 5000, true),
		BEAM_TARGET_AUXILIARY("Beam: Target Auxiliary", "BTA", AbilitySystem.BEAMS, 30000, 45000, false, 0, 30000, 30000, 30000, 0, 5000, 5000, 5000, true),
		MAGNETOMETRIC_OVERLOAD("Magnetometric Overload", "MagOL", AbilitySystem.NONE, 300000, 300000),
		/**
		 * The seven-argument form sets only the rank 0 duration, with no delays.
		 */
		NADEON_DETONATOR("Nadeon Detonator", "NadDet", AbilitySystem.NONE, 120000, 120000, false, 30000);
		
		public final String name;
		public final String abbreviation;
		public final AbilitySystem sys;
		/**
		 * sCD is applied across every AbilityCD with the same record, while CD applies only to the
		 * copy that was activated; see getSameAbilityReadyTimeRange and getReadyTimeRange.
		 */
		public final long sCD;
		public final long CD;
		/**
		 * For maintained abilities getReadyTimeRange adds the rank's duration before the cooldown
		 * starts, and a stun recorded by handleStun removes the CD part.
		 */
		public final boolean maintained;
		public final long[] delay;
		public final long[] durations;
		/**
		 * When false, handle treats a repeat within the same-ability lockout as part of the same
		 * activation, even after the listed duration has ended.
		 */
		public final boolean strictDuration;
		
		/**
		 * Keyed by the full name, which main looks up after stripping the rank and translating the
		 * name; names not in the table return null and are not tracked. Enum constants are created
		 * before these static fields, so values() is complete here.
		 */
		public static final Map<String, AbilityCDRecord> nameMap = getNameMap();
		private static Map<String, AbilityCDRecord> getNameMap() {
			Map<String, AbilityCDRecord> result = new HashMap<String, AbilityCDRecord>();
			for (AbilityCDRecord r : values()) {
				result.put(r.name, r);
			}
			return result;
		}
		
		/**
		 * Groups the records by the system whose cooldown they share.
		 */
		public final static Map<AbilitySystem, Set<AbilityCDRecord>> systemMap = getSystemUsage();
		private static Map<AbilitySystem, Set<AbilityCDRecord>> getSystemUsage() {
			Map<AbilitySystem, Set<AbilityCDRecord>> result = new HashMap<AbilitySystem, Set<AbilityCDRecord>>();
			for (AbilityCDRecord r : values()) {
				AbilitySystem s = r.sys;
				Set<AbilityCDRecord> set = result.get(s);
				if (set == null) {
					set = new HashSet<AbilityCDRecord>();
					result.put(s, set);
				}
				set.add(r);
			}
			return result;
		}
		
		/**
		 * No delays or durations and not maintained, so only the cooldowns matter for these
		 * records.
		 */
		AbilityCDRecord(String name, String abbreviation, AbilitySystem sys, long sCD, long CD) {
			this(name, abbreviation, sys, sCD, CD, false, 0, 0, 0, 0, 0, 0, 0, 0, false);
		}
		
		AbilityCDRecord(String name, String abbreviation, AbilitySystem sys, long sCD, long CD, boolean maintained, long r0Duration) {
			this(name, abbreviation, sys, sCD, CD, maintained, 0, 0, 0, 0, r0Duration, 0, 0, 0, false);
		}
		
		AbilityCDRecord(String name, String abbreviation, AbilitySystem sys, long sCD, long CD, boolean maintained, long r1D, long r2D, long r3D) {
			this(name, abbreviation, sys, sCD, CD, maintained, 0, 0, 0, 0, 0, r1D, r2D, r3D, false);
		}
		
		AbilityCDRecord(String name, String abbreviation, AbilitySystem sys, long sCD, long CD, boolean maintained, long r0Delay, long r1Delay, long r2Delay, long r3Delay, long r0Duration, long r1Duration, long r2Duration, long r3Duration, boolean strictDuration) {
			this.name = name;
			this.abbreviation = abbreviation;
			this.sys = sys;
			this.sCD = sCD;
			this.CD = CD;
			this.maintained = maintained;
			this.delay = new long[4];
			delay[0] = r0Delay;
			delay[1] = r1Delay;
			delay[2] = r2Delay;
			delay[3] = r3Delay;
			durations = new long[4];
			durations[0] = r0Duration;
			durations[1] = r1Duration;
			durations[2] = r2Duration;
			durations[3] = r3Duration;
			this.strictDuration = strictDuration;
		}
	}
	
	/**
	 * sysCD is the lockout that any activation puts on every ability of the same system. aTime is
	 * only added when AbilityCD.INCLUDE_ACTIVATION_TIME is true. NONE adds no shared lockout.
	 */
	private static enum AbilitySystem {
		AUXILIARY(10000, 500),
		EMERGENCY_POWER(15000, 500),
		TEAM(15000, 1000),
		SHIELDS(30000, 500),
		DEFLECTOR_FIELD(15000, 500),
		HAZARD(15000, 500),
		TRACTOR(15000, 500),
		WEAPONS_MODIFICATION(15000, 500),
		CANNONS(15000, 0),
		BEAMS(15000, 0),
		PSW(15000, 500),
		NONE(0, 0);

		public final long sysCD;
		public final long aTime;
		
		AbilitySystem(long sysCD, long aTime) {
			this.sysCD = sysCD;
			this.aTime = aTime;
		}
	}
	
	/**
	 * Orders names case-insensitively by their string form, so the TreeMaps below treat two names
	 * that differ only in case as one key.
	 */
	public static final Comparator<UniqueName> uniqueNameComparator = new Comparator<UniqueName>() {
		@Override
		public int compare(UniqueName arg0, UniqueName arg1) {
			return arg0.toString().toUpperCase().compareTo(arg1.toString().toUpperCase());
		}
	};
	
	/**
	 * Copies of the same record sort by rank, rank 0 first; different records sort by
	 * abbreviation. The subtraction cannot overflow for ranks 0 to 3.
	 */
	public static final Comparator<AbilityCD> abilityCDComparator = new Comparator<AbilityCD>() {
		@Override
		public int compare(AbilityCD arg0, AbilityCD arg1) {
			if (arg0.ability == arg1.ability)
				return arg0.rank - arg1.rank;
			return arg0.ability.abbreviation.compareTo(arg1.ability.abbreviation);
		}
	};
	
	/**
	 * Shared by the parser, the refresh thread and the Reset button; every access locks this map
	 * and then nameDamageMap, in that order. main adds every name to both maps together, so they
	 * keep the same key set.
	 */
	private static final Map<UniqueName, PlayerCD> nameCDMap = new TreeMap<>(uniqueNameComparator);
	private static final Map<UniqueName, PlayerDamage> nameDamageMap = new TreeMap<>(uniqueNameComparator);
	/**
	 * Not referenced anywhere.
	 */
	public static final long MAINTAINED_CORRECTION = 1000;
	
	/**
	 * Returns without opening a window when no combat log file is available.
	 */
	public static void main(String[] args) {
		CombatLogFile clf = CombatLogFile.getCombatLogFile();
		if (clf == null)
			return;
		
		CDDisplay.DISPLAY.setVisibility(true);
		
		clf.advanceToFront();
		
		// Refresh thread. It redraws at most every 100 ms and wakes every 20 ms. It draws on the
		// Swing thread, where updateDisplay holds both maps locked so the parser cannot change
		// them mid-frame; no lock is held while this thread waits for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				long lastUpdate = 0;
				while (true) {
					long currTime = System.currentTimeMillis();
					
					// The loop wakes every 20 ms but only does work once 100 ms have passed since
					// the last redraw.
					if (currTime - lastUpdate >= 100) {
						lastUpdate = currTime;
						// Old tallies are aged here under both locks so these removals cannot
						// interleave with handle calls on the parser thread.
						synchronized (nameCDMap) {
							synchronized (nameDamageMap) {
								for (PlayerDamage pd : nameDamageMap.values())
									pd.maintain(currTime);
							}
						}
						
						try {
							// invokeAndWait returns only after the frame is drawn, so redraw
							// requests never pile up faster than the Swing thread can handle them.
							SwingUtilities.invokeAndWait(new Runnable() {
								@Override
								public void run() {
									CDDisplay.DISPLAY.updateDisplay(currTime, nameCDMap, nameDamageMap);
								}
							});
						} catch (InvocationTargetException e) {
							// An exception from updateDisplay is rethrown unwrapped here, which
							// ends this thread and stops all further redraws.
							throw new RuntimeException(e.getCause());
						} catch (InterruptedException e) {
						}
					}
					
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
					}
				}
			}
		}).start();
		
		// Keys are matched as substrings of the name after the rank has been stripped, and the
		// first match in HashMap order wins. For example "Cannons - Scatter Volley II" becomes
		// "Cannons - Scatter Volley" with rank 2, then "Cannon: Scatter Volley".
		Map<String, String> nameTranslation = new HashMap<>();
		
		nameTranslation.put("Photonic Shockwave Torpedo", "Nadeon Detonator");
		nameTranslation.put("Cannon - Rapid Fire", "Cannon: Rapid Fire");
		nameTranslation.put("Cannons - Rapid Fire", "Cannon: Rapid Fire");
		nameTranslation.put("Turret - Rapid Fire", "Cannon: Rapid Fire");
		nameTranslation.put("Cannon - Scatter Volley", "Cannon: Scatter Volley");
		nameTranslation.put("Cannons - Scatter Volley", "Cannon: Scatter Volley");
		nameTranslation.put("Turret - Scatter Volley", "Cannon: Scatter Volley");
		nameTranslation.put("Banks - Fire at Will", "Beam: Fire at Will");
		nameTranslation.put("Array - Fire at Will", "Beam: Fire at Will");
		nameTranslation.put("Banks - Overload", "Beam: Overload");
		nameTranslation.put("Array - Overload", "Beam: Overload");
		nameTranslation.put("Banks - Target Weapons", "Beam: Target Weapons");
		nameTranslation.put("Array - Target Weapons", "Beam: Target Weapons");
		nameTranslation.put("Banks - Target Shields", "Beam: Target Shields");
		nameTranslation.put("Array - Target Shields", "Beam: Target Shields");
		nameTranslation.put("Banks - Target Engines", "Beam: Target Engines");
		nameTranslation.put("Array - Target Engines", "Beam: Target Engines");
		nameTranslation.put("Banks - Target Auxiliary", "Beam: Target Auxiliary");
		nameTranslation.put("Array - Target Auxiliary", "Beam: Target Auxiliary");
		
		while (true) {
			LogEntry currEntry = new LogEntry(clf.readWholeLine());
			
			long time = currEntry.time;
			UniqueName ownerName = new UniqueName(currEntry.dispOwner, currEntry.intOwner);
			UniqueName sourceName = new UniqueName(currEntry.dispSource, currEntry.intSource);
			UniqueName targetName = new UniqueName(currEntry.dispTarget, currEntry.intTarget);
			double mag = currEntry.mag;
			String abilityNameAndRank = currEntry.dispEvent;
			
			int rank = -1;
			Pattern p = Pattern.compile("\\A(.*) (I{1,3})\\z");
			Matcher m = p.matcher(abilityNameAndRank);
			
			String abilityName;
			
			if (m.matches()) {
				abilityName = m.group(1);
				String rankString = m.group(2);
				rank = rankString.length();
			} else {
				abilityName = abilityNameAndRank;
				rank = 0;
			}
			
			for (String k : nameTranslation.keySet()) {
				if (abilityName.contains(k)) {
					abilityName = nameTranslation.get(k);
					break;
				}
			}
			
			// Same lock order as the refresh thread and reset.
			synchronized (nameCDMap) {
				synchronized (nameDamageMap) {
					// The owner gets a PlayerCD, so it shows in the name box, and is credited with
					// this entry's magnitude toward the target; no cooldown is recorded for it.
					if (ownerName.isPlayer()) {
						PlayerCD pCD = nameCDMap.get(ownerName);
						if (pCD == null) {
							pCD = new PlayerCD(ownerName);
							nameCDMap.put(ownerName, pCD);
						}
						
						PlayerDamage od = nameDamageMap.get(ownerName);
						if (od == null) {
							od = new PlayerDamage(ownerName);
							nameDamageMap.put(ownerName, od);
						}
						
						od.handle(time, targetName, mag);
					}
					
					// Only the source's own activations drive cooldown tracking, and only for
					// abilities found in the record table.
					if (sourceName.isPlayer()) {
						PlayerCD pCD = nameCDMap.get(sourceName);
						if (pCD == null) {
							pCD = new PlayerCD(sourceName);
							nameCDMap.put(sourceName, pCD);
						}
				
						AbilityCDRecord aCDR = AbilityCDRecord.nameMap.get(abilityName);
						if (aCDR != null)
							pCD.handle(aCDR, rank, time);
						
						PlayerDamage sd = nameDamageMap.get(sourceName);
						if (sd == null) {
							sd = new PlayerDamage(sourceName);
							nameDamageMap.put(sourceName, sd);
						}
						
						sd.handle(time, targetName, mag);
					}
					
					// The target also gets a PlayerDamage entry even though nothing is credited to
					// it, so it still takes part in Team.getTeams. isStun sees the translated
					// name.
					if (targetName.isPlayer()) {
						PlayerCD pCD = nameCDMap.get(targetName);
						if (pCD == null) {
							pCD = new PlayerCD(targetName);
							nameCDMap.put(targetName, pCD);
						}
						
						if (isStun(abilityName)) {
							pCD.handleStun(time);
						}
						
						PlayerDamage td = nameDamageMap.get(targetName);
						if (td == null) {
							td = new PlayerDamage(targetName);
							nameDamageMap.put(targetName, td);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Clears both maps under the usual lock order; the Reset button resets the name box
	 * separately.
	 */
	public static void reset() {
		synchronized (nameCDMap) {
			synchronized (nameDamageMap) {
				nameCDMap.clear();
				nameDamageMap.clear();
			}
		}
	}
	
	/**
	 * Mutable pair of ms bounds. The copy constructor lets the ready-time getters shift a copy
	 * without moving a stored activation.
	 */
	private static class LongRange {
		public long start;
		public long stop;
		
		public LongRange(long start, long stop) {
			this.start = start;
			this.stop = stop;
		}
		
		public LongRange() {
			this (0, 0);
		}
		
		public LongRange(LongRange other) {
			this (other.start, other.stop);
		}
		
		@Override
		public String toString() {
			return new StringBuilder("[").append(start).append(", ").append(stop).append("]").toString();
		}
	}
	
	/**
	 * range.start is the earliest and range.stop the latest time the ability could have been
	 * pressed. durationBegin is the log time of the entry that created it, and is used to group
	 * later sightings with it. interruptedTime stays 0 until handleStun marks it.
	 */
	private static class AbilityActivation {
		public final LongRange range;
		public long durationBegin;
		public long interruptedTime;
		
		public AbilityActivation() {
			this(0, 0, 0);
		}
		
		public AbilityActivation(long rangeStart, long rangeStop, long durationBegin) {
			range = new LongRange();
			range.start = rangeStart;
			range.stop = rangeStop;
			this.durationBegin = durationBegin;
			interruptedTime = 0;
		}

		@Override
		public String toString() {
			return new StringBuilder("(").append(range).append(", ").append(durationBegin).append(")").toString();
		}
	}
	
	/**
	 * One tracked copy of an ability at one rank for one player. A player can hold several copies
	 * of the same record and rank, since handle adds a new one when no existing copy could be off
	 * cooldown. seen holds the log times of its entries, and activations holds the newest
	 * MAX_ACTIVATIONS_STORED activations, oldest first.
	 */
	private static class AbilityCD {
		public static final int MAX_ACTIVATIONS_STORED = 5;
		/**
		 * While false, getActivationDelay returns 0, so aTime plays no part in any calculation.
		 */
		public static final boolean INCLUDE_ACTIVATION_TIME = false;
		public final AbilityCDRecord ability;
		public final int rank;
		public final LinkedList<Long> seen;
		public final LinkedList<AbilityActivation> activations;
		
		public AbilityCD(AbilityCDRecord ability, int rank) {
			this.ability = ability;
			this.rank = rank;
			seen = new LinkedList<>();
			activations = new LinkedList<>();
		}
		
		public AbilityActivation getMostRecentActivation() {
			if (activations.isEmpty())
				return null;
			return activations.getLast();
		}
		
		/**
		 * Returns the last activation's range shifted by the system lockout, for example [100000,
		 * 102000] with SHIELDS (30000) gives [130000, 132000]. With no activations it returns [0,
		 * 0], which has no effect on the max() merges done by callers.
		 */
		public LongRange getSysReadyTimeRange() {
			if (activations.isEmpty())
				return new LongRange(0, 0);
			
			LongRange result = new LongRange(activations.getLast().range);
			result.start += ability.sys.sysCD;
			result.stop += ability.sys.sysCD;
			
			return result;
		}
		
		/**
		 * Same shift as above but by sCD; callers apply it to every copy of the record.
		 */
		public LongRange getSameAbilityReadyTimeRange() {
			if (activations.isEmpty())
				return new LongRange(0, 0);
			
			LongRange result = new LongRange(activations.getLast().range);
			result.start += ability.sCD;
			result.stop += ability.sCD;
			return result;
		}
		
		private long getActivationDelay() {
			return INCLUDE_ACTIVATION_TIME ? ability.sys.aTime : 0;
		}
		
		/**
		 * Own cooldown: maintained abilities wait out their rank duration and then CD, or only the
		 * duration after a stun. For example ExtS rank 2 with range [100000, 102000] gives
		 * [146000, 148000], or [131000, 133000] if interrupted.
		 */
		public LongRange getReadyTimeRange() {
			if (activations.isEmpty())
				return new LongRange(0, 0);
			
			AbilityActivation last = activations.getLast();
			
			LongRange base = new LongRange(last.range);
			
			long offset = 0;
			if (ability.maintained) {
				offset += ability.durations[rank];
				if (last.interruptedTime == 0)
					offset += ability.CD;
			} else {
				offset += ability.CD;
			}
			
			offset += getActivationDelay();
			
			base.start += offset;
			base.stop += offset;
			
			return base;
		}
		
		/**
		 * Drops the oldest activations beyond the limit, then drops sightings older than the
		 * oldest activation still kept, so seen only covers stored activations.
		 */
		public void clean() {
			if (activations.isEmpty())
				return;
			
			while (activations.size() > MAX_ACTIVATIONS_STORED)
				activations.removeFirst();
			
			AbilityActivation aa = activations.getFirst();
			
			while (!seen.isEmpty() && seen.getFirst() < aa.durationBegin)
				seen.removeFirst();
		}
		
		/**
		 * A later sighting at time t means the effect was still active, so the press cannot be
		 * earlier than t minus duration and delay. For example TSS rank 1 (15000 ms) with range
		 * [70000, 100000] and a sighting at 110000 narrows the range to [95000, 100000]. When the
		 * bound passes range.stop, the range collapses to its stop.
		 */
		public void correctForSeen() {
			if (seen.isEmpty())
				return;
			
			AbilityActivation activation = getMostRecentActivation();
			
			long earliestPossibleStartTime = seen.getLast();
			earliestPossibleStartTime -= ability.durations[rank];
			earliestPossibleStartTime -= ability.delay[rank];
			earliestPossibleStartTime -= getActivationDelay();
			
			if (activation.range.start < earliestPossibleStartTime){
				if (earliestPossibleStartTime <= activation.range.stop)
					activation.range.start = earliestPossibleStartTime;
				else {
					System.out.println("Warning: " + ability + " " + rank + " had an extended duration.");
					activation.range.start = activation.range.stop;
				}
			}
		}
		
		/**
		 * An activation of the same system at time means this copy's last press was at least sysCD
		 * earlier, which lowers range.stop. For example SHIELDS with range [50000, 70000] and a
		 * new use at 90000 gives stop 60000. When the bound falls below start, the range collapses
		 * to start.
		 */
		public void correctForSysActivation(long time) {
			if (activations.isEmpty())
				return;
			
			AbilityActivation activation = getMostRecentActivation();
			
			long latestPossibleStopTime = time;
			latestPossibleStopTime -= ability.sys.sysCD;
			latestPossibleStopTime -= getActivationDelay();
			
			if (activation.range.stop > latestPossibleStopTime) {
				if (latestPossibleStopTime >= activation.range.start)
					activation.range.stop = latestPossibleStopTime;
				else {
					System.out.println("Warning: " + ability + " " + rank + " had a shortened activation time due to system use.");
					activation.range.stop = activation.range.start;
				}
			}
		}
		
		/**
		 * Same narrowing as correctForSysActivation, but by sCD, for a new use of the same record
		 * on any copy.
		 */
		public void correctForSameAbilityActivation(long time) {
			if (activations.isEmpty())
				return;
			
			AbilityActivation activation = getMostRecentActivation();
			
			long latestPossibleStopTime = time;
			latestPossibleStopTime -= ability.sCD;
			latestPossibleStopTime -= getActivationDelay();
			
			if (activation.range.stop > latestPossibleStopTime) {
				if (latestPossibleStopTime >= activation.range.start)
					activation.range.stop = latestPossibleStopTime;
				else {
					System.out.println("Warning: " + ability + " " + rank + " had a shortened activation time due to same-ability use.");
					System.out.println(activations + "; " + time);
					activation.range.stop = activation.range.start;
				}
			}
		}
		
		/**
		 * Same narrowing by this copy's own CD, applied to the copy that handle picks for the new
		 * use.
		 */
		public void correctForActivation(long time) {
			if (activations.isEmpty())
				return;
			
			AbilityActivation activation = getMostRecentActivation();
			
			long latestPossibleStopTime = time;
			latestPossibleStopTime -= ability.CD;
			latestPossibleStopTime -= getActivationDelay();
			
			if (activation.range.stop > latestPossibleStopTime) {
				if (latestPossibleStopTime >= activation.range.start)
					activation.range.stop = latestPossibleStopTime;
				else {
					System.out.println("Warning: " + ability + " " + rank + " had a shortened activation time due to use.");
						activation.range.stop = activation.range.start;
				}
			}
		}
	}
	
	/**
	 * All tracked ability copies of one player. The set uses object identity, so duplicate copies
	 * of one record and rank can coexist, and its iteration order is not fixed.
	 */
	static class PlayerCD {
		public final UniqueName name;
		public final Set<AbilityCD> abilityCDs;
		
		public PlayerCD(UniqueName name) {
			this.name = name;
			this.abilityCDs = new HashSet<AbilityCD>();
		}
		
		/**
		 * Works in three phases: an entry that falls inside an uninterrupted activation's effect
		 * window is recorded only as a sighting; otherwise the first copy whose earliest ready
		 * time has passed is reused, or a new copy is added; then a new activation is stored whose
		 * earliest start is pushed as late as every cooldown bound allows. For example ST used at
		 * 100000 and seen again at 105000 counts as one activation, because the window extends to
		 * 100000 plus sCD (15000).
		 */
		public void handle(AbilityCDRecord ability, int rank, long activatedTime) {
			// Check for seen activations.
			for (AbilityCD taCD : abilityCDs) {
				if ((taCD.ability == ability) && (taCD.rank == rank)) {
					AbilityActivation lastActivation = taCD.getMostRecentActivation();
					if ((lastActivation != null) && (lastActivation.interruptedTime == 0)) {
						long durationBegin = lastActivation.durationBegin;
						long durationEnd = durationBegin + taCD.ability.durations[taCD.rank];
						if (!taCD.ability.strictDuration) {
							durationEnd = Math.max(durationEnd, taCD.getSameAbilityReadyTimeRange().stop);
						}
						
						if (activatedTime <= durationEnd) {
							taCD.seen.add(activatedTime);
							taCD.correctForSeen();
							return;
						}
					}
				}
			}
			
			// Check for activations in CD.
			AbilityCD aCD = null;
			for (AbilityCD taCD : abilityCDs) {
				if ((taCD.ability != ability) || (taCD.rank != rank))
					continue;
				LongRange abilityReadyTimeRange = taCD.getReadyTimeRange();
				if (abilityReadyTimeRange.start <= activatedTime) {
					aCD = taCD;
					break;
				}
			}
			if (aCD == null) {
				aCD = new AbilityCD(ability, rank);
				abilityCDs.add(aCD);
			}

			aCD.correctForActivation(activatedTime);
			
			// Non-strict records may also reach back by sCD: FBP rank 1 at 200000 takes
			// min(185000, 170000) = 170000 before delay and the cooldown bounds are applied.
			long earliestPossibleStartTime = activatedTime - aCD.ability.durations[aCD.rank];
			if (!aCD.ability.strictDuration) {
				earliestPossibleStartTime = Math.min(earliestPossibleStartTime, activatedTime - aCD.ability.sCD);
			}
			earliestPossibleStartTime -= aCD.ability.delay[aCD.rank];
			earliestPossibleStartTime -= aCD.getActivationDelay();
			
			earliestPossibleStartTime = Math.max(earliestPossibleStartTime, aCD.getReadyTimeRange().start);
			
			// Correct for same-ability and same-system activations.
			for (AbilityCD temp : abilityCDs) {
				if (temp.ability == ability) {
					temp.correctForSameAbilityActivation(activatedTime);
					earliestPossibleStartTime = Math.max(earliestPossibleStartTime, temp.getSameAbilityReadyTimeRange().start);
				}
				
				if (temp.ability.sys == ability.sys) {
					temp.correctForSysActivation(activatedTime);
					earliestPossibleStartTime = Math.max(earliestPossibleStartTime, temp.getSysReadyTimeRange().start);
				}
			}
			
			// Cooldown bounds can pass the log time when earlier estimates were off, so the start
			// is clamped and the new range has zero width.
			if (earliestPossibleStartTime > activatedTime) {
				System.out.println("Warning: " + aCD.ability + " " + aCD.rank + " was activated before it could be ready.");
				
				earliestPossibleStartTime = activatedTime;
			}
			
			// Activated time is both the latest possible press and the start of the effect window
			// used by the next call's first phase.
			AbilityActivation activation = new AbilityActivation(earliestPossibleStartTime, activatedTime, activatedTime);
			
			aCD.seen.add(activatedTime);
			aCD.activations.add(activation);
			
			for (AbilityCD taCD : abilityCDs) {
				System.out.println(taCD.ability + " " + taCD.rank + ": " + taCD.activations);
			}
			System.out.println("-----");
			
			// Trimming happens after the new activation is appended, so the limit always counts
			// it.
			aCD.clean();
		}
		
		/**
		 * Marks the latest activation of each maintained ability as interrupted, keeping only the
		 * first stun time. This drops CD from its ready time and stops later entries from being
		 * grouped with that activation.
		 */
		public void handleStun(long time) {
			for (AbilityCD aCD : abilityCDs) {
				if (aCD.ability.maintained) {
					AbilityActivation activation = aCD.getMostRecentActivation();
					
					if (activation.interruptedTime == 0) {
						activation.interruptedTime = time;
					}
				}
			}
		}
		
		/**
		 * Combines three bounds for each copy: its own cooldown, the latest same-ability lockout
		 * over all copies of the record, and the latest system lockout over all copies in the
		 * system. Each output bound is the maximum of the three, for example own [130000, 132000],
		 * ability [0, 0] and system [140000, 141000] give [140000, 141000].
		 */
		public Map<AbilityCD, LongRange> getReadyTimeRanges() {
			Map<AbilityCD, LongRange> result = new HashMap<>();
			
			Map<AbilityCDRecord, LongRange> sameAbilityReadyRange = new HashMap<>();
			for (AbilityCDRecord aCDR : AbilityCDRecord.values())
				sameAbilityReadyRange.put(aCDR, new LongRange(0, 0));
			
			Map<AbilitySystem, LongRange> systemReadyRange = new HashMap<>();
			for (AbilitySystem as : AbilitySystem.values())
				systemReadyRange.put(as, new LongRange(0, 0));
			
			for (AbilityCD aCD : abilityCDs) {
				LongRange sysRange = systemReadyRange.get(aCD.ability.sys);
				LongRange aCDsysRange = aCD.getSysReadyTimeRange();
				sysRange.start = Math.max(sysRange.start, aCDsysRange.start);
				sysRange.stop = Math.max(sysRange.stop, aCDsysRange.stop);
				
				LongRange sameAbilityRange = sameAbilityReadyRange.get(aCD.ability);
				LongRange aCDsaRange = aCD.getSameAbilityReadyTimeRange();
				sameAbilityRange.start = Math.max(sameAbilityRange.start, aCDsaRange.start);
				sameAbilityRange.stop = Math.max(sameAbilityRange.stop, aCDsaRange.stop);
			}
			
			for (AbilityCD aCD : abilityCDs) {
				LongRange aCDRange = aCD.getReadyTimeRange();
				LongRange saRange = sameAbilityReadyRange.get(aCD.ability);
				LongRange sysRange = systemReadyRange.get(aCD.ability.sys);
				
				long start = Math.max(Math.max(aCDRange.start, saRange.start), sysRange.start);
				long stop = Math.max(Math.max(aCDRange.stop, saRange.stop), sysRange.stop);
				
				result.put(aCD, new LongRange(start, stop));
			}
			
			return result;
		}
	}
	
	/**
	 * The name box holds strings, and nameMap turns the selected string back into its UniqueName.
	 * Entry 0 is always the everybody entry, followed by player names in case-insensitive order.
	 */
	public static class CDDisplay {
		/**
		 * Compared by identity in updateDisplay; nameMap maps its string back to this exact
		 * object.
		 */
		public static final UniqueName SHOW_EVERYBODY_DUMMY = new UniqueName("All players", "");
		
		public static final CDDisplay DISPLAY = new CDDisplay();
		
		private final JFrame frame;
		private final JPanel mainPanel;
		private final JPanel optionsPanel;
		private final JButton resetButton;
		private final JCheckBox showMinTimeBox;
		private final JCheckBox showMaxTimeBox;
		/**
		 * The model, the map and the check boxes are also locked inside updateDisplay, which the
		 * refresh thread runs on the Swing thread.
		 */
		final JComboBox nameBox;
		final Map<String, UniqueName> nameMap;
		final DefaultComboBoxModel nameBoxModel;
		final JCheckBox teamSortBox;
		final JCheckBox showAllyBox;
		final JCheckBox showEnemyBox;
		
		public CDDisplay() {
			frame = new JFrame();
			frame.setLayout(new BorderLayout());
			
			optionsPanel = new JPanel();
			frame.add(optionsPanel, BorderLayout.LINE_START);
			optionsPanel.setLayout(new BorderLayout());
			
			resetButton = new JButton("Reset");
			optionsPanel.add(resetButton, BorderLayout.PAGE_START);
			// After removeAllElements, the first element added becomes the selection, so the box
			// returns to the everybody entry.
			resetButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					STOAbilityCDViewer.reset();
					nameBoxModel.removeAllElements();
					nameBoxModel.addElement(SHOW_EVERYBODY_DUMMY.toString());
				}
			});
			
			JPanel formatPanel3 = new JPanel();
			formatPanel3.setLayout(new BorderLayout());
			optionsPanel.add(formatPanel3, BorderLayout.CENTER);
			
			JPanel minMaxTimeButtonPanel = new JPanel();
			formatPanel3.add(minMaxTimeButtonPanel, BorderLayout.PAGE_START);
			minMaxTimeButtonPanel.setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			showMinTimeBox = new JCheckBox("Show min time to ready");
			showMinTimeBox.setSelected(true);
			showMinTimeBox.setAlignmentX(Component.CENTER_ALIGNMENT);
			minMaxTimeButtonPanel.add(showMinTimeBox, gbc);
			
			showMaxTimeBox = new JCheckBox("Show max time to ready");
			showMaxTimeBox.setSelected(true);
			showMaxTimeBox.setAlignmentX(Component.CENTER_ALIGNMENT);
			gbc.gridy = 1;
			minMaxTimeButtonPanel.add(showMaxTimeBox, gbc);
			
			JPanel internalPanel = new JPanel();
			internalPanel.setLayout(new BorderLayout());
			formatPanel3.add(internalPanel, BorderLayout.CENTER);
			
			nameBoxModel = new DefaultComboBoxModel();
			nameBoxModel.addElement(SHOW_EVERYBODY_DUMMY.toString());
			nameMap = new HashMap<>();
			nameMap.put(SHOW_EVERYBODY_DUMMY.toString(), SHOW_EVERYBODY_DUMMY);
			
			nameBox = new JComboBox(nameBoxModel);
			internalPanel.add(nameBox, BorderLayout.PAGE_START);
			nameBox.setSelectedItem(SHOW_EVERYBODY_DUMMY.toString());
			nameBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
				}
			});
			
			JPanel formatPanel2 = new JPanel();
			internalPanel.add(formatPanel2, BorderLayout.CENTER);
			formatPanel2.setLayout(new BorderLayout());
			
			JPanel buttonsPanel = new JPanel();
			formatPanel2.add(buttonsPanel, BorderLayout.PAGE_START);
			buttonsPanel.setLayout(new GridBagLayout());
			GridBagConstraints gbc1 = new GridBagConstraints();
			gbc1.fill = GridBagConstraints.BOTH;
			gbc1.gridheight = 1;
			gbc1.gridwidth = 1;
			gbc1.gridx = 0;
			gbc1.gridy = 0;
			teamSortBox = new JCheckBox("Sort by team");
			buttonsPanel.add(teamSortBox, gbc1);
			teamSortBox.setSelected(true);

			gbc1.gridwidth = 1;
			gbc1.gridx = 0;
			gbc1.gridy = 1;
			showAllyBox = new JCheckBox("Show allies");
			buttonsPanel.add(showAllyBox, gbc1);
			showAllyBox.setSelected(true);
			// Disabled and preset, so when a single player is selected both that player's alliance
			// and the opposing one are shown.
			showAllyBox.setEnabled(false);

			gbc1.gridy = 2;
			showEnemyBox = new JCheckBox("Show enemies");
			buttonsPanel.add(showEnemyBox, gbc1);
			showEnemyBox.setSelected(true);
			showEnemyBox.setEnabled(false);
			
			JPanel formatPanel = new JPanel();
			frame.add(formatPanel, BorderLayout.CENTER);
			
			mainPanel = new JPanel();
			formatPanel.add(mainPanel, BorderLayout.PAGE_START);
			
			frame.setTitle("STO CD Viewer - Alpha 4");
			frame.pack();
			
			frame.setAlwaysOnTop(true);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		}
		
		public void setVisibility(boolean visible) {
			frame.setVisible(visible);
		}

		/**
		 * Runs on the Swing thread and locks both data maps in the parser's order before the
		 * widgets. It updates the name box, groups the names into rows, then rebuilds the whole
		 * panel with one column per player and one line per ability copy.
		 */
		public void updateDisplay(long time, Map<UniqueName, PlayerCD> playerCDs, Map<UniqueName, PlayerDamage> playerDamages) {
			synchronized (playerCDs) {
				synchronized (playerDamages) {
					synchronized (nameBox) {
						synchronized (nameBoxModel) {
							synchronized (teamSortBox) {
								synchronized (showAllyBox) {
									synchronized (showEnemyBox) {
										synchronized (showMinTimeBox) {
											synchronized (showMaxTimeBox) {
												// Size differs by one because of the everybody
												// entry; a mismatch means new players to add.
												if (playerCDs.size() + 1 != nameBoxModel.getSize()) {
													Iterator<UniqueName> iter = playerCDs.keySet().iterator();
													String curr = iter.hasNext() ? iter.next().toString() : null;

													// Merge the sorted player names into the combo box entries.
													for (int i = 1; (curr != null) && (i < nameBoxModel.getSize()); i++) {
														// Both sides are in case-insensitive order, so
														// missing names are inserted in place. For example a
														// box of [All, B] with players A, B, C inserts A
														// before B, steps past B, and the code below appends
														// C.
														for (; (curr != null) && (curr.toUpperCase().compareTo(((String) nameBoxModel.getElementAt(i)).toUpperCase()) < 0); i++) {
															nameBoxModel.insertElementAt(curr, i);
															if (iter.hasNext())
																curr = iter.next().toString();
															else
																curr = null;
														}

														if ((curr != null) && curr.equals(nameBoxModel.getElementAt(i))) {
															if (iter.hasNext())
																curr = iter.next().toString();
															else
																curr = null;
														}
													}

													// Names sorting after every existing entry are
													// appended at the end.
													if (curr != null) {
														nameBoxModel.addElement(curr);
														while (iter.hasNext()) {
															curr = iter.next().toString();
															nameBoxModel.addElement(curr);
														}
													}

													for (UniqueName n : playerCDs.keySet()) {
														nameMap.put(n.toString(), n);
													}
												}

												UniqueName selectedName = nameMap.get(nameBoxModel.getSelectedItem());
												boolean teamSort = teamSortBox.isSelected();
												boolean showAlly = showAllyBox.isSelected();
												boolean showEnemy = showEnemyBox.isSelected();

												mainPanel.removeAll();

												List<Set<UniqueName>> list = new LinkedList<>();
												// Three layouts: everyone in one row, only the
												// chosen player, or rows for the two inferred
												// alliances.
												if ((selectedName == SHOW_EVERYBODY_DUMMY) && !teamSort) {
													Set<UniqueName> names = new TreeSet<>(uniqueNameComparator);
													names.addAll(playerCDs.keySet());
													list.add(names);
												} else if ((selectedName != SHOW_EVERYBODY_DUMMY) && !showAlly && !showEnemy){
													Set<UniqueName> temp = new TreeSet<>(uniqueNameComparator);
													temp.add(selectedName);
													list.add(temp);
												} else {
													List<UniqueName> nOrder = new ArrayList<>(playerCDs.keySet());
													if (nOrder.size() > 0) {
														// Determine teams.
														Map<UniqueName, Team> teams = Team.getTeams(playerDamages.values());

														Map<UniqueName, Team> playerTeams = new HashMap<>();
														for (UniqueName n : teams.keySet()) {
															if (n.isPlayer()) {
																playerTeams.put(n, teams.get(n));
															}
														}

														// Each team's smallest index of a member in the
														// sorted name list is used to break ties when
														// picking which team to move.
														Map<Team, Integer> ordering = new HashMap<>();
														for (UniqueName n : playerTeams.keySet()) {
															int i = nOrder.indexOf(n);
															Team t = playerTeams.get(n);

															if (ordering.containsKey(t) && (ordering.get(t) <= i))
																continue;
															ordering.put(t, i);
														}
														
														// Determine alliances.
														Set<Team> alliance1 = new HashSet<>(playerTeams.values());
														Set<Team> alliance2 = new HashSet<>();
														
														while (true) {
															Team toMove = null;
															int bestImprovement = 0;

															for (Team t : alliance1) {
																int improvement = 0;
																for (Team at : alliance1) {
																	if (t != at) {
																		double d = at.relations.get(t);
																		if (d > 0) {
																			improvement++;
																		} else if (d < 0) {
																			improvement --;
																		}
																	}
																}
																for (Team et : alliance2) {
																	if (t != et) {
																		double d = et.relations.get(t);
																		if (d > 0) {
																			improvement--;
																		} else if (d < 0) {
																			improvement ++;
																		}
																	}
																}

																// Equal gains go to the team with the larger
																// ordering index, but only after some team has
																// already been picked.
																if ((improvement > bestImprovement) || ((toMove != null) && (improvement == bestImprovement) && (ordering.get(t) > ordering.get(toMove)))) {
																	toMove = t;
																	bestImprovement = improvement;
																}
															}

															if (toMove == null) {
																Set<UniqueName> alliance1Names = new TreeSet<>(uniqueNameComparator);
																for (Team t : alliance1)
																	alliance1Names.addAll(t.members.keySet());
																Set<UniqueName> alliance2Names = new TreeSet<>(uniqueNameComparator);
																for (Team t : alliance2)
																	alliance2Names.addAll(t.members.keySet());
																
																// With everybody selected, the alliance holding the
																// first sorted player is drawn in the first row.
																if (selectedName == SHOW_EVERYBODY_DUMMY) {
																	if (alliance1Names.contains(nOrder.get(0))) {
																		list.add(alliance1Names);
																		list.add(alliance2Names);
																	} else {
																		list.add(alliance2Names);
																		list.add(alliance1Names);
																	}
																} else {
																	Set<UniqueName> ally, enemy;
																	
																	if (alliance1Names.contains(selectedName)) {
																		ally = alliance1Names;
																		enemy = alliance2Names;
																	} else {
																		ally = alliance2Names;
																		enemy = alliance1Names;
																	}
																	
																	if (showAlly)
																		list.add(ally);
																	if (showEnemy)
																		list.add(enemy);
																}

																break;
															} else {
																alliance1.remove(toMove);
																alliance2.add(toMove);
															}
														}
													}
												}

												boolean showMinTime = showMinTimeBox.isSelected();
												boolean showMaxTime = showMaxTimeBox.isSelected();

												int numColumns = 1; // name column.
												numColumns += showMinTime ? 1 : 0; // min time to ready column.
												numColumns += showMaxTime ? 1 : 0; // max time to ready column.
												mainPanel.setLayout(new GridBagLayout());
												GridBagConstraints gbc = new GridBagConstraints();
												gbc.fill = GridBagConstraints.HORIZONTAL;
												gbc.insets = new Insets(0, 2, 0, 2);
												gbc.gridwidth = 1;
												gbc.gridheight = 1;
												gbc.anchor = GridBagConstraints.FIRST_LINE_START;
												gbc.gridx = 0;
												// Starting at -1 makes the first increment land on
												// row 0, and each group then fills one row, one
												// column per player.
												gbc.gridy = -1;
												for (Set<UniqueName> displayOrder : list) {
													if (displayOrder.isEmpty())
														continue;

													gbc.gridx = -1;
													gbc.gridy++;
													for (UniqueName p : displayOrder) {
														gbc.gridx++;

														PlayerCD pCD = playerCDs.get(p);

														// Every name in a group has a PlayerCD, because main
														// adds each name to both maps together.
														Map<AbilityCD, LongRange> readyTimeRanges = pCD.getReadyTimeRanges();

														JPanel playerDisplayPanel = new JPanel();
														mainPanel.add(playerDisplayPanel, gbc);
														playerDisplayPanel.setLayout(new GridBagLayout());

														GridBagConstraints gbc2 = new GridBagConstraints();
														gbc2.gridx = 0;
														gbc2.gridy = 0;
														gbc2.weightx = 1;
														gbc2.insets = new Insets(0, 5, 0, 5);
														gbc2.gridwidth = numColumns;
														gbc2.anchor = GridBagConstraints.LINE_START;
														JLabel playerNameLabel = new JLabel(pCD.name.toString());
														playerDisplayPanel.add(playerNameLabel, gbc2);
														gbc2.gridwidth = 1;

														gbc2.gridy++;
														List<AbilityCD> order = new ArrayList<>(readyTimeRanges.keySet());
														Collections.sort(order, abilityCDComparator);
														for (AbilityCD aCD : order) {
															JLabel nameLabel = new JLabel();
															nameLabel.setBackground(Color.red);
															// Rank 0 shows just the abbreviation, while ranks 1
															// to 3 append the number.
															if (aCD.rank == 0)
																nameLabel.setText(aCD.ability.abbreviation);
															else
																nameLabel.setText(aCD.ability.abbreviation + " " + aCD.rank);
															gbc2.anchor = GridBagConstraints.LINE_START;
															playerDisplayPanel.add(nameLabel, gbc2);
															gbc2.gridx++;

															LongRange readyRange = readyTimeRanges.get(aCD);
															long latestPossibleTime = readyRange.stop;
															long earliestPossibleTime = readyRange.start;
															if (showMinTime) {
																// Log times and the wall clock are compared
																// directly. For example a start of 130500 at time
																// 128000 shows "2.50 s", and zero or less shows
																// Ready!.
																long minTimeRemaining = earliestPossibleTime - time;
																JLabel minTimeLabel = new JLabel();
																if (minTimeRemaining > 0)
																	minTimeLabel.setText(String.format("%.2f s", minTimeRemaining / 1000.0));
																else
																	minTimeLabel.setText("Ready!");
																gbc2.anchor = GridBagConstraints.LINE_END;
																playerDisplayPanel.add(minTimeLabel, gbc2);
																gbc2.gridx++;
															}
															if (showMaxTime) {
																long maxTimeRemaining = latestPossibleTime - time;
																JLabel maxTimeLabel = new JLabel();
																if (maxTimeRemaining > 0)
																	maxTimeLabel.setText(String.format("%.2f s", maxTimeRemaining / 1000.0));
																else
																	maxTimeLabel.setText("Ready!");
																gbc2.anchor = GridBagConstraints.LINE_END;
																playerDisplayPanel.add(maxTimeLabel, gbc2);
																gbc2.gridx++;
															}

															gbc2.gridy++;
															gbc2.gridx = 0;
														}
													}
												}

												frame.repaint();
												// pack resizes the frame on every refresh to fit the
												// rebuilt panel.
												frame.pack();
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Any name containing "Tricobalt" counts as a stun, and the listed names only count on an
	 * exact match.
	 */
	public static boolean isStun(String abilityName) {
		if (abilityName.contains("Tricobalt"))
			return true;
		
		Set<String> stuns = new HashSet<>();
		stuns.add("Photonic Shockwave");
		stuns.add("Magnetometric Overload");
		stuns.add("Photonic Shockwave Torpedo");
		
		return stuns.contains(abilityName);
	}
	
	/**
	 * Players grouped by the sign of their summed magnitudes. relations holds the summed magnitude
	 * between this team and every team, itself included, and is the same in both directions.
	 */
	private static class Team {
		public final Map<UniqueName, PlayerDamage> members;
		public final Map<Team, Double> relations;
		
		/**
		 * Each player joins the first team in HashSet order whose summed magnitude with it is
		 * negative, otherwise it starts a new team, so the grouping can depend on iteration order.
		 * Relations are computed once per pair and stored on both teams.
		 */
		public static Map<UniqueName, Team> getTeams(Collection<PlayerDamage> pdrs) {
			Set<PlayerDamage> realPDRs = new HashSet<>(pdrs);
			
			Set<Team> teams = new HashSet<>();
			
			for (PlayerDamage pdr : realPDRs) {
				Team toAdd = null;
				for (Team t : teams) {
					if (t.isLikelyMember(pdr)) {
						toAdd = t;
						break;
					}
				}
				
				if (toAdd == null) {
					toAdd = new Team();
					teams.add(toAdd);
				}
				
				toAdd.members.put(pdr.name, pdr);
			}

			for (Team t1 : teams) {
				for (Team t2 : teams) {
					if (!t1.relations.containsKey(t2)) {
						double damageBalance = t1.getDamageBalance(t2);
						
						t1.relations.put(t2, damageBalance);
						t2.relations.put(t1, damageBalance);
					}
				}
			}
			
			Map<UniqueName, Team> result = new HashMap<>();
			for (Team t : teams) {
				for (UniqueName n : t.members.keySet()) {
					result.put(n, t);
				}
			}
			
			return result;
		}
		
		public Team() {
			this.members = new HashMap<>();
			this.relations = new HashMap<>();
		}
		
		/**
		 * Adds what each member recorded toward pdr and what pdr recorded toward each member.
		 */
		public double getDamageBalance(PlayerDamage pdr) {
			double damage = 0;
			for (PlayerDamage mpdr : members.values()) {
				damage += mpdr.getDamage(pdr.name);
				damage += pdr.getDamage(mpdr.name);
			}
			return damage;
		}
		
		/**
		 * Sums both directions over every member pair, so a.getDamageBalance(b) equals
		 * b.getDamageBalance(a).
		 */
		public double getDamageBalance(Team t) {
			double damage = 0;
			for (PlayerDamage opdr : t.members.values()) {
				for (PlayerDamage mpdr : members.values()) {
					damage += mpdr.getDamage(opdr.name);
					damage += opdr.getDamage(mpdr.name);
				}
			}
			return damage;
		}
		
		/**
		 * Strictly negative only; a sum of exactly 0 does not join the team.
		 */
		public boolean isLikelyMember(PlayerDamage pdr) {
			if (getDamageBalance(pdr) < 0)
				return true;
			else
				return false;
		}
		
		/**
		 * Unlike isLikelyMember, a sum of zero also counts here.
		 */
		public boolean isLikelyAlly(Team t) {
			if (getDamageBalance(t) <= 0)
				return true;
			else
				return false;
		}
		
		@Override
		public String toString() {
			return members.keySet().toString();
		}
	}
	
	/**
	 * Magnitudes this player was credited toward each other name within the last
	 * TEAM_INFO_DURATION ms. entries keeps arrival order for expiry, and damages keeps the running
	 * total per target.
	 */
	static class PlayerDamage {
		public final UniqueName name;
		private final Queue<DamageEntry> entries;
		private final Map<UniqueName, MutableDouble> damages;
		
		public PlayerDamage(UniqueName name) {
			this.name = name;
			this.entries = new LinkedList<>();
			this.damages = new HashMap<>();
		}
		
		private static class DamageEntry {
			public final long time;
			public final UniqueName target;
			public final double val;
			
			public DamageEntry(long time, UniqueName target, double val) {
				this.time = time;
				this.target = target;
				this.val = val;
			}
		}
		
		/**
		 * Adds the entry to both structures, then expires old entries against this entry's log
		 * time.
		 */
		public void handle(long time, UniqueName target, double mag) {
			
			DamageEntry de = new DamageEntry(time, target, mag);
			entries.add(de);
			
			MutableDouble md = damages.get(target);
			if (md == null) {
				md = new MutableDouble(0);
				damages.put(target, md);
			}
			md.val += mag;
			
			maintain(time);
		}
		
		/**
		 * Entries arrive in log order, so the scan stops at the first one inside the window. For
		 * example an entry at 100000 is removed at time 400001, since 300001 is more than 300000.
		 * Once the queue is empty the totals are cleared, which also drops targets left with no
		 * entries.
		 */
		public void maintain(long time) {
			Iterator<DamageEntry> i = entries.iterator();
			while (i.hasNext()) {
				DamageEntry e = i.next();
				if (time - e.time > TEAM_INFO_DURATION) {
					i.remove();
					damages.get(e.target).val -= e.val;
				} else {
					break;
				}
			}
			
			if (entries.isEmpty())
				damages.clear();
		}
		
		/**
		 * Names with no recorded entry count as 0.
		 */
		public double getDamage(UniqueName to) {
			return damages.containsKey(to) ? damages.get(to).val : 0;
		}
	}
}
