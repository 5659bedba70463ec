/*
 * Carries one folder's id, the id of the personalization it belongs to, its name and its position
 * number. The personalization id can be set only through the full constructor, since it has no
 * setter; the no-argument constructor leaves it at zero.
 */
package hr.obderia.u03.kp.model;

/**
 * A citizen's own folder ("map") for messages, shown in the given order.
 */
public class PersonalizedMap extends AbstractEntity {

	private static final long serialVersionUID = 1L;

	private int id;

	private int personalizationId;

	private String name;

	private int ordinalNumber;

	public PersonalizedMap() {
	}

	public PersonalizedMap(int id, int personalizationId, String name, int ordinalNumber) {
		this.id = id;
		this.personalizationId = personalizationId;
		this.name = name;
		this.ordinalNumber = ordinalNumber;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPersonalizationId() {
		return personalizationId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrdinalNumber() {
		return ordinalNumber;
	}

	public void setOrdinalNumber(int ordinalNumber) {
		this.ordinalNumber = ordinalNumber;
	}

}
