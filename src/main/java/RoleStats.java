/**
 * The profile part of a Role that command 6 fills.
 */
public final class RoleStats {
	public byte tier;
	/**
	 * Fixed sizes: 8 skill ids and 11 attributes. remark starts empty, not null.
	 */
	public int[] skillIds = new int[8];
	public short[] attributes = new short[11];
	public String remark = "";
}
