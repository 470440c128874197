/**
 * A name as the combat log writes it: the display name and the game's internal name. Players'
 * internal names look like "P[100@200 Alice@alice]", other ships' like "C[5 Space_Gorn_Raider]".
 * Two names are equal when uniqueNameComparator finds them equal.
 */
public class UniqueName {
	private final String displayName;
	private final String internalName;
	
	public UniqueName(String displayName, String internalName) {
		this.displayName = displayName;
		this.internalName = internalName;
	}
	
	public boolean isPlayer() {
		// Players are told apart from other ships only by the "P[" prefix of the internal name.
		return internalName.startsWith("P[");
	}
	
	/**
	 * The display name followed by the player's @handle, for example "Alice@alice". A name with
	 * no handle shows the display name alone.
	 */
	@Override
	public String toString() {
		// The handle runs from the last '@' up to the last ']'. For "P[100@200 Alice@alice]" that
		// is "@alice", giving "Alice@alice".
		int handleStart = internalName.lastIndexOf('@');
		int handleEnd = internalName.lastIndexOf(']');
		// An empty internal name, or one with no ']' after its last '@', gives the display name
		// alone.
		if (handleStart < 0 || handleEnd < handleStart)
			return displayName;
		return displayName + internalName.substring(handleStart, handleEnd);
	}
	
	@Override
	public boolean equals(Object other) {
		return (other instanceof UniqueName) && (STOAbilityCDViewer.uniqueNameComparator.compare(this, (UniqueName) other) == 0);
	}
	
	@Override
	public int hashCode() {
		// Equal names must hash alike. So uniqueNameComparator may find two names equal only when
		// their upper-cased toString texts match.
		return toString().toUpperCase().hashCode();
	}
}
