import java.util.Hashtable;

/**
 * A skill; its id is the action code that EntityManager.sendAction sends.
 */
public final class Skill {
	private static Hashtable skills = new Hashtable();
	public int id;

	/**
	 * One shared Skill per id, so every caller gets the same object.
	 */
	public static Skill forId(int id) {
		Skill skill = (Skill) skills.get(new Integer(id));
		if (skill == null) {
			skill = new Skill();
			skill.id = id;
			skills.put(new Integer(id), skill);
		}
		return skill;
	}
}
