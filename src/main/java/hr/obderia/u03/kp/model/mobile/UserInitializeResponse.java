/*
 * Answers a user initialisation with the user's name, oib, installation id, personalization
 * settings and, optionally, a security level.
 */
package hr.obderia.u03.kp.model.mobile;

import hr.obderia.u03.kp.model.AbstractEntity;
import hr.obderia.u03.kp.model.Personalization;

/**
 * Declares no no-argument constructor, so every instance is built through one of the two
 * constructors below and gets its fields at creation. The setters only change them afterwards.
 */
public class UserInitializeResponse extends AbstractEntity {

	private static final long serialVersionUID = -8365866511307660212L;

	private String name;
	
	private String oib;
	
	private String instalationId;
	
	private Personalization personalization;
	
	private String securityLevel;

	/**
	 * Leaves securityLevel null; the five-argument form sets it.
	 */
	public UserInitializeResponse(String name, String oib, String instalationId,
			Personalization personalization) {
		this.name = name;
		this.oib = oib;
		this.instalationId = instalationId;
		this.personalization = personalization;
	}

    /**
     * The security level comes fourth, before personalization, so the two constructors differ in
     * more than one added argument.
     */
    public UserInitializeResponse(String name, String oib, String instalationId, String securityLevel,
                                  Personalization personalization) {
        this.name = name;
        this.oib = oib;
        this.instalationId = instalationId;
        this.securityLevel = securityLevel;
        this.personalization = personalization;
    }

    public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getOib() {
		return oib;
	}
	
	public void setOib(String oib) {
		this.oib = oib;
	}
	
	public String getInstalationId() {
		return instalationId;
	}
	
	public void setInstalationId(String instalationId) {
		this.instalationId = instalationId;
	}
	
	public Personalization getPersonalization() {
		return personalization;
	}
	
	public void setPersonalization(Personalization personalization) {
		this.personalization = personalization;
	}

    public String getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(String securityLevel) {
        this.securityLevel = securityLevel;
    }
}
