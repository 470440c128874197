/**
 * A double that can be changed in place while it stays the value of a map entry.
 */
public class MutableDouble {
	/**
	 * Read and written directly, with no locking of its own.
	 */
	public double val;
	
	public MutableDouble(double val) {
		this.val = val;
	}
}
